// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

/**
 * A banner size in dp. A width of -2 is the full width of the screen, a height of -1 is chosen by
 * the ad.
 */
public class PelvarixAdSize
{
	public static final PelvarixAdSize BANNER = new PelvarixAdSize(320, 50);
	public static final PelvarixAdSize IAB_BANNER = new PelvarixAdSize(468, 60);
	public static final PelvarixAdSize IAB_MRECT = new PelvarixAdSize(300, 250);
	public static final PelvarixAdSize IAB_LEADERBOARD = new PelvarixAdSize(728, 90);
	public static final PelvarixAdSize SMART_BANNER = new PelvarixAdSize(-2, -1);
	
	final int width;
	final int height;
	
	public PelvarixAdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
