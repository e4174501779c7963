/*
 * The theme choice is an int kept in the app's private shared preferences, named after the
 * package. getThemeStyle reduces it to the dark or light style, and applyTheme puts that style on
 * an activity. The remaining helpers resolve theme attributes, read the screen size class and show
 * alerts, messages and toasts.
 */
package app.absence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.reservations.dds2.free.R;

/**
 * The app's themes: stores the chosen one, applies it and resolves its attributes.
 * Theme ids below 5 are dark, from 5 on light.
 */
public class ThemeUtils
{
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 5;
    private static final String PREF_THEME = "appShPref_themeId";

    public static int getThemeId(Context context)
        {
        // With nothing stored yet the dark theme is returned.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(PREF_THEME, THEME_DARK);
        }

    public static void setThemeId(Context context, int themeId)
        {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt(PREF_THEME, themeId).apply();
        }

    public static int getThemeStyle(Context context)
        {
        // Any id below 5, negatives included, means dark, and 5 or more means light, so 7 gives
        // AppTheme_Light.
        return getThemeId(context) < THEME_LIGHT ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
        }

    /** Call before setContentView. */
    public static void applyTheme(Activity activity)
        {
        activity.setTheme(getThemeStyle(activity));
        }

    /** The chosen theme for a screen shown as a dialog. */
    public static void applyDialogTheme(Activity activity)
        {
        applyTheme(activity);
        }

    public static int getAttrColor(Context context, int attr)
        {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, true);
        // With resolveRefs true a colour resource reference is followed to its value; if the
        // attribute is missing, data keeps its default of 0.
        return tv.data;
        }

    public static int getAttrResId(Context context, int attr)
        {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, true);
        // resourceId is 0 when the attribute is missing or holds a plain value rather than a
        // resource.
        return tv.resourceId;
        }

    public static void applyTextAppearance(Context context, TextView view, int style)
        {
        // setTextAppearance(int) exists from API 23; older releases need the deprecated form that
        // takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            view.setTextAppearance(context, style);
        else
            view.setTextAppearance(style);
        }

    public static int getScreenSize(Context context)
        {
        // The mask keeps only the size bits, giving one of the SCREENLAYOUT_SIZE_ constants, such
        // as SCREENLAYOUT_SIZE_LARGE.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

    public static void showAlert(Activity activity, String message)
        {
        showMessage(activity, message, null, null);
        }

    public static void showMessage(Activity activity, String message)
        {
        showMessage(activity, message, null, null);
        }

    /** A message with OK; the callback, if any, runs when OK is pressed. */
    public static void showMessage(Activity activity, String message, String title, final Handler.Callback onOk)
        {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null) b.setTitle(title);
        b.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback gets an empty Message and learns only that OK was pressed; closing
                // the dialog any other way, such as with Back, never calls it.
                if (onOk != null) onOk.handleMessage(new Message());
            }
        });
        b.show();
        }

    public static void showToast(Context context, String message)
        {
        // Toast.makeText needs a thread with a Looper, and throws when called from one without.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
}
