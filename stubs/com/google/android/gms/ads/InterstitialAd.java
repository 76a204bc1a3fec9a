// Stand-in for Google's ad SDK (not served by the registries here): loadAd makes the ad loaded at once,
// and show() stands for an ad shown and closed by the user: it is loaded no more and the listener's
// onAdClosed() runs.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener listener;
	private boolean loaded;
	
	public InterstitialAd(Context context)
	{
	}
	
	/**
	 * The id is ignored here, while the real SDK requires it before loadAd.
	 */
	public void setAdUnitId(String adUnitId)
	{
	}
	
	public void loadAd(AdRequest request)
	{
		loaded = true;
	}
	
	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void show()
	{
		loaded = false;
		if(listener != null)
			listener.onAdClosed();
	}
}
