package unnamed;

/**
 * The table's state and the client's side of the game. It sends the player's requests through
 * the session and applies the server's lines to the canvas. The server numbers its seats 0 to 3;
 * the seat shown at the bottom (screen seat 1) is the one joined, and the others follow it as
 * left (2), top (3) and right (0).
 */
public final class GameModel {
    public Player[] players = new Player[4];
    public CardSprite[] handCards;
    public CardSprite[] currentTrick;
    public CardSprite[] lastTrick;
    /** True while a dealt hand is being played. */
    public boolean handInPlay;
    public boolean autoPlay;
    /** Set while a play is on its way to the server. */
    public boolean locked;
    public boolean watching;
    public int exitRequestCount;

    private PokerGameCanvas host;
    /** The server seat shown at the bottom; -1 away from the table. */
    private int seat = -1;
    private int handCount;
    /** The suit of the current trick's first card; -1 before the lead. */
    private int leadSuit = -1;
    private int minRounds;
    private int rounds;

    public GameModel(PokerGameCanvas host) {
        this.host = host;
        for (int i = 0; i < 4; i++) {
            players[i] = new Player();
        }
    }

    private final boolean send(String line) {
        return host.context.send(line);
    }

    private final int screen(int serverSeat) {
        return (serverSeat - seat + 5) % 4;
    }

    /** Takes the join reply "SEAT seat watching minRounds" and returns the seat as 1 to 4. */
    public final int joinTable(InputEvent event) {
        if (!event.type.equals("SEAT") || event.num(0) < 0) {
            return 0;
        }
        seat = event.num(0);
        watching = event.num(1) == 1;
        minRounds = event.num(2);
        rounds = 0;
        return seat + 1;
    }

    public final synchronized void handle(InputEvent e) {
        String type = e.type;
        if (type.equals("PLAYER")) {
            Player p = players[screen(e.num(0))];
            p.avatar = e.num(1);
            p.allowWatch = e.num(2);
            p.score = e.num(3);
            p.name = e.arg(4);
            p.info = e.rest(5);
        } else if (type.equals("READY")) {
            players[screen(e.num(0))].state = 2;
        } else if (type.equals("DEAL")) {
            deal(e);
        } else if (type.equals("EXPOSED")) {
            Player p = players[screen(e.num(0))];
            p.exposedCards[p.exposedCount++] = e.num(1);
        } else if (type.equals("DECLARED")) {
            players[screen(e.num(0))].state = 0;
            if (screen(e.num(0)) == 1) {
                host.setDeclareVisible(false);
            }
        } else if (type.equals("TURN")) {
            turn(screen(e.num(0)));
        } else if (type.equals("PLAYED")) {
            played(screen(e.num(0)), e.num(1), e.num(2));
        } else if (type.equals("TRICK")) {
            for (int i = 0; i < 8; i++) {
                lastTrick[i].setCard(currentTrick[i].cardCode);
                currentTrick[i].setCard(108);
            }
            Player p = players[screen(e.num(0))];
            for (int i = 1; i < e.count(); i++) {
                p.scoreCards[p.scoreCardCount++] = e.num(i);
            }
            leadSuit = -1;
            host.arrangeCards();
            host.bottomButtons[1].enabled = true;
        } else if (type.equals("ROUND")) {
            for (int i = 0; i < 4; i++) {
                players[screen(i)].score = e.num(i);
            }
            rounds++;
            boolean askedToExit = exitRequestCount > 0;
            host.startGame();
            if (askedToExit) {
                new AlertDialog().confirm("提示", "本局已结束，您要离开游戏吗？", host, 5);
            }
        } else if (type.equals("ASK")) {
            new AlertDialog().confirm("请求", players[screen(e.num(0))].name + "请求退出游戏，您同意吗？", host, 3);
        } else if (type.equals("EXITOK")) {
            new AlertDialog().showNotice("提示", "其他玩家同意了您的退出请求。", host, 1);
        } else if (type.equals("EXITNO")) {
            new AlertDialog().confirm("提示", "有玩家不同意您退出。您要托管退出吗？", host, 4);
        } else if (type.equals("BYE")) {
            // After the event that sent the trustee exit, which shows the wait screen last.
            ImageUtil.display.callSerially(new Runnable() {
                public void run() {
                    host.leaveTable(true);
                }
            });
        } else if (type.equals("ERR")) {
            host.showMessage(e.rest(0));
        }
        host.repaint();
    }

