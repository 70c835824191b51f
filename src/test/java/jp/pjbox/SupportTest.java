/*
 * Exercises the support helpers one at a time. These are dialog fragments whose texts come from
 * string keys, analytics events read back from the Adjust and FirebaseAnalytics log tags, and the
 * one-time preference migration. The URL builders and the two-button bar layout are checked too.
 * Results are read from the fragment manager, the collected log messages, the app's shared
 * preferences and the views' own state.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dialog.widget.DlgTwoBtn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jp.pelleria.billing.Product;
import jp.talrolor.support.AnalyticsTracker;
import jp.talrolor.support.ApiUrls;
import jp.talrolor.support.FragmentDialogs;
import jp.talrolor.support.MessageDialogFragment;
import jp.talrolor.support.PreferencesMigrator;

public class SupportTest extends AppTest {
    /**
     * Messages logged under one tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void dialogsTakeTheirTextsFromTheStringsAndOnceTagsShowOnce() throws InterruptedException {
        FragmentManager fragments = activity.getFragmentManager();
        MessageDialogFragment once = new MessageDialogFragment();
        // dialog.quit names the strings for the title and body. The tag quitOnce marks a dialog to
        // show at most once.
        FragmentDialogs.showTitled(activity, once, "dialog.quit", "quitOnce", null);
        assertDialog("Quit", "Quit the game?");
        // A second dialog under the same tag, while the first is showing, is never added.
        MessageDialogFragment duplicate = new MessageDialogFragment();
        FragmentDialogs.showTitled(activity, duplicate, "dialog.quit", "quitOnce", null);
        idle();
        assertFalse(duplicate.isAdded());

        // Even after the first dialog is dismissed and gone, quitOnce still blocks a new one, so
        // once-tags are remembered beyond the fragment's life.
        FragmentDialogs.dismissFragment(activity, once);
        waitFor(() -> fragments.findFragmentByTag("quitOnce") == null);
        FragmentDialogs.showTitled(activity, duplicate, "dialog.quit", "quitOnce", null);
        idle();
        assertFalse(duplicate.isAdded());

        // For an unknown key, the dialog shows the key plus .title and .body as literal text.
        FragmentDialogs.showTitled(activity, new MessageDialogFragment(), "dialog.unknown", "notice", null);
        assertDialog("dialog.unknown.title", "dialog.unknown.body");
        // An ordinary tag also blocks a second dialog while one with that tag is still showing.
        MessageDialogFragment blocked = new MessageDialogFragment();
        FragmentDialogs.showTitled(activity, blocked, "dialog.quit", "notice", null);
        idle();
        assertFalse(blocked.isAdded());
    }

    @Test
    public void referralAndPurchaseEventsGoToAdjustAndFirebase() {
        // adjustId goes to Adjust unchanged. partyTrackId goes to Firebase for both values, but
        // reaches Adjust only for abc123, not abc12.
        AnalyticsTracker.trackReferral(activity, "https://game.example/?adjustId=adj001", "u1");
        AnalyticsTracker.trackReferral(activity, "https://game.example/?partyTrackId=abc123", "u2");
        AnalyticsTracker.trackReferral(activity, "https://game.example/?partyTrackId=abc12", "u3");
        assertEquals(List.of("trackEvent adj001 {user_id=u1}", "trackEvent abc123 {user_id=u2}"), logs("Adjust"));
        assertEquals(List.of("logEvent abc123", "logEvent abc12"), logs("FirebaseAnalytics"));

        // Clears the referral lines so the purchase's lines are checked alone.
        ShadowLog.clear();
        // Product 2 gives two Adjust events, one with revenue 370 JPY. It also gives two Firebase
        // events: earn_virtual_currency and p370, both with value 370.
        AnalyticsTracker.trackPurchase(activity, Product.Companion.findByNumber("2"), "u4");
        assertEquals(List.of("trackEvent 8vgirf revenue=370.0 JPY {user_id=u4}", "trackEvent uhqkin {user_id=u4}"),
                logs("Adjust"));
        assertEquals(List.of("logEvent earn_virtual_currency Bundle[{value=370}]", "logEvent p370 Bundle[{value=370}]"),
                logs("FirebaseAnalytics"));
    }

    @Test
    public void preferencesAreMigratedOnce() {
        // A string, an int and a boolean are each copied from the old preferences file into the
        // app's.
        SharedPreferences old = activity.getSharedPreferences("old", 0);
        old.edit().putString("appToken", "t1").putInt("bonusId", 3).putBoolean("playSE", false).commit();
        PreferencesMigrator.migrate("old", activity);
        assertEquals("t1", prefs.getString("appToken", null));
        assertEquals(3, prefs.getInt("bonusId", 0));
        assertFalse(prefs.getBoolean("playSE", true));

        // A second migrate ignores the old file's new appToken, so migration happens only once.
        old.edit().putString("appToken", "t2").commit();
        PreferencesMigrator.migrate("old", activity);
        assertEquals("t1", prefs.getString("appToken", null));
    }

    @Test
    public void urlsAreBuiltOnTheGameHost() {
        assertEquals("https://game.example/home/index", ApiUrls.getHomeUrl());
        assertEquals("https://game.example/app/top/appLogin?token=t1", ApiUrls.buildLoginUrl("t1"));
        // Null values are left out: with CV null there is no CV parameter, and when CV is given it
        // is appended after HW.
        assertEquals("https://game.example/others/settings?BGM=1&SE=0&HW=1",
                ApiUrls.buildSettingsUrl(null, null, "1", "0", null, "1"));
        assertEquals("https://game.example/others/settings?BGM=1&SE=0&HW=1&CV=0",
                ApiUrls.buildSettingsUrl(null, null, "1", "0", "0", "1"));
        // An empty parameter map yields no query string.
        assertEquals("https://game.example/app/send/registerPushUserId",
                ApiUrls.buildSendUrl(null, null, "registerPushUserId", new HashMap<>()));
        HashMap<ApiUrls.QueryParam, String> version = new HashMap<>();
        version.put(ApiUrls.QueryParam.Ver, "2");
        assertEquals("http://cdn.example/api/download/sounds?ver=2",
                ApiUrls.buildDownloadUrl("http", "cdn.example", "sounds", version));
        // isAppUrl accepts a game.example URL with a query and refuses another host.
        assertTrue(ApiUrls.isAppUrl("https://game.example/home/index?tab=news"));
        assertFalse(ApiUrls.isAppUrl("https://other.example/home/index"));
    }

    @Test
    public void twoButtonBarIsInflatedAndDrivesItsButtons() {
        // The layout's root is the DlgTwoBtn itself, so the inflated view is cast directly.
        DlgTwoBtn buttons = (DlgTwoBtn) LayoutInflater.from(activity).inflate(com.splits.installer.R.layout.dlg_two_btn, null);
        TextView cancel = buttons.findViewById(com.splits.installer.R.id.dlg_two_btn_cancel);
        TextView sure = buttons.findViewById(com.splits.installer.R.id.dlg_two_btn_sure);
        boolean[] clicked = new boolean[2];
        buttons.setCancelText("No");
        buttons.setSureText("Yes");
        buttons.setCancelColor(Color.GRAY);
        buttons.setSureColor(Color.RED);
        buttons.setCancelClick(v -> clicked[0] = true);
        buttons.setSureClick(v -> clicked[1] = true);
        // The setters reach the two TextViews inside the bar.
        assertEquals("No", cancel.getText().toString());
        assertEquals("Yes", sure.getText().toString());
        assertEquals(Color.GRAY, cancel.getCurrentTextColor());
        assertEquals(Color.RED, sure.getCurrentTextColor());
        // Clicking sure runs only the sure listener.
        sure.performClick();
        assertFalse(clicked[0]);
        assertTrue(clicked[1]);
    }
}
