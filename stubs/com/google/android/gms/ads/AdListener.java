// Stand-in for Google's ad SDK (not served by the registries here): the listener of an interstitial ad.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed()
	{
	}
}
