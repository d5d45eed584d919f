/*
 * Records each Custom Tabs call in a static list and answers it with success, where a real browser
 * would warm its engine, keep the session and preload the page; install hands its binder to
 * bindService so no browser process is needed.
 */
package com.evrivel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a browser with a Custom Tabs service: it records warmup, new sessions and may-launch
 * URLs. install puts it into Robolectric's package manager as a device has it and hands its binder
 * to bindService.
 */
public class Browser extends CustomTabsService {

	public static final String PACKAGE = "com.example.browser";
	public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
	public static final List<String> received = new ArrayList<>();

	public static void install(Application app) {
		installViewActivity(app, ACTIVITY);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		Browser browser = Robolectric.setupService(Browser.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), service, browser.onBind(null));
	}

	/** An activity that opens http and https links, as a browser's does. */
	public static void installViewActivity(Application app, ComponentName activity) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(activity, filter);
	}

	@Override
	protected boolean warmup(long flags) {
		received.add("warmup");
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken sessionToken) {
		received.add("newSession");
		return true;
	}

	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
		received.add("mayLaunchUrl " + url);
		return true;
	}

	// What the library never asks of a browser.
	@Override
	protected Bundle extraCommand(String commandName, Bundle args) {
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
		return false;
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
		return false;
	}

	@Override
	protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
		return false;
	}
}
