/*
 * Hosts the game page in a WebView and runs the native side of it. onCreate builds the WebView,
 * the reload header, four sound players, a resource cache and billing, registers two URL handlers,
 * restarts queued downloads and loads the first page. Each navigation then passes through
 * shouldOverrideUrl, which tries sounds, preference sends, link actions and registered routes in
 * turn. Native outcomes go back to the page through onResult. Cookies saved when a page finishes
 * supply the appToken that picks the first URL on the next start.
 */
package jp.pelleria.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.dalravik.PreferenceSender;
import jp.dalravik.callback.FileChooserHandler;
import jp.dalravik.callback.ResultListener;
import jp.dalravik.callback.ResultStatus;
import jp.dalravik.player.BasePlayer;
import jp.dalravik.player.BgmPlayer;
import jp.dalravik.player.CvPlayer;
import jp.dalravik.player.SePlayer;
import jp.dalravik.player.VoicePlayer;
import jp.pelleria.billing.BillingCompleteListener;
import jp.pelleria.billing.BillingRepository;
import jp.pelleria.billing.PaymentResult;
import jp.pelleria.billing.Product;
import jp.pelleria.cache.WebResourceCache;
import jp.pelleria.router.UrlRouter;
import jp.pelleria.webview.PageState;
import jp.pelleria.webview.WebViewListener;
import jp.pelleria.webview2.PageWebViewClient;
import jp.pelleria.webview2.WebViewController;
import jp.pjbox.R;
import jp.talrolor.support.AnalyticsTracker;
import jp.talrolor.support.ApiUrls;
import jp.talrolor.support.ConfirmDialogFragment;
import jp.talrolor.support.YesNoDialogFragment;
import jp.talrolor.support.DownloadManager;
import jp.talrolor.support.FragmentDialogs;
import jp.talrolor.support.LinkRouter;
import jp.talrolor.support.LoadingIndicator;
import jp.talrolor.support.PermissionRequester;
import jp.talrolor.support.ReloadHeaderView;

/**
 * The game's one screen: a WebView whose page drives sound, purchases and downloads through the
 * URLs it loads, and hears back through its onAppResult function.
 */
