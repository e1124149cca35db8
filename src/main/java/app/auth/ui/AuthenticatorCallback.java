/*
 * Relays OTP countdown events and dialog requests onto one AuthenticatorActivity. Every handler
 * first returns if the activity is finishing, so events that arrive after it closes change
 * nothing. A start refreshes the accounts, and progress moves the countdown phase. Completion
 * refreshes again and pins the phase at 1.0, and finishing clears inProgress.
 */
package app.auth.ui;

import android.content.Intent;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

import countdown.OtpCallback;

import globals.AppGlobals;

public final class AuthenticatorCallback implements OtpCallback, CancelCallback {
    public final AuthenticatorActivity activity;

    public AuthenticatorCallback(AuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override public void onStarted() {
        if (activity.isFinishing()) return;
        activity.refreshAccounts(true);
        AppGlobals.getOptionalFeatures().getClass();
    }

    @Override public void onProgress(long progressMillis) {
        if (activity.isFinishing()) return;
        // The phase is the fraction of one time step that has passed, in long millisecond
        // arithmetic: with a 30-second step, 15000 ms gives 15000 / 30000 = 0.5.
        activity.setCountdownPhase(
                (double) progressMillis / (activity.otpCounter.getTimeStep() * 1000L));
    }

    @Override public void showIntentDialog(Intent intent) {
        if (activity.isFinishing()) return;
        // The intent is stored before showDialog, so it is already set on the activity when dialog
        // 12 is requested.
        activity.dialogIntent = intent;
        activity.showDialog(12);
    }

    @Override public void onComplete() {
        if (activity.isFinishing()) return;
        activity.refreshAccounts(false);
        activity.setCountdownPhase(1.0);
    }

    @Override public void onFinished() {
        if (activity.isFinishing()) return;
        activity.inProgress = false;
    }
}
