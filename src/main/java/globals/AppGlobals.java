package globals;

import android.content.Context;

import app.auth.ui.AccountDatabase;
import app.auth.ui.DefaultOptionalFeatures;
import app.auth.ui.OptionalFeatures;

/**
 * The app's shared objects, set up by the app's start (LanberelFragmentMainActivity) or by the
 * activity that a link opens first (AuthenticatorActivity).
 */
public final class AppGlobals {
    public static Context context;
    public static AccountDatabase accountDb;
    public static OptionalFeatures optionalFeatures;

    public static void setUp(Context context) {
        AppGlobals.context = context.getApplicationContext();
        if (accountDb == null) accountDb = new AccountDatabase(AppGlobals.context);
        optionalFeatures = new DefaultOptionalFeatures();
    }

    public static Context getContext() {
        return context;
    }

    public static AccountDatabase getAccountDb() {
        return accountDb;
    }

    public static OptionalFeatures getOptionalFeatures() {
        return optionalFeatures;
    }
}
