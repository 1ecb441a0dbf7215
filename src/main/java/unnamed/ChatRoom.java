/*
 * The constructor registers the room with the session, so each received SAY line reaches receive.
 * The form keeps the text field at index 0 and inserts received lines at index 1. shown records
 * whether the form is the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat: a line to send and the lines received, newest first. A line that arrives
 * while the room is closed is reported as onChatEvent(1); closing it as onChatEvent(2).
 */
public final class ChatRoom implements CommandListener {
    private PokerGameCanvas canvas;
    private GameContext context;
    private Form form;
    private TextField field;
    private Command sendCommand;
    private Command backCommand;
    private boolean shown;

    public ChatRoom(PokerGameCanvas canvas, String user, GameContext context) {
        this.canvas = canvas;
        this.context = context;
        context.chatRoom = this;
        form = new Form("聊天室：" + user);
        field = new TextField("发言", "", 60, TextField.ANY);
        form.append(field);
        sendCommand = new Command("发送", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 2);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public final void show(boolean on) {
        shown = on;
        ImageUtil.display.setCurrent(on ? form : canvas);
        if (!on) {
            canvas.onChatEvent(2);
        }
    }

    public final void receive(String name, String text) {
        // Index 1 keeps the input field first and puts each new line above the older ones.
        form.insert(1, new StringItem(name + "：", text));
        if (!shown) {
            canvas.onChatEvent(1);
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == sendCommand) {
            // The field is cleared only when the write succeeded. After a failed send the text
            // stays for another try.
            if (field.getString().length() > 0 && context.send("SAY " + field.getString())) {
                field.setString("");
            }
        } else {
            show(false);
        }
    }
}
