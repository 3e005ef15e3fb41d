/*
 * Stand-in for the ad SDK's banner view (com.google.ads.AdView), which no package registry serves.
 * It fetches no ads: a loaded ad is a plain banner placeholder, and stopping it clears the banner.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.DKGRAY);
		setText("Ad");
	}

	public void stopLoading() {
		setBackgroundColor(Color.TRANSPARENT);
		setText("");
	}
}
