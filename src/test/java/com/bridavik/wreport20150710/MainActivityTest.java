/*
 * Robolectric tests that drive MainActivity through its WebView: the launch page and script
 * bridge, the permission prompts whose answer loads the page, the delayed GPS popup, the SSL error
 * dialog, the double back press and two Cordova plugins called through the native bridge. Each
 * test builds the activity with start, which tears down the previous one and clears the cached
 * bridge, so every new activity gets a fresh gap_init handshake and secret. The answer helper may
 * only be called while a permission request is pending, because it consumes the next recorded
 * request.
 */
package com.bridavik.wreport20150710;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlavan.cordova.plugins.Config;

import java.util.Arrays;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LAUNCH_URL = "file:///android_asset/www/index.html";
    /**
     * The order matters: the initial request is asserted to equal this array element by element.
     */
    private static final String[] ALL = { READ_PHONE_STATE, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS };

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ExposedJsApi bridge;
    /**
     * Bridge token from the gap_init prompt; every exec and retrieveJsMessages call must pass it
     * or the bridge rejects the call.
     */
    private int secret;

    @After
    public void destroy() {
        // Null when no activity was built yet, since start also calls this before its first build.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start(Intent intent) {
        destroy();
        // The old secret belongs to the destroyed WebView's bridge, so exec must handshake again
        // with the new one.
        bridge = null;
        // setup runs create, start, resume and makes the activity visible, so any permission
        // request from those steps is already recorded.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity startGranted() {
        // With all five permissions held, no request is pending and the launch page loads during
        // setup.
        shadowOf(app).grantPermissions(ALL);
        return start(null);
    }

    private WebView webView(Activity activity) {
        return activity.findViewById(100);
    }

    private String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Answers the pending permission request as the system does; returns what was asked. */
    private IntentForResult answer(Activity activity, int result) {
        // Robolectric records a permission request as a started activity for result carrying the
        // permission intent; this takes that request off the queue and fails if none is pending.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer, so denying a five-name request denies
        // all five.
        Arrays.fill(results, result);
        // The activity turns these two extras into its permission callback with the request's
        // code, as with the system dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request;
    }

    private void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** cordova.exec as cordova.js makes it: gap_init through the prompt, then _cordovaNative. */
    private String exec(Activity activity, String service, String action) throws Exception {
        WebView view = webView(activity);
        if (bridge == null) {
            String[] answer = new String[1];
            // cordova.js sends gap_init with default "gap_init:0" through onJsPrompt, and the
            // chrome client confirms it with the bridge secret as a decimal string.
            shadowOf(view).getWebChromeClient().onJsPrompt(view, LAUNCH_URL, "", "gap_init:0", new JsPromptResult(null) {
                @Override
                public void confirm(String result) {
                    answer[0] = result;
                }
            });
            // parseInt fails here if the prompt was never confirmed, leaving answer[0] null.
            secret = Integer.parseInt(answer[0]);
            bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        }
        // The callback id is the service name plus "1", e.g. "GPSenabledCheck1", which is the id
        // the tests look for in the encoded messages returned.
        return bridge.exec(secret, service, action, service + "1", "[]");
    }

    @Test
    public void startLoadsLaunchPageWithBridgeAndGoesToBackOnRequest() {
        MainActivity activity = startGranted();
        assertEquals(LAUNCH_URL, lastUrl(activity));
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("scriptBridge"));
        assertSame(activity, Config.context);
        // A normal start must not move the task to the back; only the cdvStartInBackground extra
        // below does.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity = start(new Intent(app, MainActivity.class).putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheAnswerLoadsTheMainView() {
        // Only WRITE_EXTERNAL_STORAGE is left ungranted, yet the request below lists all five, so
        // one missing permission makes the activity ask for the whole set.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS);
        MainActivity activity = start(null);
        // The page is held back until the permission answer arrives.
        assertNull(lastUrl(activity));

        IntentForResult request = answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(1, request.requestCode);
        assertArrayEquals(ALL, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Even a denial loads the launch page.
        assertEquals(LAUNCH_URL, lastUrl(activity));
    }

    @Test
    public void gpsCheckAsksForLocationAndShowsThePopupWhenGpsIsOff() throws Exception {
        setGps(false);
        MainActivity activity = start(null);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(LAUNCH_URL, lastUrl(activity));

        // Sleeps in real time, then drains the main looper so whatever the GPS check posted runs
        // before the assertions.
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:showGPSpopup();", lastUrl(activity));
        IntentForResult request = answer(activity, PackageManager.PERMISSION_DENIED);
        // The follow-up request uses code 2 and names only ACCESS_FINE_LOCATION.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { ACCESS_FINE_LOCATION }, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void pageOpensLocationSettings() {
        MainActivity activity = startGranted();
        ((MainActivity.scriptInterface) shadowOf(webView(activity)).getJavascriptInterface("scriptBridge")).goToGPS();
        // goToGPS posts its work to the main looper, so the settings intent exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private SslErrorHandler sslError(Activity activity) {
        // Creates a handler shadow without calling a constructor; the SslError passed below is
        // null, so the client only uses the view's URL.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onReceivedSslError(view, handler, null);
        return handler;
    }

    private AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles so the button's click and dismiss handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void sslErrorsAskOnceThenFollowTheAnswer() {
        MainActivity activity = startGranted();
        webView(activity).loadUrl("https://localhost/report?id=1");
        SslErrorHandler first = sslError(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://localhost/report " + activity.getString(R.string.notification_error_ssl_cert_invalid),
                shadowOf(dialog).getMessage().toString());
        SslErrorHandler again = sslError(activity);
        // A second error while the dialog is open is cancelled at once and shows no new dialog.
        assertTrue(shadowOf(again).wasCancelCalled());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(first).wasProceedCalled());
        // a later error asks again instead of proceeding
        assertFalse(shadowOf(sslError(activity)).wasProceedCalled());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        activity = startGranted();
        webView(activity).loadUrl("https://localhost/report");
        // goBack is only expected to be called when the view reports it can go back, so this is
        // set before the cancel.
        shadowOf(webView(activity)).setCanGoBack(true);
        SslErrorHandler cancelled = sslError(activity);
        dialog = click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelCalled());
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        // the dismissed dialog cleared the list: the same URL asks again
        sslError(activity);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backKeyTwiceWithinASecondFinishes() {
        MainActivity activity = startGranted();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // The first press only shows this toast; the activity keeps running.
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        // Both presses are dispatched back to back, well inside the one second window.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsPluginAnswersTheProviderState() throws Exception {
        MainActivity activity = startGranted();
        setGps(true);
        // Cordova encodes "S01" as success, status OK and callback not kept; the "s" before the
        // payload marks a string, and the length prefix is why endsWith is used.
        assertTrue(exec(activity, "GPSenabledCheck", "get").endsWith("S01 GPSenabledCheck1 senabled"));
        setGps(false);
        assertTrue(exec(activity, "GPSenabledCheck", "get").endsWith("S01 GPSenabledCheck1 sdisabled"));
        // Any action other than get fails with status 9, Cordova's ERROR.
        assertTrue(exec(activity, "GPSenabledCheck", "set").endsWith("F09 GPSenabledCheck1 sError"));
    }

    @Test
    public void telephonePluginAsksForThePermissionThenAnswersTheNumber() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        MainActivity activity = null;
        for (int result : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            activity = start(null);
            // Denies the activity's own startup request so the plugin's READ_PHONE_STATE request
            // is the next pending one.
            answer(activity, PackageManager.PERMISSION_DENIED);
            // Null means no result yet: the plugin waits for its permission request.
            assertNull(exec(activity, "TelephoneNumber", "get"));
            // Granted before answering, since the plugin reads the permission state when the
            // answer arrives.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(READ_PHONE_STATE);
            assertArrayEquals(new String[] { READ_PHONE_STATE }, answer(activity, result)
                    .intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // The deferred result is fetched from the bridge queue rather than returned by exec.
            assertTrue(bridge.retrieveJsMessages(secret, false).endsWith(result == PackageManager.PERMISSION_GRANTED
                    ? "S01 TelephoneNumber1 s01012345678" : "F09 TelephoneNumber1 sError"));
        }
        // The last loop pass held the permission, so this call answers the number directly.
        assertTrue(exec(activity, "TelephoneNumber", "get").endsWith("S01 TelephoneNumber1 s01012345678"));
        assertTrue(exec(activity, "TelephoneNumber", "set").endsWith("F09 TelephoneNumber1 sError"));
    }
}
