package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.com.lanberel.ccint.token1.R;

/**
 * Asks for the one-time password of a scanned registration QR code. OK compares the typed text
 * with value: a match broadcasts "scanQRcode_OTPCorrect" inside the app, a mismatch shows an
 * error whose OK asks again. Mode 1 takes digits only, hidden as typed; other modes take text.
 */
public class OtpInputDialog implements DialogInterface.OnClickListener {
    public Activity activity;
    public String message = "";
    public int mode;
    public String value;

    public EditText input;
    public AlertDialog errorDialog;

    public OtpInputDialog(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog show() {
        final View layout = View.inflate(activity, R.layout.dialog_otp_input, null);
        ((TextView) layout.findViewById(R.id.otpInputMessage)).setText(message);
        input = layout.findViewById(R.id.otpInputEditText);
        input.setInputType(mode == 1 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.alert_ok_title, this);
        builder.setNegativeButton(R.string.alert_cancel_title, null);
        return builder.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialogInterface == errorDialog) {
            errorDialog = null;
            show();
        } else if (input.getText().toString().trim().equals(value)) {
            activity.sendBroadcast(new Intent("scanQRcode_OTPCorrect").setPackage(activity.getPackageName()));
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.message_register_fail);
            builder.setMessage(R.string.error_otp_wrong);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.alert_ok_title, this);
            errorDialog = builder.show();
        }
    }
}
