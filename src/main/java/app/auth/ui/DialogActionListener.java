package app.auth.ui;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final String first;
    public final String fifth;
    public final String fourth;
    public final int mode;
    public final String second;
    public final String sixth;
    public final String third;

    public DialogActionListener(String string, String string2, String string3, String string4, String string5, String string6, int n) {
        this.mode = n;
        // Mode 1 drops string3 and stores "0" as second. string2 becomes third, and the rest keep
        // their places.
        switch (n) {
            case 1: {
                this.first = string;
                this.second = "0";
                this.third = string2;
                this.fourth = string4;
                this.fifth = string5;
                this.sixth = string6;
                return;
            }
            default: {
                this.first = string;
                this.second = string2;
                this.third = string3;
                this.fourth = string4;
                this.fifth = string5;
                this.sixth = string6;
                return;
            }
        }
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // Mode 0 adds the account through AddAccountActivity. Every other mode, including 1, goes
        // through LanberelInputPasswordActivity.
        switch (this.mode) {
            case 0: {
                String string = this.fifth;
                String string2 = this.sixth;
                AddAccountActivity.addAccount(this.first, this.second, this.third, this.fourth, string, string2);
                return;
            }
            default: {
                String string = this.third;
                String string2 = this.fourth;
                // The fields are passed in stored order, so for mode 1 the second argument is
                // always "0".
                LanberelInputPasswordActivity.addAccount(this.first, this.second, string, string2, this.fifth, this.sixth);
                return;
            }
        }
    }
}
