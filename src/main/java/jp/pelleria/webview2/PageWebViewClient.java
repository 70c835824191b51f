/*
 * Relays WebView page events to a WebViewListener and uses its answers to intercept requests and
 * override URL loads. A loadFailed flag, cleared in onPageStarted and set by main-frame errors,
 * decides whether onPageFinished hides or shows the view. Each pair of overloads for older and
 * newer API levels funnels into one implementation.
 */
package jp.pelleria.webview2;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talrolor.support.BuildFlags;
import jp.pelleria.webview.WebViewListener;

public class PageWebViewClient extends WebViewClient {
  private WebViewListener listener;
  private boolean loadFailed;

  public PageWebViewClient(WebViewListener listener, WebView view) {
    this.listener = listener;
  }

   public void onFormResubmission(WebView view, Message dontResend, Message resend) {
     super.onFormResubmission(view, dontResend, resend);
     view.loadUrl(view.getUrl());
   }

  public void onLoadResource(WebView view, String url) {
    Log.d("WebView", "onLoadResource: " + url);
  }

  public void onPageCommitVisible(WebView view, String url) {
    Log.d("WebView", "onPageCommitVisible: " + url);
  }

  @TargetApi(19)
  public void onPageFinished(WebView view, String url) {
    // On failure the view is hidden before the listener runs; on success it is made visible only
    // after the listener returns.
    if (loadFailed) {
      view.setVisibility(View.GONE);
    }
    listener.onPageFinished(url);
    if (!loadFailed) {
      view.setVisibility(View.VISIBLE);
    }
  }

  public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    // The listener is notified before the flag resets, so loadFailed still holds the previous
    // load's result during this call.
    listener.onPageStarted(url);
    loadFailed = false;
  }

  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    loadFailed = true;
    listener.onReceivedError(errorCode, description, failingUrl);
  }

  @TargetApi(23)
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Errors for subresources such as images or scripts are ignored, so they neither hide the page
    // nor reach the listener.
    if (request.isForMainFrame()) {
      onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }
  }

  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    // Only outside production is the challenge answered, with an empty user name and password.
    if (BuildFlags.Companion.isNotProd()) {
      handler.proceed("", "");
    }
  }

  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    super.onReceivedHttpError(view, request, errorResponse);
    // As with the error overload, only failures of the main document reach the listener.
    if (!request.isForMainFrame()) {
      return;
    }
    listener.onHttpError(request.getUrl().toString(), errorResponse.getStatusCode(), errorResponse.getResponseHeaders());
  }

  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    Log.d("WebView", "onRenderProcessGone: " + detail.toString());
    return super.onRenderProcessGone(view, detail);
  }

  @TargetApi(21)
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    return shouldInterceptRequest(view, request.getUrl().toString());
  }

   public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
     // A non-null response from the listener is served to the page; null falls back to the default
     // network load.
     WebResourceResponse response = listener.interceptRequest(url);
     if (response != null) {
       return response;
     }
     return super.shouldInterceptRequest(view, url);
   }

  @TargetApi(21)
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true stops the WebView from loading the URL; false lets it continue.
    return listener.shouldOverrideUrl(request.getUrl().toString());
  }

  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return listener.shouldOverrideUrl(url);
  }
}
