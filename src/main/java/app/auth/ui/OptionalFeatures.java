package app.auth.ui;

/**
 * Features a build may add; this build adds none.
 */
public interface OptionalFeatures {
}
