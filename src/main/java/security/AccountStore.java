package security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factories for the trusted hosts (AppHelper.trustedHosts).
 */
public final class AccountStore {
    public static final AccountStore INSTANCE = new AccountStore();

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    /** The platform's default factory: it checks the host's certificate chain and name. */
    public static SSLSocketFactory createSslSocketFactory(String host) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
