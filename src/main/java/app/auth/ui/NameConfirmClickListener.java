/*
 * Confirms a rename typed into a dialog: mode 0 treats the stored activity as an
 * AuthenticatorActivity and any other mode as an AddAccountActivity. Unchanged text does nothing,
 * and a name already in the account database shows an error toast. Otherwise the record's secret,
 * type and counter text are read under the old name and passed, with both names, to that
 * activity's own save method.
 */
package app.auth.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.ccint.token1.R;

public final class NameConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Typed as Object because it holds one of two activity classes; onClick casts it according to
     * mode, so a mismatched pair throws ClassCastException on click.
     */
    public final Object activity; // AuthenticatorActivity 或 AddAccountActivity
    public final EditText input;
    public final String originalName;
    public final Context context;
    public final int mode;

    public NameConfirmClickListener(Object activity, EditText input, String originalName,
                                    Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.originalName = originalName;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface iface, int which) {
        switch (mode) {
            case 0: {
                String newName = input.getText().toString();
                // The comparison is exact and case-sensitive, so changing only letter case counts
                // as a new name and goes on to the database lookup.
                if (!newName.equals(originalName)) {
                    AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) activity;
                    if (authenticatorActivity.accountDatabase.hasAccount(newName)) {
                        Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
                    } else {
                        // Secret, type and counter are read under the old name and passed on together
                        // with it, so the record's data goes with the new name.
                        String secret = authenticatorActivity.accountDatabase.getSecret(originalName);
                        String typeName = authenticatorActivity.accountDatabase.getTypeName(originalName);
                        String counterText = authenticatorActivity.accountDatabase.getCounterText(originalName);
                        boolean saved = AuthenticatorActivity.saveAccount(authenticatorActivity, newName, secret, originalName, typeName, counterText);
                        // The activity finishes with a result only when saveAccount reports
                        // success; on a failed save it stays open.
                        if (saved) authenticatorActivity.setResultAndFinish(true);
                    }
                }
                break;
            }
            default: {
                String newName = input.getText().toString();
                if (!newName.equals(originalName)) {
                    AddAccountActivity addAccountActivity = (AddAccountActivity) activity;
                    if (addAccountActivity.accountDatabase.hasAccount(newName)) {
                        Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
                    } else {
                        AddAccountActivity addAccountActivity2 = (AddAccountActivity) activity;
                        String secret = addAccountActivity2.accountDatabase.getSecret(originalName);
                        String typeName = addAccountActivity2.accountDatabase.getTypeName(originalName);
                        String counterText = addAccountActivity2.accountDatabase.getCounterText(originalName);
                        // Unlike mode 0, no success value is checked here; addAccount gets the new
                        // name, the copied data and the old name.
                        addAccountActivity2.addAccount(newName, secret, originalName, typeName, counterText);
                    }
                }
                break;
            }
        }

    }
}
