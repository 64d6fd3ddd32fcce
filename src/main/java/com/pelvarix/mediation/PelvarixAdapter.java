/*
 * Adapts Google mobile ads mediation banner and interstitial requests to the Pelvarix SDK. Each
 * request reads the ad unit id and zone from the server parameters, builds a PelvarixAdRequest
 * from the mediation request and extras, creates the Pelvarix ad on the Activity, attaches a
 * listener, then loads it. Pelvarix callbacks are turned into mediation listener calls, with error
 * codes and click reporting mapped along the way. Interstitials are also kept in a static map
 * shared by all instances, so cleanAndRelease can destroy them. A new request, onDestroy or an
 * interstitial dismissal destroys the previous ad.
 */
package com.pelvarix.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.PelvarixBanner;
import com.pelvarix.ads.PelvarixInterstitialAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bridges Google mediation banner and interstitial requests to the Pelvarix SDK. Each instance holds
 * at most one banner and one interstitial. Every SDK callback is re-posted to the listener on the
 * activity's UI thread.
 */
public class PelvarixAdapter implements MediationBannerAdapter, MediationInterstitialAdapter
{
	
	final private static String TAG = "PELVARIX_ADAPTER";
	final private static String ADAPTER_VERSION = "1.0.0";
	
	/**
	 * Zone used when the server parameters have no "zone" entry; both request methods start from
	 * it.
	 */
	final private static String ZONE_DEFAULT = "TW";
	
	/**
	 * Required server parameter holding the Pelvarix ad unit id; without it either request fails
	 * at once with ERROR_CODE_INVALID_REQUEST.
	 */
	final private static String AD_UNIT_KEY = "pubid";
	final private static String AD_ZONE = "zone";
	
	/**
	 * Publisher extras keys, read from the custom event extras and forwarded under the same names,
	 * only as a pair.
	 */
	final private static String EXTRA_CATEGORY = "category";
	final private static String EXTRA_TITLE = "title";
	
	//Vpon View
	private PelvarixBanner pelvarixBanner = null;
	
	//Vpon Intersitital
	private PelvarixInterstitialAd interstitialAd = null;
	/**
	 * Shared by every adapter instance and keyed by a random UUID per interstitial request.
	 * Entries are removed on re-request, on onDestroy and on dismissal, and all at once by
	 * cleanAndRelease. The map is synchronized because it is static.
	 */
	private static Map<String, PelvarixInterstitialAd> intersitialAdMap = Collections.synchronizedMap(new HashMap<String, PelvarixInterstitialAd>());
	/**
	 * Key of this instance's current entry in intersitialAdMap; replaced on each interstitial
	 * request that reaches the Activity branch.
	 */
	private String intersitialAdKey = null;
	
