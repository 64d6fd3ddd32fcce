// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

import android.app.Activity;
import android.view.View;

/**
 * A banner ad: a plain solid placeholder of its size. A tap on a received banner presents the ad screen.
 */
public class PelvarixBanner extends View implements PelvarixAd
{
	private final PelvarixAdSize size;
	private final PelvarixAdScreen screen;
	
	public PelvarixBanner(Activity activity, String adUnitId, PelvarixAdSize size, String zone) {
		super(activity);
		this.size = size;
		screen = new PelvarixAdScreen(activity, this, adUnitId, zone);
		
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(Math.max(size.width, 0) * density));
		setMinimumHeight((int)(Math.max(size.height, 0) * density));
		setBackgroundColor(0xFFFFB300);
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				screen.present();
			}
		});
	}
	
	public void setAdListener(PelvarixAdListener listener) {
		screen.listener = listener;
	}
	
	public void loadAd(PelvarixAdRequest request) {
		screen.load(request, size);
	}
	
	public void destroy() {
		screen.destroy();
	}
}
