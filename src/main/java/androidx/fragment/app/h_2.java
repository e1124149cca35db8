package androidx.fragment.app;

import app.auth.ui.OtpRefreshClickListener;
import app.auth.ui.RegistrationClickListener;

/**
 * Dispatch runnable of the app's own lambdas: 4 blanks a shown HOTP code, 6 asks for the site
 * mapping of a typed BIC.
 */
public final class h_2 implements Runnable {
    public final Object owner;
    public final String s;
    public final int id;
    public final boolean z;

    public h_2(Object owner, String s, int id, boolean z) {
        this.owner = owner;
        this.s = s;
        this.id = id;
        this.z = z;
    }

    @Override
    public void run() {
        if (id == 4) {
            ((OtpRefreshClickListener) owner).disp.hideCode(s);
        } else {
            // The site mapping is a network request: it runs off the main thread.
            new Thread(() -> ((RegistrationClickListener) owner).view.requestSiteMapping(1, s)).start();
        }
    }
}
