/*
 * Drives the app's main activity under Robolectric through page loading, back navigation, pausing,
 * URL fragment markers, touch effects, file picking and the notification permission. The activity,
 * WebView, preferences and player list come from AppTest. Each test acts through the WebView
 * client, the activity or a shadow. It then checks what was recorded: the last loaded URL, reload
 * counts, the shown dialog, shared preferences, evaluated scripts and log lines. The first test
 * checks that the launch in AppTest has already loaded TOP, and the pause test checks that it
 * started bgm_01.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import jp.pelleria.activities.MainActivity;
import jp.pelleria.activities.EffectImageView;
import jp.pelleria.support.FirebaseIIdService;

public class PageTest extends AppTest {
    /**
     * The launch URL; appLogin keeps this same query and appends token, as the first test expects.
     */
    private static final String TOP = "https://game.example/top/index?app-ver=121&cid=&unity=false";

    private View loadingLayout() {
        return activity.findViewById(R.id.loadingLayout);
    }

    @Test
    public void startOpensTheTopPageThenTheLoginPageWithTheSavedToken() {
        // The launch alone has loaded TOP. The cookie is set afterwards, so the token the next
        // launch uses can only come from the page-finished step.
        assertEquals(TOP, lastLoaded());
        CookieManager.getInstance().setCookie(TOP, "appToken=t1");
        finishPage(TOP);

        // A second activity finds the saved token and loads appLogin instead of TOP, keeping TOP's
        // app-ver, cid and unity and adding token=t1.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        WebView nextWebView = (WebView) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://game.example/app/top/appLogin?app-ver=121&cid=&unity=false&token=t1",
                shadowOf(nextWebView).getLastLoadedUrl());
        // The token has to reach the URL, but no UrlManager log line may contain it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UrlManager")) {
            assertFalse(item.msg.contains("token=t1"));
        }
    }

    @Test
    public void pageEventsShowAndHideLoadingAndKeepCookies() {
        // Starting a page shows the loading layout; finishing it hides that layout again.
        client().onPageStarted(webView, TOP, null);
        assertEquals(View.VISIBLE, loadingLayout().getVisibility());
        CookieManager.getInstance().setCookie(TOP, "appToken=dDI=");
        CookieManager.getInstance().setCookie(TOP, "uid=u1");
        // A cookie with no '=' is kept as it stands, as the last entry of the saved cookie string
        // shows.
        CookieManager.getInstance().setCookie(TOP, "flag");
        finishPage(TOP);
        assertEquals(View.GONE, loadingLayout().getVisibility());
        // cookieString keeps the whole cookie header in the order the cookies were set. appToken
        // keeps only the text after the first '=', so a value that itself ends in '=', like dDI=,
        // comes through whole.
        assertEquals("appToken=dDI=; uid=u1; flag", prefs.getString("cookieString", null));
        assertEquals("dDI=", prefs.getString("appToken", null));
    }
    @Test
    public void mainFrameErrorShowsTheRetryDialogWhoseOkReloads() {
        client().onPageStarted(webView, TOP, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. An error for the main frame's own URL, reported
        // between start and finish, makes the finish hide the WebView and show the retry dialog.
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", TOP);
        finishPage(TOP);
        assertEquals(View.GONE, webView.getVisibility());
        assertDialog("Connection error", "The page could not be loaded. Press OK to try again.");
        // The dialog's OK reloads the page once, after the main looper has run the click.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesToTheSectionStartElseAsksToQuit() {
        // History after this loop: 0 TOP, 1 home/index, 2 home/index#news, 3 quest/list.
        for (String url : new String[] {TOP, "https://game.example/home/index", "https://game.example/home/index#news",
                "https://game.example/quest/list"}) {
            finishPage(url);
        }
        // Back from quest/list (index 3) skips home/index#news and stops at home/index (index 1),
        // the start of that section.
        activity.onBackPressed();
        idle();
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
        // A second back goes from home/index to TOP at index 0.
        activity.onBackPressed();
        idle();
        assertEquals(0, webView.copyBackForwardList().getCurrentIndex());

        // At index 0 back asks to quit instead, and the dialog's OK finishes the activity.
        activity.onBackPressed();
        assertDialog("Quit", "Quit the game?");
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnATutorialPageAsksToQuit() {
        finishPage(TOP);
        finishPage("https://game.example/tutorial/step1");
        // On a tutorial page, back asks to quit and leaves history at index 1 rather than
        // returning to TOP.
        activity.onBackPressed();
        assertDialog("Quit", "Quit the game?");
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
    }

    @Test
    public void pauseAndResumeReachThePageAndStopAndResumeTheBgm() {
        // The newest player is the one the launch created for bgm_01.
        ShadowMediaPlayer bgm = players.get(players.size() - 1);
        assertEquals(R.raw.bgm_01, bgm.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, bgm.getState());
        // Clearing scripts makes the indexes below count only what pause and resume evaluate.
        scripts().clear();
        app.pause();
        idle();
        assertFalse(bgm.isReallyPlaying());
        // Pause evaluates window.onblur() and then appSuspend() in the page, in that order; resume
        // adds window.onfocus() as the third script.
        assertTrue(scripts().get(0).endsWith(" window.onblur()"));
        assertTrue(scripts().get(1).endsWith(" appSuspend()"));
        app.resume();
        assertTrue(scripts().get(2).endsWith(" window.onfocus()"));
        // After resume the newest player is looked up again and must be playing the same bgm_01
        // track.
        ShadowMediaPlayer resumed = players.get(players.size() - 1);
        assertEquals(R.raw.bgm_01, resumed.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, resumed.getState());
    }

    @Test
    public void pushSettingLoadsTheSendUrl() {
        // The send URL takes ptype and puid from the stored pushType and pushUserId.
        prefs.edit().putString("pushType", "fcm").putString("pushUserId", "p1").commit();
        // load reports true because the PUSH_CHECK_ON marker is handled, and the handler then
        // loads /app/send/registerPushUserId.
        assertTrue(load("https://game.example/settings#PUSH_CHECK_ON"));
        Uri sent = Uri.parse(lastLoaded());
        assertEquals("/app/send/registerPushUserId", sent.getPath());
        assertEquals("fcm", sent.getQueryParameter("ptype"));
        assertEquals("p1", sent.getQueryParameter("puid"));
    }

    @Test
    public void startWebOpensTheTargetOutsideTheApp() {
        // The text after start_web: becomes the data of an ACTION_VIEW intent for another app. A
        // plain game URL is not intercepted, so load gives false.
        assertTrue(load("https://game.example/news#start_web:https://example.org/event"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/event", opened.getDataString());
        assertFalse(load("https://game.example/quest/list"));
    }

    private boolean touch(int action, float x, float y) {
        // Down time and event time are the same instant, and the final 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        // Events go to tap_layout, which both hosts the touch effects and watches for the reload
        // tap.
        return activity.findViewById(R.id.tap_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchAddsAnEffectThatGoesAndATapOnReloadReloads() throws InterruptedException {
        ViewGroup tapLayout = activity.findViewById(R.id.tap_layout);
        // A down at (200, 300) appends an EffectImageView. That view later removes itself, so the
        // test polls until the layout is empty.
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        assertTrue(tapLayout.getChildAt(tapLayout.getChildCount() - 1) instanceof EffectImageView);
        waitFor(() -> tapLayout.getChildCount() == 0);

        // A down and an up both at (20, 15) count as a tap on the reload spot and reload once.
        touch(MotionEvent.ACTION_DOWN, 20, 15);
        touch(MotionEvent.ACTION_UP, 20, 15);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // A tap elsewhere does not reload. Neither does a gesture that starts and ends on the spot
        // but moves off it in between, so the count stays at 1.
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_UP, 200, 300);
        touch(MotionEvent.ACTION_DOWN, 20, 15);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 20, 15);
        touch(MotionEvent.ACTION_UP, 20, 15);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pickedFileReachesThePagesCallback() {
        // One-element holder, so the lambda can store the Uri[] the page's callback receives.
        Uri[][] picked = new Uri[1][];
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // receiveResult can only answer an intent the activity started for a result, so this also
        // shows that the chrome client launched the chooser intent from createIntent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> picked[0] = value,
                new WebChromeClient.FileChooserParams() {
                    @Override public Intent createIntent() { return chooser; }
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                });
        Uri image = Uri.parse("content://media/images/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // The data Uri of a RESULT_OK result becomes the single element handed to the callback.
        assertEquals(image, picked[0][0]);
    }

    @Test
    public void notificationPermissionIsAskedOnceAndThePushTokenReachesAdjustOnlyWithIt() {
        // The first launch asks for POST_NOTIFICATIONS. A second launch asks for nothing, so the
        // request is not repeated across activities.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());

        FirebaseIIdService service = Robolectric.setupService(FirebaseIIdService.class);
        // Before the permission is granted, onNewToken passes nothing on. After the grant, exactly
        // one setPushToken line is logged, carrying the later token.
        service.onNewToken("token-without-consent");
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        service.onNewToken("token-with-consent");
        List<ShadowLog.LogItem> adjust = ShadowLog.getLogsForTag("Adjust");
        assertEquals(1, adjust.size());
        assertEquals("setPushToken token-with-consent", adjust.get(0).msg);
    }
}
