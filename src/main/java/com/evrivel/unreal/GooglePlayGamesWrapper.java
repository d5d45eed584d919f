package com.evrivel.unreal;

import android.content.Context;

import com.google.android.gms.games.PlayGamesSdk;

/**
 * Wrapper to handle the initialisation of the Google Play Games SDK
 */
public class GooglePlayGamesWrapper {

	public static Logger logger = new Logger("UE", "GooglePlayGamesWrapper");

	/**
	 * Must run before other Play Games calls; the context goes straight to PlayGamesSdk.
	 */
	public static void initialize(Context context) {

		logger.debug("Initializing");
		PlayGamesSdk.initialize(context);
	}


}
