/*
 * Builds an instance Logger that appends to and reads back apptimize.log in the app's private
 * files directory, with the given storage mode.
 */
package com.apptimize;

import android.app.Application;

import com.apptimize.core.common.Storage;
import com.apptimize.core.realtime.RealtimeConnection.Logger;

import java.io.File;

public class LoggerFactory {

	public static Logger create(Application application, Storage.Mode mode) {
		return new Logger(new Storage(new File(application.getFilesDir(), "apptimize.log"), mode));
	}
}
