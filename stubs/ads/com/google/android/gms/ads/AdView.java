// Stand-in for the ad service's banner view (not rebuilt): a plain View that a layout can hold.
// It loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, unlike the library's AdView, which is a ViewGroup.
 */
public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs) {super(context, attrs);}

	public void loadAd(AdRequest request) {}
}
