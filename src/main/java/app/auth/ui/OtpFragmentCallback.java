/*
 * Relays countdown events to the owning AddAccountActivity. Start turns loading on, completion
 * turns it off with full progress, and finish clears running. Progress is converted to a fraction
 * of one time step, and an intent is stored in owner.result before dialog 12 is shown. Each
 * callback first returns without effect once the owner's activity is finishing.
 */
package app.auth.ui;

import android.content.Intent;

import countdown.OtpCallback;
import globals.AppGlobals;

public final class OtpFragmentCallback implements OtpCallback, CancelCallback {
    public final AddAccountActivity owner;

    public OtpFragmentCallback(AddAccountActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onStarted() {
        if (owner.getActivity().isFinishing()) {
            return;
        }
        owner.setLoading(true);
        AppGlobals.getOptionalFeatures();
    }

    @Override
    public void onComplete() {
        if (owner.getActivity().isFinishing()) {
            return;
        }
        owner.setLoading(false);
        // When a step ends the progress is set to full, 1.0.
        owner.setProgress(1.0);
    }

    @Override
    public void onFinished() {
        if (owner.getActivity().isFinishing()) {
            return;
        }
        owner.running = false;
    }

    @Override
    public void showIntentDialog(Intent intent) {
        if (owner.getActivity().isFinishing()) {
            return;
        }
        owner.result = intent;
        owner.getActivity().showDialog(12);
    }

    @Override
    public void onProgress(long time) {
        if (owner.getActivity().isFinishing()) {
            return;
        }
        // The time step is multiplied by 1000 before dividing. Example: time 15000 with a step of
        // 30 gives 0.5.
        owner.setProgress((double) time / (owner.timeStep.getTimeStep() * 1000L));
    }
}
