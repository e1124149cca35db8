package app.auth.ui;

/**
 * A code that could not be computed from an account's secret.
 */
public final class OtpGenerationException extends Exception {
    public OtpGenerationException(Throwable cause) {
        super(cause);
    }
}
