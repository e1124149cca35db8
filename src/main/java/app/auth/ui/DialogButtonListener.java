package app.auth.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * OK of a result dialog: which 0 is the QR scanner view's (scanning starts again), which 1 the
 * settings view's (back to the settings main page). type is the dialog's result type.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final View view;
    public final int type;
    public final int which;

    public DialogButtonListener(View view, int type, int which) {
        this.view = view;
        this.type = type;
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        final String action = which == 0 ? "scanQRcode" : "goBackToSettingMain";
        view.getContext().sendBroadcast(new Intent(action).setPackage(view.getContext().getPackageName()));
    }
}
