// Stand-in for the ad SDK's ad request: it serves no ads.
package com.google.ads;

public class AdRequest {
}
