/*
 * Dialog button handler for the password activity whose action is fixed by mode: 0 submits the
 * password, 1 and 2 both finish the activity, and any other value opens the activity's helpUrl in
 * an external viewer through an ACTION_VIEW intent.
 */
package app.auth.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

public final class InputPasswordDialogListener implements DialogInterface.OnClickListener {

    public final LanberelInputPasswordActivity activity;
    public final int mode;

    public InputPasswordDialogListener(LanberelInputPasswordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                activity.submitPassword();
                break;
            }
            case 1: {
                activity.finish();
                break;
            }
            case 2: {
                activity.finish();
                break;
            }
            default:
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.helpUrl)));
        }
    }
}
