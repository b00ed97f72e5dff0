/*
 * Writes a debug log line only in debug builds, tagged with the caller object's simple class name.
 * The message goes through String.valueOf, so null prints as "null".
 */
package com.ixdalio.filetonet.utils;

import android.util.Log;

import com.ixdalio.filetonet.BuildConfig;

/**
 * Отладочный журнал с тегом по классу вызывающего
 */
public class LogUtil {

	public static void logDebug(Object message, Object caller) {
		if (BuildConfig.DEBUG) {
			Log.d(caller.getClass().getSimpleName(), String.valueOf(message));
		}
	}
}
