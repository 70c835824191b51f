/*
 * Base class for the app's tests: before each test it starts MainActivity under Robolectric and
 * gives subclasses ways to act as the page. Shadows record every media player created and every
 * script evaluated. beforeStart lets a subclass seed prefs before onCreate reads them. The helpers
 * call the WebView client the way a navigation or finished load would, then check the scripts, the
 * dialogs and the last loaded URL.
 */
package jp.pjbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.pelleria.activities.MainActivity;

/** Starts MainActivity as the launcher does; the test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.WebViewFileChooserParams.class})
public abstract class AppTest {
    // Filled by the create listener with every player the app makes.
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void startApp() throws Exception {
        // Robolectric gets a one-second media info for every source, so players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The list is static and shared, so it is emptied before each test.
        RecordingWebView.scripts.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Runs before the activity is built, so prefs written here are the ones onCreate reads.
        beforeStart();
        // setup() takes the activity through create, start and resume.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // onCreate adds the WebView at index 0 of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs before the activity starts. */
    protected void beforeStart() throws Exception {
    }

    protected WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page navigates to url; true when the app takes it instead of loading it. */
    protected boolean load(String url) {
        // Uses the same client method the WebView calls on navigation, so the activity's full URL
        // routing runs.
        return client().shouldOverrideUrlLoading(webView, url);
    }

    /** The page at url has loaded: the WebView's history holds it and the client hears of it. */
    protected void finishPage(String url) {
        shadowOf(webView).pushEntryToHistory(url);
        client().onPageFinished(webView, url);
    }

    protected String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    protected static String appResult(String name, String detail, String status) {
        // Matches the script the controller evaluates for onResult, so tests can compare whole
        // strings.
        return "if (typeof onAppResult !== 'undefined' && typeof onAppResult === 'function') onAppResult("
                + JSONObject.quote(name) + "," + JSONObject.quote(detail) + "," + JSONObject.quote(status) + ")";
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, then asserts, so a condition that
        // never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static AlertDialog shownDialog() {
        // Runs posted main-thread work first, so a dialog shown through a fragment exists before
        // it is read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void assertDialog(String title, String message) {
        AlertDialog dialog = shownDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Plays the WebView provider, which Robolectric lacks, in reading the chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A result of OK with a data URI gives a one-element array; anything else gives null,
            // as a cancelled chooser would.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Keeps every script the app evaluates in the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because a shadow is made per WebView; startApp clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The call is still passed to ShadowWebView, so its own last-script record stays
            // current.
            super.evaluateJavascript(script, callback);
        }
    }
}
