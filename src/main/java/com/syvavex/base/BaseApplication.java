/*
 * Publishes the application object statically when it is created; until onCreate runs, getInstance
 * returns null, which the log checks.
 */
package com.syvavex.base;

import android.app.Application;

import com.sebbia.utils.Log;

public class BaseApplication extends Application {
	private static BaseApplication instance;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public boolean isLogEnabled() {
		return Log.LOG_ENABLED;
	}
}
