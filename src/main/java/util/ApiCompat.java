package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.TimeUnit;

/**
 * Calls of API 26 and later.
 */
public final class ApiCompat {
    /** Waits one unit of the given time for the process and says whether it ended. */
    public static boolean waitFor(Process process, TimeUnit unit) throws InterruptedException {
        return process.waitFor(1, unit);
    }

    /** Registers a receiver of the app's own broadcasts. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
