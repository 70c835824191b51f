/*
 * Receives a named result with a detail string and a ResultStatus.
 */
package jp.dalravik.callback;

public interface ResultListener {
   void onResult(String name, String detail, ResultStatus status);
}
