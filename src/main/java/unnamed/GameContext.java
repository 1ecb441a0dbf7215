package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import room.GLWorld;

/**
 * The session with the game's server: one socket at the address of the MIDlet's Game-Server
 * property, lines of UTF-8 text each way. A reader thread hands each line on: the join reply
 * to the table canvas, chat to the chat room and the rest to the model at the table.
 */
public final class GameContext implements Runnable {
    public boolean chatJoined;
    public GameModel activeModel;
    public ChatRoom chatRoom;
    public String user = "";

    private GLWorld world;
    private String url;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    public GameContext(GLWorld world, String url) {
        this.world = world;
        this.url = url;
    }

    /** Connects when not connected yet and asks for a seat, or to watch. */
    public final void join(String name, boolean watch) {
        user = name;
        try {
            if (connection == null) {
                connection = (StreamConnection) Connector.open(url);
                in = connection.openInputStream();
                out = connection.openOutputStream();
                new Thread(this).start();
            }
        } catch (IOException e) {
            connection = null;
            new AlertDialog().showError("提示", "无法连接服务器：" + url, this);
            return;
        }
        send((watch ? "WATCH " : "JOIN ") + name);
    }

    public final synchronized boolean send(String line) {
        try {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void setChatEnabled(boolean on) {
        send(on ? "CHAT 1" : "CHAT 0");
    }

    /** Back to the lobby; the table and its chat are left. */
    public final void leaveGame() {
        activeModel = null;
        chatJoined = false;
        world.showLobby();
    }

    /** The error dialog was dismissed. */
    public final void onMenuAction(int button, int dialog) {
        world.showLobby();
    }

    public final void run() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\n') {
                    line.write(c);
                    continue;
                }
                handle(new InputEvent(new String(line.toByteArray(), "UTF-8")));
                line.reset();
            }
        } catch (IOException e) {
        }
        connection = null;
        GameModel model = activeModel;
        if (model != null) {
            model.handle(new InputEvent("ERR 与服务器的连接已断开。"));
        }
    }

    private final void handle(InputEvent event) {
        GameModel model = activeModel;
        if (event.type.equals("CHAT")) {
            chatJoined = event.num(0) == 1;
        } else if (event.type.equals("SAY")) {
            if (chatRoom != null) {
                chatRoom.receive(event.arg(0), event.rest(1));
            }
        } else if (model != null) {
            model.handle(event);
        } else if (event.type.equals("SEAT") && world.canvas.enter(event)) {
            ImageUtil.display.setCurrent(world.canvas);
            if (ImageUtil.options.chatEnabled) {
                setChatEnabled(true);
            }
            if (!ImageUtil.options.allowWatch && !activeModel.watching) {
                activeModel.setAllowWatch(false);
            }
        } else if (event.type.equals("SEAT") || event.type.equals("ERR")) {
            new AlertDialog().showError("提示", event.type.equals("ERR") ? event.rest(0) : "无法进入游戏桌。", this);
        }
    }
}
