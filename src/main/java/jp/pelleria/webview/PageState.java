/*
 * Page states; isBackButtonActive treats both back-button states as active.
 */
package jp.pelleria.webview;

public enum PageState {
   Loading,
   BackButtonPressed,
   BackButtonProcessing,
   Idle;

   public final boolean isBackButtonActive() {
      return this == BackButtonPressed || this == BackButtonProcessing;
   }
}
