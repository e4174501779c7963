package app.res;

public final class ResourceConstants {

	// style resource id
	public static final int defaultStyleId = 2131755197;
}
