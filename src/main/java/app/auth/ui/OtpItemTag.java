package app.auth.ui;

import android.view.View;

/**
 * The tag of a row of the main screen's account list: a click on a HOTP row (OtpItemClickListener
 * passes it on while the row's next_otp is enabled) shows the account's next code.
 */
public final class OtpItemTag implements View.OnClickListener {
    public final AddAccountActivity owner;
    public final AccountItem item;

    public OtpItemTag(AddAccountActivity owner, AccountItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        try {
            item.showCode(true);
        } catch (OtpGenerationException e) {
            throw new RuntimeException("Failed to generate OTP for account", e);
        }
        owner.adapter.notifyDataSetChanged();
    }
}
