/*
 * List item click handler that forwards a click to the row's OtpItemTag only when a tag is set and
 * the row's next_otp view is enabled.
 */
package app.auth.ui;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;

import hk.com.lanberel.ccint.token1.R;

public final class OtpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        OtpItemTag tag = (OtpItemTag) view.getTag();
        // Each row that carries a tag must contain next_otp.
        View nextOtp = view.findViewById(R.id.next_otp);
        if (tag != null && nextOtp.isEnabled()) {
            tag.onClick(view);
        }
        // Sent on every click, even when the click is not passed on.
        AddAccountActivity.accessibilityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
}
