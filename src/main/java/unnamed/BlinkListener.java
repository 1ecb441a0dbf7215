package unnamed;

/**
 * Called by a RepaintTask on its own thread with the handle it was started with.
 */
public interface BlinkListener {
    void onBlinkTimer(int handle, Object data);
}
