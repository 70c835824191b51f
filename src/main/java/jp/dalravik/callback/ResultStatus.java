package jp.dalravik.callback;

/**
 * Three outcomes a result can report: Incapable, Failure or Finish.
 */
public enum ResultStatus {
   Incapable,
   Failure,
   Finish;
}
