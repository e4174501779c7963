package app.absence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import gmin.app.reservations.dds2.free.R;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds ad requests according to the ad consent flag stored in SharedPreferences.
 */
public class AdConsentHelper {

    /**
     * Builds an ad request matching the stored consent status.
     *
     * @param context Application context
     * @return the built request, or null if building failed
     */
    public AdRequest buildAdRequest(Context context) {
        AdRequest adRequest = null;
        try {
            AdRequest.Builder builder;
            if (hasEuConsent(context)) {
                // consent given - default request
                builder = new AdRequest.Builder();
            } else {
                // no consent - request non-personalized ads
                Bundle extras = new Bundle();
                // "npa" = "1" is the AdMob extra that requests non-personalized ads.
                extras.putString("npa", "1");
                builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            adRequest = builder.build();
        } catch (Exception ex) {
        }
        return adRequest;
    }

    /**
     * Stores the user's consent status in SharedPreferences.
     *
     * @param context Application context
     * @param consented true if the user consented to personalized ads
     */
    public void setEuConsent(Context context, boolean consented) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.appShPref_admobcns_eu), consented);
        // commit writes synchronously on the calling thread; its result is ignored.
        editor.commit();
    }

    /**
     * Checks whether the user has previously consented to personalized ads.
     *
     * @param context Application context
     * @return true if the user consented, false otherwise
     */
    public boolean hasEuConsent(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // When nothing was ever stored, this is false, so non-personalized requests are the
        // default.
        return sharedPref.getBoolean(context.getString(R.string.appShPref_admobcns_eu), false);
    }
}
