package jp.pelleria.webview;

public enum PageState {
   Loading,
   BackButtonPressed,
   BackButtonProcessing,
   Idle;

   /**
    * True in both back-button states, false for Loading and Idle.
    */
   public final boolean isBackButtonActive() {
      boolean active;
      if (this != BackButtonPressed && this != PageState.BackButtonProcessing) {
         active = false;
      } else {
         active = true;
      }

      return active;
   }
}
