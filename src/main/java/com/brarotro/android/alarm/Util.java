/*
 * Logs a Firebase Analytics select-content event, using the given activity name as the content
 * type.
 */
package com.brarotro.android.alarm;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Util {

	public static void firebaseLogStartActivity(FirebaseAnalytics firebaseAnalytics, String activity) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, activity);
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

}
