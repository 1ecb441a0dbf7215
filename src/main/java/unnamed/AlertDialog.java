/*
 * Each public method sets who hears the reply and which commands appear, then show puts up an INFO
 * alert that never times out. The pressed command's priority is the reply: confirm uses OK (1) and
 * CANCEL (2), and a text dialog uses 30 + n. commandAction sends that number, with the stored
 * dialog id, to the host if one is set and otherwise to the context. Each call overwrites the
 * stored dialog id.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A message screen. Notices and infos return to the screen they cover; the others report the
 * pressed command through onMenuAction(button, dialog), and the listener picks the next screen.
 * A text dialog's command n reports 30 + n.
 */
public final class AlertDialog implements CommandListener {
    public static final int OK = 1;
    public static final int CANCEL = 2;
    public static final int BACK = 3;

    private GameHost host;
    private GameContext context;
    private int dialog;

    public final void confirm(String title, String msg, GameHost host, int dialog) {
        this.host = host;
        // The listener tells the answers apart by priority, 1 for OK and 2 for cancel, not by
        // command type.
        show(title, msg, dialog, new Command[]{new Command("确定", Command.OK, OK), new Command("取消", Command.CANCEL, CANCEL)});
    }

    public final void showText(String title, String text, GameHost host, int dialog, String label, int command) {
        this.host = host;
        // For example, command 2 gets priority 32, and 32 is the button reported.
        show(title, text, dialog, new Command[]{new Command(label, Command.BACK, 30 + command)});
    }

    public final void showError(String title, String msg, GameContext context) {
        this.context = context;
        // On a new instance host is still null, so the OK goes to the context, which returns to
        // the lobby for any button.
        show(title, msg, 0, new Command[]{new Command("确定", Command.OK, OK)});
    }

    /** A notice whose OK is reported to the host. */
    public final void showNotice(String title, String msg, GameHost host, int dialog) {
        this.host = host;
        show(title, msg, dialog, new Command[]{new Command("确定", Command.OK, OK)});
    }

    public final void showNotice(String title, String msg) {
        show(title, msg, 0, null);
    }

    public final void showInfo(String title, String text) {
        show(title, text, 0, null);
    }

    private final void show(String title, String text, int dialog, Command[] commands) {
        this.dialog = dialog;
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        for (int i = 0; commands != null && i < commands.length; i++) {
            alert.addCommand(commands[i]);
        }
        // With no commands no listener is set, so nothing is ever reported for this alert.
        if (commands != null) {
            alert.setCommandListener(this);
        }
        ImageUtil.display.setCurrent(alert);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (host != null) {
            // The priority names the button, and the dialog id says which question it answers.
            host.onMenuAction(cmd.getPriority(), dialog);
        } else {
            context.onMenuAction(cmd.getPriority(), dialog);
        }
    }
}
