/*
 * Builds text descriptions of the device build, the installed app and the default display, which
 * the logger writes as ordinary messages. Each method reads platform data through the given
 * Context and returns a fallback string or number instead of throwing when a lookup fails.
 */
package com.brarotro.android.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StringBuilderPrinter;
import android.view.Display;
import android.view.WindowManager;

public class Info {

	public static String getBuildInfo() {
		// Produces key=value pairs each ended by a semicolon, for example
		// DEVICE=x;BRAND=y;...;SDK=n;.
		String bi =  "DEVICE=" + Build.DEVICE + ";" +
				"BRAND=" + Build.BRAND + ";" +
				"PRODUCT=" + Build.PRODUCT + ";" +
				"ID=" + Build.ID + ";" +
				"MODEL=" + Build.MODEL + ";" +
				"SDK=" + Build.VERSION.SDK + ";";
		return bi;
	}

	public static String getAppInfo(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		StringBuilder sb = new StringBuilder();
		StringBuilderPrinter sbp = new StringBuilderPrinter(sb);
		// dump writes the ApplicationInfo fields as lines into the builder with an empty prefix.
		ai.dump(sbp, "");
		String res = sb.toString();
		return res;
	}

	public static String getAppVersion(Context context) {
		String v = "unknown";
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			// Stays "unknown" when the package lookup fails.
			v = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	public static int getAppVersionCode(Context context) {
		int vcode = 0;
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			vcode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Stays 0 when the package lookup fails.
		return vcode;
	}

	public static String getDisplayInfo(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			Log.e(Logger.INTERNAL_LOGTAG, "WindowManager is null");
			return "";
		}
		Display display = wm.getDefaultDisplay();
		if (display == null) {
			Log.e(Logger.INTERNAL_LOGTAG, "Display is null");
			return "";
		}
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Result looks like 1080x1920 dpi=480 orientation=0, built from the display size, density
		// and rotation.
		String info = display.getWidth() + "x" + display.getHeight() + 
						" dpi=" +  metrics.densityDpi +
						" orientation=" + display.getOrientation();
		return info;
	}
}
