package unnamed;

/**
 * A one-shot thread that hands its handle and data to a BlinkListener.
 */
public final class RepaintTask extends Thread {
    private BlinkListener listener;
    private int handle;
    private Object data;

    public RepaintTask(BlinkListener listener, int handle, Object data) {
        this.listener = listener;
        this.handle = handle;
        this.data = data;
    }

    public final void run() {
        listener.onBlinkTimer(handle, data);
    }
}
