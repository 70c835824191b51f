/*
 * Base for an activity that hosts a web page. Subclasses supply history access (pageCount, urlAt,
 * baseUrl, applyIndex), script evaluation, readiness and setup, and this class builds its logic on
 * them. It keeps the hardware-acceleration preference, calls JavaScript functions only when they
 * are defined, parses cookies for the current URL, and walks the history to find where the latest
 * run of pages starts. Work for the UI thread goes through postToMain, and state holds the current
 * PageState, starting at Idle.
 */
package jp.pelleria.webview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.talrolor.support.StringUtils;
import jp.pelleria.webview2.CookieReader;

public abstract class WebActivityController {
   private final Activity activity;
   private final SharedPreferences prefs;
   private PageState state;
   private final CookieReader cookieReader;
   private final Window window;
   private final Handler handler;
   /**
    * Stateless URL helpers reachable statically, used by extractHost, extractScheme, getHost and
    * getScheme.
    */
   public static final WebActivityController.UrlHelper companion = new WebActivityController.UrlHelper();

   public WebActivityController(Activity activity, SharedPreferences sp) {
      this.activity = activity;
      this.prefs = sp;
      this.window = this.activity.getWindow();
      Intrinsics.checkNotNullExpressionValue(this.window, "activity.window");
      this.cookieReader = new CookieReader();
      this.handler = new Handler(Looper.getMainLooper());
      this.state = PageState.Idle;
      // The window flag is set from prefs before setup(). setup() is an abstract call made before
      // the subclass constructor body runs, so it cannot rely on subclass fields.
      this.applyHardwareAcceleration();
      this.setup();
   }

   /**
    * True when baseUrl is null or when every entry from 0 through pageCount() equals it. For
    * example, [A, A] with baseUrl A gives true and [B, A] gives false.
    */
   private final boolean allPagesMatch() {
      String current = this.baseUrl();
      if (current == null) {
         return true;
      } else {
         int lastIndex = this.pageCount();
         int next = 0;
         if (lastIndex >= 0) {
            while(true) {
               int idx = next++;
               if (!Objects.equals(current, this.urlAt(idx))) {
                  return false;
               }

               if (idx == lastIndex) {
                  break;
               }
            }
         }

         return true;
      }
   }

   private final boolean isServerList() {
      String uri = StringUtils.stripQueryAndFragment(this.startUrl());
      // A null start URL counts as the server list, which makes shouldLoadPage false.
      return uri == null || uri.contains("others/serverList");
   }

   private final boolean isOnTutorial() {
      return this.isTutorialUrl(this.baseUrl()) || this.isTutorialUrl(this.startUrl());
   }

   private final void applyHardwareAcceleration() {
      if (this.isHardwareAccelerated()) {
         this.window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      } else {
         this.window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }

   }

   // Default-argument bridge for parseCookies: bit 1 of mask selects baseUrl()
   public static Map parseCookiesDefault(WebActivityController controller, String url, int mask, Object marker) {
      // A non-null marker marks a super call, which this bridge refuses.
      if (marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getCookieMap");
      }

      return controller.parseCookies((mask & 1) != 0 ? controller.baseUrl() : url);
   }

   public static final String extractHost(String url) {
      return companion.hostFromUrl(url);
   }

   /**
    * Counts entries from the start index up to pageCount(). For example, pageCount 3 and start
    * index 1 give 2, the value clear() passes to applyIndex.
    */
   private final int remainingCount() {
      return this.pageCount() - this.findStartIndex();
   }

   // Walks the history backwards from the newest entry and returns the index
   // right after the second change of URL, or 0 if there is none
   private final int findStartIndex() {
      String current = this.baseUrl();
      if (current == null) {
         return 0;
      } else {
         // Example: urls [C, B, B, A], baseUrl A, pageCount() 3. Index 3 matches. Index 2 is the
         // first change, so expected becomes B. Index 1 matches. Index 0 is the second change, so
         // 1 is returned.
         int index = this.pageCount();
         if (index >= 0) {
            String expected = current;
            int next = index;

            while(true) {
               next--;
               String present = this.urlAt(index);
               // Null entries are skipped and leave expected unchanged.
               if (present == null) {
                  if (next < 0) {
                     return 0;
                  }
               } else {
                  if (!Objects.equals(expected, present)) {
                     // Only a second distinct URL ends the walk; the first change just moves
                     // expected.
                     if (!Objects.equals(expected, current)) {
                        return index + 1;
                     }

                     expected = present;
                  }

                  if (next < 0) {
                     return 0;
                  }
               }

               index = next;
            }
         } else {
            return 0;
         }
      }
   }

   private final String startUrl() {
      return this.urlAt(this.findStartIndex());
   }

   public static final String extractScheme(String url) {
      return companion.schemeFromUrl(url);
   }

   protected abstract void setup();

   private static final void applyCurrentIndex(WebActivityController controller) {
      // remainingCount is computed when the posted runnable runs, not when clear() is called.
      controller.applyIndex(controller.remainingCount());
   }

