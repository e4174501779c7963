/*
 * Fetches campaign settings from Firebase Remote Config, copies them into the app's package-named
 * shared preferences, and decides from the stored values whether a campaign is active.
 * fetchRemoteConfig starts an asynchronous fetch-and-activate. On success, saveRemoteConfig writes
 * the values and, when a callback is given, posts arg1 as 1 or 0 based on isCampaignActive, which
 * reads the preferences back. isCampaignActive can also be called on its own, in which case it
 * uses whatever an earlier fetch stored.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import gmin.app.reservations.dds2.free.R;

import java.util.Locale;

public class RemoteConfigHelper {

    private void saveRemoteConfig( Context context, Handler.Callback callback, String fcmrcText, long fcmrcDate1, long fcmrcDate2, long fcmrcPeriod_days, long fcmrcMargin ) {
        // Store the fetched values in the app's shared preferences.

        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
        editor.putString(context.getString(R.string.FCMRC_CMTX_101), fcmrcText);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_102), fcmrcDate1);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_103), fcmrcDate2);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7016), fcmrcPeriod_days);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7116), fcmrcMargin);
        // commit writes synchronously, so isCampaignActive below reads the values just stored.
        editor.commit();

        // A null callback still stores the values; only the notification is skipped.
        if( callback != null ) {
            Handler handler = new Handler(callback);
            Message msg = new Message();
            if (! isCampaignActive( context))
                msg.arg1 = 0; // campaign not active
            else msg.arg1 = 1; // campaign active
            handler.sendMessage(msg);
        }
    }

    public boolean isCampaignActive( Context context) {
        // Check the campaign values stored from Firebase Remote Config.

        SharedPreferences prefs = context.getSharedPreferences( context.getPackageName(), 0);
        String fcmrcText = prefs.getString(context.getString(R.string.FCMRC_CMTX_101), null);
        // Missing dates default to -1. A missing text makes the method return false before the
        // dates are checked.
        long fcmrcDate1 = prefs.getLong(context.getString(R.string.FCMRC_CMTX_102), -1);
        long fcmrcDate2 = prefs.getLong(context.getString(R.string.FCMRC_CMTX_103), -1);
        long fcmrcPeriod_days = prefs.getLong(context.getString(R.string.FCMRC_CMTX_7016), 1);

        if( fcmrcText == null ) return(false);

        boolean isLanguageOK = false;
        // The text is a comma-separated list of language codes, matched case-insensitively against
        // the default locale's language. Entries are compared untrimmed, so "en,FR" matches French
        // but "en, fr" does not.
        String[] fcmrcLangs = fcmrcText.split( "," );
        for( int _i = 0; _i < fcmrcLangs.length; _i++)
            if( fcmrcLangs[_i].toLowerCase().equals( Locale.getDefault().getLanguage().toLowerCase())) {
                isLanguageOK = true;
                break;
            }
        if( ! isLanguageOK) return(false);

        // Both bounds are exclusive epoch-millisecond times. With date1 at 1000 and date2 at 5000,
        // a current time of 3000 gives true, while 5000 gives false.
        return ( (System.currentTimeMillis() > fcmrcDate1) && ( System.currentTimeMillis() < fcmrcDate2));
    }

    public void fetchRemoteConfig(final Activity activity, final Handler.Callback callback) {

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // With a 60-second minimum fetch interval, calls made within a minute of the last fetch
        // activate cached values instead of reaching the server.
        final FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build();

        remoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
        // Defaults from the XML resource apply to any key the server does not return.
        remoteConfig.setDefaultsAsync( R.xml.fb_rcfg_ad_defaults );

        // Store the remote values once the task completes successfully.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener( activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {

                        // The listener is activity-scoped, so it is removed when the activity
                        // stops. A failed fetch stores nothing and sends no message, so the
                        // callback is not called at all.
                        if (task.isSuccessful()) {

                            String fcmrcText = remoteConfig.getString( activity.getString( R.string.FCMRC_CMTX_101 ));

                            long fcmrcDate1 = remoteConfig.getLong( activity.getString( R.string.FCMRC_CMTX_102 ));
                            long fcmrcDate2 = remoteConfig.getLong(activity.getString( R.string.FCMRC_CMTX_103 ));

                            long fcmrcPeriod_days = remoteConfig.getLong(activity.getString( R.string.FCMRC_CMTX_7016));
                            long fcmrcMargin = remoteConfig.getLong(activity.getString( R.string.FCMRC_CMTX_7116));
                            saveRemoteConfig( activity, callback, fcmrcText, fcmrcDate1, fcmrcDate2, fcmrcPeriod_days, fcmrcMargin );
                        }
                    }
                });

    }

}
