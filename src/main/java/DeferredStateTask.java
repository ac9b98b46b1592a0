/**
 * Runnable whose run calls the static Controller.executeTask with argument 4.
 */
class DeferredStateTask implements Runnable {

    private final Controller owner;

    DeferredStateTask(Controller owner) {
        this.owner = owner;
    }

    public void run() {
        Controller.executeTask(4);
    }
}
