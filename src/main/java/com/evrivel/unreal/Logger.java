/*
 * Messages go out at debug level as "name: message", so tag UE with name GooglePlayGamesWrapper
 * gives "GooglePlayGamesWrapper: Initializing".
 */
package com.evrivel.unreal;

import android.util.Log;

/**
 * Writes to Android's log under the given tag, each message prefixed with the name of its source.
 */
public class Logger {

	private final String tag;
	private final String name;

	public Logger(String tag, String name) {
		this.tag = tag;
		this.name = name;
	}

	public void debug(String message) {
		Log.d(tag, name + ": " + message);
	}
}
