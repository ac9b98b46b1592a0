/**
 * Runnable that asks the running MIDlet to open GameResources.siteUrl, discarding any exception.
 */
class MidletLauncher implements Runnable {
    private final GameCanvas owner;

    MidletLauncher(GameCanvas owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            MyMIDlet.instance.platformRequest(GameResources.siteUrl);
        } catch (Exception e) {
        }
    }
}
