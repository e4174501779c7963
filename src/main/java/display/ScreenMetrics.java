/*
 * Static helpers that return the display width and height in pixels, read from the DisplayMetrics
 * of the context's resources on every call.
 */
package display;

import android.content.Context;

/**
 * Size of the screen in pixels.
 */
public class ScreenMetrics
{
    public static int getScreenWidth(Context context)
        {
        return context.getResources().getDisplayMetrics().widthPixels;
        }

    public static int getScreenHeight(Context context)
        {
        return context.getResources().getDisplayMetrics().heightPixels;
        }
}
