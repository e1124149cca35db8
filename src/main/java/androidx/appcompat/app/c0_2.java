package androidx.appcompat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.TimeUnit;

/**
 * Dispatch helper of the app's own lambdas: API 26+ calls.
 */
public final class c0_2 {
    /** Waits one unit of the given time for the process and says whether it ended. */
    public static boolean A(Process process, TimeUnit unit) throws InterruptedException {
        return process.waitFor(1, unit);
    }

    /** Registers the QR view's receiver. */
    public static void B(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Registers the registration view's receiver. */
    public static void C(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Registers the settings view's receiver. */
    public static void D(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
