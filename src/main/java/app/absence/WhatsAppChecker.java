/*
 * Checks whether WhatsApp is installed by asking the package manager for its package info. It also
 * opens a chat by firing a VIEW Intent for WhatsApp's send link, bound to that package.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** WhatsApp is another app: it is asked whether it is installed and handed a chat Intent. */
public class WhatsAppChecker {

    static final String PACKAGE = "com.whatsapp";

    public static boolean isInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // return means it is installed.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens a chat with the number (digits only, as WhatsApp's link wants); name is not sent. */
    public static void send(Activity activity, String phone, String name) {
        // Every non-digit is stripped, so "+48 600-100-200" becomes "48600100200" in the link.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=" + phone.replaceAll("[^0-9]", "")));
        intent.setPackage(PACKAGE);
        activity.startActivity(intent);
    }
}
