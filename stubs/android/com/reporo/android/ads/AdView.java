/*
 * Stand-in for the Reporo ad view, which no package registry serves. It stays empty until
 * fetchNewAd, which makes it show a plain placeholder banner.
 */
package com.reporo.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void fetchNewAd() {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 221, 0));
		setTextColor(Color.BLACK);
		setText("Advertisement");
	}
}
