/*
 * Owns one WebView: setup builds and configures it, and the other methods wrap it. Lifecycle,
 * script, timer and cache calls are posted to the main thread through postToMain, while loads,
 * client setters and history reads call the WebView directly, so those callers must already be on
 * the UI thread. History is read from copies of the back-forward list and navigated by relative
 * offsets.
 */
package jp.pelleria.webview2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.talrolor.support.StringUtils;
import jp.pelleria.webview.PageState;
import jp.pelleria.webview.WebActivityController;

public final class WebViewController extends WebActivityController {
  private Handler handler = new Handler(Looper.getMainLooper());
  private WebView webView;

  public WebViewController(Activity activity, SharedPreferences prefs) {
    super(activity, prefs);
  }

  private WebBackForwardList backForwardList() {
    return getWebView().copyBackForwardList();
  }

  private void evaluateJavascript(String script, ValueCallback callback) {
    getWebView().evaluateJavascript(script, callback);
  }

  private final void pauseWebView() {
    getWebView().onPause();
  }

  private final void resumeWebView() {
    getWebView().onResume();
  }

  private final void pauseTimers() {
    getWebView().pauseTimers();
  }

  private final void applyCacheMode(int mode) {
    getWebView().getSettings().setCacheMode(mode);
    getWebView().reload();
  }

  private final void resumeTimers() {
    getWebView().resumeTimers();
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  protected void setup() {
    // Must run before any other method, because every accessor dereferences this field and it
    // stays null until here.
    webView = new WebView(getActivity());
    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // This static switch applies to every WebView in the process, not just this one.
    WebView.setWebContentsDebuggingEnabled(false);
    // Whatever is behind shows until the page paints.
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setFocusable(true);
    webView.setClickable(true);
    webView.setLongClickable(true);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    settings.setBlockNetworkImage(false);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // Together with the wide viewport, pages honour their viewport meta tag and open zoomed out to
    // fit the screen width.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // Fixed at 100 percent so the system font size does not rescale page text.
    settings.setTextZoom(100);
    settings.setAllowFileAccessFromFileURLs(false);
  }

  public final WebBackForwardList getBackForwardList() {
    return getWebView().copyBackForwardList();
  }

  public final WebView getWebView() {
    return webView;
  }

  protected boolean isReady() {
    // Readiness here means the history has a page to go back to.
    return getWebView().canGoBack();
  }

  public void loadUrl(String url, String areaName) {
    getWebView().loadUrl(url);
  }

  public void pause() {
    postToMain(() -> pauseWebView());
    notifyWindowBlur();
    notifyAppSuspend();
  }

  public void resume() {
    postToMain(() -> resumeWebView());
    notifyWindowFocus();
  }

  public void evaluateScript(String script, ValueCallback<String> callback) {
    postToMain(() -> evaluateJavascript(script, callback));
  }

  public final void pauseTimersOnMain() {
    postToMain(() -> pauseTimers());
  }

  /**
   * Reloads with normal cache rules.
   */
  public final void reload() {
    setCacheMode(WebSettings.LOAD_DEFAULT);
  }

  public final void setCacheMode(int mode) {
    // applyCacheMode both sets the mode and reloads, so every mode change here also reloads the
    // current page.
    postToMain(() -> applyCacheMode(mode));
  }

  public final void loadUrlWithReferer(String url, String referer) {
    HashMap<String, String> headers = new HashMap<>();
    if (referer != null) {
      headers.put("Referer", referer);
    }
    // With a null referer the header map is empty and this is a plain load.
    getWebView().loadUrl(url, headers);
  }

  public final void resumeTimersOnMain() {
    postToMain(() -> resumeTimers());
  }

  public final void setWebViewClient(WebViewClient client) {
    getWebView().setWebViewClient(client);
  }

  public final void setWebChromeClient(WebChromeClient client) {
    getWebView().setWebChromeClient(client);
  }

  protected int pageCount() {
    // Returns the zero-based current index, so with three entries and the last one showing it is
    // 2.
    return backForwardList().getCurrentIndex();
  }

  public void navigateTo(PageState page) {
    setState(page);
  }

  public String baseUrl() {
    WebHistoryItem historyItem = backForwardList().getCurrentItem();
    if (historyItem == null) {
      return null;
    }
    // The URL passes through StringUtils.stripFragment before it is returned; an empty history
    // gives null.
    return StringUtils.stripFragment(historyItem.getUrl());
  }

  protected String urlAt(int index) {
    // An index outside the list gives null.
    WebHistoryItem historyItem = backForwardList().getItemAtIndex(index);
    if (historyItem == null) {
      return null;
    }
    return StringUtils.stripFragment(historyItem.getUrl());
  }

  protected void applyIndex(int index) {
    // The index is negated, so 2 moves two entries back and -1 one entry forward.
    getWebView().goBackOrForward(-index);
  }
}
