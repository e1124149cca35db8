/*
 * Starts another screen from an AuthenticatorActivity on click: action 0 opens
 * IntroEnterPasswordActivity, and any other code opens AddOtherAccountActivity.
 */
package app.auth.ui;

import android.content.Intent;
import android.view.View;

import hk.com.lanberel.LanberelAuthenticator.AddOtherAccountActivity;
import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.LanberelAuthenticator.howitworks.IntroEnterPasswordActivity;

import globals.AppGlobals;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final AuthenticatorActivity activity;

    /**
     * The action code is fixed for each listener instance, so one view always opens the same
     * screen.
     */
    public NavigationClickListener(AuthenticatorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0 -> {
                // Started with an explicit intent through startActivity, so no result comes back
                // to the activity.
                activity.startActivity(new Intent(activity, IntroEnterPasswordActivity.class));
            }
            default -> {
                ((DefaultOptionalFeatures) AppGlobals.getOptionalFeatures()).getClass();
                activity.startActivity(new Intent(activity, AddOtherAccountActivity.class));
            }
        }
    }
}
