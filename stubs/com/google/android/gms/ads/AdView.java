// Stand-in for Google's ad SDK (not served by the registries here): a banner view that fetches
// nothing and, once loaded, shows a plain coloured placeholder where the ad would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void loadAd(AdRequest request)
	{
		setBackgroundColor(0xFFB0BEC5);
	}
}
