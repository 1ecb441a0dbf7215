package unnamed;

/**
 * What the widgets and dialogs report to: the table canvas.
 */
public interface GameHost {
    void onComponentAction(Object sender, int event);

    void onMenuAction(int button, int dialog);
}
