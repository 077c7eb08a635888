package com.wooboo.adlib_android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner: no network and no real ads. show() places one plain
 * placeholder banner (a solid shape reading "Ad") into the given layout, close() takes it away.
 */
public class ImpressionAdView {

	private static TextView banner = null;

	public static void show(Context context, RelativeLayout layout, int x, int height, int y,
			boolean onShow, int changeTime) {
		banner = new TextView(context);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.leftMargin = x;
		params.rightMargin = x;
		layout.addView(banner, params);
	}

	public static void close() {
		if (banner != null && banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		banner = null;
	}
}
