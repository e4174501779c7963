/*
 * A plain Dialog subclass whose single constructor passes the given theme resource straight to
 * Dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog: a Dialog in one of the app's dialog themes.
 */
public class StyledDialog extends Dialog
{
    public StyledDialog(Context context, int theme)
        {
        super(context, theme);
        }
}