   public final boolean isHardwareAccelerated() {
      // Defaults to true when the key is absent.
      return this.prefs.getBoolean("isHardwareAccelerated", true);
   }

   public final boolean isTutorialUrl(String url) {
      String path = StringUtils.stripQueryAndFragment(url);
      // A null path counts as a tutorial, which makes shouldLoadPage false.
      return path == null || path.contains("tutorial");
   }

   public final void notifyWindowBlur() {
      this.callFunction("window.onblur", null);
   }

   public final void notifyWindowFocus() {
      this.callFunction("window.onfocus", null);
   }

   protected final void setState(PageState newState) {
      Intrinsics.checkNotNullParameter(newState, "<set-?>");
      this.state = newState;
   }

   public final void notifyAppSuspend() {
      this.callFunction("appSuspend", null);
   }

   public final void setHardwareAccelerated(boolean value) {
      // Only the stored value changes here; the window flag is set from it in the constructor.
      this.prefs.edit().putBoolean("isHardwareAccelerated", value).apply();
   }

   public final boolean shouldLoadPage() {
      // The page loads only when the subclass is ready, the history is not all one URL, and
      // neither a tutorial nor the server list is current.
      return this.isReady() && !this.allPagesMatch() && !this.isOnTutorial() && !this.isServerList();
   }

   protected abstract boolean isReady();

   public boolean isIdle() {
      return this.state == PageState.Idle;
   }

   public final void callFunction(String func, ValueCallback<String> callback) {
      Intrinsics.checkNotNullParameter(func, "func");
      // An empty argument string calls func with no arguments.
      this.callFunctionWithArgs(func, "", callback);
   }

   // Calls func only if every part of its dotted path is defined and it is a function
   public final void callFunctionWithArgs(String func, String argStr, ValueCallback<String> callback) {
      Intrinsics.checkNotNullParameter(func, "func");
      Intrinsics.checkNotNullParameter(argStr, "argStr");
      List<String> checks = new ArrayList<>();
      String prefix = "";
      // Example: "a.b" yields "if (typeof a !== 'undefined' && typeof a.b !== 'undefined' &&
      // typeof a.b === 'function') a.b(...)". argStr is inserted as raw JavaScript.
      for (String segment : func.split("\\.", -1)) {
         String path = prefix + segment;
         checks.add("typeof " + path + " !== 'undefined'");
         prefix = path + ".";
      }

      checks.add("typeof " + func + " === 'function'");
      String script = "if (" + String.join(" && ", checks) + ") " + func + "(" + argStr + ")";
      this.evaluateScript(script, callback);
   }

   public abstract void evaluateScript(String script, ValueCallback<String> callback);

   protected final void postToMain(Runnable runnable) {
      Intrinsics.checkNotNullParameter(runnable, "runnable");
      // On the main looper the runnable runs before this method returns; otherwise it is queued on
      // the handler.
      if (Looper.myLooper() == this.handler.getLooper()) {
         runnable.run();
      } else {
         this.handler.post(runnable);
      }

   }

   protected final Activity getActivity() {
      return this.activity;
   }

   public final Map<String, String> getCookies() {
      // Mask 1 makes the bridge use baseUrl() in place of the null url.
      return parseCookiesDefault(this, null, 1, null);
   }

   public final Map<String, String> parseCookies(String url) {
      // A null url, or a missing cookie string, gives an empty map from Collections.emptyMap().
      if (url == null) {
         return Collections.emptyMap();
      }

      String cookies = this.getCookieString(url);
      if (cookies == null) {
         return Collections.emptyMap();
      }

      Map<String, String> result = new LinkedHashMap<>();
      // Example: "a=1; b=x=y" gives {a=1, b=x=y} after trimming. A repeated name keeps its first
      // position but takes the later value.
      for (String entry : cookies.split(";", -1)) {
         // Split at the first "=" only, so a value may hold "="; a cookie with no "=" has an empty value.
         List<String> parts = Arrays.asList(entry.split("=", 2));
         String name = parts.get(0);
         String value = parts.size() > 1 ? parts.get(1) : "";
         result.put(StringsKt.trim(name).toString(), StringsKt.trim(value).toString());
      }

      return result;
   }

   public final String getCookieString(String url) {
      Intrinsics.checkNotNullParameter(url, "url");
      return this.cookieReader.getCookie(url);
   }

   protected abstract int pageCount();

   protected abstract String urlAt(int index);

   public final String getScheme() {
      return companion.schemeFromUrl(this.baseUrl());
   }

   public final PageState getState() {
      return this.state;
   }

   public final String getHost() {
      return companion.hostFromUrl(this.baseUrl());
   }

   protected abstract String baseUrl();

   public final void clear() {
      this.postToMain(() -> applyCurrentIndex(this));
   }

   protected abstract void applyIndex(int index);

   public static final class UrlHelper {
      private UrlHelper() {
      }

      public final String hostFromUrl(String url) {
         return url == null ? null : url.replaceAll("https?://", "").replaceAll("/.*", "");
      }

      public final String schemeFromUrl(String url) {
         return url == null ? null : url.replaceAll("://.+", "");
      }
   }
}
