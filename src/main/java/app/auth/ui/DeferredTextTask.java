package app.auth.ui;

/**
 * A task run later on a text, picked by id: 4 blanks a shown HOTP code, 6 asks for the site
 * mapping of a typed BIC.
 */
public final class DeferredTextTask implements Runnable {
    public final Object owner;
    public final String text;
    public final int id;

    public DeferredTextTask(Object owner, String text, int id) {
        this.owner = owner;
        this.text = text;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 4) {
            ((OtpRefreshClickListener) owner).activity.hideCode(text);
        } else {
            // The site mapping is a network request: it runs off the main thread.
            new Thread(() -> ((RegistrationClickListener) owner).view.requestSiteMapping(1, text)).start();
        }
    }
}
