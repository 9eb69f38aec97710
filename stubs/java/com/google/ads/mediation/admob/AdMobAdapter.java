// Stand-in for the Google Mobile Ads SDK's AdMobAdapter; only its class names the network of an extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
