/*
 * Dialog cancel handler that clears the shared AppHelper.isRefreshing flag when the dialog is
 * cancelled.
 */
package app.auth.ui;

import android.content.DialogInterface;

import app.lanberel.common.AppHelper;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int mode;

    public CancelListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Every mode, 0 or any other, clears the same flag.
        switch (this.mode) {
            case 0: {
                AppHelper.isRefreshing = false;
                return;
            }
            default: {
                AppHelper.isRefreshing = false;
                return;
            }
        }
    }
}
