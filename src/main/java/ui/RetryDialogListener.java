package ui;

import android.content.DialogInterface;

import app.auth.ui.EncryptedPreferences;
import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * The retry button of the failed token download. Mode 0 downloads again from the stored retry URL.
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
        if (mode == 0) {
            // The download goes to the stored retry URL; a later registration builds its own.
            final String stored = new EncryptedPreferences(view.getContext())
                    .decrypt(AppHelper.getStringPref(view.getContext(), AppHelper.retryUrlPrefKey));
            AppHelper.retryDownloadUrl = stored == null ? "" : stored;
            try {
                view.downloadSoftwareToken(view.getContext(), true);
            } finally {
                AppHelper.retryDownloadUrl = "";
            }
        }
    }
}
