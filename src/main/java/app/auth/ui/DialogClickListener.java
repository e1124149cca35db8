/*
 * Handles a dialog button press by the action code given at construction, casting target and
 * payload to the types that action expects. Actions 0 and 2 delete the account row matched by the
 * payload string, then refresh the list on an AuthenticatorActivity or an AddAccountActivity.
 * Action 1 saves an AccountParams and refreshes only if the save returns true. Any other code
 * closes the keyboard warning.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CheckBox;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

import util.SecurityHelper;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final Object payload;

    /**
     * Target and payload are untyped, so a mismatch with the action code fails with a
     * ClassCastException only at click time.
     */
    public DialogClickListener(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0 -> {
                AuthenticatorActivity activity = (AuthenticatorActivity) target;
                activity.accountDatabase.database.delete("accounts", AccountDatabase.getWhereClause((String) payload), null);
                activity.refreshAccounts(true);
            }
            case 1 -> {
                AccountParams params = (AccountParams) payload;
                AuthenticatorActivity activity = (AuthenticatorActivity) target;
                if (AuthenticatorActivity.saveAccount(
                        activity, params.name, params.secret, null, params.type, params.counter)) {
                    activity.refreshAccounts(true);
                }
            }
            case 2 -> {
                AddAccountActivity activity = (AddAccountActivity) target;
                activity.accountDatabase.database.delete("accounts", AccountDatabase.getWhereClause((String) payload), null);
                activity.refreshAccounts(true);
            }
            default -> {
                CheckBox cbNotShow = (CheckBox) payload;
                if (cbNotShow.isChecked()) {
                    // For this action the target is a DeferredTask whose own target field holds
                    // the Activity used for preferences.
                    Context context = (Activity) ((DeferredTask) target).target;
                    try {
                        // Writes the same file and key that KeyboardVisibilityListener reads, so a
                        // checked box stops later warnings; apply() saves in the background.
                        context.getSharedPreferences("ime_security_pref", Context.MODE_PRIVATE).edit()
                                .putBoolean("ime_not_show_again", true).apply();
                    } catch (Throwable e) {
                        Log.e("SecurityHelper", "persistImeDismissed error: " + e.getMessage());
                    }
                }
                // Cleared whether or not the box is checked, so KeyboardVisibilityListener's
                // showing check no longer blocks a new warning.
                SecurityHelper.imeWarningShowing = false;
                dialog.dismiss();
            }
        }
    }
}
