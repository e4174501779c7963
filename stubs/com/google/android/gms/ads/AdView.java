// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK banner): serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private int loadRequests;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Counts the request; no ad is served, so the listener is told the load failed. */
    public void loadAd(AdRequest request) {
        loadRequests++;
        // Fires synchronously, whereas the SDK calls back later.
        if (adListener != null)
            adListener.onAdFailedToLoad(new LoadAdError(3, "No fill (stand-in)", "stub"));
    }

    /**
     * Not an SDK method; exposes the loadAd call count.
     */
    public int getLoadRequestCount() {
        return loadRequests;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
