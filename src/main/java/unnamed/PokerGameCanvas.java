/*
 * Runs a four-seat, two-row-hand card table on a fixed 176 by 208 canvas. It builds the sprites,
 * button bars and seat layout once, then paints every frame from the shared GameModel, which this
 * canvas creates with itself as host. Key presses, button events, form commands and dialog replies
 * are turned into model calls such as requestStart, declare, playSelected or requestExit. A
 * millisecond tick is folded into whole seconds that drive the turn countdown, the blinking cursor
 * and the timed last-trick overlay. Seat 1 is the local player at the bottom; seats 0, 2 and 3 are
 * right, left and top, as the score and user-info labels show.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * Receives Form commands through CommandListener, and takes button, card, menu, tick and blink
 * callbacks through the other interfaces. Every coordinate in this class assumes the fixed 176 by
 * 208 screen, with 88 as its horizontal centre.
 */
public final class PokerGameCanvas extends Canvas implements GameHost, TimerListener, CommandListener, BlinkListener {

    // Game state and UI components
    public GameContext context;
    /**
     * Holds handBar, cardArea, actionBar and bottomBar in that order; it paints them last among
     * the table layers and receives every key through keyPressed.
     */
    public ControlPanel controlPanel;

    /**
     * The six-button menu bar. setMenuVisible always keeps exactly one of actionBar and
     * bottomBar visible.
     */
    public ButtonGroup actionBar;
    public ButtonGroup handBar;
    public ButtonGroup bottomBar;

    /**
     * Indexes 0 to 5 are the menu toggle, chat, settings, user info, help and exit, as dispatched
     * in onComponentAction.
     */
    public ActionButton[] topButtons;
    /**
     * Index 0 requests the start, 1 plays the selected cards and 2 declares; 0 and 1 share one
     * centred slot, and 2 is twice as wide.
     */
    public ActionButton[] centerButtons;
    /**
     * Index 0 toggles the menu, 1 shows the last trick, 2 the scores, 3 turns auto-play on and 4
     * turns it off; 3 and 4 occupy the same rightmost slot.
     */
    public ActionButton[] bottomButtons;

    public CardArea cardArea;
    /**
     * Set once a start request succeeds and cleared by startGame. While it is set, paint draws the
     * dealer image and up/down navigation from the bars does not enter the hand.
     */
    public boolean awaitingDeal = false;
    public ChatRoom chatRoom;
    /**
     * Set by openChat and cleared by onChatEvent code 2; while it is set, onChatEvent code 1 does
     * not show the cursor arrow.
     */
    public boolean chatOpen;
    /**
     * Advanced once per second while cursorVisible is set; paint draws the arrow only on even
     * values, so it blinks at half a hertz.
     */
    public int blinkTick;
    public boolean cursorVisible;
    /**
     * The screen seat whose turn it is. Used directly as an index into timerBoxes, so it must
     * stay between 0 and 3. A value of 1
     * also enables the blinkers, the number-key actions and the one-second RepaintTask; startGame
     * sets it to 1.
     */
    public int turnSeat;

    private GLWorld world;
    private Display display;
    private GameModel model;
    /**
     * Static, so image loading and widget construction happen once per class load, not once per
     * instance or per round.
     */
    private static boolean initialized = false;

    private Image[] cardBackImages;
    private Rect[] playerPositions;
    private Rect[] exposedCardPositions;
    private Rect[] pilePositions;
    private Rect statusBox;
    private Image[] tokenImages;
    private Image[][] bidCardImages;
    private Image[][] buttonImages;
    private Image[][] seatImages;
    private Image[] trumpImages;
    private Image headerImage;
    private Image[] flagImages;
    private Image[] cardFaces;
    private Image[] suitIcons;
    private Image dealerImage;
    private Image arrowImage;
    private Image[] sideImages;
    /**
     * The card code found by findExposableCard is kept here between opening the dialog-7 confirm
     * and receiving its reply in onMenuAction.
     */
    private int pendingCard;
    /**
     * Flipped by onBlinkTimer; it selects side slice 1 or 0 in drawBlinkers.
     */
    private boolean blinkOn;

    // Presentation fields
    public int overlayTimer = -1;
    /**
     * A value above 0 makes paint call drawStatus. Bar navigation sets it to 2, and -1 hides the
     * box. The paired overlayTimer counts whole seconds of last-trick display: -1 means off, and
     * paint draws the overlay only while the count is above 0.
     */
    public int statusMode = -1;
    public String statusText = "";

    /**
     * The unpacked sprite sheets from the resource pack. loadImages reads fixed slots 0 to 13, so
     * the pack order must not change.
     */
    public Image[] images = null;

    private Form exitForm;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private ChoiceGroup exitChoice = null;

    // Score card row positions per player
    public int[][] playerLabelOffsets = new int[4][2];

    private Form settingsForm;
    private ChoiceGroup settingsChoice;
    /**
     * The countdown is drawn by paint and refreshed by tickOnce only while this is true; a
     * successful start request and leaveTable clear it.
     */
    public boolean roundActive;

    /**
     * One 35-pixel-wide box per seat for the countdown digits. Both drawCountdown and
     * repaintRegion(31) index it by turnSeat.
     */
    public Rect[] timerBoxes;

    // Timing
    private int secondsLeft;
    /**
     * Zero means no tick has been seen since construction or resetTimer, so the next onTick only
     * records a baseline.
     */
    private long lastTickTime = 0;
    /**
     * Milliseconds below one whole second are carried over here so that short ticks are not lost.
     */
    private long tickRemainder = 0;
    /**
     * Guards secondsLeft, lastTickTime and tickRemainder, which onTick and resetTimer can reach
     * from different threads.
     */
    private Object tickLock;

    /**
     * Shown by the help button, followed by the shortcut list built in onComponentAction.
     */
    public static String rulesText = "打法规则：\n" +
            "发牌： \n" +
            "　　没有大小王牌，一共 104 张，由计算机自动分配。 \n" +
            "牌的大小： \n" +
            "牌的大小按下列顺序排列：A、K、Q、J、10、9、8、7、6、5、4、3、2。其中黑桃 Q 代表“猪”，方块J代表“羊”，梅花10代表“变压器”。\n" +
            "对的大小按下列顺序排列：AA、KK、QQ、JJ、1010、99、88、77、66、55、44、33、22。其中黑桃 Q 代表“猪”，方块J代表“羊”，梅花10代表“变压器”。\n" +
            "不是对子的两张牌按两张牌中最大的一张比大小，如：A2大于KQ；对子和不是对子的两张牌相比，方块对子大于不是对子的任何两张牌，如：方块 22 大于方块 AK ；黑桃、红桃和梅花这三色的对子都小于不是对子的两张牌，如：黑桃 AA 小于黑桃 23 。\n" +
            "\n" +
            "功能选项：\n" +
            "返回：关闭系统菜单，返回游戏界面。\n" +
            "聊天室：可以同参与游戏的玩家聊天。\n" +
            "设置：游戏的功能设置。\n" +
            "用户: 查看用户信息。\n" +
            "帮助：游戏的使用方法。\n" +
            "退出：返回到游戏大厅，游戏将会退出。";

    /**
     * A negative step correction that makes neighbouring hand cards overlap. startGame sets it to
     * -(16 / 3) = -5, so the cards advance 11 pixels each.
     */
    private static int handCardGap;

    private int tokenWidth;
    private int bidCardWidth;
    private int bidCardHeight;
    private int buttonHeight;
    private int seatWidth;
    private int seatHeight;
    private int cardBackWidth;
    private int cardBackHeight;
    private int cardHeight;
    private int cardWidth;
    private int suitIconWidth;
    /**
     * Both values are static and assigned in loadImages as 25 (the height of a hand card row) and
     * 16 (the width of a hand card cell). Layout code that runs before loadImages would see 0.
     */
    public static int rowSpacing;
    public static int cellSize;

    /**
     * Only lightweight state is created here. tickLock and the timerBoxes array must exist before
     * any tick or paint arrives, while images, widgets and positions wait for the first startGame.
     */
    public PokerGameCanvas(GLWorld midlet, GameContext session) {
        this.world = midlet;
        display = Display.getDisplay(world);
        context = session;
        model = new GameModel(this);
        tickLock = new Object();
        timerBoxes = new Rect[4];
        Config.setup(this, true);
    }

