/*
 * End-to-end tests that boot the game MIDlet inside MicroEmulator, point it at a local GameServer
 * through a temporary JAD, and then act as the player: keys go to the table canvas and commands to
 * the current screen on the host's event thread, while waitFor polls the shared GLWorld, its
 * canvas and active GameModel for the expected state. Peer opens extra sockets that speak the
 * server's line protocol, to play the other side of chats, watching, exit requests and rounds.
 * Each test starts from the seat, focus, hand, options and open peer that the tests before it left
 * behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import room.GLWorld;
import server.GameServer;

/**
 * What the table screen does, in the order a player meets it: the MIDlet runs in the headless
 * MicroEmulator against the stand-in server on loopback, and is driven by the host's key codes
 * and by the commands of its screens. One emulator serves all tests, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    /**
     * Set once the emulator shows the lobby; every helper reads the canvas and the session through
     * it.
     */
    static GLWorld world;
    static int port;
    /**
     * A peer created in c3 and reused by c4 and c5, so it must stay open between those tests.
     */
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        // The port that start returns goes into the JAD's Game-Server property, which is how the
        // MIDlet finds this server.
        port = new GameServer(1, 10, 7).start(0);
        File jad = File.createTempFile("game", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("Game-Server: socket://127.0.0.1:" + port + "\n");
        w.close();
        // The emulator runs on its own thread, so this thread stays free to poll for the lobby.
        new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "room.GLWorld"})).start();
        // Both checks are needed: the MIDlet may be registered before its first Form is on screen.
        waitFor("the lobby", () -> MIDletBridge.getCurrentMIDlet() instanceof GLWorld && current() instanceof Form);
        world = (GLWorld) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls every 10 ms for up to 10 s; an exception from the condition, such as a null model
     * before the table exists, counts as not yet.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        fail("waited in vain for " + what);
    }

    static Displayable current() {
        return ImageUtil.display.getCurrent();
    }

    static PokerGameCanvas canvas() {
        return world.canvas;
    }

    static GameModel model() {
        return world.context.activeModel;
    }

    /** Runs the action on the host's event thread, as the host runs key and command events. */
    static void onEventThread(Runnable action) {
        // The latch makes the caller wait until the host has run the action, so the next assertion
        // sees its effects.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ImageUtil.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                // Counted down in finally, so an action that throws cannot leave the caller
                // waiting forever; the exception itself stays on the event thread.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the soft key of the command that the current screen shows with this label. */
    static void command(String label) throws Exception {
        Displayable d = current();
        // getDeclaredMethod looks only at Displayable itself, and setAccessible opens the methods
        // because the tests cannot call them directly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The first command whose label matches is the one pressed; if none matches, the test
        // fails naming the screen.
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                CommandListener l = (CommandListener) listener.invoke(d);
                onEventThread(() -> l.commandAction((Command) c, d));
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /**
     * Each code is pressed and released in its own event-thread turn, so the canvas handles one
     * key completely before the next.
     */
    static void key(int... codes) {
        for (int code : codes) {
            onEventThread(() -> {
                canvas().keyPressed(code);
                canvas().keyReleased(code);
            });
        }
    }

    /**
     * Waits for an Alert with exactly this title and returns its body text.
     */
    static String alertText(String title) {
        waitFor(title, () -> current() instanceof Alert && current().getTitle().equals(title));
        return ((Alert) current()).getString();
    }

    static void waitForTable() {
        waitFor("the table", () -> current() == canvas());
    }

    static void waitForLobby() {
        // A null model is required as well as the title, so a lobby shown while the table is still
        // being torn down does not count.
        waitFor("the lobby", () -> current().getTitle().equals("游戏大厅") && model() == null);
    }

    static void lobby(String name, String command) throws Exception {
        waitForLobby();
        ((TextField) ((Form) current()).get(0)).setString(name);
        command(command);
    }

    static void sit() throws Exception {
        lobby("甲", "坐下");
        waitForTable();
    }

    /** Opens the menu and presses its button i. */
    static void menu(int i) {
        // Key -6 toggles the action bar, so it is pressed only when the bar is hidden.
        if (!canvas().actionBar.visible) {
            key(-6);
        }
        // Five presses of -3 bring the focus back to button 0 from any button up to 5; then each
        // -4 steps one button on, and -5 presses it.
        key(-3, -3, -3, -3, -3);
        for (int k = 0; k < i; k++) {
            key(-4);
        }
        key(-5);
    }

    /** Closes the menu, which focuses bottom button 0, and presses bottom button i. */
    static void bottom(int i) {
        // If the menu was hidden, this press opened it, and the second -6 closes it again; either
        // way the bottom bar ends up focused at button 0.
        key(-6);
        if (canvas().actionBar.visible) {
            key(-6);
        }
        // At most five -4 presses step the focus to button i.
        for (int k = 0; k < 5 && !canvas().bottomButtons[i].hasFocus(); k++) {
            key(-4);
        }
        key(-5);
    }

    /** Auto-play to the round's end, then a new deal. */
    static void playARound(Peer peer) throws Exception {
        // The peer starts first; key 0 is the player's own start, as b1 shows.
        peer.send("START");
        key(Canvas.KEY_NUM0);
        waitFor("the deal", () -> model().handInPlay);
        // Bottom button 3 turns auto-play on, so the round finishes without card picks.
        bottom(3);
        waitFor("the round's end", () -> !model().handInPlay && canvas().centerButtons[0].visible);
        // While auto-play is on, button 4 takes button 3's place, and pressing it turns auto-play
        // off before the next deal.
        bottom(4);
        peer.expect("ROUND");
        peer.send("START");
        key(Canvas.KEY_NUM0);
        waitFor("the next deal", () -> model().handInPlay);
    }

    /** Moves the focus in the hand to card i and presses select. */
    static void pressCard(int i) {
        // Key -1 moves the focus into the card area when it is elsewhere.
        if (!(canvas().controlPanel.getFocused() instanceof CardArea)) {
            key(-1);
        }
        // Hand indexes grow with -4 and shrink with -3; 26 steps cover a full hand.
        for (int k = 0; k < 26 && !model().handCards[i].hasFocus(); k++) {
            key(canvas().cardArea.selectedIndex < i ? -4 : -3);
        }
        key(-5);
    }

    static int handCount() {
        int n = 0;
        // Counting stops at the first hidden card, so it counts the visible cards packed at the
        // front of the hand.
        while (n < 26 && model().handCards[n].visible) {
            n++;
        }
        return n;
    }

    /** A second client at the table that speaks the server's lines directly. */
    static final class Peer {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;

        Peer(String... lines) throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            for (String line : lines) {
                send(line);
            }
        }

        void send(String line) throws Exception {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        }

        String expect(String prefix) throws Exception {
            // A silent server makes readLine throw after 10 s instead of hanging the suite.
            socket.setSoTimeout(10000);
            // Lines without the prefix are read and dropped; end of stream ends the search with an
            // AssertionError.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            throw new AssertionError("no " + prefix);
        }
    }

    /**
     * The player sits at seat 1, seat 2 gets a computer name, and the first center button holds
     * the focus.
     */
    @Test
    public void a1StartSitsAtTheTable() throws Exception {
        sit();
        waitFor("the names", () -> model().players[0].name.length() > 0);
        assertEquals("甲", model().players[1].name);
        assertEquals("电脑2", model().players[2].name);
        assertTrue(canvas().centerButtons[0].hasFocus());
        assertTrue(canvas().roundActive);
        assertEquals(1, canvas().turnSeat);
    }

    /**
     * Select on top button 0 swaps the action bar for the bottom bar, and select on bottom button
     * 0 swaps it back.
     */
    @Test
    public void a2MenuKeyAndButtonsSwapTheBars() {
        key(-6);
        assertTrue(canvas().actionBar.visible && canvas().topButtons[0].hasFocus());
        key(-5);
        assertTrue(canvas().bottomBar.visible && !canvas().actionBar.visible);
        assertTrue(canvas().bottomButtons[0].hasFocus());
        key(-5);
        assertTrue(canvas().actionBar.visible);
        key(-6);
        assertFalse(canvas().actionBar.visible);
    }

    /**
     * Menu button 3 lists each seat by side, marking the player's own seat.
     */
    @Test
    public void a3UserInfoListsTheSeats() throws Exception {
        menu(3);
        String text = alertText("用户信息");
        assertTrue(text, text.contains("下：\n昵称：甲（本人）") && text.contains("右：\n昵称：电脑4"));
        command("返回");
        waitForTable();
    }

    @Test
    public void a4HelpShowsRulesAndKeys() throws Exception {
        key(Canvas.KEY_NUM9);
        assertTrue(alertText("帮助").contains("快捷键"));
        command("返回");
        waitForTable();
    }

    /**
     * The star key toggles the program-wide sound flag, and playSound reports false while it is
     * off.
     */
    @Test
    public void a5StarTurnsSoundOff() {
        assertTrue(Prefs.soundEnabled);
        key(Canvas.KEY_STAR);
        assertFalse(Prefs.soundEnabled);
        assertFalse(ImageUtil.playSound(0));
        key(Canvas.KEY_STAR);
        assertTrue(Prefs.soundEnabled);
    }

    /**
     * Menu button 5 is exit; this early, the alert only refuses it, and the test puts the canvas
     * back itself.
     */
    @Test
    public void a6ExitBeforeTheTablesRoundsIsRefused() {
        menu(5);
        assertTrue(alertText("退出提示").contains("还没有玩够"));
        ImageUtil.display.setCurrent(canvas());
        waitForTable();
    }

    /**
     * Key 0 deals 26 cards and puts seat 1 in the expose phase, with center button 2 shown.
     */
    @Test
    public void b1StartDealsTheHand() {
        key(Canvas.KEY_NUM0);
        waitFor("the deal", () -> handCount() == 26 && model().players[1].state == 3);
        assertFalse(canvas().awaitingDeal);
        assertTrue(canvas().centerButtons[2].visible);
    }

    /**
     * Each group of 52 codes repeats the same cards, so the check uses code % 52; the loop keeps
     * the last plain and the last exposable index.
     */
    @Test
    public void b2ExposeAsksOnlyForExposableCards() throws Exception {
        int plain = -1;
        int exposable = -1;
        for (int i = 0; i < 26; i++) {
            int k = model().handCards[i].cardCode % 52;
            if (k == 49 || k == 9 || k == 21 || k == 38) {
                exposable = i;
            } else {
                plain = i;
            }
        }
        pressCard(plain);
        // The pause gives a wrongly shown question time to appear before the check that the canvas
        // is still current.
        Thread.sleep(300);
        assertTrue(current() == canvas());
        pressCard(exposable);
        int code = model().handCards[exposable].cardCode;
        assertTrue(alertText("询问").contains("“" + model().cardName(code) + "”"));
        command("确定");
        waitFor("the exposed card", () -> model().players[1].exposedCount == 1);
        assertEquals(code, model().players[1].exposedCards[0]);
        // Key 1 ends the expose phase and the first turn begins.
        key(Canvas.KEY_NUM1);
        waitFor("the first turn", () -> model().players[1].state == 1 && !canvas().centerButtons[2].visible);
    }

    /**
     * The suit is code % 52 / 13 and the hand is sorted, so same-suit cards sit side by side; the
     * first adjacent pair is found, then a card of another suit, wrapping past 26.
     */
    @Test
    public void b3PlayTakesOnlyAPlayablePair() {
        int pair = 0;
        while (model().handCards[pair].cardCode % 52 / 13 != model().handCards[pair + 1].cardCode % 52 / 13) {
            pair++;
        }
        int other = pair + 2;
        while (model().handCards[other].cardCode % 52 / 13 == model().handCards[pair].cardCode % 52 / 13) {
            other = (other + 1) % 26;
        }
        pressCard(pair);
        pressCard(other);
        assertFalse(canvas().centerButtons[1].enabled);
        // Pressing a card a second time deselects it.
        pressCard(other);
        pressCard(pair + 1);
        assertTrue(canvas().centerButtons[1].enabled);
        int card = model().handCards[pair].cardCode;
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        assertFalse(canvas().centerButtons[1].visible);
        // Playing the pair leaves 24 cards, and the first of the two cards shows in slot 2 of the
        // trick.
        waitFor("the play", () -> handCount() == 24 && model().currentTrick[2].cardCode == card);
        waitFor("the trick", () -> canvas().bottomButtons[1].enabled && model().lastTrick[2].cardCode == card);
    }

    /**
     * These keys move the focus to bottom button 1, which shows the last trick; overlayTimer
     * starts at 3, counts down, and any key clears it.
     */
    @Test
    public void b4LastTrickShowsForSecondsOrUntilAKey() {
        key(-2, -3, -3, -3, -4);
        assertTrue(canvas().bottomButtons[1].hasFocus());
        key(-5);
        assertEquals(3, canvas().overlayTimer);
        waitFor("a second", () -> canvas().overlayTimer < 3);
        key(-4);
        assertEquals(0, canvas().overlayTimer);
    }

    /**
     * With the focus where b4 left it, select opens the scores alert, which lists each seat by
     * side.
     */
    @Test
    public void b5ScoresListEverySeat() throws Exception {
        key(-5);
        String text = alertText("游戏得分");
        assertTrue(text, text.startsWith("右：电脑4\n得分：") && text.contains("下：甲\n得分："));
        ImageUtil.display.setCurrent(canvas());
        waitForTable();
    }

    /**
     * The first tick sets the turn's start and the second comes 61 s later, so the turn runs out:
     * auto-play turns on, actionCount rises, and the server plays the card.
     */
    @Test
    public void b6TimeoutInTheTurnHandsThePlayToTheServer() {
        waitFor("the turn", () -> model().players[1].state == 1);
        long now = System.currentTimeMillis();
        canvas().onTick(now);
        canvas().onTick(now + 61000);
        assertTrue(model().autoPlay);
        assertEquals(1, model().players[1].actionCount);
        assertTrue(canvas().bottomButtons[4].visible && !canvas().bottomButtons[3].visible);
        int count = handCount();
        waitFor("the server's play", () -> handCount() < count);
    }

    /**
     * The focused button toggles auto-play; turning it back on makes this seat's second auto-play,
     * counting the timeout.
     */
    @Test
    public void b7AutoPlayButtonsTurnItOffAndOn() {
        key(-5);
        assertFalse(model().autoPlay);
        assertTrue(canvas().bottomButtons[3].visible && canvas().bottomButtons[3].hasFocus());
        key(-5);
        assertTrue(model().autoPlay);
        assertEquals(2, model().players[1].autoPlayCount);
    }

    /**
     * The round count in the player's info string is its third comma-separated field.
     */
    @Test
    public void b8RoundEndScoresAndReadiesTheTable() {
        waitFor("the round's end", () -> !model().handInPlay && canvas().centerButtons[0].visible);
        assertEquals(0, handCount());
        assertTrue(model().canLeave());
        waitFor("the round in the player's info", () -> model().players[1].info.endsWith(",1"));
    }

    /**
     * Between rounds, exit asks for confirmation and then leaves for the lobby.
     */
    @Test
    public void b9LeaveBetweenRoundsReturnsToTheLobby() throws Exception {
        menu(5);
        assertTrue(alertText("提示").contains("游戏正在进行中"));
        command("确定");
        waitForLobby();
    }

    /**
     * The peer watches and joins the chat; after the player closes the chat room, an incoming line
     * makes the arrow blink. The pound key blocks chat, so the joined session leaves it; once
     * chatEnabled is set back directly, key 6 first reports that the player is not in the room,
     * then joins again.
     */
    @Test
    public void c1ChatReachesTheTableAndBlinksWhenClosed() throws Exception {
        sit();
        waitFor("the chat", () -> world.context.chatJoined);
        Peer peer = new Peer("WATCH 丙", "CHAT 1");
        peer.expect("CHAT 1");
        key(Canvas.KEY_NUM6);
        waitFor("the chat room", () -> current().getTitle().equals("聊天室：甲"));
        Form room = (Form) current();
        ((TextField) room.get(0)).setString("你好");
        command("发送");
        assertEquals("SAY 甲 你好", peer.expect("SAY"));
        waitFor("the line", () -> room.size() == 2 && ((StringItem) room.get(1)).getText().equals("你好"));
        command("返回");
        waitFor("the table", () -> current() == canvas() && !canvas().chatOpen);
        peer.send("SAY 回来");
        waitFor("the blinking arrow", () -> canvas().cursorVisible);
        peer.socket.close();
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM6);
        assertTrue(alertText("聊天提示").contains("聊天功能已被屏蔽"));
        ImageUtil.display.setCurrent(canvas());
        waitForTable();
        waitFor("chat to close", () -> !world.context.chatJoined);
        ImageUtil.options.chatEnabled = true;
        key(Canvas.KEY_NUM6);
        assertTrue(alertText("聊天提示").contains("没有进入聊天室"));
        waitFor("a new join", () -> world.context.chatJoined);
        ImageUtil.display.setCurrent(canvas());
    }

    /**
     * The choice group keeps its selection between openings; cancel applies nothing, while OK with
     * item 1 on and item 2 off turns chat off and refuses watchers.
     */
    @Test
    public void c2SettingsApplyOnOkOnly() throws Exception {
        menu(2);
        waitFor("the settings", () -> current().getTitle().equals("游戏设置"));
        ChoiceGroup choice = (ChoiceGroup) ((Form) current()).get(0);
        choice.setSelectedIndex(2, false);
        command("取消");
        waitForTable();
        assertTrue(ImageUtil.options.allowWatch);
        menu(2);
        waitFor("the settings", () -> current().getTitle().equals("游戏设置"));
        assertEquals(3, choice.size());
        choice.setSelectedIndex(1, true);
        choice.setSelectedIndex(2, false);
        command("确定");
        waitForTable();
        assertFalse(ImageUtil.options.chatEnabled);
        waitFor("chat to close", () -> !world.context.chatJoined);
        // The pause lets the changed option reach the server before the watcher tries to join.
        Thread.sleep(500);
        assertTrue(new Peer("WATCH 丙").expect("ERR").contains("有玩家不允许旁观"));
    }

    /**
     * The peer joins as a player with auto-play on; its exit request raises an alert, and cancel
     * answers EXITNO.
     */
    @Test
    public void c3AnswerAnotherPlayersExitRequest() throws Exception {
        peer = new Peer("JOIN 丁", "AUTO 1");
        peer.expect("SEAT 1");
        playARound(peer);
        peer.send("EXIT");
        assertTrue(alertText("请求").contains("丁请求退出游戏"));
        command("取消");
        peer.expect("EXITNO");
        waitForTable();
    }

    /**
     * Each refused request keeps the two-item exit form; after three refusals only one item is
     * left, and confirming it leaves at once, putting a computer in seat 0, as the watcher's sixth
     * PLAYER field shows.
     */
    @Test
    public void c4RefusedExitRequestsLeaveOnlyTheTrusteeExit() throws Exception {
        for (int i = 0; i < 3; i++) {
            menu(5);
            waitFor("the exit form", () -> current().getTitle().equals("退出提示"));
            assertEquals(2, ((Form) current()).size());
            command("确定");
            peer.expect("ASK 0");
            peer.send("REPLY 0");
            assertTrue(alertText("提示").contains("托管退出"));
            command("取消");
            waitForTable();
        }
        menu(5);
        waitFor("the exit form", () -> current().getTitle().equals("退出提示"));
        assertEquals(1, ((Form) current()).size());
        command("确定");
        waitForLobby();
        Peer watcher = new Peer("WATCH 戊");
        assertEquals("电脑1", watcher.expect("PLAYER 0").split(" ")[5]);
        watcher.socket.close();
    }

    /**
     * The first expect takes the ROUND line from c4's round before the player sits again.
     */
    @Test
    public void c5AgreedExitRequestLeaves() throws Exception {
        peer.expect("ROUND");
        sit();
        playARound(peer);
        menu(5);
        waitFor("the exit form", () -> current().getTitle().equals("退出提示"));
        command("确定");
        peer.expect("ASK 0");
        peer.send("REPLY 1");
        assertTrue(alertText("提示").contains("同意"));
        command("确定");
        waitForLobby();
        peer.expect("ROUND");
        peer.socket.close();
    }

    /**
     * A PLAY line sent around the rules makes the server answer with an error, which drops the
     * model and leads back to the lobby.
     */
    @Test
    public void c6ServerErrorLeavesTheTable() throws Exception {
        sit();
        world.context.send("PLAY 0 1");
        assertEquals("不能这样出牌。", alertText("提示"));
        assertTrue(model() == null);
        command("确定");
        waitForLobby();
    }

    /**
     * Feeds the model a deal and either a played pair from seat 3 or a declaration with nothing
     * led, gives seat 0 the turn, selects the picked indexes, and asks checkPlayable.
     */
    static boolean playable(String hand, String played, int... picks) {
        GameModel m = model();
        m.handle(new InputEvent("DEAL " + hand));
        m.handle(new InputEvent(played.length() > 0 ? "PLAYED 3 " + played : "DECLARED 0"));
        m.handle(new InputEvent("TURN 0"));
        for (int i : picks) {
            m.handCards[i].setSelected(true);
        }
        return m.checkPlayable();
    }

    /**
     * Two cards of one suit may lead, and a single card or three may not; a led pair must be
     * followed in its suit while the hand holds it, with mixed suits allowed only once that suit
     * runs short. A locked model refuses every play.
     */
    @Test
    public void r1PlayRulesFollowTheLedSuit() throws Exception {
        sit();
        // Hands are sorted highest first: "14 13 1 0" holds two clubs, then two diamonds.
        assertTrue(playable("14 13 1 0", "", 0, 1));
        assertFalse(playable("14 13 1 0", "", 1, 2));
        assertTrue(playable("13 0", "", 0, 1));
        assertFalse(playable("14 13 1 0", "", 0));
        assertFalse(playable("14 13 1 0", "", 0, 1, 2));
        assertFalse(playable("14 13 1 0", "2 3", 0, 1));
        assertTrue(playable("14 13 1 0", "2 3", 2, 3));
        assertTrue(playable("14 13 26 0", "2 3", 0, 3));
        assertFalse(playable("14 13 26 0", "2 3", 0, 1));
        assertTrue(playable("27 26 14 13", "2 3", 1, 2));
        model().locked = true;
        assertFalse(model().checkPlayable());
    }

    /**
     * findExposableCard returns the focused card's code, or -1 for a card that cannot be exposed
     * or has been exposed already; sort orders the range 0 to 3 from high to low.
     */
    @Test
    public void r2OnlyUnexposedPigSheepTransformerAndHeartAceAreExposable() {
        GameModel m = model();
        m.handle(new InputEvent("DEAL 101 50 49 38 21 9"));
        int[] expected = {-1, 101, 49, 38, 21, 9};
        for (int i = 0; i < 6; i++) {
            m.handCards[i].requestFocus();
            assertEquals(expected[i], m.findExposableCard());
        }
        m.handle(new InputEvent("EXPOSED 0 49"));
        m.handCards[2].requestFocus();
        assertEquals(-1, m.findExposableCard());
        int[] keys = {3, 40, 12, 25};
        m.sort(keys, 0, 3);
        assertEquals("[40, 25, 12, 3]", java.util.Arrays.toString(keys));
        canvas().leaveTable(true);
    }

    /**
     * A watcher gets no first center button and no bottom bar; the peer's round plays on until
     * trick slot 2 no longer holds 108. Menu button 5 then offers to stop watching, and sitting
     * afterwards restores the bar.
     */
    @Test
    public void y1WatchSeesThePlayWithoutTheBarAndGetsItBackOnSitting() throws Exception {
        Peer player = new Peer("JOIN 丁", "AUTO 1");
        player.expect("SEAT");
        lobby("乙", "旁观");
        waitFor("the table", () -> current() == canvas() && model().watching);
        assertFalse(canvas().centerButtons[0].visible);
        assertFalse(canvas().controlPanel.items.contains(canvas().bottomBar));
        player.send("START");
        waitFor("the play", () -> model().currentTrick[2].cardCode != 108);
        waitFor("the round's end", () -> !model().handInPlay);
        menu(5);
        assertTrue(alertText("提示").contains("退出旁观"));
        command("确定");
        sit();
        assertTrue(canvas().controlPanel.items.contains(canvas().bottomBar));
        onEventThread(() -> canvas().leaveTable(true));
        waitForLobby();
        player.socket.close();
    }

    /**
     * The lobby's quit command ends the MIDlet, so this test must run last.
     */
    @Test
    public void z1QuitEndsTheProgram() throws Exception {
        command("退出");
        waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != world);
    }
}
