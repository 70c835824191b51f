/*
 * Shows a non-cancellable alert with a title, message and one OK button built from its arguments,
 * and by default dismisses itself on pause.
 */
package jp.talrolor.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {
  DialogInterface.OnClickListener clickListener;
  private Boolean dismissOnPause = true;

  private String localize(String key) {
    return new StringResolver(getActivity()).get(key);
  }

  public void disableDismiss() {
    this.dismissOnPause = false;
  }

  public void setClickListener(DialogInterface.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    // getArguments must be non-null here, as FragmentDialogs.showFragment ensures; absent keys
    // give empty text.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getString("title", ""))
        .setMessage(args.getString("message", ""));
    setCancelable(false);
    // The label is the OKText argument, else the localized dialog.select.ok string; clickListener
    // must be set before the dialog is created.
    builder.setPositiveButton(args.getString("OKText", localize("dialog.select.ok")), this.clickListener);
    return builder.create();
  }

  public void onPause() {
    super.onPause();
    if (this.dismissOnPause) {
      dismiss();
    }
  }
}
