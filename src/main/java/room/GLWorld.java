package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameContext;
import unnamed.ImageUtil;
import unnamed.PokerGameCanvas;

/**
 * The MIDlet and its lobby: the player names himself, then sits at the table, watches it or
 * quits. It makes the session (to the server of the Game-Server property), the one table canvas
 * and the ticker that gives the canvas the time.
 */
public final class GLWorld extends MIDlet implements CommandListener, Runnable {
    public GameContext context;
    public PokerGameCanvas canvas;
    private Form lobby;
    private TextField nameField;
    private Command sitCommand;
    private Command watchCommand;
    private Command quitCommand;
    private boolean running;

    protected final void startApp() {
        if (canvas == null) {
            ImageUtil.display = javax.microedition.lcdui.Display.getDisplay(this);
            context = new GameContext(this, getAppProperty("Game-Server"));
            ImageUtil.session = context;
            canvas = new PokerGameCanvas(this, context);
            lobby = new Form("游戏大厅");
            nameField = new TextField("昵称", "玩家", 12, TextField.ANY);
            lobby.append(nameField);
            sitCommand = new Command("坐下", Command.SCREEN, 1);
            watchCommand = new Command("旁观", Command.SCREEN, 2);
            quitCommand = new Command("退出", Command.EXIT, 3);
            lobby.addCommand(sitCommand);
            lobby.addCommand(watchCommand);
            lobby.addCommand(quitCommand);
            lobby.setCommandListener(this);
            running = true;
            new Thread(this).start();
            showLobby();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
    }

    public final void showLobby() {
        ImageUtil.display.setCurrent(lobby);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        String name = nameField.getString().trim().replace(' ', '_');
        if (cmd == sitCommand || cmd == watchCommand) {
            context.join(name.length() > 0 ? name : "玩家", cmd == watchCommand);
        } else if (cmd == quitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /** The ticker: the canvas counts its seconds from these calls. */
    public final void run() {
        while (running) {
            canvas.onTick(System.currentTimeMillis());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }
}
