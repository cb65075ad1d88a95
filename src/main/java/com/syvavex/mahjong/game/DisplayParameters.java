package com.syvavex.mahjong.game;

import com.sebbia.utils.DIPConvertor;

public class DisplayParameters {
	/**
	 * Converts dp to px.
	 */
	public static int scale(int dp) {
		return DIPConvertor.dptopx(dp);
	}
}
