package ui;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * The retry button of the failed token download. Mode 0 downloads again, marked as a retry.
 */
public final class RetryDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LanberelRegistrationView view;

    public RetryDialogListener(int mode, LanberelRegistrationView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (mode == 0)
            view.downloadSoftwareToken(view.getContext(), true);
    }
}
