/*
 * Turns a URL into a LinkAction: a URL carrying the #start_web: marker becomes an action that
 * opens the text after the marker with an ACTION_VIEW intent, and anything else becomes an action
 * that does nothing.
 */
package jp.talrolor.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class LinkRouter {
  private static final String WEB_SCHEME = "#start_web:";

  public interface LinkAction {
    boolean consumesUrl();

    void open(Context context);
  }

  public static class NoopAction implements LinkAction {
    private static boolean isEmptyUrl(String url) {
      return url.isEmpty();
    }

    public boolean consumesUrl() {
      return false;
    }

    public void open(Context context) {
    }
  }

  public static class WebLinkAction implements LinkAction {
    private final Uri uri;

    WebLinkAction(String url) {
      this.uri = parseUri(url);
    }

    private static boolean matches(String url) {
      return url.contains(LinkRouter.WEB_SCHEME) && parseUri(url) != null;
    }

    // The target URL is the part after the marker.
    static Uri parseUri(String url) {
      String[] tokens = TextUtils.split(url, LinkRouter.WEB_SCHEME);
      try {
        return Uri.parse(tokens[1]);
      } catch (Exception e) {
        return null;
      }
    }

    public boolean consumesUrl() {
      return true;
    }

    public void open(Context context) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // A new task is needed when context is not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(intent);
      } catch (Exception e) {
        Log.d("DGEG", "error: " + e.getLocalizedMessage());
      }
    }
  }

  public static LinkAction resolveLink(String url) {
    if (NoopAction.isEmptyUrl(url)) {
      return new NoopAction();
    }
    if (WebLinkAction.matches(url)) {
      return new WebLinkAction(url);
    }
    return new NoopAction();
  }
}
