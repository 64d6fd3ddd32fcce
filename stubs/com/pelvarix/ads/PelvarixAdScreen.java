// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * What a banner and an interstitial share: the request they send, and the full-screen ad (a plain
 * solid placeholder) that a banner tap or an interstitial's show() presents. Answers come later on
 * the main looper, and none after destroy().
 */
class PelvarixAdScreen extends Dialog
{
	final private static String TAG = "PELVARIX_SDK";
	
	private final Activity activity;
	private final PelvarixAd ad;
	private final String adUnitId;
	private final String zone;
	
	PelvarixAdListener listener = null;
	// Holds from receipt until destroy(), or until an interstitial is shown.
	boolean ready = false;
	private boolean destroyed = false;
	
	PelvarixAdScreen(Activity activity, PelvarixAd ad, String adUnitId, String zone) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.ad = ad;
		this.adUnitId = adUnitId;
		this.zone = zone;
		
		View view = new View(activity);
		view.setBackgroundColor(0xFF1565C0);
		// A tap follows the ad's click-through out of the application.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("pelvarix://click/" + Uri.encode(adUnitId))));
				listener.onPelvarixLeaveApplication(ad);
			}
		});
		setContentView(view);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!destroyed) {
					listener.onPelvarixDismissScreen(ad);
				}
			}
		});
	}
	
	// A banner passes its size; an interstitial passes null.
	void load(PelvarixAdRequest request, PelvarixAdSize size) {
		
		Log.d(TAG, "loadAd adUnitId=" + adUnitId + " zone=" + zone + " size=" + (size == null ? "interstitial" : size) + " " + request);
		
		NetworkInfo network = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final PelvarixAdRequest.PelvarixErrorCode error;
		
		if (adUnitId == null || adUnitId.isEmpty()) {
			error = PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST;
		}
		else if (network == null || !network.isConnected()) {
			error = PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR;
		}
		else if (size != null && size.width > activity.getResources().getConfiguration().screenWidthDp) {
			error = PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
		}
		else {
			error = null;
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				
				if (error == null) {
					ready = true;
					listener.onPelvarixReceiveAd(ad);
				}
				else {
					listener.onPelvarixFailedToReceiveAd(ad, error);
				}
			}
		});
	}
	
	void present() {
		if (ready) {
			show();
			listener.onPelvarixPresentScreen(ad);
		}
	}
	
	// Closes the screen with no callback.
	void destroy() {
		destroyed = true;
		ready = false;
		dismiss();
	}
}
