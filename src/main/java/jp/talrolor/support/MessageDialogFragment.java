/*
 * Shows a buttonless alert from its title and message arguments that the user cannot cancel, and
 * dismisses itself whenever the fragment pauses.
 */
package jp.talrolor.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getString("title", ""))
        .setMessage(args.getString("message", ""));
    setCancelable(false);
    return builder.create();
  }

  public void onPause() {
    super.onPause();
    dismiss();
  }
}
