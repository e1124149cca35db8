/*
 * Returns true as soon as one check flags the device as rooted or emulated. In order, these are
 * test-keys build tags, a which su lookup, su and then busybox files under the listed directories,
 * emulator build fields, and finally SecurityDetector.isSafeEnv. Later checks are reached only
 * when every earlier one passes.
 */
package app.auth.ui;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public abstract class RootChecker {
    /**
     * Directories probed by both file loops; each entry is joined with the file name su or
     * busybox.
     */
    public static final String[] rootPaths = new String[] {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/", "/system/app/Superuser.apk",
            "/cache", "/data", "/dev"
    };

    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // Method 1: su binary check via exec
        Process process = null;
        try {
            // Any output line from which counts as finding su. Exec failures are swallowed, and
            // the process, if started, is destroyed in finally.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            }
        } catch (Throwable ignored) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        // Method 2: su/busybox binaries in known paths
        boolean rooted = false;
        for (String path : rootPaths) {
            if (new File(path, "su").exists()) {
                rooted = true;
                break;
            }
        }

        // busybox is searched only when no su file was found.
        if (!rooted) {
            for (String path : rootPaths) {
                if (new File(path, "busybox").exists()) {
                    rooted = true;
                    break;
                }
            }
        }

        if (rooted) {
            return true;
        }

        // Method 3: Emulator/Build check
        if ((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            return true;
        }

        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            return true;
        }

        String hardware = Build.HARDWARE;
        if (hardware.contains("goldfish") || hardware.contains("ranchu")) {
            return true;
        }

        String model = Build.MODEL;
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return true;
        }

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("Genymotion")) {
            return true;
        }

        String product = Build.PRODUCT;
        // These are substring matches, so a product name holding any of these fragments anywhere
        // counts.
        if (product.contains("sdk_google") || product.contains("google_sdk") || product.contains("sdk") ||
                product.contains("sdk_x86") || product.contains("vbox86p") || product.contains("emulator") ||
                product.contains("simulator")) {
            return true;
        }

        // Method 4: runtime environment check
        return !SecurityDetector.isSafeEnv();
    }
}
