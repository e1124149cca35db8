package app.auth.ui;

import android.view.MotionEvent;
import android.view.View;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

/**
 * On the version label: while it is held down it shows the device id, and on release it shows
 * the version again from AppHelper.versionText, where the settings view keeps the label's text.
 */
public final class SettingTouchListener implements View.OnTouchListener {
    public final LanberelSettingView holder;

    public SettingTouchListener(LanberelSettingView view) {
        this.holder = view;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holder.versionNoTextView.setText(AppHelper.getStringPref(holder.getContext(), AppHelper.uuidPrefKey));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                holder.versionNoTextView.setText(AppHelper.versionText);
                return true;
            default:
                return true;
        }
    }
}
