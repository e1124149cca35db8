package app.auth.ui;

/**
 * Marks a countdown callback whose owner can close while the countdown runs.
 */
public interface CancelCallback {
}
