/*
 * Callbacks for a WebView's URL overrides, page starts and finishes, request interception, load
 * errors and HTTP errors.
 */
package jp.pelleria.webview;

import android.webkit.WebResourceResponse;

import java.util.Map;

public interface WebViewListener {
   boolean shouldOverrideUrl(String url);

   void onPageStarted(String url);

   void onPageFinished(String url);

   WebResourceResponse interceptRequest(String url);

   void onReceivedError(int errorCode, String description, String failingUrl);

   void onHttpError(String url, int statusCode, Map<String, String> headers);
}
