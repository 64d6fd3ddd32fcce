// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

import android.app.Activity;

/**
 * An interstitial ad. It is ready from receipt until show(), which presents the ad screen.
 */
public class PelvarixInterstitialAd implements PelvarixAd
{
	private final PelvarixAdScreen screen;
	
	public PelvarixInterstitialAd(Activity activity, String adUnitId, String zone) {
		screen = new PelvarixAdScreen(activity, this, adUnitId, zone);
	}
	
	public void setAdListener(PelvarixAdListener listener) {
		screen.listener = listener;
	}
	
	public void loadAd(PelvarixAdRequest request) {
		screen.load(request, null);
	}
	
	public boolean isReady() {
		return screen.ready;
	}
	
	public void show() {
		screen.present();
		screen.ready = false;
	}
	
	public void destroy() {
		screen.destroy();
	}
}
