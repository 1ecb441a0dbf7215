package unnamed;

/**
 * The root of the canvas's widgets: it holds the groups, gives the focused one every key and
 * repaints the canvas after it. Key -8 brings the focus to the next group that can take it.
 */
public final class ControlPanel extends ButtonGroup {
    private PokerGameCanvas canvas;

    public ControlPanel(PokerGameCanvas canvas) {
        super(new Rect(0, 0, 176, 208));
        this.canvas = canvas;
        bordered = false;
    }

    public final void focusNext() {
        step(1);
    }

    public final void focusPrevious() {
        step(-1);
    }

    private final void step(int direction) {
        if (move(direction, true)) {
            ((ButtonGroup) getFocused()).ensureFocus();
        }
    }

    public final boolean handleKey(int key) {
        if (key == -8) {
            focusNext();
        } else {
            Component c = getFocused();
            if (c != null) {
                c.handleKey(key);
            }
        }
        canvas.repaint();
        return true;
    }
}
