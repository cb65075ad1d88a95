package com.ijsbrandslob.appirater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Appirater library, which no registry serves: it keeps the count of significant
 * events in the app's preferences. It never asks for a rating.
 */
public class Appirater {
	private final SharedPreferences preferences;

	public Appirater(Context context) {
		preferences = context.getSharedPreferences("appirater", 0);
	}

	public void userDidSignificantEvent(boolean canPromptForRating) {
		preferences.edit().putInt("significant_events", preferences.getInt("significant_events", 0) + 1).commit();
	}
}
