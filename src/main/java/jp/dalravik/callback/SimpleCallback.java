package jp.dalravik.callback;

/**
 * A callback with no arguments and no result, invoked through call().
 */
public interface SimpleCallback {
   void call();
}
