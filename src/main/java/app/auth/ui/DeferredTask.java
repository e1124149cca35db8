/*
 * Runs work posted for later, choosing the action by the id given at construction. The target's
 * type depends on the id: an OtpRefreshClickListener for 10, a DialogClickListener2 wrapping the
 * registration view for 13, an Activity for any other id. A target of the wrong type fails with
 * ClassCastException when the task runs.
 */
package app.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.ccint.token1.R;
import util.SecurityHelper;

/**
 * A task run later, picked by id: 10 allows the next HOTP code again, 13 runs the
 * registration view's token download, 15 shows the input-method warning.
 */
public final class DeferredTask implements Runnable {
    public final int id;
    public final Object target;

    public DeferredTask(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        switch (id) {
            // Sets otpVisible back to true and redraws, so RowAdapter enables the row's next_otp
            // again.
            case 10: {
                OtpRefreshClickListener listener = (OtpRefreshClickListener) target;
                listener.account.otpVisible = true;
                listener.activity.adapter.notifyDataSetChanged();
                return;
            }
            case 13: {
                // The registration view is two steps away: it is the target of the
                // DialogClickListener2 passed in.
                LanberelRegistrationView view = (LanberelRegistrationView) ((DialogClickListener2) target).target;
                view.downloadSoftwareToken(view.getContext(), false);
                return;
            }
            // Every id other than 10 and 13 lands here, not only 15.
            default: {
                Activity activity = (Activity) target;
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(R.string.ime_dont_show_again);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.ime_warning_title)
                        .setMessage(R.string.ime_warning_message)
                        .setView(checkBox)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_ok_title, new DialogClickListener(this, 3, checkBox))
                        .show();
                // The flag is set right after show(), which returns at once, so it is true while
                // the dialog is open.
                SecurityHelper.imeWarningShowing = true;
            }
        }
    }
}