    /**
     * Cuts each sheet in the pack into frames and records frame sizes that the later layout
     * depends on. splitGrid results are indexed [column][row], as the later [i][0..2] reads show.
     */
    private final void loadImages() throws IOException {
        rowSpacing = 25;
        cellSize = 16;

        int i;
        images = ImageUtil.loadPack(getClass().getResourceAsStream("/gameres.png"));

        // Store the deck image in CardSprite for later use
        CardSprite.cardSheet = images[0];

        // Process card back images
        Image image = images[6];
        // Card backs are square frames whose side equals the sheet height, five across.
        cardBackImages = ImageUtil.splitRow(image, image.getHeight(), image.getHeight(), 5, 0);
        cardBackWidth = cardBackImages[0].getWidth();
        cardBackHeight = cardBackImages[0].getHeight();

        // Process token images
        image = images[9];
        int height = image.getHeight();
        // tokenWidth is the whole two-frame strip's width, not one frame's. bottomButtons[0] uses
        // it as its button width.
        tokenWidth = image.getWidth();
        int width = image.getWidth() / 2;
        tokenImages = ImageUtil.splitRow(image, width, height, 2, 0);

        // Process bid card images
        image = images[12];
        width = image.getWidth() / 4;
        height = image.getHeight() / 3;
        // Four columns by three rows: bottomButtons 1 to 4 take column i - 1, with rows 0, 1 and 2
        // used as normal, focused and disabled images.
        bidCardImages = ImageUtil.splitGrid(image, width, height, 4, 3);
        bidCardHeight = bidCardImages[0][0].getHeight();
        bidCardWidth = bidCardImages[0][0].getWidth();

        // Process button images
        image = images[4];
        width = image.getWidth() / 6;
        height = image.getHeight() / 2;
        buttonImages = ImageUtil.splitGrid(image, width, height, 6, 2);
        buttonHeight = buttonImages[0][0].getHeight();

        // Process seat images
        image = images[2];
        width = image.getWidth() / 2;
        height = image.getHeight() / 3;
        // Only columns 0 and 1 are read, for centerButtons 0 and 1.
        seatImages = ImageUtil.splitGrid(image, width, height, 3, 3);
        seatWidth = seatImages[0][0].getWidth();
        seatHeight = seatImages[0][0].getHeight();

        // Process trump images
        image = images[3];
        width = image.getWidth() / 3;
        height = image.getHeight();
        trumpImages = ImageUtil.splitRow(image, width, height, 3, 0);
        headerImage = images[10];

        // Process flag images
        image = images[11];
        width = image.getWidth() / 5;
        height = image.getHeight();
        flagImages = ImageUtil.splitRow(image, width, height, 5, 0);
        arrowImage = images[1];
        dealerImage = images[13];

        // Process card images
        image = images[7];
        width = image.getWidth() / 16;
        height = image.getHeight();
        // Sixteen card faces in one strip; toFaceIndex maps card codes onto these 0 to 15 indexes.
        cardFaces = ImageUtil.splitRow(image, width, height, 16, 0);
        cardHeight = cardFaces[0].getHeight();
        cardWidth = cardFaces[0].getWidth();

        // Process suit images
        image = images[8];
        width = image.getWidth() / 4;
        height = image.getHeight();
        suitIcons = ImageUtil.splitRow(image, width, height, 4, 0);
        suitIconWidth = suitIcons[0].getWidth();

        // Process side images: two 14px wide pieces, then three 9px wide pieces
        Image sideStrip = images[5];
        // Five slices of one strip: slices 0 and 1 are 14 pixels wide at x 0 and 14, and slices 2
        // to 4 are 9 pixels wide at x 28, 37 and 46. Each is pre-filled with the table background
        // colour, so transparent pixels match the felt.
        sideImages = new Image[5];

        for (i = 0; i < 5; i++) {
            int dw = i < 2 ? 14 : 9;
            sideImages[i] = Image.createImage(dw, sideStrip.getHeight());
            Graphics g = sideImages[i].getGraphics();
            g.setColor(6734963);
            g.fillRect(0, 0, dw, sideStrip.getHeight());
            // Worked example for i = 3: dx = -(3 - 2) * 9 - 28 = -37, so the strip is shifted left
            // and its pixels from x 37 to 45 land in the 9-pixel slice.
            int dx = i < 2 ? (-i * 14) : (-(i - 2) * 9 - 28);
            g.drawImage(sideStrip, dx, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The first call loads images and builds every widget and position; every call then resets the
     * per-round state. It returns false only when loading failed on that first call.
     */
    public final boolean startGame() {
        boolean ok = true;
        int i;

        if (!initialized) {
            try {
                loadImages();
            } catch (Exception e) {
                ok = false;
            }

            // statusBox is reused by drawStatus on every paint, so it is allocated once here.
            statusBox = new Rect(0, 0);

            Rect bounds = new Rect(0, 0);

            // Initialize control panel for UI coordination
            controlPanel = new ControlPanel(this);

            // Card area
            bounds.set(0, 0, 176, rowSpacing * 2);
            // Capacity 26 fills the area with all 26 hand sprites; the selectedIndex of 26 is
            // replaced by 0 in the per-round reset.
            cardArea = new CardArea(bounds, 26);
            cardArea.selectedIndex = 26;
            cardArea.bordered = false;
            cardArea.setListener(this);

            // Hand card sprites (26 initial sprites)
            model.handCards = cardArea.cards;
            int offset = 0;
            // model.handCards is the card area's own array, so each sprite set up here is the same
            // object the area paints and focuses. They start as hidden, empty cards spaced 16
            // pixels apart, and layoutCards moves them later.
            for (i = 0; i < model.handCards.length; i++) {
                bounds.set(offset, 0, cellSize, rowSpacing);
                model.handCards[i].init(108, bounds, true);
                model.handCards[i].visible = false;
                model.handCards[i].setListener(this);
                cardArea.add(model.handCards[i]);
                offset += cellSize;
            }

            // Sprites of the current and of the previous trick
            model.currentTrick = new CardSprite[8];
            model.lastTrick = new CardSprite[8];
            // Two slots per seat: slot i belongs to seat i / 2. drawTopCards and drawLastTrick use
            // the same mapping.
            for (i = 0; i < 8; i++) {
                model.currentTrick[i] = new CardSprite(this);
                model.lastTrick[i] = new CardSprite(this);
            }

            // Action bar - 6 buttons for main menu
            bounds.set(0, 208 - buttonHeight, 176, buttonHeight);
            // The menu bar covers the bottom strip where bottomBar also sits; the two are swapped
            // by setMenuVisible.
            actionBar = new ButtonGroup(bounds);
            actionBar.bordered = false;
            actionBar.setListener(this);

            topButtons = new ActionButton[6];
            for (i = 0; i < topButtons.length; i++) {
                // Each of the six buttons gets 176 / 6 = 29 pixels, which leaves the last 2 pixels
                // of the row uncovered.
                bounds.x = i * (176 / topButtons.length);
                bounds.y = 208 - buttonHeight;
                bounds.width = 176 / topButtons.length;
                bounds.height = buttonHeight;
                topButtons[i] = new ActionButton(bounds);
                topButtons[i].setImages(
                        buttonImages[i][0],
                        buttonImages[i][1],
                        null,
                        null
                );
                actionBar.add(topButtons[i]);
            }
            actionBar.visible = false;

            // Center buttons above the hand
            int top = 208 - cardBackHeight - 3 * (rowSpacing - 1);
            // top = 208 - cardBackHeight - 72 with rowSpacing 25, which places the centre buttons
            // three hand rows above the bottom avatar.
            bounds.set(88 - seatWidth, top, 2 * seatWidth, seatHeight);
            handBar = new ButtonGroup(bounds);
            handBar.bordered = false;
            handBar.setListener(this);

            // Buttons 0 and 1 share this seat-wide slot centred on x 88, so only one of them is
            // made visible at a time.
            bounds.set(88 - seatWidth / 2, top, seatWidth, seatHeight);

            centerButtons = new ActionButton[3];

            for (i = 0; i < 2; i++) {
                centerButtons[i] = new ActionButton(bounds);
                centerButtons[i].setImages(
                        seatImages[i][0],
                        seatImages[i][1],
                        null,
                        seatImages[i][2]
                );

                centerButtons[i].visible = false;
                handBar.add(centerButtons[i]);
            }

            // Double width center button
            bounds.set(88 - seatWidth, top, seatWidth * 2, seatHeight);
            // Button 2 reuses the wide bounds of handBar itself.
            centerButtons[2] = new ActionButton(bounds);

            centerButtons[2].setImages(
                    trumpImages[0],
                    trumpImages[1],
                    null,
                    trumpImages[2]
            );

            centerButtons[2].visible = false;
            handBar.add(centerButtons[2]);

            bounds.set(0, 208 - bidCardHeight, 176, bidCardHeight);
            bottomBar = new ButtonGroup(bounds);
            bottomBar.bordered = false;
            bottomBar.setListener(this);

            bottomButtons = new ActionButton[5];

            // The menu toggle sits at the far left, as wide as the token strip and as tall as a
            // bid card.
            bounds.x = 0;
            bounds.y = 208 - bidCardHeight;
            bounds.width = tokenWidth;
            bounds.height = bidCardHeight;

            bottomButtons[0] = new ActionButton(bounds);
            bottomButtons[0].setImages(
                    tokenImages[1],
                    tokenImages[0],
                    null,
                    null
            );

            bottomButtons[0].visible = true;
            bottomBar.add(bottomButtons[0]);

            // Set up generic bottom bar buttons (shown with predefined positions)
            for (i = 1; i < bottomButtons.length; i++) {
                // x is 176 - 3w, 176 - 2w and 176 - w for i = 1, 2 and 3, and i = 4 also gets 176
                // - w, so buttons 3 and 4 overlap and only 3 starts visible.
                if (i == 4) {
                    bounds.x = 176 - bidCardWidth;
                } else {
                    bounds.x = 176 - (4 - i) * bidCardWidth;
                }

                bounds.y = 208 - bidCardHeight;
                bounds.width = bidCardWidth;
                bounds.height = bidCardHeight;
                bottomButtons[i] = new ActionButton(bounds);

                bottomButtons[i].setImages(
                        bidCardImages[i - 1][0],
                        bidCardImages[i - 1][1],
                        null,
                        bidCardImages[i - 1][2]
                );

                bottomButtons[i].visible = i != 4;
                bottomBar.add(bottomButtons[i]);
            }

            // Everything added here is painted by controlPanel.paint after the table layers and
            // takes keys through handleKey.
            controlPanel.add(handBar);
            controlPanel.add(cardArea);
            controlPanel.add(actionBar);
            controlPanel.add(bottomBar);

            playerPositions = new Rect[4];

            // Avatar positions: seat 0 on the right edge and seat 2 on the left, both centred in
            // the space under the top score strip; seat 1 at the bottom centre and seat 3 at the
            // top centre just below the strip.
            playerPositions[0] = new Rect(176 - cardBackHeight, (208 - 2 * cardHeight) / 2);
            playerPositions[1] = new Rect((176 - cardBackWidth) / 2, 208 - cardBackHeight - 3);
            playerPositions[2] = new Rect(0, (208 - 2 * cardHeight) / 2);
            playerPositions[3] = new Rect((176 - cardBackWidth) / 2, 5 + 3 * cardHeight);

            // Countdown boxes for seats 0 and 2 sit one font line above their avatars; for seats 1
            // and 3 they sit 35 pixels to the left.
            timerBoxes[0] = new Rect(141, playerPositions[0].y - Config.fontHeight, 35, Config.fontHeight + 2);
            timerBoxes[1] = new Rect(playerPositions[1].x - 35, playerPositions[1].y, 35, Config.fontHeight + 2);
            timerBoxes[2] = new Rect(playerPositions[2].x, playerPositions[2].y - Config.fontHeight, 35, Config.fontHeight + 2);
            timerBoxes[3] = new Rect(playerPositions[3].x - 35, playerPositions[3].y, 35, Config.fontHeight + 2);

            exposedCardPositions = new Rect[4];

            // These are the origins used by drawExposedCards: the side seats stack
            // downward below the avatar, while seats 1 and 3 run rightward beside it.
            exposedCardPositions[0] = new Rect(176 - cardWidth - 1, playerPositions[0].y + cardBackHeight + 3);
            exposedCardPositions[1] = new Rect(playerPositions[1].x + cardBackWidth + 3, playerPositions[1].y);
            exposedCardPositions[2] = new Rect(playerPositions[2].x + 3, playerPositions[2].y + cardBackHeight + 3);
            exposedCardPositions[3] = new Rect(playerPositions[3].x + cardBackWidth + 3, playerPositions[3].y);

            pilePositions = new Rect[4];

            // Trick piles: seats 1 and 3 are centred horizontally, three rows above the bottom
            // avatar and just below the top one.
            pilePositions[1] = new Rect((176 - cellSize) / 2,
                    playerPositions[1].y - 3 * rowSpacing - 3);

            pilePositions[3] = new Rect((176 - cellSize) / 2,
                    playerPositions[3].y + cardBackHeight + 3);

            // With cellSize 16, seat 0's pile is at x 120 and seat 2's at x 40, both vertically
            // midway between the bottom and top piles.
            pilePositions[0] = new Rect(88 + 2 * cellSize,
                    (pilePositions[1].y + pilePositions[3].y) / 2);

            pilePositions[2] = new Rect(88 - 3 * cellSize,
                    pilePositions[0].y);

            // Both commands use type OK; commandAction tells them apart by identity, not by type.
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.OK, 2);
            initialized = true;
        }

        // Everything from here runs on every call, including rounds after the first.
        roundActive = true;
        resetTimer();
        turnSeat = 1;
        model.players[1].actionCount = 0;
        // The 26 set during construction was only a placeholder; each round starts with the area's
        // selection at 0.
        cardArea.selectedIndex = 0;
        clearCardFlags();
        resetCardStates();
        model.resetHands();
        model.resetRound();
        model.exitRequestCount = 0;
        model.locked = false;
        cursorVisible = false;
        // Returns the score strip to its default two-by-two layout until arrangeCards recomputes
        // it.
        resetCardOffsets();
        centerButtons[2].visible = false;
        centerButtons[1].visible = false;
        awaitingDeal = false;
        // Hides the menu bar, shows the bottom bar and gives focus to bottomButtons[0]; it must
        // run after the bottom button states above have been prepared.
        setMenuVisible(false);
        // Last-trick starts disabled. Auto-play-on is visible but disabled, while auto-play-off is
        // hidden but enabled, ready to swap when auto-play changes.
        bottomButtons[1].enabled = false;
        bottomButtons[3].visible = true;
        bottomButtons[4].visible = false;
        bottomButtons[3].enabled = false;
        bottomButtons[4].enabled = true;

        // A spectator loses the whole bottom bar from the panel and gets no start button. A seated
        // player gets the bar back and focus on the start button.
        if (model.watching) {
            controlPanel.remove(bottomBar);
            centerButtons[0].visible = false;
            bottomButtons[3].enabled = false;
        } else {
            controlPanel.add(bottomBar);
            centerButtons[0].visible = true;
            centerButtons[0].requestFocus();
        }

        if (!model.autoPlay) {
            // Reset all players to idle state
            for (int p = 0; p < 4; p++) {
                // Every seat's state goes back to 0, so paint draws no state flags until the model
                // sets them again.
                model.players[p].state = 0;
            }
        } else {
            // When auto-play is already on, the off button takes the shared slot instead of the on
            // button.
            bottomButtons[3].visible = false;
            bottomButtons[4].visible = true;
        }

        // Recomputed every round from the static cellSize; layoutCards relies on it.
        handCardGap = -(cellSize / 3);
        overlayTimer = -1;
        statusMode = -1;
        return ok;
    }

    /**
     * joinTable returns a 1-based seat count, and anything outside 1 to 4 is rejected. Joining and
     * the round reset happen while holding the model's lock, so model callbacks from other threads
     * cannot interleave with a half-reset table.
     */
    public final boolean enter(InputEvent command) {
        synchronized (model) {
            int seatIndex = model.joinTable(command);

            if (seatIndex <= 0 || seatIndex > 4) {
                return false;
            }

            if (!startGame()) {
                return false;
            }
        }

        // This is published only after a successful startGame, so the context never sees a model
        // whose table failed to set up.
        context.activeModel = model;
        ensureChat();
        return true;
    }

    /**
     * Layers are drawn from back to front: felt, avatars and flags, current trick, countdown,
     * cursor arrow, exposed cards, the top score strip, dealer, widgets, blinkers, and then the
     * overlay and status box on top. Reordering these calls changes what covers what.
     */
    public final void paint(Graphics g) {
        g.setFont(Config.font);
        g.setColor(6734963);
        // Only the area below the score strip is filled here; drawScoreCards fills the top 3 *
        // cardHeight itself.
        g.fillRect(0, cardHeight * 3, 176, 208 - cardHeight * 3);

        for (int i = 0; i < 4; i++) {
            // avatar % 2 picks one of the first two card-back frames, so any avatar value maps to
            // frame 0 or 1.
            g.drawImage(
                cardBackImages[model.players[i].avatar % 2],
                playerPositions[i].x,
                playerPositions[i].y,
                Graphics.TOP | Graphics.LEFT
            );

            // States 2, 5, 4, 16 and 17 map to flag frames 0 to 4, drawn 6 pixels above the
            // avatar's bottom edge; any other state shows no flag.
            if (model.players[i].state == 2) {
                g.drawImage(
                    flagImages[0],
                    playerPositions[i].x,
                    playerPositions[i].y + cardBackHeight - 6,
                    Graphics.TOP | Graphics.LEFT
                );
            } else if (model.players[i].state == 5) {
                g.drawImage(
                    flagImages[1],
                    playerPositions[i].x,
                    playerPositions[i].y + cardBackHeight - 6,
                    Graphics.TOP | Graphics.LEFT
                );
            } else if (model.players[i].state == 4) {
                g.drawImage(
                    flagImages[2],
                    playerPositions[i].x,
                    playerPositions[i].y + cardBackHeight - 6,
                    Graphics.TOP | Graphics.LEFT
                );
            } else if (model.players[i].state == 16) {
                g.drawImage(
                    flagImages[3],
                    playerPositions[i].x,
                    playerPositions[i].y + cardBackHeight - 6,
                    Graphics.TOP | Graphics.LEFT
                );
            } else if (model.players[i].state == 17) {
                g.drawImage(
                    flagImages[4],
                    playerPositions[i].x,
                    playerPositions[i].y + cardBackHeight - 6,
                    Graphics.TOP | Graphics.LEFT
                );
            }
        }

        drawTopCards(g);

        if (roundActive) {
            drawCountdown(g);
        }

        // The arrow's right edge sits on the screen's right edge.
        if (cursorVisible && blinkTick % 2 == 0) {
            g.drawImage(arrowImage, 176, cardHeight * 3 + 5, Graphics.RIGHT | Graphics.TOP);
        }

        drawExposedCards(g);
        drawScoreCards(g);

        if (awaitingDeal) {
            drawDealer(g);
        }

        if (controlPanel != null) {
            controlPanel.paint(g);
        }

        if (!model.watching && turnSeat == 1) {
            drawBlinkers(g);
        }

        // A strict test: when overlayTimer has counted down to 0, or been reset to 0 by a key
        // press, the overlay is no longer drawn.
        if (overlayTimer > 0) {
            drawLastTrick(g);
        }

        if (statusMode > 0) {
            drawStatus(g);
        }
    }

    /**
     * The form and its choice group are built once and then emptied on every call, so the content
     * always reflects the current exit-request count.
     */
    private final void showExitDialog() {
        if (null == exitForm) {
            exitForm = new Form("退出提示");
            exitForm.addCommand(okCommand);
            exitForm.addCommand(cancelCommand);
            exitForm.setCommandListener(this);
            String[] items = new String[]{"请求退出", "托管退出"};
            exitChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, items, null);
        }

        for (int idx = exitForm.size() - 1; idx >= 0; idx--) {
            exitForm.delete(idx);
        }

        String msg;

        // After three requests only trustee exit is offered, and the choice group is left out of
        // the form, which commandAction's matching test relies on.
        if (model.exitRequestCount < 3) {
            msg = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；"
                    + "‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
        } else {
            msg = "很抱歉，您不能再请求退出了，但可以选择托管退出。"
                    + "选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
        }

        if (model.exitRequestCount < 3) {
            exitForm.append(exitChoice);
        }

        exitForm.append(msg);
        display.setCurrent(exitForm);
    }

    /**
     * OK on the exit form sends a plain exit request when choice 0 is selected, and otherwise a
     * trustee exit that leaves the progress screen showing. OK on the settings form applies the
     * options. Cancel on either form simply returns to the table.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            if (disp == exitForm) {
                if (model.exitRequestCount < 3 && exitChoice.getSelectedIndex() == 0) {
                    model.requestExit();
                    display.setCurrent(this);
                } else {
                    model.exitWithTrustee();
                    ImageUtil.showProgress("正在发送托管退出消息。");
                }
            } else if (disp == settingsForm) {
                applySettings();
                display.setCurrent(this);
            }
        } else if (cmd == cancelCommand) {
            display.setCurrent(this);
        }
    }

    /**
     * The dialog argument identifies which prompt replied; this class itself opens 2 (leave during
     * a round), 9 (stop watching), 7 (expose a card) and 20060814 for its text dialogs. For 2 and
     * 5 the table is left only when requestLeave(false) succeeds; otherwise the table is shown
     * again.
     */
    public final void onMenuAction(int button, int dialog) {
        if (dialog == 2) {
            if (button == AlertDialog.CANCEL) {
                display.setCurrent(this);
            } else if (button == AlertDialog.OK) {
                if (model.requestLeave(false)) {
                    leaveTable(true);
                } else {
                    display.setCurrent(this);
                }
            }
        } else if (dialog == 9) {
            if (button == AlertDialog.CANCEL) {
                display.setCurrent(this);
            } else if (button == AlertDialog.OK) {
                leaveTable(true);
            }
        } else if (dialog == 5) {
            if (button == AlertDialog.CANCEL) {
                display.setCurrent(this);
            } else if (button == AlertDialog.OK) {
                if (model.requestLeave(false)) {
                    leaveTable(true);
                } else {
                    display.setCurrent(this);
                }
            }
        } else if (dialog == 4) {
            if (button == AlertDialog.CANCEL) {
                display.setCurrent(this);
            } else if (button == AlertDialog.OK) {
                model.exitWithTrustee();
                ImageUtil.showProgress("正在发送托管退出消息。");
            }
        } else if (dialog == 3) {
            // Only OK agrees; CANCEL and any other button send false, and the reply is sent either
            // way.
            boolean agree = false;
            if (button == AlertDialog.CANCEL) {
                agree = false;
            } else if (button == AlertDialog.OK) {
                agree = true;
            }
            model.replyRequest(agree);
            display.setCurrent(this);
        } else if (dialog == 1) {
            // BACK and OK both leave. Any other button leaves the dialog up without restoring the
            // canvas.
            if (button == AlertDialog.BACK) {
                leaveTable(true);
            }
            if (button == AlertDialog.OK) {
                leaveTable(true);
            }
        } else if (dialog == 7) {
            // Exposes the card recorded when the confirm was opened, not one looked up again now.
            if (button == AlertDialog.OK) {
                model.exposeCard(pendingCard);
            }
            display.setCurrent(this);
        } else if (20060814 == dialog && 31 == button) {
            display.setCurrent(this);
        }
    }

    public final void onItemToggled(Object obj, boolean opt) {
    }

    /**
     * The context is notified before the model. The round flags are cleared afterwards, so the
     * countdown stops and the next startGame begins from a non-auto-play state.
     */
    public final void leaveTable(boolean human) {
        context.leaveGame();
        model.leave(human);
        roundActive = false;
        model.handInPlay = false;
        model.autoPlay = false;
        System.gc();
    }

    /**
     * Routes events by sender identity. Buttons go first, with the top row and the centre/bottom
     * rows in separate chains, although a sender matches at most one. Bar events handle up/down
     * navigation and tooltips, and card sprite events handle exposing and play checks.
     */
    public final void onComponentAction(Object sender, int event) {
        if (sender instanceof ActionButton) {
            if (sender == topButtons[0]) {
                setMenuVisible(!actionBar.visible);
            } else if (sender == topButtons[1]) {
                openChat();
            } else if (sender == topButtons[2]) {
                showSettings();
            } else if (sender == topButtons[3]) {
                // Lists seats in the order right, left, top, bottom; the second formatUserInfo
                // argument is true only for the local seat while seated.
                String tip = "右：\n" + ImageUtil.formatUserInfo(model.players[0].info, false)
                        + "\n左：\n" + ImageUtil.formatUserInfo(model.players[2].info, false)
                        + "\n上：\n" + ImageUtil.formatUserInfo(model.players[3].info, false)
                        + "\n下：\n" + ImageUtil.formatUserInfo(model.players[1].info, !model.watching);
                AlertDialog alert = new AlertDialog();
                alert.showText("用户信息", tip + " ", this, 20060814, "返回", 1);
            } else if (sender == topButtons[4]) {
                String tip = rulesText + "\n\n快捷键：";
                tip = tip + "\n　左软键：唤醒／隐藏功能菜单。";
                tip = tip + "\n　2：出牌";
                tip = tip + "\n　5：确定";
                tip = tip + "\n　6：进入聊天室";
                tip = tip + "\n　9：游戏帮助";
                tip = tip + "\n　0：开始";
                tip = tip + "\n　＊：声音开关";
                tip = tip + "\n　＃：聊天信息开关";
                tip = tip + "\n\n示例客服电话：\n000-00000000。";
                tip = tip + "\n\n示例客服信箱：\nsupport@mail.example";
                tip = tip + "\n\n示例手机游戏主页：\nhttp://games.example。";
                AlertDialog alert = new AlertDialog();
                alert.showText("帮助", tip + " ", this, 20060814, "返回", 1);
            } else if (sender == topButtons[5]) {
                // Checks run in this order: spectators get the stop-watching confirm, a player who
                // has not played enough is refused, between hands the player gets the abandon
                // confirm, and only a hand in play reaches the exit form.
                if (model.watching) {
                    AlertDialog alert = new AlertDialog();
                    alert.confirm("提示", "您真的要退出旁观吗?", this, 9);
                } else if (!model.canLeave()) {
                    AlertDialog alert = new AlertDialog();
                    alert.showNotice("退出提示", "您还没有玩够比赛的盘数，现在不能退出。");
                } else if (!model.handInPlay) {
                    AlertDialog alert = new AlertDialog();
                    alert.confirm("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏，您一定要退出本游戏吗？", this, 2);
                } else {
                    showExitDialog();
                }
            }

            // After a successful start request the start button is hidden, the dealer marker turns
            // on, the countdown stops and focus moves back out of handBar.
            if (sender == centerButtons[0]) {
                if (model.requestStart()) {
                    setStartVisible(false);
                    awaitingDeal = true;
                    roundActive = false;
                    controlPanel.focusPrevious();
                }
            } else if (sender == centerButtons[2]) {
                if (model.declare()) {
                    centerButtons[2].visible = false;
                }
            } else if (sender == centerButtons[1]) {
                // The play button is disabled and hidden before the model is asked to play, so a
                // second press cannot resend, and focus returns to the hand.
                centerButtons[1].enabled = false;
                centerButtons[1].visible = false;
                cardArea.requestFocus();
                model.playSelected();
            } else if (sender == bottomButtons[0]) {
                setMenuVisible(!actionBar.visible);
            } else if (sender == bottomButtons[1]) {
                // Shows the last trick for about three one-second ticks; tickOnce counts
                // overlayTimer down and any key press ends it early.
                overlayTimer = 3;
                repaint();
            } else if (sender == bottomButtons[2]) {
                showScores();
            } else if (sender == bottomButtons[3]) {
                model.setAutoPlay(1);
                bottomBar.focusIndex(4);
                bottomButtons[3].enabled = false;
            } else if (sender == bottomButtons[4] && model.players[1].autoPlayCount < 4) {
                model.setAutoPlay(0);
                bottomBar.focusIndex(3);
                bottomButtons[4].enabled = false;
            }
        } else if (sender == bottomBar || sender == actionBar) {
            // Up or down from the menu bar closes it first, so navigation continues on the bottom
            // bar.
            if (sender == actionBar && (Component.EVENT_UP == event || Component.EVENT_DOWN == event)) {
                setMenuVisible(false);
            }

            if (Component.EVENT_UP == event) {
                if (!awaitingDeal && !model.watching) {
                    if (!model.handInPlay) {
                        controlPanel.focusNext();
                    } else {
                        selectHandCard();
                    }
                }
            } else if (Component.EVENT_DOWN == event) {
                // When start, declare or a focused play button is showing, down is re-sent as key
                // code -8 through keyPressed instead of moving into the hand.
                boolean busy = centerButtons[0].visible || centerButtons[2].visible || (centerButtons[1].visible && centerButtons[1].hasFocus());

                if (busy) {
                    keyPressed(-8);
                } else if (!awaitingDeal && !model.watching) {
                    selectHandCardFromPile();
                }
            }

            // The tooltip follows whichever bottom button now has focus; focus anywhere else
            // clears the text and hides the box.
            statusMode = 2;

            if (bottomBar.getFocused() == bottomButtons[1]) {
                statusText = "查看上轮";
            } else if (bottomBar.getFocused() == bottomButtons[2]) {
                statusText = "查看得分";
            } else if (bottomBar.getFocused() == bottomButtons[3]) {
                statusText = "托管游戏";
            } else if (bottomBar.getFocused() == bottomButtons[4]) {
                statusText = "解除托管";
            } else {
                statusText = null;
                statusMode = -1;
            }
        } else if (sender == handBar) {
            // From handBar, up leaves only while a hand is in play. Down leaves toward the
            // previous group between hands, and toward the next group plus a hand card while a
            // hand is in play.
            if (Component.EVENT_UP == event) {
                if (model.handInPlay) {
                    controlPanel.focusPrevious();
                }
            } else if (Component.EVENT_DOWN == event) {
                if (!model.handInPlay) {
                    controlPanel.focusPrevious();
                } else {
                    controlPanel.focusNext();
                    selectHandCardFromPile();
                }
            }
        } else if (sender instanceof CardSprite) {
            // In state 3 a card click offers to expose the exposable card, but only when
            // findExposableCard returns a code above 0. In state 1, the player's own turn only
            // re-checks whether the play button should be enabled, while other turns hand the click
            // to the model.
            if (model.players[1].state == 3) {
                pendingCard = model.findExposableCard();
                if (pendingCard > 0) {
                    AlertDialog alert = new AlertDialog();
                    alert.confirm("询问", "您确实要将“"
                            + model.cardName(pendingCard) + "”变成亮牌吗？", this, 7);
                }
            } else if (model.players[1].state == 1) {
                if (turnSeat != 1) {
                    model.onCardClicked();
                } else {
                    boolean playable = model.checkPlayable();
                    centerButtons[1].enabled = playable;
                }
            }

            // 32 is not a case in repaintRegion, so this repaints the whole screen.
            repaintRegion(32);
        }
    }

    /**
     * Counts selected sprites among the first 13 hand cards and returns true as soon as the count
     * reaches 3; cards 13 to 25 are never examined.
     */
    public final boolean hasThreeCardsSelected() {
        int selectedCount = 0;

        for (int i = 0; i < 13; i++) {
            if (model.handCards[i].selected) {
                selectedCount++;
            }

            if (selectedCount >= 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plays sound 0 for seated players only, never for spectators.
     */
    public final void onPlayerTurn() {
        if (!model.watching) {
            ImageUtil.playSound(0);
        }
    }

    /**
     * Code 1 shows the blinking cursor arrow and repaints only its 20-pixel corner region, unless
     * chat is open. Code 2 records that the chat has closed.
     */
    public final void onChatEvent(int code) {
        switch (code) {
            case 1:
                if (!chatOpen) {
                    cursorVisible = true;
                    repaintRegion(33);
                }
                break;
            case 2:
                chatOpen = false;
                break;
        }
    }

    public final void keyPressed(int key) {
        int keyCode = ImageUtil.mapKey(key);
        // Any key press drops the last-trick overlay to 0, which paint treats as hidden; tickOnce
        // then takes it to -1.
        overlayTimer = 0;
        controlPanel.handleKey(keyCode);
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Chat switched off in the options produces a notice. Chat on but not yet joined produces a
     * notice and re-requests chat. Otherwise the chat room is created once and shown, with the
     * cursor arrow hidden.
     */
    private final void openChat() {
        if (ImageUtil.options.chatEnabled) {
            if (!context.chatJoined) {
                AlertDialog alert = new AlertDialog();
                alert.showNotice("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                context.setChatEnabled(true);
            } else {
                chatOpen = true;
                cursorVisible = false;
                repaintRegion(33);

                if (null == chatRoom) {
                    chatRoom = new ChatRoom(this, ImageUtil.session.user, context);
                }

                chatRoom.show(true);
            }
        } else {
            AlertDialog alert = new AlertDialog();
            alert.showNotice("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
        }
    }

    /**
     * Maps a region code to a repaint rectangle: 1 is the trick area, 31 the turn seat's
     * countdown box, 33 the cursor corner and 35 the top two card rows. Every other code, such as
     * the 2 and 32 used here, repaints all 176 by 208 pixels.
     */
    public final void repaintRegion(int index) {
        int startX = 0;
        int startY = 0;
        int regionWidth = 0;
        int regionHeight = 0;

        switch (index) {
            case 1:
                startX = pilePositions[2].x;
                startY = pilePositions[3].y;
                regionWidth = pilePositions[0].x + 2 * cellSize - startX;
                regionHeight = pilePositions[1].y + rowSpacing - startY;
                break;
            case 31:
                startX = timerBoxes[turnSeat].x;
                startY = timerBoxes[turnSeat].y;
                regionWidth = 35;
                regionHeight = 20;
                break;
            case 33:
                startX = 156;
                startY = 34;
                regionWidth = 20;
                regionHeight = 20;
                break;
            case 35:
                startX = 0;
                startY = 0;
                regionWidth = 176;
                regionHeight = 2 * cardHeight;
                break;
            default:
                startX = 0;
                startY = 0;
                regionWidth = 176;
                regionHeight = 208;
                break;
        }

        repaint(startX, startY, regionWidth, regionHeight);
    }

    /**
     * Lays out the first count hand sprites centred at an 11-pixel step. Under 16 cards they form
     * one row; from 16 up, the first count - 13 go in an upper row and the last 13 in a lower row.
     * Sprites past count keep their old positions.
     */
    public final void layoutCards(int count) {
        int x = 0;
        int y = 0;

        for (int i = 0; i < count; i++) {
            if (count >= 16) {
                if (i == 0) {
                    // Example with 20 cards: the upper row holds 7 cards starting at (176 - 77) /
                    // 2 = 49, and at i = 7 the lower row restarts at (176 - 143) / 2 = 16.
                    x = (176 - (count - 13) * (cellSize + handCardGap)) / 2;
                    y = 208 - cardBackHeight - 2 * rowSpacing - 5;
                } else if (i == count - 13) {
                    x = (176 - 13 * (cellSize + handCardGap)) / 2;
                    y = 208 - cardBackHeight - rowSpacing - 1 - 5;
                }
            } else if (i == 0) {
                x = (176 - count * (cellSize + handCardGap)) / 2;
                y = 208 - cardBackHeight - rowSpacing - 5;
            }

            // Clamping keeps an oversized row from starting off the left edge; the cards then
            // simply overlap further to the right.
            if (x < 0) {
                x = 0;
            }

            // Laying out also clears each card's selection, so a new layout never keeps old picks.
            model.handCards[i].setSelected(false);
            model.handCards[i].setPosition(x, y);
            x += cellSize + handCardGap;

            if (x < 0) {
                x = 0;
            }
        }

        repaintRegion(2);
    }

    public final void drawTopCards(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (model.currentTrick[i].cardCode == 108) {
                model.currentTrick[i].visible = false;
            } else {
                // The second card of a seat's pair is shifted by cellSize - cellSize / 3 = 11
                // pixels, so it overlaps the first. Code 108 marks an empty slot and is hidden
                // instead of drawn.
                if (i % 2 == 1) {
                    model.currentTrick[i].setPosition(pilePositions[i / 2].x + cellSize - cellSize / 3, pilePositions[i / 2].y);
                } else {
                    model.currentTrick[i].setPosition(pilePositions[i / 2].x, pilePositions[i / 2].y);
                }

                model.currentTrick[i].visible = true;
                model.currentTrick[i].paint(g);
            }
        }
    }

    /**
     * Draws each seat's exposed cards from its exposedCardPositions origin: down a column for the
     * side seats, across a row for top and bottom, overlapping by 1 pixel. Codes with no face
     * image are skipped.
     */
    public final void drawExposedCards(Graphics g) {
        for (int m = 0; m < 4; m++) {
            int handCount = model.players[m].exposedCount;

            for (int n = 0; n < handCount; n++) {
                int posX;
                int posY;

                if (m == 0 || m == 2) {
                    posX = exposedCardPositions[m].x;
                    posY = exposedCardPositions[m].y + (cardHeight - 1) * n;
                } else {
                    posX = exposedCardPositions[m].x + (cardWidth - 1) * n;
                    posY = exposedCardPositions[m].y;
                }

                int cardCode = model.players[m].exposedCards[n];
                int faceIndex = toFaceIndex(cardCode);

                if (faceIndex != -1) {
                    g.drawImage(
                        cardFaces[faceIndex],
                        posX,
                        posY,
                        Graphics.TOP | Graphics.LEFT
                    );
                }
            }
        }
    }

    public final void drawScoreCards(Graphics g) {
        int baseWidth = suitIconWidth;
        int overlapPixels = 3;

        // The top strip is repainted in full here, so it covers anything drawn earlier in that
        // band.
        g.setColor(223, 219, 99);
        g.fillRect(0, 0, 176, cardHeight * 3);
        g.drawImage(headerImage, 0, cardHeight * 3, Graphics.TOP | Graphics.LEFT);

        for (int p = 0; p < 4; p++) {
            int pileSize = model.players[p].scoreCardCount;

            g.drawImage(
                suitIcons[p],
                playerLabelOffsets[p][0],
                playerLabelOffsets[p][1],
                Graphics.TOP | Graphics.LEFT
            );

            // Cards follow the seat's suit icon at a step of cardWidth - 3. Cards that would pass
            // x 176 go one row lower, where the row goes on from x 0 at the same step.
            for (int k = 0; k < pileSize; k++) {
                int cardX = playerLabelOffsets[p][0] + baseWidth + (cardWidth - overlapPixels) * k;
                int cardY = playerLabelOffsets[p][1];

                if (cardX + cardWidth - overlapPixels > 176) {
                    cardX = (cardWidth - overlapPixels) * (k - (176 - playerLabelOffsets[p][0] - baseWidth) / (cardWidth - overlapPixels));
                    cardY += cardHeight - 1;
                }

                // Unlike drawExposedCards there is no -1 check, so every score card code must map
                // to one of the 16 faces.
                g.drawImage(
                    cardFaces[toFaceIndex(model.players[p].scoreCards[k])],
                    cardX,
                    cardY,
                    Graphics.TOP | Graphics.LEFT
                );
            }
        }
    }

    /**
     * Chooses the score strip layout from each seat's row width, which is suitIconWidth plus
     * scoreCardCount steps of cardWidth - 3. Narrow rows share lines and wide rows get their own,
     * and the results are written to playerLabelOffsets for drawScoreCards.
     */
    public final void arrangeCards() {
        int baseWidth = suitIconWidth;
        int overlapPixels = 3;
        int[] pileWidths = new int[4];
        int[] keys = new int[4];

        // Each key holds the row width times ten plus the player index, so the index survives sorting
        for (int p = 0; p < 4; p++) {
            int pileSize = model.players[p].scoreCardCount;
            pileWidths[p] = baseWidth + pileSize * (cardWidth - overlapPixels);
            keys[p] = pileWidths[p] * 10 + p;
        }

        // Example key: a width of 61 for seat 2 gives 612, and 612 / 10 = 61 and 612 % 10 = 2
        // recover both values. The branches below read keys[0] and keys[3] as the extremes after
        // sorting.
        model.sort(keys, 0, 3);

        // First choice: seats 0 and 1 share the top line and seats 2 and 3 the second, when each
        // pair fits in 176 pixels.
        if (pileWidths[0] + pileWidths[1] < 176 && pileWidths[2] + pileWidths[3] < 176) {
            playerLabelOffsets[0][0] = 0;

            // Within a pair: both rows narrower than half the screen puts the second at x 88; a
            // first row wider than half makes the second follow it directly; otherwise the second
            // is right-aligned at 176 - width - 3.
            if (pileWidths[0] < 88 && pileWidths[1] < 88) {
                playerLabelOffsets[1][0] = 88;
            } else if (pileWidths[0] > 88) {
                playerLabelOffsets[1][0] = pileWidths[0];
            } else {
                playerLabelOffsets[1][0] = 176 - pileWidths[1] - overlapPixels;
            }

            playerLabelOffsets[2][0] = 0;

            if (pileWidths[2] < 88 && pileWidths[3] < 88) {
                playerLabelOffsets[3][0] = 88;
            } else if (pileWidths[2] > 88) {
                playerLabelOffsets[3][0] = pileWidths[2];
            } else {
                playerLabelOffsets[3][0] = 176 - pileWidths[3] - overlapPixels;
            }

            // Rows are set a quarter card lower than the default layout in this case.
            playerLabelOffsets[0][1] = cardHeight / 4;
            playerLabelOffsets[1][1] = cardHeight / 4;
            playerLabelOffsets[2][1] = 7 * cardHeight / 4;
            playerLabelOffsets[3][1] = 7 * cardHeight / 4;
        } else if (keys[0] / 10 + keys[3] / 10 < 176) {
            // Otherwise, if the two extreme rows fit together they share the top line, and the
            // remaining two get a line each at cardHeight and 2 * cardHeight.
            playerLabelOffsets[keys[0] % 10][0] = 0;

            playerLabelOffsets[keys[3] % 10][0] = keys[0] / 10;

            playerLabelOffsets[keys[1] % 10][0] = 0;

            playerLabelOffsets[keys[2] % 10][0] = 0;

            playerLabelOffsets[keys[0] % 10][1] = 0;

            playerLabelOffsets[keys[3] % 10][1] = 0;

            playerLabelOffsets[keys[1] % 10][1] = cardHeight;

            playerLabelOffsets[keys[2] % 10][1] = 2 * cardHeight;
        } else if (keys[0] / 10 < 176) {
            // Otherwise, if keys[0]'s row fits on one line it takes the top line alone. keys[1]
            // and keys[3] share the middle line, with keys[3] at x 88 or after keys[1]'s width if
            // that is wider, and keys[2] takes the bottom line.
            playerLabelOffsets[keys[0] % 10][0] = 0;

            playerLabelOffsets[keys[1] % 10][0] = 0;

            playerLabelOffsets[keys[2] % 10][0] = 0;

            playerLabelOffsets[keys[3] % 10][0] = keys[1] / 10 < 88 ? 88 : keys[1] / 10;

            playerLabelOffsets[keys[0] % 10][1] = 0;

            playerLabelOffsets[keys[1] % 10][1] = cardHeight;

            playerLabelOffsets[keys[2] % 10][1] = 2 * cardHeight;

            playerLabelOffsets[keys[3] % 10][1] = cardHeight;
        } else {
            // Last resort: keys[0] alone on the top line, and the other three packed on the bottom
            // line at x 0, 58 and 117, roughly thirds of 176.
            playerLabelOffsets[keys[0] % 10][0] = 0;

            playerLabelOffsets[keys[1] % 10][0] = 0;

            playerLabelOffsets[keys[2] % 10][0] = 58;

            playerLabelOffsets[keys[3] % 10][0] = 117;

            playerLabelOffsets[keys[0] % 10][1] = 0;
            playerLabelOffsets[keys[1] % 10][1] = 2 * cardHeight;
            playerLabelOffsets[keys[2] % 10][1] = 2 * cardHeight;
            playerLabelOffsets[keys[3] % 10][1] = 2 * cardHeight;
        }
    }

    private final void drawLastTrick(Graphics g) {
        String label = "上轮出牌：";
        // Clearing statusText makes drawStatus, which paint calls afterwards, draw nothing while
        // the overlay shows.
        statusText = "";

        // The bubble runs from half a cell left of the left pile to the mirrored point on the
        // right, and from a font line above the top pile to one row below the bottom pile.
        int bubbleX = pilePositions[2].x - cellSize / 2;
        int bubbleY = pilePositions[3].y - rowSpacing / 2 - Config.fontHeight;
        drawBubble(bubbleX, bubbleY, 176 - 2 * pilePositions[2].x + 2 * cellSize - cellSize / 2, pilePositions[1].y + rowSpacing - bubbleY + rowSpacing, 4, label, g);

        // Uses the same slot-to-seat placement and 108 empty marker as drawTopCards, but for the
        // previous trick's sprites.
        for (int i = 0; i < 8; i++) {
            if (model.lastTrick[i].cardCode == 108) {
                model.lastTrick[i].visible = false;
            } else {
                if (i % 2 == 1) {
                    model.lastTrick[i].setPosition(pilePositions[i / 2].x + cellSize - cellSize / 3, pilePositions[i / 2].y);
                } else {
                    model.lastTrick[i].setPosition(pilePositions[i / 2].x, pilePositions[i / 2].y);
                }

                model.lastTrick[i].visible = true;
                model.lastTrick[i].paint(g);
            }
        }
    }

    /**
     * Draws an outer rounded frame and fill, then an inner frame and fill inset by padding on
     * every side, and writes the prompt 5 pixels in from the corner.
     */
    private final void drawBubble(int left, int top, int width, int height, int padding, String prompt, Graphics g) {
        int r = 10;
        int bgColor = 6724095;
        int borderColor = 7169368;
        int innerBgColor = 16314843;
        int innerBorderColor = 5392960;

        g.setColor(borderColor);
        g.drawRoundRect(left, top, width, height, r, r);
        g.setColor(bgColor);
        g.fillRoundRect(left + 1, top + 1, width - 1, height - 1, r, r);
        g.setColor(innerBorderColor);
        g.drawRoundRect(left + padding, top + padding, width - 2 * padding, height - 2 * padding, r, r);
        g.setColor(innerBgColor);
        g.fillRoundRect(left + 1 + padding, top + 1 + padding, width - (2 * padding + 1), height - (2 * padding + 1), r, r);
        g.setColor(255);
        g.drawString(prompt, left + 5, top + 5, Graphics.LEFT | Graphics.TOP);
    }

    private final void drawStatus(Graphics g) {
        // The == test against the literal works because the field initialiser and drawLastTrick
        // both assign that same interned literal.
        if (statusText == null || statusText == "") {
            return;
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int textWidth = font.stringWidth(statusText) + 5;
        int boxHeight = font.getHeight() + 4;
        // The box is right-aligned 10 pixels from the edge and sits directly above the bottom
        // bar's bid-card row; statusBox records the rectangle that was drawn.
        int boxY = 208 - boxHeight - bidCardHeight;
        int boxX = 176 - textWidth - 10;
        statusBox.x = boxX;
        statusBox.y = boxY;
        statusBox.width = textWidth;
        statusBox.height = boxHeight;
        g.setFont(font);
        g.setColor(0);
        g.fillRoundRect(boxX, boxY, textWidth, boxHeight, 5, 20);
        g.setColor(27114);
        g.fillRoundRect(boxX + 1, boxY + 1, textWidth - 2, boxHeight - 2, 5, 20);
        g.setColor(16777215);
        g.drawString(statusText, boxX + 3, boxY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Default layout: seats 0 and 1 share the first line at x 0 and 88, and seats 2 and 3 share
     * the second line one card height lower.
     */
    private final void resetCardOffsets() {
        playerLabelOffsets[0][0] = 0;
        playerLabelOffsets[2][0] = 0;

        playerLabelOffsets[1][0] = 88;
        playerLabelOffsets[3][0] = 88;

        playerLabelOffsets[0][1] = 0;
        playerLabelOffsets[1][1] = 0;

        playerLabelOffsets[2][1] = cardHeight;
        playerLabelOffsets[3][1] = cardHeight;
    }

    /**
     * Codes 52 apart fold onto the same face. Residues 26 to 38 become faces 0 to 12, and 49, 9
     * and 21 become faces 13, 14 and 15. Every other code returns -1 because no face image exists
     * for it. Example: 80 % 52 = 28, so face 2.
     */
    public final int toFaceIndex(int c) {
        int index = c % 52;

        if (index >= 26 && index <= 38) {
            return index - 26;
        }

        if (index == 49) {
            return 13;
        }

        if (index == 9) {
            return 14;
        }

        if (index == 21) {
            return 15;
        }

        return -1;
    }

    public final void drawDealer(Graphics g) {
        int dealerX = 82;
        // Places the dealer image 6 pixels above the top of the centre buttons, at a fixed x of
        // 82.
        int dealerY = 208 - cardBackHeight - 3 * rowSpacing - 3;
        g.drawImage(dealerImage, dealerX, dealerY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows or hides only the start button and then repaints the whole screen, because 32 falls to
     * repaintRegion's default.
     */
    public final void setStartVisible(boolean visible) {
        centerButtons[0].visible = visible;
        repaintRegion(32);
    }

    public final void setDeclareVisible(boolean visible) {
        centerButtons[2].visible = visible;
        repaintRegion(32);
    }

    /**
     * The form is built once with three entries. On each call the third entry is removed and added
     * back only for seated players, so spectators see just two options.
     */
    private final void showSettings() {
        String[] options = new String[]{"开启声音提示", "屏蔽聊天消息", "允许旁观"};

        if (null == settingsForm) {
            settingsForm = new Form("游戏设置");
            settingsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, options, null);
            settingsForm.append(settingsChoice);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }

        // size() > 2 means the watch option from the previous call is still present.
        if (settingsChoice.size() > options.length - 1) {
            settingsChoice.delete(options.length - 1);
        }

        if (!model.watching) {
            settingsChoice.append("允许旁观", null);
            settingsChoice.setSelectedIndex(
                options.length - 1,
                ImageUtil.options.allowWatch
            );
        }

        settingsChoice.setSelectedIndex(0, Prefs.soundEnabled);
        // Entry 1 means chat is blocked, so it is shown as the inverse of chatEnabled.
        settingsChoice.setSelectedIndex(1, !ImageUtil.options.chatEnabled);
        display.setCurrent(settingsForm);
    }

    /**
     * Reads the form back into the options. Chat and watch permission are pushed to the context or
     * model only when their values actually change.
     */
    private final void applySettings() {
        Prefs.soundEnabled = settingsChoice.isSelected(0);
        // True when the block option is unticked.
        boolean chatEnabled = !settingsChoice.isSelected(1);

        // Turning chat off also hides the cursor arrow, since there is nothing to type into.
        if (ImageUtil.options.chatEnabled != chatEnabled) {
            ImageUtil.options.chatEnabled = chatEnabled;

            if (!ImageUtil.options.chatEnabled) {
                cursorVisible = false;
            }

            context.setChatEnabled(ImageUtil.options.chatEnabled);
        }

        // Applied only when seated and the third entry exists, matching what showSettings put on
        // the form.
        if (!model.watching && settingsChoice.size() > 2) {
            boolean observe = settingsChoice.isSelected(2);

            if (ImageUtil.options.allowWatch != observe) {
                ImageUtil.options.allowWatch = observe;

                if (!model.watching) {
                    model.players[1].allowWatch = ImageUtil.options.allowWatch ? 1 : 0;
                    model.setAllowWatch(ImageUtil.options.allowWatch);
                }
            }
        }
    }

    /**
     * Creates the chat room once, and only when chat is enabled; openChat creates it later if chat
     * is turned on afterwards.
     */
    private final void ensureChat() {
        if (ImageUtil.options.chatEnabled && chatRoom == null) {
            chatRoom = new ChatRoom(this, ImageUtil.session.user, context);
        }
    }

    public final void showPlayButton() {
        centerButtons[1].visible = true;
    }

    public final void hidePlayButton() {
        centerButtons[1].visible = false;
    }

    /**
     * Hides all 26 hand sprites without changing their card codes.
     */
    public final void clearCardFlags() {
        for (int i = 0; i < 26; i++) {
            model.handCards[i].visible = false;
        }
    }

    /**
     * 108 is the empty-slot code that drawTopCards and drawLastTrick skip.
     */
    public final void resetCardStates() {
        for (int i = 0; i < 8; i++) {
            model.currentTrick[i].setCard(108);
            model.lastTrick[i].setCard(108);
        }
    }

    /**
     * Folds wall-clock milliseconds into whole seconds, carrying the leftover. Example: a
     * remainder of 400 plus 1700 elapsed gives 2100, so secondsLeft drops by 2, tickOnce runs
     * twice and 100 is carried.
     */
    public final void onTick(long now) {
        synchronized (tickLock) {
            // On the first call the baseline is set to now, so the first elapsed time counts as 0.
            if (0 == lastTickTime) {
                lastTickTime = now;
            }

            long thisTick = now - lastTickTime + tickRemainder;
            lastTickTime = now;

            if (thisTick < 1000) {
                tickRemainder = thisTick;
            } else {
                int seconds = (int) (thisTick / 1000);
                tickRemainder = thisTick % 1000;
                secondsLeft -= seconds;

                for (int k = 0; k < seconds; k++) {
                    tickOnce();
                }
            }
        }
    }

    private final void tickOnce() {
        // secondsLeft is reduced for all seconds before these calls run. Example: at 1 with two
        // seconds due it is -1, so the first call resets it to 60 and fires onTimeout, and the
        // second call does not.
        if (secondsLeft <= 0) {
            secondsLeft = 60;
            model.onTimeout();
        }

        if (cursorVisible) {
            blinkTick++;
            repaintRegion(33);
        }

        // Counts the last-trick overlay down once per second with a full repaint, ending at -1.
        if (overlayTimer >= 0) {
            overlayTimer--;
            repaint();
        }

        if (roundActive) {
            repaintRegion(31);
        }

        // While turnSeat is 1, a new RepaintTask thread with handle 1 is started every second.
        if (turnSeat == 1) {
            new RepaintTask(this, 1, null).start();
        }
    }

    /**
     * Clearing lastTickTime makes the next onTick restart its baseline, so time spent before the
     * reset is never charged to the new 60 seconds.
     */
    public final void resetTimer() {
        synchronized (tickLock) {
            lastTickTime = 0;
            tickRemainder = 0;
            secondsLeft = 60;
        }
    }

    public final void drawCountdown(Graphics g) {
        g.setColor(16711680);
        // Draws the remaining seconds at the turn seat's box, so turnSeat must be a valid seat
        // index.
        g.drawString(
            String.valueOf(secondsLeft),
            timerBoxes[turnSeat].x,
            timerBoxes[turnSeat].y,
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * This first switch applies to spectators too.
     */
    public final void keyReleased(int key) {
        int keyCode = ImageUtil.mapKey(key);

        switch (keyCode) {
            case -6:
                setMenuVisible(!actionBar.visible);
                break;
            case KEY_POUND:
                ImageUtil.options.chatEnabled = !ImageUtil.options.chatEnabled;

                if (!ImageUtil.options.chatEnabled) {
                    cursorVisible = false;
                }

                context.setChatEnabled(ImageUtil.options.chatEnabled);
                break;
            case KEY_STAR:
                Prefs.soundEnabled = !Prefs.soundEnabled;
                break;
            case KEY_NUM0:
                if (centerButtons[0].enabled && centerButtons[0].visible) {
                    handBar.setFocus(centerButtons[0]);
                    onComponentAction(centerButtons[0], Component.EVENT_PRESS);
                }
                // Key 0 is done here, so the turn switch below cannot send a second start request.
                return;
            case KEY_NUM6:
                openChat();
                break;
            case KEY_NUM9:
                onComponentAction(topButtons[4], 0);
                break;
        }

        // Spectators stop here; the number keys below act only for seated players in their own
        // turn.
        if (model.watching) {
            return;
        }

        // KEY_NUM1 triggers declare and KEY_NUM2 plays the selected cards, each only
        // when its button is both enabled and visible.
        if (turnSeat == 1) {
            switch (keyCode) {
                case KEY_NUM0:
                    if (centerButtons[0].enabled && centerButtons[0].visible) {
                        handBar.setFocus(centerButtons[0]);
                        onComponentAction(centerButtons[0], Component.EVENT_PRESS);
                    }
                    break;
                case KEY_NUM1:
                    if (centerButtons[2].enabled && centerButtons[2].visible) {
                        handBar.setFocus(centerButtons[2]);
                        onComponentAction(centerButtons[2], Component.EVENT_PRESS);
                    }
                    break;
                case KEY_NUM2:
                    if (centerButtons[1].enabled && centerButtons[1].visible) {
                        onComponentAction(centerButtons[1], Component.EVENT_PRESS);
                    }
                    break;
            }
        }
    }

    /**
     * Maps the card area's selected index onto a hand sprite to focus. Example: 20 gives sprite 14
     * and 10 gives sprite 5.
     */
    private final void selectHandCard() {
        int index = cardArea.selectedIndex;

        if (index > 16) {
            model.handCards[index - 6].requestFocus();
        } else {
            model.handCards[index / 2].requestFocus();
        }
    }

    /**
     * Like selectHandCard but with a different upper mapping. Example: 21 gives (21 - 13) / 2 = 4,
     * and 10 gives 5.
     */
    private final void selectHandCardFromPile() {
        int rawIndex = cardArea.selectedIndex;

        if (rawIndex > 16) {
            model.handCards[(rawIndex - 13) / 2].requestFocus();
        } else {
            model.handCards[rawIndex / 2].requestFocus();
        }
    }

    /**
     * Exactly one of the menu bar and the bottom bar is visible afterwards, and focus goes to the
     * first button of whichever one is shown.
     */
    public final void setMenuVisible(boolean visible) {
        actionBar.visible = visible;

        for (int i = 0; i < topButtons.length; i++) {
            topButtons[i].visible = visible;
        }

        bottomBar.visible = !visible;

        if (visible) {
            topButtons[0].requestFocus();
        } else {
            bottomButtons[0].requestFocus();
        }

        repaint();
    }

    public final void showMessage(String msg) {
        // Leaves the table before showing the error, so the dialog's return goes to the context
        // rather than to this canvas.
        leaveTable(true);
        AlertDialog alert = new AlertDialog();
        alert.showError("提示", msg, context);
    }

    public final void drawBlinkers(Graphics g) {
        // The loop covers only index 1, the play button. While it has focus, a marker is drawn 16
        // pixels above it, with slice 0 or 1 alternating on blinkOn and slice 3 placed 15 pixels
        // to the right.
        for (int i = 1; i < 2; i++) {
            if (centerButtons[i].hasFocus()) {
                int startX = centerButtons[i].getX() + (centerButtons[i].getWidth() - 24) / 2;
                int startY = centerButtons[i].getY() - 16;

                g.drawImage(sideImages[blinkOn ? 1 : 0], startX, startY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sideImages[i + 2], startX + 15, startY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The half-second sleep runs on the calling thread before the toggle. An interrupt only
     * shortens the wait, and the toggle and repaint still happen.
     */
    public final void onBlinkTimer(int handle, Object data) {
        if (handle == 1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            blinkOn = !blinkOn;
            repaint();
        }
    }

    public final void showScores() {
        String scores = "";
        String seatLabel = null;

        // Seats 0 to 3 are labelled right, bottom, left and top. A blank line separates entries
        // but does not follow the last.
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    seatLabel = "右：";
                    break;
                case 1:
                    seatLabel = "下：";
                    break;
                case 2:
                    seatLabel = "左：";
                    break;
                case 3:
                    seatLabel = "上：";
                    break;
            }

            scores = scores + seatLabel + model.players[i].name + "\n得分：" + model.players[i].score;

            if (i != 3) {
                scores = scores + "\n \n";
            }
        }

        AlertDialog alert = new AlertDialog();
        alert.showInfo("游戏得分", scores);
    }
}
