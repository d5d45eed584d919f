/*
 * Only the two channels exist, because the constructor is private; Log, Warning and Error write at
 * info, warn and error level under the channel's tag.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

/**
 * Android log channels: Eos for messages meant for the game's developers, EosInternal for the
 * library's own tracing.
 */
class EOSLog {

	static final EOSLog Eos = new EOSLog("EOSSDK");
	static final EOSLog EosInternal = new EOSLog("EOSSDK-Internal");

	private final String tag;

	private EOSLog(String tag) {
		this.tag = tag;
	}

	void Log(String message) {
		Log.i(tag, message);
	}

	void Warning(String message) {
		Log.w(tag, message);
	}

	void Error(String message) {
		Log.e(tag, message);
	}
}
