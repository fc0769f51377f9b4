/*
 * Stand-in for the MoPub ad service's banner view, which no registry here serves. It loads no
 * ads: it shows a plain placeholder where the banner goes.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {
	private String adUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(255, 200, 0));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd() {
		setText("Ad: " + adUnitId);
	}

	public void destroy() {
		setText(null);
	}
}
