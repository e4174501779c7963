// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads SDK):
// serves no ad, so load always reports the failure to the callback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    private static int loadRequests;

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        loadRequests++;
        // Always fails at once with code 3, whereas the SDK loads an ad and calls back
        // asynchronously.
        callback.onAdFailedToLoad(new LoadAdError(3, "No fill (stand-in)", "stub"));
    }

    /** Number of load requests made in this process (read by tests). */
    public static int getLoadRequestCount() {
        return loadRequests;
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
