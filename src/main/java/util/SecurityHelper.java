package util;

import java.util.HashSet;
import java.util.Set;

/**
 * State of the input-method check: the keyboards accepted without a warning, and whether the
 * warning is up.
 */
public final class SecurityHelper {
    public static final Set<String> trustedImePackages = new HashSet<>();
    public static boolean imeWarningShowing = false;
}
