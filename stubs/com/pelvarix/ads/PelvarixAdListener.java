// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

/**
 * Receives what happens to a banner or an interstitial, on the main thread.
 */
public interface PelvarixAdListener
{
	void onPelvarixReceiveAd(PelvarixAd pelvarixAd);
	
	void onPelvarixFailedToReceiveAd(PelvarixAd pelvarixAd, PelvarixAdRequest.PelvarixErrorCode error);
	
	void onPelvarixPresentScreen(PelvarixAd pelvarixAd);
	
	void onPelvarixLeaveApplication(PelvarixAd pelvarixAd);
	
	void onPelvarixDismissScreen(PelvarixAd pelvarixAd);
}
