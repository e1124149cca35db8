package app.auth.ui;

import android.net.Uri;
import android.text.TextUtils;

/**
 * An account to add, as an otpauth URI gives it.
 */
public final class AccountParams {
    public final String name;
    public final String secret;
    public final OtpType type;
    public final Integer counter;
    /** Seconds of a TOTP time step. */
    public final Integer period;

    public AccountParams(String name, String secret, OtpType type, Integer counter, Integer period) {
        this.name = name;
        this.secret = secret;
        this.type = type;
        this.counter = counter;
        this.period = period;
    }

    /**
     * otpauth://totp/LABEL?secret=S&period=P or otpauth://hotp/LABEL?secret=S&counter=C; the label
     * is the whole path, a missing counter is 0 and a missing or empty period 30.
     */
    public static AccountParams fromUri(Uri uri) {
        String counter = uri.getQueryParameter("counter");
        String period = uri.getQueryParameter("period");
        return new AccountParams(uri.getPath().substring(1), uri.getQueryParameter("secret"),
                "hotp".equals(uri.getAuthority()) ? OtpType.HOTP : OtpType.TOTP,
                TextUtils.isEmpty(counter) ? 0 : Integer.valueOf(counter),
                TextUtils.isEmpty(period) ? 30 : Integer.valueOf(period));
    }
}