public class MainActivity extends TapEffectActivity
        implements WebViewListener, ResultListener, BillingCompleteListener, FileChooserHandler {
    /**
     * Request code for the file chooser, matched in onActivityResult to pick out the chooser's
     * result.
     */
    private static final int FILE_CHOOSER_REQUEST = 10002;

    private SharedPreferences prefs;
    private WebViewController controller;
    private ReloadHeaderView header;
    private LoadingIndicator loading;
    private BgmPlayer bgm;
    private SePlayer se;
    private CvPlayer cv;
    private VoicePlayer voice;
    private WebResourceCache cache;
    private BillingRepository billing;
    /**
     * Callback held between showFileChooser and onActivityResult; it is cleared once a result is
     * delivered, so it is answered only once.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        controller = new WebViewController(this, prefs);
        WebView webView = controller.getWebView();
        // The client is given this activity as its WebViewListener, whose callbacks are
        // implemented below.
        controller.setWebViewClient(new PageWebViewClient(this, webView));
        controller.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Passes the chooser intent to showFileChooser, which always returns true, so the
                // app owns the callback from here on.
                return showFileChooser(params.createIntent(), callback);
            }
        });
        ViewGroup content = findViewById(android.R.id.content);
        // Index 0 puts the WebView under the reload header added next; the tests also fetch the
        // WebView as child 0.
        content.addView(webView, 0);
        header = new ReloadHeaderView(this);
        content.addView(header, 1);
        loading = new LoadingIndicator(this);

        bgm = new BgmPlayer(this, prefs);
        se = new SePlayer(this, prefs);
        cv = new CvPlayer(this, prefs);
        voice = new VoicePlayer(this, prefs);
        // The listener is set statically on BasePlayer, so one activity serves all four players.
        BasePlayer.setListener(this);
        cache = new WebResourceCache(this);
        billing = new BillingRepository(getApplication(), prefs);
        billing.setListener(this);

        setupTapLayout();
        new PermissionRequester(this, prefs).requestNotificationPermission();

        // The value is "sku" or "sku,count": "p1,2" starts a purchase of p1 with 2, and "p1" alone
        // passes 0. A second part that is not a number makes parseInt throw.
        UrlRouter.register("PAYMENTcheck", value -> {
            String[] parts = value.split(",");
            billing.startPurchase(this, parts[0].trim(), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        });
        // A value such as "first,second" (from "#DOWNLOADcheck{first,second}") replaces the saved
        // sounds queue with those two names before downloading.
        UrlRouter.register("DOWNLOADcheck", value -> {
            DownloadManager.saveQueue(prefs, DownloadManager.ResourceType.sounds, new ArrayList<>(Arrays.asList(value.split(","))));
            startDownloads();
        });
        // Downloads still queued from an earlier run start with the activity.
        startDownloads();

        // The stored appToken is null on the first run; onPageFinished saves it from the page's
        // cookies.
        controller.loadUrl(ApiUrls.buildTopOrLoginUrl(prefs.getString("appToken", null), this), null);
    }

    private void startDownloads() {
        // Success and failure both report "DOWNLOAD" with the queue state as JSON and differ only
        // in status.
        DownloadManager.startAll(this, prefs,
                () -> onResult("DOWNLOAD", DownloadManager.toJson(prefs), ResultStatus.Finish),
                e -> onResult("DOWNLOAD", DownloadManager.toJson(prefs), ResultStatus.Failure));
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // Order matters: the first player that claims the URL ends the check. Caching a BGM URL
        // also starts playback, while SE and CV caching only store the sound.
        if (bgm.cacheUrl(url)) {
            bgm.play();
            return true;
        }
        if (se.cacheUrl(url) || cv.cacheUrl(url)) {
            return true;
        }
        if (bgm.playUrl(url) || se.playUrl(url) || cv.playUrl(url) || voice.playUrl(url)) {
            return true;
        }
        // A preference-send URL is not loaded itself; instead, a send URL built from the sender's
        // action and its values in prefs is loaded.
        PreferenceSender sender = PreferenceSender.getSender(url);
        if (sender != null) {
            controller.loadUrl(ApiUrls.buildSendUrl(null, null, sender.getAction(), sender.loadValues(prefs)), null);
            return true;
        }
        LinkRouter.LinkAction link = LinkRouter.resolveLink(url);
        if (link.consumesUrl()) {
            link.open(this);
            return true;
        }
        // The last step is the handlers registered in onCreate; false lets the WebView load the
        // URL.
        return UrlRouter.route(url);
    }

    @Override
    public void onPageStarted(String url) {
        loading.show();
        controller.navigateTo(PageState.Loading);
    }

    @Override
    public void onPageFinished(String url) {
        loading.hide();
        controller.navigateTo(PageState.Idle);
        // The cookie string is saved whenever there is one, but appToken is only overwritten when
        // the cookies hold it, so an older token is kept otherwise.
        String cookieString = controller.getCookieString(url);
        if (cookieString != null) {
            SharedPreferences.Editor editor = prefs.edit().putString("cookieString", cookieString);
            String appToken = controller.parseCookies(url).get("appToken");
            if (appToken != null) {
                editor.putString("appToken", appToken);
            }
            editor.apply();
        }
    }

    @Override
    public WebResourceResponse interceptRequest(String url) {
        // A null result lets the WebView fetch the resource itself.
        return cache.loadResource(url);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Network errors and HTTP errors both show the same retry dialog, whose button reloads the
        // page.
        showRetryDialog();
    }

    @Override
    public void onHttpError(String url, int statusCode, Map<String, String> headers) {
        showRetryDialog();
    }

    private void showRetryDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setClickListener((d, which) -> controller.reload());
        FragmentDialogs.showTitled(this, dialog, "dialog.error", "errorDialog", null);
    }

    @Override
    public void onResult(String name, String detail, ResultStatus status) {
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string. For example,
        // ("DOWNLOAD", "{\"1\":\"x\"}", Finish) becomes "DOWNLOAD","{\"1\":\"x\"}","Finish".
        String args = JSONObject.quote(name) + "," + JSONObject.quote(detail) + "," + JSONObject.quote(status.name());
        controller.callFunctionWithArgs("onAppResult", args, null);
    }

    @Override
    public void onPaymentResult(PaymentResult result) {
        // Ignore shows nothing; every other result shows its label as the dialog title.
        if (result != PaymentResult.Ignore) {
            FragmentDialogs.showTitled(this, new ConfirmDialogFragment(), result.getLabel(), "paymentDialog", null);
        }
    }

    @Override
    public void onProductPurchased(Product product) {
        // The uid comes from the current cookies and is null when the cookie is absent.
        AnalyticsTracker.trackPurchase(this, product, controller.getCookies().get("uid"));
    }

    @Override
    public void onTapEvent(MotionEvent e) {
        ImageView reloadButton = header.getRenewButton();
        // The header button may be absent. A tap that hits it reloads the page, and every tap
        // still reaches the WebView.
        if (reloadButton != null && dispatchChildTouch(reloadButton, e)) {
            controller.reload();
        }
        controller.getWebView().dispatchTouchEvent(e);
    }

    @Override
    public void onBackPressed() {
        // When the controller is idle and shouldLoadPage holds, back clears the controller instead
        // of asking to quit.
        if (controller.isIdle() && controller.shouldLoadPage()) {
            controller.clear();
            return;
        }
        YesNoDialogFragment dialog = new YesNoDialogFragment();
        // Yes finishes the activity; the null No listener makes that button only dismiss.
        dialog.setListeners((d, which) -> finish(), null);
        FragmentDialogs.showTitled(this, dialog, "dialog.quit", "quitDialog", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.pause();
        // Music stops in onPause and resumes with the current track in onResume.
        bgm.stopMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.resume();
        bgm.playCurrentTrack();
    }

    @Override
    protected void onDestroy() {
        // Billing is closed and sound effects released before the activity is torn down.
        billing.close();
        se.releaseAll();
        super.onDestroy();
    }

    @Override
    public boolean showFileChooser(Intent intent, ValueCallback<Uri[]> filePathCallback) {
        fileChooserCallback = filePathCallback;
        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            // parseResult gives null on cancel, and that is passed on as well, so the page's file
            // input always gets an answer.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }
}
