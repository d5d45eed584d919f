/*
 * Checks the Java half of the EOS bridge under Robolectric, with a recording browser, an in-memory
 * key store and a shadow that collects what reaches native auth. Each test resets EOSSDK's static
 * state and builds a fresh resumed activity. It then drives the bridge in the order a game does:
 * install a browser if needed, init, idle the main looper, PrewarmURL, LaunchURL, and finally a
 * pause and resume or a LoginCompleted for the return. Results are read from the numeric codes the
 * bridge answers, the intents the shadow activity recorded, the browser's received list and the
 * URLs ShadowEOSSDK collected.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.host.AndroidKeyStore;
import com.evrivel.host.Browser;
import com.evrivel.host.ShadowEOSSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest {

	private static final String URL = "https://example.com/login";
	/**
	 * What auth receives when the user returns from a launch that no LoginCompleted finished.
	 */
	private static final String CANCELLED = "auth?error=cancelled";
	/**
	 * A redirect handed to LoginCompleted, or met by the web view, that auth receives unchanged.
	 */
	private static final String REDIRECT = "https://example.com/epic/auth?code=abc";

	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		// The bridge's state is static and outlives a test, as it outlives an activity.
		ReflectionHelpers.setStaticField(EOSSDK.class, "browserPackage", null);
		EOSSDK.customTabsClient = null;
		EOSSDK.customTabsSession = null;
		EOSSDK.customTabsIntent = null;
		// Without this, a login left IN_PROGRESS by an earlier test would report a cancel on this
		// test's first resume.
		EOSSDK.loginState = LoginState.NONE;
		// The recording lists are static as well and would otherwise carry entries from test to
		// test.
		ShadowEOSSDK.authUrls.clear();
		Browser.received.clear();
		// setup() takes the activity through create, start and resume, so each later
		// pause().resume() stands for one return from the browser.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	private void initWithBrowser() {
		Browser.install(activity.getApplication());
		EOSSDK.init(activity);
		// Robolectric delivers the service connection on the main looper; this idle is what lets
		// the bridge connect and the browser see warmup and newSession.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBindsTheBrowsersCustomTabsService() {
		initWithBrowser();
		// The bind alone makes the bridge warm the browser up and then open a session, in that
		// order.
		assertEquals(Arrays.asList("warmup", "newSession"), Browser.received);
		assertEquals(0, EOSSDK.PrewarmURL(URL));
	}

	@Test
	public void startWithoutCustomTabsBrowserLogsAndStillTracksResumes() {
		// Registers only the activity that opens web links, with no Custom Tabs service, so the
		// bind cannot happen but a plain launch can still resolve.
		Browser.installViewActivity(activity.getApplication(), Browser.ACTIVITY);
		EOSSDK.init(activity);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("No package found for binding custom tab service")));
		// Tracking the return does not depend on Custom Tabs: the launch still moves the login
		// along and the resume reports the cancel.
		assertEquals(0, EOSSDK.LaunchURL(URL));
		controller.pause().resume();
		assertEquals(Collections.singletonList(CANCELLED), ShadowEOSSDK.authUrls);
	}

	@Test
	public void nativeQueriesAnswerTheInitActivity() {
		EOSSDK.init(activity);
		assertSame(activity, EOSSDK.GetActivity());
		assertSame(activity.getApplicationContext(), EOSSDK.GetApplicationContext());
		assertEquals(Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
	}

	@Test
	public void keychainReadsBackWhatWasWrittenAndEmptyForUnknownKeys() {
		// The JDK has no AndroidKeyStore provider, so it is installed before any keychain call.
		AndroidKeyStore.install();
		EOSSDK.init(activity);
		assertTrue(EOSSDK.Keychain_WriteValue("refresh", "secret-token"));
		assertEquals("secret-token", EOSSDK.Keychain_ReadValue("refresh"));
		// A key never written reads as an empty string, not as null.
		assertEquals("", EOSSDK.Keychain_ReadValue("never-written"));
	}

	@Test
	public void prewarmTellsTheBrowserAndBuildsTheCustomTabIntent() {
		initWithBrowser();
		assertEquals(0, EOSSDK.PrewarmURL(URL));
		// Index 2, because the bind has already recorded warmup and newSession at 0 and 1.
		assertEquals("mayLaunchUrl " + URL, Browser.received.get(2));
		Intent intent = EOSSDK.customTabsIntent.intent;
		assertEquals(0xFF272727, intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
		assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masked so only these two flags are checked, whatever others the intent carries.
		assertEquals(flags, intent.getFlags() & flags);
		assertEquals(Uri.parse("android-app://" + activity.getPackageName()), intent.getParcelableExtra(Intent.EXTRA_REFERRER));
	}

	@Test
	public void prewarmWithoutSessionFails() {
		EOSSDK.init(activity);
		// 4 answers a prewarm with no Custom Tabs session; no browser was installed here.
		assertEquals(4, EOSSDK.PrewarmURL(URL));
	}

	@Test
	public void launchAfterPrewarmOpensTheCustomTab() {
		initWithBrowser();
		EOSSDK.PrewarmURL(URL);
		assertEquals(0, EOSSDK.LaunchURL(URL));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(URL), started.getData());
		// The session extra marks the started intent as the custom tab built by the prewarm rather
		// than the plain fallback.
		assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void launchWithoutPrewarmSendsAPlainIntentToTheBrowser() {
		initWithBrowser();
		assertEquals(0, EOSSDK.LaunchURL(URL));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(URL), started.getData());
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		// Compared whole, not masked: the fallback intent carries exactly these five flags.
		assertEquals(flags, started.getFlags());
		assertEquals(Browser.ACTIVITY, started.resolveActivity(activity.getPackageManager()));
	}

	@Test
	public void launchFailuresAnswerTheirCodes() {
		// With no browser installed, the failure codes can be reached one after another.
		EOSSDK.init(activity);
		// 1 answers the http URL; the https URL used below passes that check.
		assertEquals(1, EOSSDK.LaunchURL("http://example.com"));
		// 2 when no activity can open the URL, since none is installed yet.
		assertEquals(2, EOSSDK.LaunchURL(URL));
		Browser.installViewActivity(activity.getApplication(),
				new ComponentName("android", "com.android.internal.app.ForwardIntentToParent"));
		// 3 when the only handler is the system's ForwardIntentToParent activity.
		assertEquals(3, EOSSDK.LaunchURL(URL));
		// None of the failures starts an activity or moves the login out of NONE.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(LoginState.NONE, EOSSDK.loginState);
		EOSSDK.currentActivity = null;
		// 6 once the bridge has no current activity to launch from.
		assertEquals(6, EOSSDK.LaunchURL(URL));
	}

	@Test
	public void launchOfACustomTabThatNoActivityTakesAnswersActivityNotFound() {
		initWithBrowser();
		EOSSDK.PrewarmURL(URL);
		shadowOf(activity.getPackageManager()).removeActivity(Browser.ACTIVITY);
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checks on, starting the removed activity throws ActivityNotFoundException,
		// and LaunchURL answers 3 for it too.
		assertEquals(3, EOSSDK.LaunchURL(URL));
	}

	@Test
	public void returningFromALaunchReportsCancelOnce() {
		initWithBrowser();
		// Before any launch the login is NONE, so neither this return nor LoginCompleted reaches
		// auth.
		controller.pause().resume();
		EOSSDK.LoginCompleted(URL);
		assertEquals(Collections.emptyList(), ShadowEOSSDK.authUrls);
		EOSSDK.LaunchURL(URL);
		controller.pause().resume();
		// The second return adds nothing, because the first one already took the login out of
		// IN_PROGRESS.
		controller.pause().resume();
		assertEquals(Collections.singletonList(CANCELLED), ShadowEOSSDK.authUrls);
	}

	@Test
	public void completingALaunchReportsItsUrlOnceAndNoCancel() {
		initWithBrowser();
		EOSSDK.LaunchURL(URL);
		EOSSDK.LoginCompleted(REDIRECT);
		// The repeat, and the resume after it, add nothing, since the first completion took the
		// login out of IN_PROGRESS.
		EOSSDK.LoginCompleted(REDIRECT);
		controller.pause().resume();
		assertEquals(Collections.singletonList(REDIRECT), ShadowEOSSDK.authUrls);
	}

	@Test
	public void losingTheServiceFallsBackToThePlainIntent() {
		initWithBrowser();
		EOSSDK.PrewarmURL(URL);
		// Plays the browser's service dropping its connection, after which the bridge has no
		// session.
		shadowOf(activity.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals(4, EOSSDK.PrewarmURL(URL));
		// Without a session, prewarm answers 4 but launch still succeeds through the plain VIEW
		// intent, with no session extra.
		assertEquals(0, EOSSDK.LaunchURL(URL));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertFalse(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void oculusDeviceLogsInThroughTheInAppWebView() {
		// An Oculus manufacturer makes LaunchURL open the login in a WebView inside the activity
		// instead of a browser.
		ShadowSystemProperties.override("ro.product.manufacturer", "Oculus");
		EOSSDK.init(activity);
		assertEquals(0, EOSSDK.LaunchURL(URL));
		// Idled so any WebView work that LaunchURL posted to the main looper has run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView webView = shadowOf(EOSSDK.webView);
		assertEquals(URL, webView.getLastLoadedUrl());
		assertTrue(EOSSDK.webView.getSettings().getJavaScriptEnabled());
		assertEquals("LocalWebViewClient", webView.getWebViewClient().getClass().getSimpleName());
		assertSame(EOSSDK.webView.getParent(), activity.findViewById(android.R.id.content));

		webView.getWebViewClient().shouldOverrideUrlLoading(EOSSDK.webView, request("https://example.com/next"));
		// A page other than the redirect stays inside the WebView and nothing reaches auth.
		assertEquals(Collections.emptyList(), ShadowEOSSDK.authUrls);
		webView.getWebViewClient().shouldOverrideUrlLoading(EOSSDK.webView, request(REDIRECT));
		// The redirect goes to auth, then the WebView is hidden and destroyed.
		assertEquals(Collections.singletonList(REDIRECT), ShadowEOSSDK.authUrls);
		assertEquals(View.INVISIBLE, EOSSDK.webView.getVisibility());
		assertTrue(webView.wasDestroyCalled());
	}

	/**
	 * WebResourceRequest is an interface, so a dynamic proxy can take its place; every method
	 * returns the parsed URL, which is what getUrl has to give.
	 */
	private static WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(EOSSDKTest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}
}
