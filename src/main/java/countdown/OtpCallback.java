package countdown;

import android.content.Intent;

/**
 * Events of the countdown through each time step: a step starts, time goes on within it, the step
 * ends, the countdown stops; and a request to show the dialog for an intent.
 */
public interface OtpCallback {
    void onStarted();

    void onProgress(long progressMillis);

    void showIntentDialog(Intent intent);

    void onComplete();

    void onFinished();
}
