/*
 * Drives PelvarixAdapter as a host would, through one banner and one interstitial in a Robolectric
 * activity. A single proxy listener serves both listener interfaces. Each request is followed by
 * idle(), so the answers posted to the main looper run before the next step. When a banner loads,
 * the listener puts its view into the activity; when an interstitial loads, the listener shows it
 * at once.
 */
package com.pelvarix.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The start. It plays the mediation host's part, as Google's Mobile Ads SDK would in an app (that needs
 * Google's ad servers, so it can't run here), and prints every listener call. Run it with
 * mvn -q test -Dtest=MediationHostExample [-Dpubid=ID] [-Dzone=ZONE]
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample
{
	// The host's request: only the birthday and the keywords are set.
	static MediationAdRequest adRequest(final Date birthday, final Set<String> keywords) {
		// Every other method answers null, so any method with a primitive return type would make
		// the proxy throw NullPointerException.
		return (MediationAdRequest)Proxy.newProxyInstance(MediationAdRequest.class.getClassLoader(), new Class<?>[] {MediationAdRequest.class}, new InvocationHandler() {
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getBirthday") ? birthday : method.getName().equals("getKeywords") ? keywords : null;
			}
		});
	}
	
	@Test
	public void run() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host knows the adapter by its class name alone.
		Object adapter = Class.forName("com.pelvarix.mediation.PelvarixAdapter").getDeclaredConstructor().newInstance();
		final MediationBannerAdapter bannerAdapter = (MediationBannerAdapter)adapter;
		final MediationInterstitialAdapter interstitialAdapter = (MediationInterstitialAdapter)adapter;
		
		Bundle serverParameters = new Bundle();
		// Without -Dpubid the id is example-pubid. Without -Dzone no zone is put, and
		// PelvarixAdapterTest expects the adapter to send TW.
		serverParameters.putString("pubid", System.getProperty("pubid", "example-pubid"));
		if (System.getProperty("zone") != null) {
			serverParameters.putString("zone", System.getProperty("zone"));
		}
		Bundle extras = new Bundle();
		extras.putString("category", "news");
		extras.putString("title", "Example");
		// GregorianCalendar counts months from zero, so 4 is May and the birthday is 1990-05-17.
		MediationAdRequest request = adRequest(new GregorianCalendar(1990, 4, 17).getTime(), new HashSet<String>(Arrays.asList("sports", "travel")));
		
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MediationBannerListener.class, MediationInterstitialListener.class}, new InvocationHandler() {
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Every listener method takes the adapter first, typed as the banner or the
				// interstitial adapter, which tells the two interfaces apart. A second argument,
				// as on a failure, is printed as its code.
				boolean isBanner = method.getParameterTypes()[0] == MediationBannerAdapter.class;
				System.out.println((isBanner ? "banner " : "interstitial ") + method.getName() + (args.length > 1 ? " code " + args[1] : ""));
				
				if (method.getName().equals("onAdLoaded")) {
					if (isBanner) {
						// Runs during idle(), on the main looper: the loaded banner view becomes
						// the activity's whole content.
						activity.setContentView(bannerAdapter.getBannerView());
					}
					else {
						interstitialAdapter.showInterstitial();
					}
				}
				return null;
			}
		});
		
		bannerAdapter.requestBannerAd(activity, (MediationBannerListener)listener, serverParameters, AdSize.BANNER, request, extras);
		// Lets the banner's answer and its follow-on calls print before the interstitial is
		// requested.
		idle();
		interstitialAdapter.requestInterstitialAd(activity, (MediationInterstitialListener)listener, serverParameters, request, extras);
		idle();
		bannerAdapter.onPause();
		bannerAdapter.onResume();
		bannerAdapter.onDestroy();
		idle();
		// Static: PelvarixAdapterTest expects it to silence the pending ads of other adapter
		// instances too.
		PelvarixAdapter.cleanAndRelease();
		idle();
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
