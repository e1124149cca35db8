/*
 * Closes the given dialog when a view is clicked; all three switch arms call dismiss, so the
 * action code does not change the result.
 */
package app.auth.ui;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0 -> dialog.dismiss();
            case 1 -> dialog.dismiss();
            default -> dialog.dismiss();
        }
    }
}
