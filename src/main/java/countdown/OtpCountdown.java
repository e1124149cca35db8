package countdown;

import android.os.Handler;
import android.os.Looper;

import app.auth.ui.TimeStep;

/**
 * The countdown through the time steps (steps counted from 1970, as TOTP counts them): about every
 * 100 ms on the main looper it tells the callback the milliseconds gone in the current step; when
 * a step ends it calls onComplete and then onStarted for the next one (onStarted also at the
 * start); onFinished when stopped.
 */
public final class OtpCountdown implements Runnable {
    public final TimeStep timeStep;
    public final OtpCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The current step's number, -1 before the first tick. */
    public long step = -1;

    public OtpCountdown(TimeStep timeStep, OtpCallback callback) {
        this.timeStep = timeStep;
        this.callback = callback;
    }

    public void start() {
        step = -1;
        run();
    }

    public void stop() {
        handler.removeCallbacks(this);
        callback.onFinished();
    }

    @Override
    public void run() {
        long stepMillis = timeStep.getTimeStep() * 1000L;
        long now = System.currentTimeMillis() - timeStep.getStartTime() * 1000L;
        if (now / stepMillis != step) {
            if (step != -1) {
                callback.onComplete();
            }
            step = now / stepMillis;
            callback.onStarted();
        }
        callback.onProgress(now % stepMillis);
        handler.postDelayed(this, 100L);
    }
}
