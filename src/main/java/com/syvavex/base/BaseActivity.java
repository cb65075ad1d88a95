/*
 * Keeps the one resumed activity in a static field, so that code without a context, such as the
 * messenger, can show dialogs on it.
 */
package com.syvavex.base;

import android.app.Activity;

/**
 * Remembers the resumed activity, on which messages are shown.
 */
public class BaseActivity extends Activity {
	private static Activity currentActivity;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the slot only if no other activity has taken it since.
		if (currentActivity == this) {
			currentActivity = null;
		}
	}
}
