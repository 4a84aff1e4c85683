/*
 * Supplies a fixed client id and version for request headers, the app's package name, and a test
 * of the debuggable flag.
 */
package com.apptimize;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class ApptimizeSettings {

	public static String getPackageName(Application application) {
		return application.getPackageName();
	}

	public static String getClientId() {
		return "android";
	}

	public static String getClientVersion() {
		return "1.0.0";
	}

	/**
	 * Debug-signed builds set FLAG_DEBUGGABLE.
	 */
	public static boolean isDebugSigned(Application application) {
		// True only when the FLAG_DEBUGGABLE bit is set; other bits in flags don't matter.
		return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
