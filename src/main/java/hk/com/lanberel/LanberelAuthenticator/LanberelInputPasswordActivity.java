package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.auth.ui.AddAccountActivity;
import app.auth.ui.CancelListener;
import app.auth.ui.DialogActionListener;
import app.auth.ui.InputPasswordDialogListener;
import app.auth.ui.InputPasswordHelpListener;
import app.lanberel.common.AppHelper;
import hk.com.lanberel.ccint.token1.R;

/**
 * Asks for the app's password before a token is added to the main screen's list. The token comes
 * in the intent's extras "name", "secret" (Base32), "type" (an OtpType's name) and "period"
 * (seconds, may be absent); without "name" a right password just ends the screen with RESULT_OK.
 * While no password is stored, the first one typed becomes it.
 */
public class LanberelInputPasswordActivity extends Activity {
    /** Preference key of the password's SHA-256 digest (hex); the settings view changes it. */
    public static final String passwordPrefKey = "password";

    public String helpUrl;
    public Context hostContext;
    public EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanberel_input_password);
        hostContext = this;
        int lang = AppHelper.getIntPref(this, AppHelper.languagePrefKey);
        helpUrl = lang == 2 ? AppHelper.embeddedHelpUrlBig5
                : lang == 3 ? AppHelper.embeddedHelpUrlGb : AppHelper.embeddedHelpUrlEn;
        findViewById(R.id.mainScreenButton).setOnClickListener(new InputPasswordHelpListener(this, 0));
        findViewById(R.id.passwordHelpButton).setOnClickListener(new InputPasswordHelpListener(this, 1));

        passwordEditText = new EditText(this);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_enter_title)
                .setView(passwordEditText)
                .setPositiveButton(R.string.alert_ok_title, new InputPasswordDialogListener(this, 0))
                .setNegativeButton(R.string.alert_cancel_title, new InputPasswordDialogListener(this, 1))
                .setNeutralButton(R.string.password_forgot, new InputPasswordDialogListener(this, 3))
                .setOnCancelListener(new CancelListener(1))
                .show();
    }

    /**
     * A wrong password shows a message whose OK closes the screen. A right one asks to add the
     * token of the extras, or ends the screen when there is none.
     */
    public void submitPassword() {
        String typed = passwordEditText.getText().toString();
        boolean right;
        if (AppHelper.isNullOrEmpty(AppHelper.getStringPref(this, passwordPrefKey))) {
            right = !typed.isEmpty();
            if (right) savePassword(this, typed);
        } else {
            right = isPasswordRight(this, typed);
        }
        if (!right) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.password_wrong)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_ok_title, new InputPasswordDialogListener(this, 2))
                    .show();
            return;
        }
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        if (name == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Mode 1 drops the third string and puts counter "0" second: addAccount(name, "0", secret,
        // type, null, period).
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.password_add_account, name))
                .setPositiveButton(R.string.alert_ok_title, new DialogActionListener(name,
                        intent.getStringExtra("secret"), null, intent.getStringExtra("type"),
                        null, intent.getStringExtra("period"), 1))
                .setNegativeButton(R.string.alert_cancel_title, new InputPasswordDialogListener(this, 1))
                .show();
    }

    /**
     * Saves the token through the main screen's list: name, counter, Base32 secret, type (an
     * OtpType's name), the name it had (null for a new one) and the TOTP period (null: default).
     */
    public static void addAccount(String name, String counter, String secret, String type, String originalName, String period) {
        AddAccountActivity.addAccount(name, secret, originalName, type, counter, period);
    }

    /** Whether typed is the stored password; while none is stored only an empty text is. */
    public static boolean isPasswordRight(Context context, String typed) {
        String stored = AppHelper.getStringPref(context, passwordPrefKey);
        return AppHelper.isNullOrEmpty(stored) ? typed.isEmpty() : stored.equals(digest(typed));
    }

    public static void savePassword(Context context, String password) {
        AppHelper.savePreference(context, passwordPrefKey, digest(password));
    }

    static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
