package androidx.appcompat.app;

import java.util.function.Consumer;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * Dispatch callback of the app's own lambdas: 24 hands an SMS code to the registration page.
 */
public final class y0_2 implements Consumer<String> {
    public final int id;
    public final LanberelRegistrationView view;

    public y0_2(int id, LanberelRegistrationView view) {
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