	/**
	 * Converts an AdMob size to a Pelvarix size. Named constants are matched first. LARGE_BANNER
	 * returns null, which requestBannerAd turns into an invalid-request failure. Other sizes are
	 * built from their auto-height and full-width flags.
	 */
	private PelvarixAdSize getPelvarixAdSizeByAdSize(AdSize adSize) {
		
		if (adSize.equals(AdSize.BANNER)) {
			
			return PelvarixAdSize.BANNER;
			
		} else if (adSize.equals(AdSize.SMART_BANNER)) {
			
			return PelvarixAdSize.SMART_BANNER;
			
		} else if (adSize.equals(AdSize.FULL_BANNER)) {
			
			return PelvarixAdSize.IAB_BANNER;
			
		} else if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
			
			return PelvarixAdSize.IAB_MRECT;
			
		} else if (adSize.equals(AdSize.LEADERBOARD)) {
			
			return PelvarixAdSize.IAB_LEADERBOARD;
			
		} else if (adSize.equals(AdSize.LARGE_BANNER)) {
			
			Log.e(TAG, "Vpon does't support AdSize.LARGE_BANNER(320x100)");
			
			return null;
			
		} else {
			
			// Custom sizes reach here. Both flags set maps to SMART_BANNER, one flag builds a size
			// with a marker in the flagged dimension, and neither flag uses the explicit width and
			// height.
			boolean isAutoHeight = false;
			boolean isFullWidth = false;
			
			if (adSize.isAutoHeight()) {
				isAutoHeight = true;
			}
			
			if (adSize.isFullWidth()) {
				isFullWidth = true;
			}
			
			if (isAutoHeight && isFullWidth) {
				
				return PelvarixAdSize.SMART_BANNER;
				
			} else if (isAutoHeight && !isFullWidth) {
				
				// For an auto-height size 300 wide, this builds PelvarixAdSize(300, -1).
				return new PelvarixAdSize(adSize.getWidth(), -1);
				
			} else if (!isAutoHeight && isFullWidth) {
				
				// For a full-width size 90 high, this builds PelvarixAdSize(-2, 90).
				return new PelvarixAdSize(-2, adSize.getHeight());
				
			} else {
				
				// A custom size with a zero or negative dimension falls back to SMART_BANNER
				// instead of being passed on.
				if (adSize.getHeight() > 0 && adSize.getWidth() > 0) {
					
					return new PelvarixAdSize(adSize.getWidth(), adSize.getHeight());
					
				} else {
					
					return PelvarixAdSize.SMART_BANNER;
				}
			}
		}
	}
	
	/**
	 * Copies birthday and keywords only when non-null, so unset fields stay at the
	 * PelvarixAdRequest defaults. A null extras bundle adds no publisher data.
	 */
	private PelvarixAdRequest getPelvarixAdRequestByMediationAdRequest(MediationAdRequest mediationAdRequest, Bundle extras) {
		
		PelvarixAdRequest pelvarixAdRequest = new PelvarixAdRequest();
		
		if (mediationAdRequest.getBirthday() != null) {
			pelvarixAdRequest.setBirthday(mediationAdRequest.getBirthday());
		}

		if (mediationAdRequest.getKeywords() != null) {
			pelvarixAdRequest.setKeywords(mediationAdRequest.getKeywords());
		}
		
		if (extras != null) {
			
			String category = extras.getString(EXTRA_CATEGORY);
			String titleString = extras.getString(EXTRA_TITLE);
			
			// If only one of category and title is present, neither is forwarded.
			if (category != null && titleString != null) {
				pelvarixAdRequest.addPublisherExtraData(EXTRA_CATEGORY, category);
				pelvarixAdRequest.addPublisherExtraData(EXTRA_TITLE, titleString);
			}
		}

		
		return pelvarixAdRequest;
	}
	
	/**
	 * Releases both ads and nulls the fields, so getBannerView and showInterstitial then see null.
	 * The map entry is removed first so cleanAndRelease won't destroy this interstitial a second
	 * time.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		
		Log.d(TAG, "call onDestroy()");
		
		if (pelvarixBanner != null) {
			pelvarixBanner.destroy();
			pelvarixBanner = null;
		}
		
		if (interstitialAd != null) {
			intersitialAdMap.remove(intersitialAdKey);
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	/**
	 * No-op besides logging; the Pelvarix ads are not paused or resumed here.
	 */
	@Override
	public void onPause() {
		
		Log.d(TAG, "call onPause()");
	}

	@Override
	public void onResume() {
		
		Log.d(TAG, "call onResume()");
	}
	
	/**
	 * Destroys every interstitial still registered by any adapter instance and empties the map.
	 * The instances' own interstitialAd fields are left untouched.
	 */
	public static void cleanAndRelease() {
		for(Map.Entry<String, PelvarixInterstitialAd> entry : intersitialAdMap.entrySet()) {
			PelvarixInterstitialAd obj = entry.getValue();
			if (obj != null) {
				obj.destroy();
			}
		}
		intersitialAdMap.clear();
	}

	// Maps to AdMob error codes: 0 internal error, 1 invalid request, 2 network error, 3 no fill
	private int mapPelvarixErrorCodeToAdMopErrorCode(PelvarixAdRequest.PelvarixErrorCode pelvarixErrorCode) {
		if (pelvarixErrorCode == PelvarixAdRequest.PelvarixErrorCode.NO_FILL) {
			return AdRequest.ERROR_CODE_NO_FILL;
		}
		else if (pelvarixErrorCode == PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR) {
			return AdRequest.ERROR_CODE_NETWORK_ERROR;
		}
		else if (pelvarixErrorCode == PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR) {
			return AdRequest.ERROR_CODE_INTERNAL_ERROR;
		}
		else if (pelvarixErrorCode == PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST) {
			return AdRequest.ERROR_CODE_INVALID_REQUEST;
		}
		else {
			// Any unrecognised Pelvarix code falls back to 0.
			return AdRequest.ERROR_CODE_INTERNAL_ERROR;
		}
	}

	/**
	 * Tears down any previous interstitial, validates the parameters, then creates and loads a new
	 * one. Failures found here are reported synchronously to the listener, not through
	 * runOnUiThread.
	 */
	@Override
	public void requestInterstitialAd(Context context,
			final MediationInterstitialListener listener, Bundle serverParameters,
			MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
		
		Log.d(TAG, "enter requestInterstitialAd");
		
		// Keeps at most one interstitial per instance and drops the old map entry before the key
		// is overwritten below.
		if (interstitialAd != null) {
			intersitialAdMap.remove(intersitialAdKey);
			interstitialAd.destroy();
			interstitialAd = null;
		}
		String bannerId = null;
		String zone = ZONE_DEFAULT;
		
		if (serverParameters.containsKey(AD_UNIT_KEY)) {
			
			bannerId = serverParameters.getString(AD_UNIT_KEY);
			
			if (serverParameters.containsKey(AD_ZONE)) {
				zone = serverParameters.getString(AD_ZONE);
			}
			else {
				Log.w(TAG, "Cannot find interstitial zone parameter, set default value " + zone);
			}
			
			final PelvarixAdRequest pelvarixAdRequest = getPelvarixAdRequestByMediationAdRequest(mediationAdRequest, customEventExtra);
			
			if (context instanceof Activity) {
				final Activity activity = (Activity)context;
				// A fresh UUID per request means a later request never overwrites another
				// instance's entry in the shared map.
				intersitialAdKey = UUID.randomUUID().toString();
				interstitialAd = new PelvarixInterstitialAd(activity, bannerId, zone);
				
				// Registered before loading, so cleanAndRelease can also reach an interstitial
				// that is still loading.
				intersitialAdMap.put(intersitialAdKey, interstitialAd);
				interstitialAd.setAdListener(new PelvarixAdListener() {
					
					// One flag per listener, so each interstitial reports at most one click
					// however many times the user leaves the app.
					boolean isSendClick = false;
					@Override
					public void onPelvarixDismissScreen(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call interstitial onPelvarixDismissScreen");
						
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdClosed(PelvarixAdapter.this);
								}
							});
						}
						
						// After dismissal the ad is destroyed and the field cleared, so
						// showInterstitial logs null until a new request succeeds.
						if (interstitialAd != null) {
							intersitialAdMap.remove(intersitialAdKey);
							interstitialAd.destroy();
							interstitialAd = null;
						}
					}

					@Override
					public void onPelvarixFailedToReceiveAd(PelvarixAd pelvarixAd,
							final PelvarixAdRequest.PelvarixErrorCode error) {
						Log.e(TAG, "call interstitial onPelvarixFailedToReceiveAd");
						
						final int admobErrorCode = PelvarixAdapter.this.mapPelvarixErrorCodeToAdMopErrorCode(error);
						
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
								}
							});
						}
					}

					@Override
					public void onPelvarixLeaveApplication(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call interstitial onPelvarixLeaveApplication");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdLeftApplication(PelvarixAdapter.this);
								}
							});
						}
						
						// Only the first leave-application callback also reports onAdClicked; for
						// interstitials it is the only click signal.
						if (!isSendClick) {
							isSendClick = true;
							
							if (activity != null) {
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Log.d(TAG, "Call interstitial onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					@Override
					public void onPelvarixPresentScreen(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call interstitial onPelvarixPresentScreen");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdOpened(PelvarixAdapter.this);
								}
							});
						}
					}

					@Override
					public void onPelvarixReceiveAd(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call interstitial onPelvarixReceiveAd");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdLoaded(PelvarixAdapter.this);
								}
							});
						}
					}
				});
				
				// The listener is attached before loading so the callbacks from this load reach
				// it.
				interstitialAd.loadAd(pelvarixAdRequest);
			}
			else {
				
				Log.e(TAG, "context instanceof Activity is false (interstitial)");
				
				// The SDK is only ever built with an Activity; any other Context fails with
				// invalid request.
				listener.onAdFailedToLoad(PelvarixAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
			
		}
		else {
			Log.e(TAG, "Cannot find intersitial bannerId parameter");
			listener.onAdFailedToLoad(PelvarixAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}

	/**
	 * Shows only when the ad exists and isReady() is true; otherwise it only logs, and the
	 * mediation listener gets no callback.
	 */
	@Override
	public void showInterstitial() {
		
		if (interstitialAd != null && interstitialAd.isReady()) {
			interstitialAd.show();
		}
		else {
			if (interstitialAd == null) {
				Log.e(TAG, "interstitialAd == null");
			}
			
			if (interstitialAd != null && !interstitialAd.isReady()) {
				Log.e(TAG, "interstitialAd is not ready, Intersititial ad only be show one time.");
			}
		}
	}

	/**
	 * May return null before a successful banner request, after onDestroy, or when the size could
	 * not be mapped.
	 */
	@Override
	public View getBannerView() {
		
		if (pelvarixBanner == null) {
			Log.e(TAG, "call getBannerView(), but pelvarixBanner == null");
		}
		
		return pelvarixBanner;
	}
	
	/**
	 * Same flow as requestInterstitialAd, plus size mapping; the banner isn't registered in the
	 * shared map, so only onDestroy or a new request releases it.
	 */
	@Override
	public void requestBannerAd(Context context,
			final MediationBannerListener listener, Bundle serverParameters,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			Bundle customEventExtra) {
		
		Log.d(TAG, "enter requestBannerAd");
		
		// Destroying the previous banner first keeps one banner per instance, and it leaves the
		// field null if this request fails early.
		if (pelvarixBanner != null) {
			pelvarixBanner.destroy();
			pelvarixBanner = null;
		}
		String bannerId = null;
		String zone = ZONE_DEFAULT;
		if (serverParameters.containsKey(AD_UNIT_KEY)) {

			bannerId = serverParameters.getString(AD_UNIT_KEY);
			
			if (serverParameters.containsKey(AD_ZONE)) {
				zone = serverParameters.getString(AD_ZONE);
			}
			else {
				Log.w(TAG, "Cannot find zone parameter, default is TW");
			}
			
			final PelvarixAdRequest pelvarixAdRequest = getPelvarixAdRequestByMediationAdRequest(mediationAdRequest, customEventExtra);
			
			if (context instanceof Activity) {
				final Activity activity = (Activity)context;
				// For example, AdSize.LARGE_BANNER maps to null, so this returns invalid request
				// before any banner is created.
				PelvarixAdSize vponBannerSize = getPelvarixAdSizeByAdSize(adSize);
				if (vponBannerSize == null) {
					Log.e(TAG, "vponBannerSize is null");
					listener.onAdFailedToLoad(PelvarixAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				
				pelvarixBanner = new PelvarixBanner(activity, bannerId, vponBannerSize, zone);
				pelvarixBanner.setAdListener(new PelvarixAdListener() {

					// Shared by present-screen and leave-application, so whichever fires first
					// reports the single click for this banner; the flag is never reset.
					boolean isSendClick = false;
					@Override
					public void onPelvarixDismissScreen(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call onPelvarixDismissScreen");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdClosed(PelvarixAdapter.this);
								}
							});
						}
					}

					@Override
					public void onPelvarixFailedToReceiveAd(PelvarixAd pelvarixAd,
							PelvarixAdRequest.PelvarixErrorCode error) {
						Log.e(TAG, "call onPelvarixFailedToReceiveAd");
						final int admobErrorCode = PelvarixAdapter.this.mapPelvarixErrorCodeToAdMopErrorCode(error);
						
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
								}
							});
						}
					}

					@Override
					public void onPelvarixLeaveApplication(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call onPelvarixLeaveApplication");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdLeftApplication(PelvarixAdapter.this);
								}
							});
						}
							
						if (!isSendClick) {
							isSendClick = true;
							
							if (activity != null) {
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Log.d(TAG, "Call onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					@Override
					public void onPelvarixPresentScreen(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call onPelvarixPresentScreen");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdOpened(PelvarixAdapter.this);
								}
							});
						}
						
						// Unlike the interstitial, a banner opening a screen also counts as a
						// click, at most once together with leave-application.
						if (!isSendClick) {
							isSendClick = true;
							
							if (activity != null) {
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Log.d(TAG, "Call onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					@Override
					public void onPelvarixReceiveAd(PelvarixAd pelvarixAd) {
						Log.d(TAG, "call onPelvarixReceiveAd");
						
						if (activity != null) {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									listener.onAdLoaded(PelvarixAdapter.this);								
								}
							});	
						}
					}
				});
				
				// The banner may already be returned by getBannerView before this load finishes;
				// onAdLoaded signals when it has content.
				pelvarixBanner.loadAd(pelvarixAdRequest);
			}
			else {
				
				Log.e(TAG, "context instanceof Activity is false");
				listener.onAdFailedToLoad(PelvarixAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
				
			}
			
		}
		else {
			Log.e(TAG, "Cannot find bannerId parameter");
			listener.onAdFailedToLoad(PelvarixAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}
}
