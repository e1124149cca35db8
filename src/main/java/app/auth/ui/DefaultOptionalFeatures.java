/*
 * Implements OptionalFeatures without members, so it adds no features.
 */
package app.auth.ui;

public final class DefaultOptionalFeatures implements OptionalFeatures {
}
