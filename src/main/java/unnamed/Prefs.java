package unnamed;

/**
 * The player's options: sound for the whole program, chat and watching for the session.
 */
public final class Prefs {
    public static boolean soundEnabled = true;
    public boolean chatEnabled = true;
    public boolean allowWatch = true;
}
