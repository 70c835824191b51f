/*
 * Shows a non-cancelable yes/no alert whose title, message and button labels come from the
 * fragment arguments, with button labels defaulting to localized strings. Listeners are held only
 * in fields, so the buttons only act if setListeners is called before the dialog is created.
 */
package jp.talrolor.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class YesNoDialogFragment extends DialogFragment {

    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;

    private String localize(String key) {
        StringResolver stringResolver = new StringResolver(getActivity());
        return stringResolver.get(key);
    }

    public void setListeners(
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle args = this.getArguments();
        // Requires arguments; a missing "title" or "message" gives an empty string.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title", ""))
                .setMessage(args.getString("message", ""));

        setCancelable(false);

        // The localized defaults are looked up even when YesText or NoText is present.
        String yesText = args.getString("YesText", localize("dialog.select.yes"));
        String noText = args.getString("NoText", localize("dialog.select.no"));

        builder.setPositiveButton(yesText, positiveListener);
        builder.setNegativeButton(noText, negativeListener);

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the dialog whenever the fragment pauses, so it does not reappear when the screen
        // returns.
        this.dismiss();
    }
}
