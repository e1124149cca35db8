/*
 * On each global layout pass, judges whether the soft keyboard is open. If it is, and the current
 * default input method is neither on the trusted list nor a system app, it asks the UI thread to
 * run a DeferredTask with action 15. It stops early if the user chose not to see the warning
 * again, if the activity is finishing, or if SecurityHelper already marks a warning as showing.
 * DialogClickListener's default action writes that preference and clears that flag.
 */
package app.auth.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

import util.SecurityHelper;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LanberelFragmentMainActivity activity;
    public final View rootView;

    public KeyboardVisibilityListener(LanberelFragmentMainActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public final void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // Keyboard height is what the visible frame loses from the root height. With a 2000 px
        // root and 1200 px visible, 800 exceeds 500 (25%), so the keyboard counts as shown.
        int keypadHeight = screenHeight - r.height();

        if (keypadHeight <= screenHeight * 0.25) {
            // keyboard not shown
        } else {
            // IME (keyboard) security check START
            String pack = null;
            String imeId = null;
            try { imeId = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD); } catch (Throwable e) { android.util.Log.e("SecurityHelper", "getCurrentImeId error: " + e.getMessage()); }
            if (imeId != null && imeId.length() != 0) {
                int slashIdx = imeId.indexOf('/');
                // The setting holds an id in the form package/service. The package is the part
                // before the first slash, or the whole string if there is no slash.
                pack = slashIdx >= 0 ? imeId.substring(0, slashIdx) : imeId;
            }
            if (pack == null || pack.length() == 0 || SecurityHelper.trustedImePackages.contains(pack)) { return; }


            if (pack != null && !pack.isEmpty()) {
                PackageManager pm = activity.getPackageManager();
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pack, 0);
                    // Apps flagged as system or updated-system are accepted without a warning.
                    if (ai != null && (ai.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return;
                } catch (PackageManager.NameNotFoundException fallback) {
                    // If the package manager can't find the package, its ApplicationInfo is taken
                    // from the matching enabled input method instead; the first match ends the
                    // search either way.
                    try {
                        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) {
                            for (android.view.inputmethod.InputMethodInfo imi : imm.getEnabledInputMethodList()) {
                                if (pack.equals(imi.getPackageName())) { if (imi.getServiceInfo() != null) { ApplicationInfo ai = imi.getServiceInfo().applicationInfo; if (ai != null && (ai.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return; } break; }
                            }
                        }
                    } catch (Exception e) { android.util.Log.e("SecurityHelper", "isSystemIme fallback error: " + e.getMessage()); }
                }
            }

            boolean dismissed = false;
            try { dismissed = activity.getSharedPreferences("ime_security_pref", Context.MODE_PRIVATE).getBoolean("ime_not_show_again", false); } catch (Throwable e) { android.util.Log.e("SecurityHelper", "hasImeWarningDismissed error: " + e.getMessage()); }
            if (dismissed) { return; } // user dismissed warning

            if (activity.isFinishing() || SecurityHelper.imeWarningShowing) return;

            // runOnUiThread runs the task at once when called on the UI thread, and otherwise
            // queues it there.
            activity.runOnUiThread(new DeferredTask(15, activity));
            // IME (keyboard) security check END
        }
    }
}
