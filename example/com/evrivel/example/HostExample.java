/*
 * Runs the library as a game would, inside Robolectric. It installs an in-memory key store and a
 * recording browser first, then runs the game activity's setup, then makes the native code's calls
 * and prints each result. The main looper is idled after EOSSDK.init so the Custom Tabs bind has
 * completed before PrewarmURL, which answers 0 only with a session. After LaunchURL it prints the
 * intent the activity started and what the browser recorded, and a pause and resume of the
 * activity stands for the user coming back.
 */
package com.evrivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evrivel.host.AndroidKeyStore;
import com.evrivel.host.Browser;
import com.evrivel.host.ShadowEOSSDK;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.unreal.GooglePlayGamesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's part: its activity starts the library, then its native code calls the bridge.
 * Run with: mvn -q test -Dtest=HostExample [-Dexample.url=...] [-Dexample.key=...] [-Dexample.value=...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() {
		String url = System.getProperty("example.url", "https://example.com/login");
		String key = System.getProperty("example.key", "refresh_token");
		String value = System.getProperty("example.value", "token-123");

		// The device: its key store and a browser with a Custom Tabs service.
		AndroidKeyStore.install();
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		Browser.install(activity.getApplication());

		// The game's activity.
		GooglePlayGamesWrapper.initialize(activity);
		EOSSDK.init(activity);
		shadowOf(Looper.getMainLooper()).idle();

		// The game's native code.
		System.out.println("Keychain_WriteValue(" + key + ", " + value + ") = " + EOSSDK.Keychain_WriteValue(key, value));
		System.out.println("Keychain_ReadValue(" + key + ") = " + EOSSDK.Keychain_ReadValue(key));
		System.out.println("PrewarmURL(" + url + ") = " + EOSSDK.PrewarmURL(url));
		System.out.println("LaunchURL(" + url + ") = " + EOSSDK.LaunchURL(url));
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("intent started: " + started.getAction() + " " + started.getData() + " flags 0x"
				+ Integer.toHexString(started.getFlags()) + " -> " + started.resolveActivity(activity.getPackageManager()).flattenToShortString());
		System.out.println("browser received: " + Browser.received);

		// The user comes back from the browser.
		controller.pause().resume();
		// No LoginCompleted came between the launch and the return, so this holds the cancel
		// report, auth?error=cancelled, as EOSSDKTest shows.
		System.out.println("auth received: " + ShadowEOSSDK.authUrls);
	}
}
