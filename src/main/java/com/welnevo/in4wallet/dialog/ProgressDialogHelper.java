/*
 * DialogFragment holding a progress dialog that can't be canceled while the server checks a
 * purchase. show marks it non-cancelable before adding it. dismiss closes it if it is still
 * attached and always forwards the outcome to the callback, so setCallback must run first.
 */
package com.welnevo.in4wallet.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.qm.android.qmonster.R;
import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;

/**
 * Progress dialog, which can't be canceled, shown while the server verifies a purchase. Its
 * dismissal hands the verification outcome to the callback.
 */
public class ProgressDialogHelper extends DialogFragment {
    private static final String TAG = ProgressDialogHelper.class.getSimpleName();

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show(FragmentManager manager) {
        // Set before showing, so Back or a touch outside can't close the dialog while verification
        // runs.
        setCancelable(false);
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built each time the fragment makes its dialog, including after recreation.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.verifying_purchase));
        return dialog;
    }

    public void dismiss(IabResult result, Purchase purchase, boolean verified) {
        // Skips removal when the fragment isn't attached, for example when it was never shown, but
        // still reports. dismissAllowingStateLoss works even after the activity saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        callback.onPurchaseFinished(result, purchase, verified);
    }

    public interface Callback {
        void onPurchaseFinished(IabResult result, Purchase purchase, boolean verified);
    }
}
