package unnamed;

/**
 * Takes the wall-clock time, in milliseconds, from the MIDlet's ticker.
 */
public interface TimerListener {
    void onTick(long now);
}
