/*
 * STAND-IN for the card game's server, not the real one: plain Java SE, one table of four seats,
 * lines of UTF-8 text over TCP on the loopback address, in the form the client's GameContext and
 * GameModel read. Run: java stubs/server/GameServer.java PORT [MIN_ROUNDS] [DELAY_MS].
 * A seat that no connected client holds is played by the server, one step every DELAY_MS.
 *
 * Plain round score: each heart taken -10, the pig (spade Q) -100, the sheep (diamond J) +100;
 * each transformer (club 10) doubles the taker's sum, or makes a sum of 0 into 50. A card of a
 * kind that a player exposed counts twice; an exposed heart A doubles every heart.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class GameServer {
    private final int minRounds;
    private final int delay;
    private final Random random;
    private final List<Client> clients = new ArrayList<>();
    private final Client[] seats = new Client[4];
    private final boolean[] ready = new boolean[4];
    private final boolean[] auto = new boolean[4];
    private final boolean[] declared = new boolean[4];
    private final boolean[] allow = {true, true, true, true};
    private final int[] scores = new int[4];
    private final int[] rounds = new int[4];
    private final List<List<Integer>> hands = new ArrayList<>();
    private final List<List<Integer>> taken = new ArrayList<>();
    private final List<Integer> exposed = new ArrayList<>();
    private final int[][] trick = new int[4][];
    private boolean inHand;
    private boolean exposing;
    private int turn;
    private int leader;
    private int plays;
    private int leadSuit;
    private int pause;
    private Client asker;
    private final Set<Client> pending = new HashSet<>();

    public GameServer(int minRounds, int delay, long seed) {
        this.minRounds = minRounds;
        this.delay = delay;
        random = new Random(seed);
        for (int s = 0; s < 4; s++) {
            hands.add(new ArrayList<>());
            taken.add(new ArrayList<>());
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 800, System.nanoTime());
        System.out.println("stand-in game server on port " + server.start(Integer.parseInt(args[0])));
    }

    /** Listens on the loopback port (0: any free one), which it returns, and plays on by itself. */
    public int start(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Client c = new Client(listener.accept());
                    synchronized (this) {
                        clients.add(c);
                    }
                    new Thread(c).start();
                }
            } catch (IOException e) {
            }
        });
        Thread steps = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(Math.max(delay, 5));
                } catch (InterruptedException e) {
                    return;
                }
                step();
            }
        });
        accept.start();
        steps.start();
        return listener.getLocalPort();
    }

    private final class Client implements Runnable {
        final Socket socket;
        final Writer out;
        String name = "";
        int seat = -1;
        boolean watching;
        boolean chat;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
            }
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    handle(this, line);
                }
            } catch (IOException e) {
            }
            synchronized (GameServer.this) {
                detach(this);
                clients.remove(this);
            }
        }
    }

    private static int suit(int card) {
        return card % 52 / 13;
    }

    private static int rank(int card) {
        return card % 13;
    }

    private List<Client> table() {
        List<Client> at = new ArrayList<>();
        for (Client c : clients) {
            if (c.seat >= 0 || c.watching) {
                at.add(c);
            }
        }
        return at;
    }

    private void broadcast(String line) {
        for (Client c : table()) {
            c.send(line);
        }
    }

    private boolean serverPlays(int s) {
        return seats[s] == null || auto[s];
    }

    private String playerLine(int s) {
        String name = seats[s] != null ? seats[s].name : "电脑" + (s + 1);
        return "PLAYER " + s + " " + s + " " + (allow[s] ? 1 : 0) + " " + scores[s] + " " + name + " "
                + name + "," + scores[s] + "," + rounds[s];
    }

    private synchronized void handle(Client c, String line) {
        String[] a = line.split(" ", 2);
        String arg = a.length > 1 ? a[1] : "";
        int s = c.seat;
        switch (a[0]) {
            case "JOIN":
            case "WATCH":
                join(c, arg, a[0].equals("WATCH"));
                break;
            case "START":
                if (s < 0 || inHand) {
                    c.send("ERR 现在不能开始。");
                } else {
                    ready[s] = true;
                    broadcast("READY " + s);
                }
                break;
            case "EXPOSE":
                int code = Integer.parseInt(arg);
                if (s < 0 || !exposing || declared[s] || !hands.get(s).contains(code)
                        || "9 21 38 49".indexOf(String.valueOf(code % 52)) < 0 || exposed.contains(code)) {
                    c.send("ERR 这张牌不能亮。");
                } else {
                    exposed.add(code);
                    broadcast("EXPOSED " + s + " " + code);
                }
                break;
            case "DECLARE":
                if (s >= 0) {
                    declare(s);
                }
                break;
            case "PLAY":
                String[] p = arg.split(" ");
                int first = Integer.parseInt(p[0]);
                int second = Integer.parseInt(p[1]);
                if (s < 0 || !inHand || exposing || s != turn || plays == 4 || !legal(hands.get(s), first, second)) {
                    c.send("ERR 不能这样出牌。");
                } else {
                    play(s, first, second);
                }
                break;
            case "AUTO":
                if (s >= 0) {
                    auto[s] = arg.equals("1");
                }
                break;
            case "ALLOW":
                if (s >= 0) {
                    allow[s] = arg.equals("1");
                    broadcast(playerLine(s));
                }
                break;
            case "CHAT":
                c.chat = arg.equals("1");
                c.send("CHAT " + (c.chat ? 1 : 0));
                break;
            case "SAY":
                for (Client o : table()) {
                    if (o.chat) {
                        o.send("SAY " + c.name + " " + arg);
                    }
                }
                break;
            case "EXIT":
                requestExit(c);
                break;
            case "REPLY":
                if (asker != null && pending.remove(c)) {
                    if (!arg.equals("1")) {
                        asker.send("EXITNO");
                        asker = null;
                        pending.clear();
                    } else if (pending.isEmpty()) {
                        grant();
                    }
                }
                break;
            case "TRUSTEE":
                detach(c);
                c.send("BYE");
                break;
            case "LEAVE":
                detach(c);
                break;
            default:
                c.send("ERR 未知的请求：" + a[0]);
        }
    }

    private void join(Client c, String name, boolean watch) {
        if (c.seat >= 0 || c.watching) {
            c.send("ERR 您已经在游戏桌上。");
            return;
        }
        c.name = name;
        int free = -1;
        for (int s = 3; s >= 0; s--) {
            if (seats[s] == null) {
                free = s;
            }
            if (watch && seats[s] != null && !allow[s]) {
                c.send("ERR 有玩家不允许旁观。");
                return;
            }
        }
        if (watch) {
            c.watching = true;
            c.send("SEAT 0 1 " + minRounds);
        } else if (inHand || free < 0) {
            c.send(inHand ? "ERR 牌局正在进行，请稍后再坐下。" : "ERR 座位已满。");
            return;
        } else {
            seats[free] = c;
            c.seat = free;
            ready[free] = false;
            auto[free] = false;
            allow[free] = true;
            scores[free] = 0;
            rounds[free] = 0;
            c.send("SEAT " + free + " 0 " + minRounds);
            broadcast(playerLine(free));
        }
        for (int s = 0; s < 4; s++) {
            c.send(playerLine(s));
        }
        if (inHand) {
            c.send("DEAL");
            for (int s = 0; s < 4; s++) {
                if (trick[s] != null) {
                    c.send("PLAYED " + s + " " + trick[s][0] + " " + trick[s][1]);
                }
            }
            c.send("TURN " + turn);
        }
    }

    private synchronized void step() {
        if (!inHand) {
            boolean allReady = true;
            for (int s = 0; s < 4; s++) {
                allReady &= seats[s] == null || ready[s];
            }
            if (pause > 0) {
                pause--;
            } else if (allReady && !table().isEmpty()) {
                deal();
            }
        } else if (exposing) {
            for (int s = 0; s < 4; s++) {
                if (serverPlays(s)) {
                    declare(s);
                }
            }
        } else if (plays == 4) {
            judge();
        } else if (serverPlays(turn)) {
            int[] p = choose(hands.get(turn));
            play(turn, p[0], p[1]);
        }
    }

    private void deal() {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 104; i++) {
            deck.add(i);
        }
        Collections.shuffle(deck, random);
        for (int s = 0; s < 4; s++) {
            hands.set(s, new ArrayList<>(deck.subList(26 * s, 26 * s + 26)));
            taken.get(s).clear();
            declared[s] = false;
            trick[s] = null;
        }
        exposed.clear();
        inHand = true;
        exposing = true;
        plays = 0;
        for (Client c : table()) {
            StringBuilder line = new StringBuilder("DEAL");
            for (int card : c.seat >= 0 ? hands.get(c.seat) : new ArrayList<Integer>()) {
                line.append(' ').append(card);
            }
            c.send(line.toString());
        }
    }

    private void declare(int s) {
        if (!exposing || declared[s]) {
            return;
        }
        declared[s] = true;
        broadcast("DECLARED " + s);
        if (declared[0] && declared[1] && declared[2] && declared[3]) {
            exposing = false;
            turn = leader;
            broadcast("TURN " + turn);
        }
    }

    /** The lead is two of one suit while the hand has two of any; a follower plays what it has of the led suit, up to two. */
    private boolean legal(List<Integer> hand, int first, int second) {
        if (first == second || !hand.contains(first) || !hand.contains(second)) {
            return false;
        }
        int[] counts = new int[4];
        for (int card : hand) {
            counts[suit(card)]++;
        }
        if (plays == 0) {
            return suit(first) == suit(second) || (counts[0] < 2 && counts[1] < 2 && counts[2] < 2 && counts[3] < 2);
        }
        int have = (suit(first) == leadSuit ? 1 : 0) + (suit(second) == leadSuit ? 1 : 0);
        return have >= Math.min(counts[leadSuit], 2);
    }

    /** The server's own play: its lowest legal pair. */
    private int[] choose(List<Integer> hand) {
        List<Integer> order = new ArrayList<>(hand);
        order.sort(Comparator.comparingInt((Integer c) -> plays > 0 && suit(c) == leadSuit ? 0 : 1).thenComparingInt(GameServer::rank));
        for (int i = 0; i < order.size(); i++) {
            for (int j = i + 1; j < order.size(); j++) {
                if (legal(hand, order.get(i), order.get(j))) {
                    return new int[]{order.get(i), order.get(j)};
                }
            }
        }
        return null;
    }

    private void play(int s, int first, int second) {
        hands.get(s).remove((Integer) first);
        hands.get(s).remove((Integer) second);
        trick[s] = new int[]{first, second};
        if (plays++ == 0) {
            leadSuit = suit(first);
        }
        broadcast("PLAYED " + s + " " + first + " " + second);
        if (plays < 4) {
            turn = (turn + 1) % 4;
            broadcast("TURN " + turn);
        }
    }

    /**
     * Only a play of two led-suit cards can take the trick: a diamond pair beats any two cards
     * that are no pair, which beat a pair of another suit; pairs compare by rank, the rest by
     * their higher card, and the first of equals wins.
     */
    private static int value(int[] cards, int led) {
        if (suit(cards[0]) != led || suit(cards[1]) != led) {
            return -1;
        }
        if (cards[0] % 52 == cards[1] % 52) {
            return led == 0 ? 300 + rank(cards[0]) : rank(cards[0]);
        }
        return 100 + Math.max(rank(cards[0]), rank(cards[1]));
    }

    private void judge() {
        int taker = leader;
        for (int k = 1; k < 4; k++) {
            int s = (leader + k) % 4;
            if (value(trick[s], leadSuit) > value(trick[taker], leadSuit)) {
                taker = s;
            }
        }
        StringBuilder line = new StringBuilder("TRICK " + taker);
        for (int s = 0; s < 4; s++) {
            for (int card : trick[s]) {
                int kind = card % 52;
                if (suit(card) == 2 || kind == 49 || kind == 9 || kind == 21) {
                    taken.get(taker).add(card);
                    line.append(' ').append(card);
                }
            }
            trick[s] = null;
        }
        broadcast(line.toString());
        plays = 0;
        leader = taker;
        turn = taker;
        if (!hands.get(0).isEmpty()) {
            broadcast("TURN " + turn);
            return;
        }
        for (int s = 0; s < 4; s++) {
            scores[s] += score(taken.get(s));
            rounds[s]++;
            ready[s] = false;
        }
        broadcast("ROUND " + scores[0] + " " + scores[1] + " " + scores[2] + " " + scores[3]);
        for (int s = 0; s < 4; s++) {
            broadcast(playerLine(s));
        }
        inHand = false;
        pause = 5;
    }

    private boolean isExposed(int kind) {
        for (int card : exposed) {
            if (card % 52 == kind) {
                return true;
            }
        }
        return false;
    }

    private int score(List<Integer> cards) {
        int sum = 0;
        int transformers = 0;
        for (int card : cards) {
            int kind = card % 52;
            int times = isExposed(suit(card) == 2 ? 38 : kind) ? 2 : 1;
            if (kind == 49) {
                sum -= 100 * times;
            } else if (kind == 9) {
                sum += 100 * times;
            } else if (kind == 21) {
                transformers += times;
            } else {
                sum -= 10 * times;
            }
        }
        for (int i = 0; i < transformers; i++) {
            sum = sum == 0 ? 50 : sum * 2;
        }
        return sum;
    }

    private void requestExit(Client c) {
        if (c.seat < 0 || !inHand || asker != null) {
            c.send("ERR 现在不能请求退出。");
            return;
        }
        asker = c;
        pending.clear();
        for (Client o : seats) {
            if (o != null && o != c) {
                pending.add(o);
                o.send("ASK " + c.seat);
            }
        }
        if (pending.isEmpty()) {
            grant();
        }
    }

    private void grant() {
        Client c = asker;
        asker = null;
        c.send("EXITOK");
        detach(c);
    }

    /** The client leaves its seat, which the server plays on, or stops watching. */
    private void detach(Client c) {
        c.watching = false;
        if (c.seat < 0) {
            return;
        }
        int s = c.seat;
        seats[s] = null;
        c.seat = -1;
        auto[s] = false;
        allow[s] = true;
        broadcast(playerLine(s));
        if (asker == c) {
            asker = null;
        } else if (pending.remove(c) && pending.isEmpty() && asker != null) {
            grant();
        }
    }
}