    /** "DEAL c1 ... c26": the hand, sorted by suit and rank, highest first; none for a spectator. */
    private final void deal(InputEvent e) {
        int[] keys = new int[e.count()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (e.num(i) % 52) * 128 + e.num(i);
        }
        sort(keys, 0, keys.length - 1);
        handCount = keys.length;
        for (int i = 0; i < handCards.length; i++) {
            handCards[i].setCard(i < handCount ? keys[i] % 128 : 108);
            handCards[i].visible = i < handCount;
        }
        host.layoutCards(handCount);
        for (int p = 0; p < 4; p++) {
            players[p].state = 3;
        }
        handInPlay = true;
        leadSuit = -1;
        host.awaitingDeal = false;
        host.roundActive = true;
        host.setStartVisible(false);
        host.turnSeat = 1;
        host.resetTimer();
        if (!watching) {
            host.setDeclareVisible(true);
            host.bottomButtons[3].enabled = !autoPlay;
        }
    }

    private final void turn(int s) {
        for (int p = 0; p < 4; p++) {
            if (players[p].state == 1) {
                players[p].state = 0;
            }
        }
        players[s].state = 1;
        host.turnSeat = s;
        host.resetTimer();
        if (s == 1 && !watching && !autoPlay) {
            locked = false;
            host.showPlayButton();
            host.centerButtons[1].enabled = checkPlayable();
            host.onPlayerTurn();
        }
    }

    private final void played(int s, int first, int second) {
        if (leadSuit < 0) {
            leadSuit = first % 52 / 13;
        }
        currentTrick[2 * s].setCard(first);
        currentTrick[2 * s + 1].setCard(second);
        players[s].state = 0;
        if (s != 1 || watching) {
            return;
        }
        int n = 0;
        for (int i = 0; i < handCount; i++) {
            int c = handCards[i].cardCode;
            if (c != first && c != second) {
                handCards[n++].setCard(c);
            }
        }
        for (int i = n; i < handCount; i++) {
            handCards[i].setCard(108);
            handCards[i].visible = false;
        }
        handCount = n;
        host.hidePlayButton();
        host.layoutCards(handCount);
        host.cardArea.ensureFocus();
    }

    public final void resetHands() {
        handCount = 0;
        for (int i = 0; i < handCards.length; i++) {
            handCards[i].setCard(108);
            handCards[i].setSelected(false);
        }
    }

    public final void resetRound() {
        for (int p = 0; p < 4; p++) {
            players[p].exposedCount = 0;
            players[p].scoreCardCount = 0;
        }
        handInPlay = false;
        leadSuit = -1;
    }

    /** Sorts keys[from..to] in descending order. */
    public final void sort(int[] keys, int from, int to) {
        for (int i = from + 1; i <= to; i++) {
            int key = keys[i];
            int j = i - 1;
            while (j >= from && keys[j] < key) {
                keys[j + 1] = keys[j];
                j--;
            }
            keys[j + 1] = key;
        }
    }

    public final boolean requestStart() {
        return !watching && send("START");
    }

    /** Ends the player's expose phase. */
    public final boolean declare() {
        return players[1].state == 3 && send("DECLARE");
    }

    public final void exposeCard(int code) {
        send("EXPOSE " + code);
    }

    /**
     * The focused hand card when it is a pig, sheep, transformer or heart A that the player has
     * not exposed yet; -1 otherwise.
     */
    public final int findExposableCard() {
        for (int i = 0; i < handCount; i++) {
            if (handCards[i].hasFocus()) {
                handCards[i].setSelected(false);
                int c = handCards[i].cardCode;
                int k = c % 52;
                if (k != 49 && k != 9 && k != 21 && k != 38) {
                    return -1;
                }
                for (int j = 0; j < players[1].exposedCount; j++) {
                    if (players[1].exposedCards[j] == c) {
                        return -1;
                    }
                }
                return c;
            }
        }
        return -1;
    }

