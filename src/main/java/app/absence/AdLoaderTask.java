/*
 * Loads a banner ad and, when a stored preference flag is set, an interstitial ad, then shows the
 * interstitial on demand. doInBackground does no ad work on the worker thread itself. Instead it
 * posts one Runnable to the supplied Handler, which initializes the Mobile Ads SDK, builds
 * requests through AdConsentHelper and starts both loads. The loaded interstitial is kept in a
 * field that showInterstitial reads and that the load and display callbacks clear, and dismissing
 * it finishes the activity. enableAds fetches remote configuration whose reply reaches adCallback.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.dds2.free.R;
import util.AnalyticsConsent;

public class AdLoaderTask extends AsyncTask {

	Activity activity;
	Handler handler;
    private boolean adEnabled = true;
    private AdView adView;
    /**
     * Set only when the interstitial load succeeds, and cleared on load failure or once the ad has
     * been shown.
     */
    private InterstitialAd interstitialAd;

	public AdLoaderTask(Activity activity, Handler handler, AdView adView) {
		this.activity = activity;
		this.adView = adView;

		interstitialAd = null;

		this.handler = handler;
	}

    /**
     * Maps msg.arg1 of 0 to disabled and 1 to enabled, leaving any other value unchanged.
     * Returning false lets the Handler go on to its own handleMessage.
     */
    Handler.Callback adCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Handle messages

			if (msg == null) {
				return false;
			}

            if (msg.arg1 == 0) {
                adEnabled = false;
            }
            else if (msg.arg1 == 1) {
                adEnabled = true;
            }

            return false;
        }
    };


@Override
protected Integer doInBackground(Object... objects) {

		// The ad calls run inside the posted Runnable, so they execute on the thread of the
		// handler's Looper rather than on the AsyncTask worker thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
					MobileAds.initialize(activity, new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus status) {
						}
					});


					AdConsentHelper adConsentHelper = new AdConsentHelper();
					AdRequest adRequest;

					AnalyticsConsent.isAllowed(activity);

					if (adView != null) {
						adView.setAdListener(new AdListener() {
							@Override
							public void onAdClicked() {
								super.onAdClicked();
							}

							@Override
							public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
							}

							@Override
							public void onAdClosed() {
								super.onAdClosed();
							}

							@Override
							public void onAdOpened() {
								super.onAdOpened();
							}

								@Override
								protected void finalize() throws Throwable {
									super.finalize();
								}
							});

						try {

							// The ad request is built separately for the banner and for the
							// interstitial. Failures are swallowed, and a null request skips that ad.
							adRequest = adConsentHelper.buildAdRequest(activity);

							if (adRequest != null) {
								adView.loadAd(adRequest);
							}
						} catch (Exception exc) {
						}
					}

					try {

						// A second request is built for the interstitial. It is loaded only if the
						// long stored under the FCMRC_CMTX_7116 resource key is non-zero, and a
						// missing key reads as 0.
						adRequest = adConsentHelper.buildAdRequest(activity);
						if (adRequest != null) {

							final SharedPreferences allPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
							long adsFlag = allPrefs.getLong(activity.getString(R.string.FCMRC_CMTX_7116), 0);
							if (adsFlag != 0) {

								InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000", adRequest,
										new InterstitialAdLoadCallback() {
											@Override
											public void onAdFailedToLoad(LoadAdError loadAdError) {
												interstitialAd = null;
											}

											@Override
											public void onAdLoaded(InterstitialAd ad) {
												interstitialAd = ad;

												interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
													@Override
													public void onAdDismissedFullScreenContent() {
														// Close the activity shortly after the ad
														if (activity != null) {
															try {
																// The activity is finished 600 ms after the ad is
																// dismissed, posted through the same handler.
																handler.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		activity.finish();
																	}
																		}
																		, 600);
                                                            } catch (Exception exc) {
															}
														}
													}

													@Override
													public void onAdFailedToShowFullScreenContent(AdError adError) {
													}

													@Override
													public void onAdShowedFullScreenContent() {
														// Clearing the reference here makes later
														// showInterstitial calls return 1 until a new load
														// assigns it.
														interstitialAd = null;
													}
												});
											}
										});


							}
						}
					} catch (Exception exc) {}
				}
		});

		return 1;
	}

	protected void onPreExecute() {

	}

	public void disableAds() {
		adEnabled = false;
	}


	/**
	 * adEnabled is set at once, and the remote config reply through adCallback may later switch it
	 * back off.
	 */
	public void enableAds() {

		adEnabled = true;

		RemoteConfigHelper rh = new RemoteConfigHelper();

		rh.fetchRemoteConfig(activity, adCallback);
	}


	/**
	 * Returns 0 only when an ad is loaded, the activity is set and the preference flag is non-zero
	 * at call time. In every other case, or on any exception from show, it returns 1.
	 */
	public int showInterstitial() {	try {

			if (interstitialAd != null && activity != null) {

				final SharedPreferences allPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
				long adsFlag = allPrefs.getLong(activity.getString(R.string.FCMRC_CMTX_7116), 0);

				if (adsFlag != 0) {
                    interstitialAd.show(activity);
                    return 0;
                }
			}

			return 1;

		}
		catch (Exception exc)     {

			return 1;
        }

	}

}
