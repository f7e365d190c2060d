/*
 * Shows a full-window about screen with no title bar and the app version, and logs the screen
 * start to Firebase Analytics.
 */
package com.brarotro.android.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarotro.android.logger.Info;

public class AboutActivity extends Activity {
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView sets the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        TextView tv = (TextView) findViewById(R.id.app_version_view);
        String version = Info.getAppVersion(this);
        String versionText = getString(R.string.app_version_text);
        // The version is appended straight after the resource label, with no separator added here.
        tv.setText(versionText+version);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Util.firebaseLogStartActivity(mFirebaseAnalytics, "about_activity");
    }
}
