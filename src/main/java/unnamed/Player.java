package unnamed;

/**
 * One seat of the table as the screen shows it.
 */
public final class Player {
    public String name = "";
    public String info = "";
    public int avatar;
    /** 1: plays now; 2: ready; 3: expose phase; 0: nothing to show. */
    public int state;
    public int score;
    public int[] scoreCards = new int[104];
    public int scoreCardCount;
    public int[] exposedCards = new int[8];
    public int exposedCount;
    public int allowWatch = 1;
    public int autoPlayCount;
    /** Turns that ran out this round. */
    public int actionCount;
}
