package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget of the table: a rectangle that paints itself, takes keys while it has the focus and
 * reports to the nearest listener up its parents. Keys are the codes of ImageUtil.mapKey.
 */
public class Component {
    public static final int EVENT_UP = 1;
    public static final int EVENT_DOWN = 2;
    /** The event of a pressed button or card. */
    public static final int EVENT_PRESS = 1001;

    public Rect bounds;
    public boolean visible = true;
    public boolean enabled = true;
    public ButtonGroup parent;
    protected GameHost listener;

    public Component(Rect r) {
        bounds = new Rect(r.x, r.y, r.width, r.height);
    }

    public final void setListener(GameHost host) {
        listener = host;
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    public final int getWidth() {
        return bounds.width;
    }

    public boolean canFocus() {
        return visible && enabled;
    }

    /** True when this is the focused child of every group up to the panel. */
    public final boolean hasFocus() {
        return parent != null && parent.getFocused() == this && (parent.parent == null || parent.hasFocus());
    }

    public void requestFocus() {
        if (parent != null) {
            parent.setFocus(this);
            parent.requestFocus();
        }
    }

    public boolean handleKey(int key) {
        if (key != -5 || !enabled) {
            return false;
        }
        fire(EVENT_PRESS);
        return true;
    }

    protected final void fire(int event) {
        Component c = this;
        while (c.listener == null && c.parent != null) {
            c = c.parent;
        }
        if (c.listener != null) {
            c.listener.onComponentAction(this, event);
        }
    }

    public void paint(Graphics g) {
    }
}
