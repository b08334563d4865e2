// Stand-in for the ad SDK's banner sizes: it serves no ads.
package com.google.ads;

public class AdSize {
	/**
	 * BANNER here carries no width or height, unlike the SDK's, whose banner is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
