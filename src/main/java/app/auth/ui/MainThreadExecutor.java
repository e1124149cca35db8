/*
 * Executor that runs a task at once when called on the handler's thread, and otherwise posts it to
 * that thread's queue; the no-argument Handler binds to the looper of whichever thread constructs
 * this object.
 */
package app.auth.ui;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Handler mainHandler = new Handler();

    @Override
    public final void execute(Runnable r) {
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
