/*
 * Child widgets sit in a Vector in insertion order, and selectedIndex points at the focused one.
 * The index may be -1 or past the end, and then getFocused returns null. move and ensureFocus only
 * ever land on a child whose canFocus is true. Keys -1 to -4 are treated as up, down, left and
 * right. Any other key goes to the focused child.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of widgets with one focused child: left and right move the focus, select goes to the
 * focused child, and up and down are reported as EVENT_UP and EVENT_DOWN.
 */
public class ButtonGroup extends Component {
    public boolean bordered = true;
    public int selectedIndex;
    protected Vector items = new Vector();

    public ButtonGroup(Rect r) {
        super(r);
    }

    public final void add(Component c) {
        // A duplicate add is ignored. Setting parent lets hasFocus and fire climb from the child
        // to this group.
        if (!items.contains(c)) {
            items.addElement(c);
            c.parent = this;
        }
    }

    public final void remove(Component c) {
        // selectedIndex is left as it is. Once it is past the end, getFocused returns null.
        items.removeElement(c);
    }

    public final Component getFocused() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? (Component) items.elementAt(selectedIndex) : null;
    }

    public final void setFocus(Component c) {
        focusIndex(items.indexOf(c));
    }

    public final void focusIndex(int index) {
        // There is no range check. An index of -1 from indexOf, for a widget that is not a child,
        // leaves the group with no focus.
        selectedIndex = index;
    }

    public boolean canFocus() {
        for (int i = 0; i < items.size(); i++) {
            if (((Component) items.elementAt(i)).canFocus()) {
                // The group can take focus only when it is visible and at least one child can.
                return visible;
            }
        }
        return false;
    }

    /** Moves the focus to the next child that can take it, wrapping round when asked. */
    protected final boolean move(int step, boolean wrap) {
        int n = items.size();
        int i = selectedIndex;
        // At most n positions are tried, so the loop ends even when no child can take focus. With
        // wrap, n=3, selectedIndex 2 and step 1, i goes 3 and then wraps to 0.
        for (int k = 0; k < n; k++) {
            i += step;
            if (i < 0 || i >= n) {
                if (!wrap) {
                    return false;
                }
                i = (i + n) % n;
            }
            if (((Component) items.elementAt(i)).canFocus()) {
                selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    /** Keeps the focus on a child that can take it. */
    protected final void ensureFocus() {
        Component c = getFocused();
        if (c == null || !c.canFocus()) {
            // Starting from -1, move tries index 0 first. If no child can take focus,
            // selectedIndex stays -1.
            selectedIndex = -1;
            move(1, false);
        }
    }

    public final void requestFocus() {
        ensureFocus();
        super.requestFocus();
    }

    public boolean handleKey(int key) {
        switch (key) {
            case -1:
                fire(EVENT_UP);
                return true;
            case -2:
                fire(EVENT_DOWN);
                return true;
            case -3:
                return move(-1, false);
            case -4:
                return move(1, false);
        }
        // Select (-5) and any other key reach the focused child, if there is one.
        Component c = getFocused();
        return c != null && c.handleKey(key);
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Component c = (Component) items.elementAt(i);
            if (c.visible) {
                c.paint(g);
            }
        }
        if (bordered) {
            g.setColor(0);
            // Subtracting 1 keeps the rectangle inside bounds.
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }
}
