package unnamed;

/**
 * What the widgets, dialogs and chat room report to: the table canvas.
 */
public interface GameHost {
    void onComponentAction(Object sender, int event);

    void onMenuAction(int button, int dialog);

    void onKeyAction(int code);
}
