/*
 * The capability checks all start from the telephony feature flag, then ask TelephonyManager for
 * the phone type or for voice and SMS support. dial hands a number to the dialer app, while
 * sendSms sends directly. When the SEND_SMS permission is missing, sendSms defers to
 * PermissionHandler, which asks with this class's REQUEST_CODE.
 */
package app.absence;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * What the device can do with its phone, and the call and SMS hand-offs. The SMS is sent through
 * SmsManager, one message per number; each part reports to the broadcast "SMS_SENT".
 */
public class TelephonyChecker {

    /** Request code the main screen answers by reopening the reservation menu. */
    public static final int REQUEST_CODE = 3893;

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isGsmAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // GSM only: a CDMA phone gives false here but true from isTelephonyAvailable.
        return hasTelephony(context) && tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    public static boolean isTelephonyAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return hasTelephony(context) && tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isCallCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!hasTelephony(context) || tm == null) return false;
        // isVoiceCapable exists from API 22; on older releases a device with the telephony feature
        // is taken as able to call.
        return Build.VERSION.SDK_INT < 22 || tm.isVoiceCapable();
    }

    public static boolean isSmsCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!hasTelephony(context) || tm == null) return false;
        // isSmsCapable exists from API 21; on older releases a device with the telephony feature
        // is taken as able to send SMS.
        return Build.VERSION.SDK_INT < 21 || tm.isSmsCapable();
    }

    /** Opens the dialer with the number; the user presses call, so no permission is needed. */
    public static void dial(Activity activity, String number) {
        // Uri.encode escapes characters such as '#' or inner spaces so they survive inside the
        // tel: URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim())));
        activity.startActivity(intent);
    }

    /**
     * Sends text to every number of the comma-joined list. Without the SEND_SMS permission it is
     * asked for and nothing is sent; the caller repeats the action once it is granted.
     */
    public static void sendSms(Activity activity, String numbers, String text) {
        // Below API 23 permissions are granted at install time, so no check is made.
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            PermissionHandler.request(activity, Manifest.permission.SEND_SMS);
            // Nothing is sent on this call, not even to the first number.
            return;
        }
        SmsManager smsManager = Build.VERSION.SDK_INT >= 31
                ? activity.getSystemService(SmsManager.class) : SmsManager.getDefault();
        // setPackage makes the broadcast explicit, so only a receiver in this app gets the
        // SMS_SENT result.
        Intent sent = new Intent("SMS_SENT").setPackage(activity.getPackageName());
        PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0, sent, PendingIntent.FLAG_IMMUTABLE);
        ArrayList<String> parts = smsManager.divideMessage(text);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // The same PendingIntent is used for every part, so each sent part fires one SMS_SENT
        // broadcast.
        for (int i = 0; i < parts.size(); i++) sentIntents.add(sentIntent);
        // Numbers are split on commas only and trimmed, so "a, b,," sends to a and b and skips the
        // empty entries.
        for (String number : numbers.split(",")) {
            if (number.trim().isEmpty()) continue;
            // divideMessage splits by length; a text that fits in one part goes out through
            // sendTextMessage as the whole text.
            if (parts.size() > 1)
                smsManager.sendMultipartTextMessage(number.trim(), null, parts, sentIntents, null);
            else
                smsManager.sendTextMessage(number.trim(), null, text, sentIntent, null);
        }
    }
}
