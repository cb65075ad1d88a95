package com.sebbia.utils;

import android.content.res.Resources;

public class DIPConvertor {
	/**
	 * Converts dp to px with the system display metrics, so it needs no app context.
	 */
	public static int dptopx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
