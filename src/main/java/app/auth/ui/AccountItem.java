package app.auth.ui;

import globals.AppGlobals;

/**
 * A row of an account list: the account's name in the database, the label shown, its type, the
 * code shown ("" until there is one) and whether its next HOTP code may be asked for.
 */
public final class AccountItem {
    public final String accountId;
    public final String label;
    public OtpType type;
    public String code = "";
    public boolean otpVisible = true;

    public AccountItem(String accountId) {
        this.accountId = accountId;
        this.label = accountId;
    }

    /**
     * Shows the account's code of now: TOTP at this time step; HOTP only when next is set (the
     * stored counter goes up by one), otherwise the shown HOTP code stays.
     */
    public void showCode(boolean next) throws OtpGenerationException {
        String newCode = AppGlobals.getAccountDb().getCode(accountId, next);
        if (newCode != null) {
            code = newCode;
        }
    }
}
