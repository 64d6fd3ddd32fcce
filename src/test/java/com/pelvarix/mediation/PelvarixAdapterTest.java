/*
 * Checks PelvarixAdapter against the stub SDK under Robolectric. JUnit builds a fresh instance for
 * each test, so the activity, adapter and list of recorded calls start new. A proxy listener
 * records every listener call as a string, and the request the SDK received is read back from its
 * log. Failures the adapter finds itself are expected without idle(), while the SDK's answers
 * appear only after idle().
 */
package com.pelvarix.mediation;

import static com.pelvarix.mediation.MediationHostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.pelvarix.ads.PelvarixBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelvarixAdapterTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final PelvarixAdapter adapter = new PelvarixAdapter();
	private final MediationAdRequest request = MediationHostExample.adRequest(new GregorianCalendar(1990, 4, 17).getTime(), Collections.singleton("sports"));
	
	// Each listener call, as "onAdFailedToLoad 1".
	private final List<String> calls = new ArrayList<String>();
	/**
	 * One proxy serves both listener interfaces. When args[1] is present, as on a failure, it is
	 * the error code, so a failure records as "onAdFailedToLoad 3".
	 */
	private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MediationBannerListener.class, MediationInterstitialListener.class}, new InvocationHandler() {
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			calls.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
			return null;
		}
	});
	
	/**
	 * Takes keys and values in turn: bundle("pubid", "pub-1") puts one string. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Bundle bundle(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}
	
	private void requestBanner(Context context, Bundle serverParameters, AdSize adSize, Bundle extras) {
		adapter.requestBannerAd(context, (MediationBannerListener)listener, serverParameters, adSize, request, extras);
	}
	
	private void requestInterstitial(PelvarixAdapter adapter, Context context, Bundle serverParameters) {
		adapter.requestInterstitialAd(context, (MediationInterstitialListener)listener, serverParameters, request, null);
	}
	
	// The last request the SDK sent, as it logged it.
	private static String sdkRequest() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PELVARIX_SDK");
		return logs.get(logs.size() - 1).msg;
	}
	
	private static void tapAdScreen() {
		((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
	}
	
	@Test
	public void bannerLoadsWithTheHostsRequest() {
		requestBanner(activity, bundle("pubid", "pub-1", "zone", "JP"), AdSize.BANNER, bundle("category", "news", "title", "Headline"));
		idle();
		
		assertEquals(Arrays.asList("onAdLoaded"), calls);
		assertTrue(adapter.getBannerView() instanceof PelvarixBanner);
		// Month 4 counts from zero, so the logged birthday is 1990-05-17, and AdSize.BANNER goes
		// as 320x50.
		assertEquals("loadAd adUnitId=pub-1 zone=JP size=320x50 birthday=1990-05-17 keywords=[sports] extraData={category=news, title=Headline}", sdkRequest());
	}
	
	@Test
	public void bannerTapOpensAndClicksOnceThenLeavesAndCloses() {
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.BANNER, null);
		idle();
		// Tapping the banner presents the ad screen, which the host sees as opened and clicked.
		// Tapping the screen then leaves the application, and dismissing it closes.
		adapter.getBannerView().performClick();
		tapAdScreen();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		
		assertEquals(Arrays.asList("onAdLoaded", "onAdOpened", "onAdClicked", "onAdLeftApplication", "onAdClosed"), calls);
	}
	
	@Test
	public void interstitialLoads() {
		requestInterstitial(adapter, activity, bundle("pubid", "pub-1"));
		idle();
		
		assertEquals(Arrays.asList("onAdLoaded"), calls);
	}
	
	@Test
	public void interstitialShowsOnceAndClicksOnce() {
		requestInterstitial(adapter, activity, bundle("pubid", "pub-1"));
		idle();
		adapter.showInterstitial();
		// Two taps give two left-application calls, but the expected list holds only one click.
		tapAdScreen();
		tapAdScreen();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		// The stub's show() clears ready, so a second show after closing adds no call.
		adapter.showInterstitial();
		
		assertEquals(Arrays.asList("onAdLoaded", "onAdOpened", "onAdLeftApplication", "onAdClicked", "onAdLeftApplication", "onAdClosed"), calls);
	}
	
	@Test
	public void destroyAndCleanAndReleaseSilenceTheAds() {
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.BANNER, null);
		requestInterstitial(adapter, activity, bundle("pubid", "pub-1"));
		// With no idle() before this line, both answers are still queued, and the stub drops them
		// once destroyed.
		adapter.onDestroy();
		idle();
		
		assertEquals(Collections.emptyList(), calls);
		assertNull(adapter.getBannerView());
		
		// The pending ad of another adapter instance is expected to be silenced by the static
		// cleanAndRelease as well.
		requestInterstitial(new PelvarixAdapter(), activity, bundle("pubid", "pub-2"));
		PelvarixAdapter.cleanAndRelease();
		idle();
		
		assertEquals(Collections.emptyList(), calls);
	}
	
	@Test
	public void largeBannerFailsAtOnceWithoutBanner() {
		// AdSize.LARGE_BANNER (320x100) is expected to fail with code 1 before any idle() and to
		// leave no banner view.
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.LARGE_BANNER, null);
		
		assertEquals(Arrays.asList("onAdFailedToLoad 1"), calls);
		assertNull(adapter.getBannerView());
	}
	
	@Test
	public void adSizesReachTheSdkAsPelvarixSizes() {
		// AdMob's FULL_WIDTH is -1 and AUTO_HEIGHT is -2, and the expected sizes swap them. So new
		// AdSize(300, AUTO_HEIGHT) becomes 300x-1 and SMART_BANNER becomes -2x-1, while 250x250
		// passes unchanged.
		AdSize[] adSizes = {AdSize.FULL_BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.SMART_BANNER, new AdSize(300, AdSize.AUTO_HEIGHT), new AdSize(AdSize.FULL_WIDTH, 90), new AdSize(250, 250)};
		String[] sent = {"468x60", "300x250", "-2x-1", "300x-1", "-2x90", "250x250"};
		
		for (int i = 0; i < adSizes.length; i++) {
			requestBanner(activity, bundle("pubid", "pub-1"), adSizes[i], null);
			// The spaces around the size keep a shorter size from matching inside a longer one.
			assertTrue(sdkRequest(), sdkRequest().contains(" size=" + sent[i] + " "));
		}
	}
	
	@Test
	public void missingPubidOrNonActivityContextFailsAtOnceWithCode1() {
		// A missing pubid and the application context, which is not an Activity, must both fail at
		// once with code 1, before the SDK logs any request.
		requestBanner(activity, bundle("zone", "JP"), AdSize.BANNER, null);
		requestInterstitial(adapter, activity, bundle("zone", "JP"));
		requestBanner(activity.getApplication(), bundle("pubid", "pub-1"), AdSize.BANNER, null);
		requestInterstitial(adapter, activity.getApplication(), bundle("pubid", "pub-1"));
		
		assertEquals(Collections.nCopies(4, "onAdFailedToLoad 1"), calls);
		assertTrue(ShadowLog.getLogsForTag("PELVARIX_SDK").isEmpty());
	}
	
	@Test
	public void zoneDefaultsToTwAndCategoryGoesOnlyWithTitle() {
		// With no zone the request goes as TW. A category without a title sends empty extra data.
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.BANNER, bundle("category", "news"));
		
		assertTrue(sdkRequest().contains(" zone=TW "));
		assertTrue(sdkRequest().endsWith(" extraData={}"));
		
		requestInterstitial(adapter, activity, bundle("pubid", "pub-1"));
		
		assertTrue(sdkRequest().contains(" zone=TW "));
	}
	
	@Test
	public void sdkFailuresReachTheHostAsAdMobCodes() {
		// An empty pubid, unlike a missing one, reaches the SDK, whose invalid-request answer maps
		// to code 1.
		requestBanner(activity, bundle("pubid", ""), AdSize.BANNER, null);
		idle();
		// LEADERBOARD is 728 dp wide, more than Robolectric's default 320 dp screen, so the stub
		// answers no fill, which maps to code 3.
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.LEADERBOARD, null);
		idle();
		// With no active network the stub answers a network error, which maps to code 2.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		requestInterstitial(adapter, activity, bundle("pubid", "pub-1"));
		idle();
		
		assertEquals(Arrays.asList("onAdFailedToLoad 1", "onAdFailedToLoad 3", "onAdFailedToLoad 2"), calls);
	}
	
	@Test
	public void secondBannerRequestDestroysTheFirst() {
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.BANNER, null);
		// The view exists right after the request. The second request must destroy it, so its
		// queued answer is dropped and only one onAdLoaded arrives.
		View first = adapter.getBannerView();
		requestBanner(activity, bundle("pubid", "pub-1"), AdSize.BANNER, null);
		idle();
		
		assertEquals(Arrays.asList("onAdLoaded"), calls);
		assertNotSame(first, adapter.getBannerView());
	}
}
