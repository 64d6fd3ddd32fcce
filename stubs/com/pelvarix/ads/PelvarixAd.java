// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

/**
 * An ad that the listener's callbacks name: a PelvarixBanner or a PelvarixInterstitialAd.
 */
public interface PelvarixAd
{
}
