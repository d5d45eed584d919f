/*
 * This class only keeps the context that initialize receives, while the real Play Games SDK sets
 * itself up with it.
 */
package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for the Play Games SDK (play-services-games), which the Maven registry does not serve.
 * The game ships the real one; this keeps only the context it was given.
 */
public final class PlayGamesSdk {

	private static Context context;

	public static void initialize(Context context) {
		PlayGamesSdk.context = context;
	}
}
