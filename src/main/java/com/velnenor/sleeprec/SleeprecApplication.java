/*
 * Initializes the Joda-Time Android library with the application context when the application is
 * created.
 */
package com.velnenor.sleeprec;

import android.app.Application;
import android.content.Context;

import net.danlew.android.joda.JodaTimeAndroid;

public class SleeprecApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		JodaTimeAndroid.init(context);
	}
}
