package app.auth.ui;

import java.util.function.Consumer;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * The SMS callback of the registration page (id 24): hands it the code in a message.
 */
public final class SmsCodeCallback implements Consumer<String> {
    public final int id;
    public final LanberelRegistrationView view;

    public SmsCodeCallback(int id, LanberelRegistrationView view) {
        this.id = id;
        this.view = view;
    }

    @Override
    public void accept(String text) {
        String code = LanberelRegistrationView.extractDigits(6, text);
        if (!code.isEmpty()) {
            view.webView.evaluateJavascript("setSmsCode('" + code + "')", null);
        }
    }
}
