/*
 * Sends a URL to the first registered handler for whose key StringUtils.extractBracedBlock returns
 * a value, and passes that value to the handler. Handlers live in one static map shared by every
 * caller, and registering a key again replaces its handler.
 */
package jp.pelleria.router;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import jp.talrolor.support.StringUtils;

public final class UrlRouter {
   public static final UrlRouter instance = new UrlRouter();
   private static final HashMap<String, UrlRouter.Handler> handlers = new HashMap<>();

   private UrlRouter() {
   }

   public static final void register(String key, UrlRouter.Handler function) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(function, "function");
      handlers.put(key, function);
   }

   private final void dispatch(String key, String value) {
      UrlRouter.Handler handler = handlers.get(key);
      if (handler != null) {
         handler.handle(value);
      }

   }

   public static final boolean route(String url) {
      Intrinsics.checkNotNullParameter(url, "url");
      // When several keys match the same URL, HashMap iteration order decides which one wins.
      for (String key : handlers.keySet()) {
         String value = StringUtils.extractBracedBlock(key, url);
         if (value != null) {
            instance.dispatch(key, value);
            return true;
         }
      }

      // Also reached when nothing is registered.
      return false;
   }

   public interface Handler {
      void handle(String value);
   }
}
