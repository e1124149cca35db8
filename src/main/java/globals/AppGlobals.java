package globals;

import android.content.Context;

import app.auth.ui.AccountDatabase;
import app.auth.ui.OptionalFeatures;

/**
 * The app's shared objects, set up once by the app's start (LanberelFragmentMainActivity).
 */
public final class AppGlobals {
    public static Context context;
    public static AccountDatabase accountDb;
    public static OptionalFeatures optionalFeatures;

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
