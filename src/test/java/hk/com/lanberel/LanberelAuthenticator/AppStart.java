/*
 * Starts the launcher activity under Robolectric, runs its pending main-thread work, then writes
 * every visible text on screen, and in any dialog still showing, to standard output: one line per
 * TextView, indented two spaces per level of the view tree. The dump opens with the AppHelper
 * addresses the build holds. The test asserts only that the scanner tab exists and that the
 * account list is visible.
 */
package hk.com.lanberel.LanberelAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import hk.com.lanberel.ccint.token1.R;

/**
 * The app's start under Robolectric: launches the launcher activity and prints what it shows.
 * README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void startShowsMainScreenWithTabs() {
        LanberelFragmentMainActivity activity = Robolectric.setupActivity(LanberelFragmentMainActivity.class);
        // Drains the tasks the activity posted during setup, so the view tree and any dialog
        // reflect its settled state.
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + " (siteMappingUrl " + app.lanberel.common.AppHelper.siteMappingUrl
                + ", registration pages " + app.lanberel.common.AppHelper.registrationUatUrl
                + " and " + app.lanberel.common.AppHelper.registrationProdUrl + ")\n");
        print(activity.getWindow().getDecorView(), out, "");
        // Null when no dialog was ever created; a dismissed one is skipped by the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            print(dialog.getWindow().getDecorView(), out, "");
        }
        System.out.println(out);
        assertNotNull(activity.findViewById(R.id.action_qrscanner));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountListContainer).getVisibility());
    }

    static void print(View view, StringBuilder out, String indent) {
        // Returning here skips the whole subtree, so children of a hidden or gone view are never
        // printed, even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, indent + "  ");
            }
        }
    }
}
