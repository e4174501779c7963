package app.absence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.R;

/**
 * Sets up banner and interstitial ads. doInBackground only posts the work, so the SDK and view
 * calls run on the handler's looper.
 */
public class AdLoaderTask extends AsyncTask {

	Activity activity;
	Handler handler;
    private boolean adEnabled = true;
    private AdView adView;
    private k2.a_2 interstitialAd;

	public AdLoaderTask(Activity activity, Handler handler, AdView adView) {
		this.activity = activity;
		this.adView = adView;

		interstitialAd = null;

		this.handler = handler;




		LinearLayout layout = null;

		layout = (LinearLayout) activity.findViewById(R.id.content_A_ll);

		layout = (LinearLayout) activity.findViewById(R.id.content_B_ll);
	}

    /**
     * Remote config reply: arg1 0 turns ads off, 1 turns them on, and any other value leaves the
     * flag unchanged. Returns false, so the message is not treated as consumed.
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

			boolean ads = adEnabled;

            return false;
        }
    };


@Override
protected Integer doInBackground(Object... objects) {

		handler.post(new Runnable() {

			@Override
			public void run() {
					b2.l_2.a(activity, new g2.c_2() {
						@Override
						public void a(g2.b_2 status) {
						}
					});


					AdConsentHelper adConsentHelper = new AdConsentHelper();
					b2.e_2 consentForm;

					o5.a_2.a(activity);

					if (adView != null) {
						adView.setAdListener(new b2.b_2() {
							@Override
							public void M() {
								super.M();
							}

							@Override
							public void n(b2.j_2 errorCode) {
                                super.n(errorCode);
							}

							@Override
							public void s() {
								super.s();
							}

							@Override
							public void t() {
								super.t();
							}

								@Override
								protected void finalize() throws Throwable {
									super.finalize();
								}
							});

						try {

							// The consent form is built separately for the banner and for the
							// interstitial. Failures are swallowed, and a null form skips that ad.
							consentForm = adConsentHelper.buildConsentForm(activity);

							if (consentForm != null) {
								adView.b(consentForm);
							}
						} catch (Exception exc) {
						}
					}

					try {

						consentForm = adConsentHelper.buildConsentForm(activity);
						if (consentForm != null) {

							final SharedPreferences allPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
							long adsFlag = allPrefs.getLong(activity.getString(R.string.FCMRC_CMTX_7116), 0);
							// The interstitial loads only when the stored preference is non-zero;
							// when the key is missing it defaults to 0, meaning no load.
							if (adsFlag != 0) {

								k2.a_2.a(activity, "ca-app-pub-0000000000000000/0000000000", consentForm,
										new k2.b_2() {
											@Override
											public void a(b2.j_2 loadAdError) {
												interstitialAd = null;
											}

											@Override
											public void b(k2.a_2 ad) {
												interstitialAd = ad;

												interstitialAd.b(new b2.i_2() {
													@Override
													public void b() {
														// Close the activity shortly after the ad
														if (activity != null) {
															try {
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
													public void c(b2.a_2 adError) {
													}

													@Override
													public void e() {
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

		return (Integer)1;
	}

	protected void onPreExecute() {

	}

	public void disableAds() {
		adEnabled = false;
	}


	/**
	 * The flag turns on at once; the remote config reply may turn it off again later.
	 */
	public void enableAds() {

		adEnabled = true;

		RemoteConfigHelper rh = new RemoteConfigHelper();

		rh.fetchRemoteConfig(activity, adCallback);
	}


	/**
	 * Returns 0 when the interstitial was shown, and 1 otherwise: no ad loaded, preference zero,
	 * or any exception. The preference is read again here, so setting it to zero after loading
	 * still stops display.
	 */
	public int showInterstitial() {	try {

			if (interstitialAd != null && activity != null) {

				final SharedPreferences allPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
				long v = allPrefs.getLong(activity.getString(R.string.FCMRC_CMTX_7116), 0);

				if (v != 0) {
                    interstitialAd.d(activity);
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
