/*
 * Connects a native login flow to Android browser UI and keeps all of its state in static fields.
 * init must run first: it stores the activity, binds the Custom Tabs service of the first browser
 * package that offers one, and registers lifecycle callbacks. PrewarmURL turns the resulting
 * session into a reusable customTabsIntent. LaunchURL then opens an https URL in one of three
 * ways: an in-app WebView on one device type, the Custom Tab, or a plain browser intent. The
 * outcome goes back to native code through auth, from a WebView redirect, LoginCompleted, or
 * LoginCanceled when an activity resumes. The keychain methods store strings in encrypted shared
 * preferences.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EOSSDK {

    /**
     * Fills the client and session fields once the bind started by bindCustomTabService succeeds;
     * PrewarmURL needs that session before it can build customTabsIntent.
     */
    static CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            customTabsClient = client;
            // Warmup is only a performance hint, so a false result is logged and setup carries on
            // to create a session.
            boolean warmedUp = customTabsClient.warmup(0L);
            if(!warmedUp) {
                EOSLog.Eos.Warning("Custom Tab Client warmup failed");
            }
            EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
            // The session is made without a callback, so navigation events inside the Custom Tab
            // are not reported here.
            customTabsSession = customTabsClient.newSession(null);
            if (customTabsSession != null) {
                EOSLog.EosInternal.Log("Custom Tab Session successful");
            } else {
                EOSLog.Eos.Error("Custom Tab Session failed");
            }
        }

        // Clearing customTabsIntent here makes LaunchURL fall back to a plain browser intent until
        // a new session is bound and PrewarmURL runs again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            EOSLog.EosInternal.Log("Custom Tab service disconnected");
            customTabsClient = null;
            customTabsSession = null;
            customTabsIntent = null;
        }
    };

    /**
     * Exists only while the in-app login page is shown; LocalWebViewClient destroys it once the
     * auth redirect arrives.
     */
    @SuppressLint("StaticFieldLeak")
    static WebView webView = null;

    @SuppressLint("StaticFieldLeak")
    static Context appContext = null;

    @SuppressLint("StaticFieldLeak")
    static Activity currentActivity = null;

    /**
     * Stays null until PrewarmURL succeeds; LaunchURL uses a null value to choose the plain
     * browser intent path.
     */
    static CustomTabsIntent customTabsIntent = null;
    static CustomTabsSession customTabsSession = null;
    static CustomTabsClient customTabsClient = null;
    /**
     * Only LaunchURL's browser paths set IN_PROGRESS, and only LoginCanceled or LoginCompleted
     * move it on, so each browser launch reports at most one result to auth.
     */
    static LoginState loginState = LoginState.NONE;

    /**
     * Registered on the whole application, so these callbacks fire for every activity, not only
     * the one passed to init.
     */
    static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {
            // The Custom Tabs service was bound to the activity given to init; release it with it.
            if (activity == currentActivity && customTabsClient != null) {
                activity.unbindService(customTabsConnection);
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {}
        // Coming back to any activity while a browser login is still IN_PROGRESS counts as a
        // cancel. After LoginCompleted the state is COMPLETED, so the cancel is skipped.
        @Override
        public void onActivityResumed(Activity activity) {
            LoginCanceled();
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
    };

    /**
     * Watches the in-app WebView for the redirect that carries the auth code and passes that full
     * URL to native code.
     */
    private static class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();

            // Any URL containing this fragment counts as the auth result. The view is hidden
            // before the auth call, then cleared and destroyed.
            if (url.contains("epic/auth?code=")) {
                webView.setVisibility(View.INVISIBLE);
                auth(url);
                webView.removeAllViews();
                webView.destroy();
                // The destroyed view must not go on to load the redirect.
                return true;
            }

            // Returning false lets the WebView load every other URL itself.
            return false;
        }

    }

    /**
     * Must be called before any other method here, because they read currentActivity through the
     * package manager, context or UI thread. Each call binds the service and registers the
     * callbacks again.
     */
    public static void init(Activity activity) {
        EOSSDK.currentActivity = activity;
        EOSSDK.appContext = activity.getApplicationContext();
        bindCustomTabService();
        Application app = currentActivity.getApplication();
        if(app != null) {
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public static Activity GetActivity() {
        return EOSSDK.currentActivity;
    }

    public static Context GetApplicationContext() {
        return EOSSDK.appContext;
    }

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns an empty string both when the key is missing and when opening or decrypting the
     * store fails, so callers cannot tell the two cases apart.
     */
    public static String Keychain_ReadValue(String key) {

        try {
            // Gets the existing AES-256-GCM master key from the Android keystore, or creates it on
            // first use; the read and write methods share the same key and the same preferences
            // file name.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                "EOS_KeychainPreferences",
                masterKeyAlias,
                currentActivity,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            return encryptedPrefs.getString(key, "");

        } catch(Exception e) {
            EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
            return "";
        }
    }

    public static boolean Keychain_WriteValue(String key, String value) {

        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                "EOS_KeychainPreferences",
                masterKeyAlias,
                currentActivity,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            SharedPreferences.Editor editor = encryptedPrefs.edit();
            // commit writes synchronously and returns whether the write succeeded; that value is
            // passed straight back to the caller.
            return editor.putString(key, value).commit();

        } catch(Exception e) {
            EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static long LaunchURL(String url) {

        if(url.startsWith("https://")) {

            try {
                // On that device type login runs in a WebView added over the current activity,
                // because LaunchURL does not open an external browser there.
                if (isOculusDevice()) {
                    // Native code calls from its own thread; the view is made on the UI thread.
                    currentActivity.runOnUiThread(() -> {
                        webView = new WebView(currentActivity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setWebViewClient(new LocalWebViewClient());
                        currentActivity.addContentView(webView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        webView.loadUrl(url);
                    });
                    // SUCCESS means only that the view was queued on the UI thread. loginState
                    // stays unchanged, so resuming an activity does not report a cancel for this
                    // path.
                    return LaunchUrlResult.SUCCESS.Value();
                }
                //If the Custom Tab failed to initialise, fall back to a plain browser intent
                if (customTabsIntent == null) {
                    
    		    // The plain ACTION_VIEW intent is used when PrewarmURL never ran or the service
    		    // disconnected.
    		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		    // NO_HISTORY keeps the browser screen out of the back stack. NEW_TASK with
    		    // MULTIPLE_TASK starts it in its own task.
    		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		    // Resolving before starting separates "no handler at all" from "handler only in
    		    // another profile" and gives each its own result code.
    		    ComponentName componentName = intent.resolveActivity(currentActivity.getPackageManager());
    		    
    		    if (componentName == null)
            	    {
            		EOSLog.Eos.Error("No browser found for intent");
            		return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
            	    }
            	    //Check if it resolved to the parent profile browser
                    else if (componentName != null && componentName.getClassName().endsWith("ForwardIntentToParent"))
                    {
                        // Android gives each user profile a block of 100000 UIDs, so dividing
                        // gives the profile number, e.g. UID 1010123 / 100000 = 10.
                        int currentUserId = android.os.Process.myUid() / 100000;
                        EOSLog.Eos.Error("No browser found in current profile " + currentUserId);

                        return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                    }
                    
            	    // Set before startActivity, so a resume that follows the browser closing
            	    // reports a cancel unless LoginCompleted came first.
            	    loginState = LoginState.IN_PROGRESS;
                    currentActivity.startActivity(intent);
                    
                } else {
                    loginState = LoginState.IN_PROGRESS;
                    customTabsIntent.launchUrl(currentActivity, Uri.parse(url));
                    
                }

                return LaunchUrlResult.SUCCESS.Value();

            } catch(ActivityNotFoundException e) {
                // Raised when startActivity or launchUrl finds no activity to handle the intent.
                EOSLog.Eos.Error("Activity not found. " + e.getMessage());
                return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
            } catch(Exception e) {
                EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
                return LaunchUrlResult.GENERIC_EXCEPTION.Value();
            }
      
        } else {
            EOSLog.Eos.Error("Invalid URL format");
            return LaunchUrlResult.INVALID_URL.Value();
        }
    }

    /**
     * Needs the session from the service connection. It returns CUSTOM_TAB_EXCEPTION when no
     * session exists, which leaves LaunchURL on the plain-intent path.
     */
    public static long PrewarmURL(String url) {

        if (customTabsSession == null) {
            EOSLog.Eos.Error("No Custom Tab Session available");
            return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();

        } else {

            // mayLaunchUrl is only a preload hint; if it fails, the result is logged and the
            // intent is still built.
            boolean result = customTabsSession.mayLaunchUrl(Uri.parse(url), null, null);
            EOSLog.Eos.Log(result == false ? "Failed to prewarm URL" : "Prewarming URL successful");

            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#272727"))
                    .build();

            // The intent is built again on every call and replaces the one LaunchURL uses. The
            // toolbar color is fixed and the page title is shown.
            customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                    .setDefaultColorSchemeParams(params)
                    .setShowTitle(true)
                    .build();

            // CLEAR_TOP with SINGLE_TOP reuses an existing tab activity rather than stacking a new
            // one. The referrer tells the browser which app opened it.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + currentActivity.getPackageName()));

            return LaunchUrlResult.SUCCESS.Value();
        }
    }

    /**
     * Implemented in native code; it receives the auth URL, or a cancel string built to match the
     * "auth?error=" form.
     */
    public native static void auth(String url);


    /**
     * Login was not completed and the UI was closed by the user
     */
    public static void LoginCanceled() {
        // Only acts while a browser login is IN_PROGRESS, so repeated resumes or a resume after
        // completion send nothing more to auth.
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.CANCELED;
            auth("auth?error=cancelled");
        }
    }

    /**
     * Login was completed and the UI closed itself
     */
    public static void LoginCompleted(String url) {
        // Passes the given URL to auth only for the first completion of an IN_PROGRESS login;
        // later calls are ignored.
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.COMPLETED;
            auth(url);
        }
    }

    /**
     * Caches the package once one is found. A null result is not cached, so the next call searches
     * again.
     */
    private static String browserPackage = null;
    static String getCustomTabPackage() {

        if(browserPackage != null) {
            return browserPackage;
        }

        // A generic browsable http intent picks out the installed browsers without depending on
        // any particular site.
        Intent query = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Prefer browsers handling the default category, otherwise take any match
        List<ResolveInfo> resolveInfos = queryActivities(query, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY can return nothing when no browser declares the default category, so
        // the query is run again with no flags.
        if(resolveInfos.isEmpty()) {
            resolveInfos = queryActivities(query, 0);
        }

        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);

            // Keeps only the browsers that expose the Custom Tabs service action. A plain browser
            // without it is skipped.
            if (isServiceResolvable(serviceIntent)) {
                packageNames.add(info.activityInfo.packageName);
            }
        }

        if(packageNames.isEmpty()) {
            browserPackage = null;
        } else {
            // The first match in query order wins; queryIntentActivities returns matches in the
            // package manager's own order.
            browserPackage = packageNames.get(0);
        }

        return browserPackage;
    }

    /**
     * Picks the long-flag API on Android 13 and later. Older releases use the int overload in
     * queryActivitiesLegacy.
     */
    @SuppressWarnings("unchecked")
    static List<ResolveInfo> queryActivities(Intent intent, int flags) {
        final PackageManager pm = currentActivity.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
        } else {
            return queryActivitiesLegacy(intent, flags);
        }
    }

    /**
     * Starting with Android 13, OS changed the flags from an int to long allowing for additional options
     * Keep the int-flag call in a separate method used only on earlier versions
     */
    @SuppressWarnings("deprecation")
    static List<ResolveInfo> queryActivitiesLegacy(Intent intent, int flags) {
        PackageManager pm = currentActivity.getPackageManager();
        return pm.queryIntentActivities(intent, flags);
    }

    /**
     * Reports whether any service in the intent's package answers the intent's action, using the
     * same version split as queryActivities.
     */
    static boolean isServiceResolvable(Intent intent) {
        final PackageManager pm = currentActivity.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveService(intent, PackageManager.ResolveInfoFlags.of(0)) != null;
        } else {
            return isServiceResolvableLegacy(intent);
        }
    }

    /**
     * Starting with Android 13, OS changed the flags from an int to long allowing for additional options
     * Keep the int-flag call in a separate method used only on earlier versions
     */
    @SuppressWarnings("deprecation")
    static boolean isServiceResolvableLegacy(Intent intent) {
        return currentActivity.getPackageManager().resolveService(intent, 0) != null;
    }

    /**
     * A null package only logs, which leaves every Custom Tab field null; LaunchURL then uses the
     * plain browser intent.
     */
    static void bindCustomTabService() {
        String packageName = getCustomTabPackage();
        if (packageName == null) {
            EOSLog.EosInternal.Log("No package found for binding custom tab service");
        } else {
            // Binds against currentActivity, so onActivityDestroyed unbinds when that activity is
            // destroyed.
            boolean bound = CustomTabsClient.bindCustomTabsService(currentActivity, packageName, customTabsConnection);
            if(bound) {
                EOSLog.EosInternal.Log("Custom tab bind successful");
            } else {
                EOSLog.EosInternal.Log("Custom tab bind fail");
            }
        }
    }

    /**
     * Reads the manufacturer system property through reflection because
     * android.os.SystemProperties is not public API. Any reflection failure returns false.
     */
    private static boolean isOculusDevice() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getSystemProperty = systemProperties.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            String manufacturer = (String) getSystemProperty.invoke(systemProperties, "ro.product.manufacturer");

            if (manufacturer != null) {
                return manufacturer.equals("Oculus");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
