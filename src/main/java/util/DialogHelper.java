/*
 * Shows a two-button alert on the given activity: OK hands the url to whatever app handles
 * ACTION_VIEW for it, and Cancel has no listener, so it only dismisses.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gmin.app.reservations.dds2.free.R;

/** A question whose OK opens a link, e.g. the SMS library's install page. */
public class DialogHelper {

    public static void showLinkDialog(final Activity activity, String title, String message, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When no installed app can open the link, the exception is swallowed,
                            // so the tap just closes the dialog without any message.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
