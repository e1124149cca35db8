package app.auth.ui;

/**
 * The kind of one-time password: TOTP counts time steps, HOTP a stored counter. The order matches
 * R.array.type (position 0 is TOTP).
 */
public enum OtpType {
    TOTP,
    HOTP
}
