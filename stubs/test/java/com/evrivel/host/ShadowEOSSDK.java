package com.evrivel.host;

import android.util.Log;

import com.evrivel.mobile.eossdk.EOSSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native library, which implements EOSSDK.auth. Under Robolectric it
 * records and logs each URL that auth receives.
 */
@Implements(EOSSDK.class)
public class ShadowEOSSDK {

	public static final List<String> authUrls = new ArrayList<>();

	@Implementation
	protected static void auth(String url) {
		Log.i("NativeAuth", url);
		authUrls.add(url);
	}
}
