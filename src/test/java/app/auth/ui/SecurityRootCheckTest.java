/*
 * Exercises the root and tampering checks by changing what they read: Robolectric build values,
 * installed packages and app flags, a loopback listener on a probed port, and a thread with a
 * known name. SecurityDetector needs appContext before any check, so setUp supplies it, and
 * fridaCache is nulled before and after each test so no test starts with a value another left. The
 * rooted case drives the whole start of the main activity, from the warning dialog to the home
 * screen.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.ccint.token1.R;

/** RootChecker and SecurityDetector, fed through the build values, packages, ports and threads they read. */
@RunWith(RobolectricTestRunner.class)
public class SecurityRootCheckTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SecurityDetector.appContext = context;
        SecurityDetector.fridaCache = null;
    }

    @After
    public void tearDown() {
        // The rooted-device test sets this flag; clearing it here keeps it from leaking into other
        // tests.
        AppHelper.registrationPending = false;
        SecurityDetector.fridaCache = null;
    }

    @Test
    public void rootedDeviceStopsTheStartAndOkLeaves() {
        // A tag list that contains test-keys is enough for the check at start-up to show the
        // rooted warning.
        ShadowBuild.setTags("release-keys,test-keys");
        LanberelFragmentMainActivity activity = Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rooted_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the finishing and
        // home-intent checks.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Leaving through OK also marks the registration as pending.
        assertTrue(AppHelper.registrationPending);
    }

    @Test
    public void thisHostPassesTheCheck() {
        assertTrue(SecurityDetector.isSafeEnv());
        assertFalse(RootChecker.isDeviceRooted());
    }

    @Test
    public void emulatorBuildValuesCountAsRooted() {
        Runnable[] sets = {
            () -> { ShadowBuild.setBrand("generic"); ShadowBuild.setDevice("generic_x86"); },
            () -> ShadowBuild.setFingerprint("generic/sdk/generic:15/1/1:user/release-keys"),
            () -> ShadowBuild.setFingerprint("unknown"),
            () -> ShadowBuild.setHardware("ranchu"),
            () -> ShadowBuild.setModel("Android SDK built for x86"),
            () -> ShadowBuild.setManufacturer("Genymotion"),
            () -> ShadowBuild.setProduct("vbox86p"),
        };
        for (Runnable set : sets) {
            // Resetting first leaves only this one set of build values in place, so each must make
            // the check report rooted on its own.
            ShadowBuild.reset();
            set.run();
            assertTrue(RootChecker.isDeviceRooted());
        }
    }

    @Test
    public void unsetContextIsAnError() {
        SecurityDetector.appContext = null;
        try {
            RootChecker.isDeviceRooted();
            // Reaching this line means no exception was thrown, which fails the test.
            fail();
        } catch (IllegalStateException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void rootManagerPackageMakesItUnsafe() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.topjohnwu.magisk";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        assertFalse(SecurityDetector.isSafeEnv());
    }

    @Test
    public void debuggableAppIsUnsafe() {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(SecurityDetector.isSafeEnv());
    }

    @Test
    public void listenerOnAProbedPortIsUnsafe() throws IOException {
        ServerSocket socket = null;
        try {
            // Binds the first probed port on the loopback address so that a connection attempt
            // there finds a listener.
            socket = new ServerSocket(SecurityDetector.fridaPorts[0], 1, InetAddress.getLoopbackAddress());
        } catch (IOException taken) {
            // Something listens there already, which is as good.
        }
        try {
            assertFalse(SecurityDetector.isSafeEnv());
        } finally {
            // Closing frees the port for later tests; socket stays null when the port was already
            // held elsewhere.
            if (socket != null) socket.close();
        }
    }

    @Test
    public void injectedThreadNameIsFound() throws InterruptedException {
        Thread agent = new Thread(() -> {
            try {
                // The long sleep keeps the named thread alive for the whole check.
                Thread.sleep(10000);
            } catch (InterruptedException ignored) {
            }
        }, "gum-js-loop");
        agent.start();
        try {
            assertFalse(SecurityDetector.isSafeEnv());
        } finally {
            agent.interrupt();
            // Interrupt ends the sleep at once and join waits for the thread to exit, so later
            // tests do not see it.
            agent.join();
        }
    }
}