    public final String cardName(int code) {
        int c = code % 52;
        String[] ranks = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
        return "方块梅花红桃黑桃".substring(c / 13 * 2, c / 13 * 2 + 2) + ranks[c % 13];
    }

    /** The codes of the selected hand cards. */
    private final int[] selectedCards() {
        int n = 0;
        int[] codes = new int[handCount];
        for (int i = 0; i < handCount; i++) {
            if (handCards[i].selected) {
                codes[n++] = handCards[i].cardCode;
            }
        }
        int[] result = new int[n];
        System.arraycopy(codes, 0, result, 0, n);
        return result;
    }

    /**
     * Two selected cards in the player's turn. The lead is two cards of one suit while the hand
     * holds two of any suit; a follower plays as many of the led suit as the hand has, up to two.
     */
    public final boolean checkPlayable() {
        int[] play = selectedCards();
        if (locked || watching || players[1].state != 1 || play.length != 2) {
            return false;
        }
        int[] counts = new int[4];
        for (int i = 0; i < handCount; i++) {
            counts[handCards[i].cardCode % 52 / 13]++;
        }
        int first = play[0] % 52 / 13;
        int second = play[1] % 52 / 13;
        if (leadSuit < 0) {
            return first == second || (counts[0] < 2 && counts[1] < 2 && counts[2] < 2 && counts[3] < 2);
        }
        int have = (first == leadSuit ? 1 : 0) + (second == leadSuit ? 1 : 0);
        return have >= Math.min(counts[leadSuit], 2);
    }

    public final void playSelected() {
        if (checkPlayable()) {
            int[] play = selectedCards();
            locked = send("PLAY " + play[0] + " " + play[1]);
        }
    }

    /** A card pressed outside the player's turn: the selection is dropped. */
    public final void onCardClicked() {
        host.layoutCards(handCount);
    }

    /** 1 lets the server play for the player, 0 takes the play back. */
    public final void setAutoPlay(int on) {
        autoPlay = on == 1;
        send("AUTO " + on);
        host.bottomButtons[3].visible = !autoPlay;
        host.bottomButtons[4].visible = autoPlay;
        if (autoPlay) {
            players[1].autoPlayCount++;
            host.bottomButtons[4].enabled = true;
            host.hidePlayButton();
        } else {
            host.bottomButtons[3].enabled = true;
            if (players[1].state == 1) {
                turn(1);
            }
        }
    }

    /**
     * The local countdown ran out: a player who did not start is asked to leave, the expose
     * phase ends, and a turn not played puts the player into auto-play.
     */
    public final void onTimeout() {
        if (seat < 0 || watching || host.turnSeat != 1) {
            return;
        }
        if (host.centerButtons[0].visible) {
            new AlertDialog().showNotice("提示", "您长时间没有开始游戏，请离开座位。", host, 1);
        } else if (players[1].state == 3) {
            host.onComponentAction(host.centerButtons[2], Component.EVENT_PRESS);
        } else if (players[1].state == 1 && !autoPlay) {
            players[1].actionCount++;
            host.onComponentAction(host.bottomButtons[3], Component.EVENT_PRESS);
        }
    }

    public final boolean canLeave() {
        return rounds >= minRounds;
    }

    /** A trustee exit asks the server to play on for the seat; a plain leave needs the rounds. */
    public final boolean requestLeave(boolean trustee) {
        return trustee ? send("TRUSTEE") : canLeave();
    }

    public final void requestExit() {
        exitRequestCount++;
        send("EXIT");
    }

    public final void exitWithTrustee() {
        requestLeave(true);
    }

    public final void replyRequest(boolean agree) {
        send(agree ? "REPLY 1" : "REPLY 0");
    }

    public final void setAllowWatch(boolean allow) {
        send(allow ? "ALLOW 1" : "ALLOW 0");
    }

    /** Leaves the table; the player's own leaving is told to the server. */
    public final void leave(boolean human) {
        if (human) {
            send("LEAVE");
        }
        seat = -1;
        watching = false;
        for (int i = 0; i < 4; i++) {
            players[i] = new Player();
        }
    }
}
