/*
 * Passes every non-null message body in an incoming SMS broadcast to the static callback, one call
 * per message part; while no callback is set the broadcast is ignored.
 */
package hk.com.lanberel.uiview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.function.Consumer;

/**
 * Hands the text of each received SMS to callback (set by the registration view).
 */
public class SmsReceiver extends BroadcastReceiver {
    public static Consumer<String> callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null)
            return;
        // A long SMS arrives as several parts, and each part is handed on separately rather than
        // joined.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (message != null && message.getMessageBody() != null)
                callback.accept(message.getMessageBody());
        }
    }
}
