package app.auth.ui;

/**
 * A key that is not Base32.
 */
public final class DecodingException extends Exception {
    public DecodingException(String message) {
        super(message);
    }
}
