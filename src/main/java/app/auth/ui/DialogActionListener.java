/*
 * Dialog button handler that captures six account strings at construction and, on click, passes
 * them in slot order (first to sixth) to one of two addAccount entry points chosen by mode. The
 * constructor decides what goes in each slot, and onClick forwards them unchanged.
 */
package app.auth.ui;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final String first;
    public final String fifth;
    public final String fourth;
    /**
     * Chosen once in the constructor. Mode 1 picks the slot layout, and mode 0 picks the onClick
     * target.
     */
    public final int mode;
    public final String second;
    public final String sixth;
    public final String third;

    public DialogActionListener(String name, String secret, String originalName, String type, String counter, String period, int mode) {
        this.mode = mode;
        // Mode 1 drops originalName and stores "0" as second. secret becomes third, and the rest keep
        // their places.
        switch (mode) {
            case 1: {
                this.first = name;
                this.second = "0";
                this.third = secret;
                this.fourth = type;
                this.fifth = counter;
                this.sixth = period;
                return;
            }
            default: {
                // Any mode other than 1, including 0, keeps the arguments in the order they were
                // given.
                this.first = name;
                this.second = secret;
                this.third = originalName;
                this.fourth = type;
                this.fifth = counter;
                this.sixth = period;
                return;
            }
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 adds the account through AddAccountActivity. Every other mode, including 1, goes
        // through LanberelInputPasswordActivity.
        switch (this.mode) {
            case 0: {
                // Mode 0 uses the default layout, so originalName arrives here as the third
                // argument.
                AddAccountActivity.addAccount(this.first, this.second, this.third, this.fourth, this.fifth, this.sixth);
                return;
            }
            default: {
                LanberelInputPasswordActivity.addAccount(this.first, this.second, this.third, this.fourth, this.fifth, this.sixth);
                return;
            }
        }
    }
}
