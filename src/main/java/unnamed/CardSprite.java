package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One card, drawn from the deck sheet: 13 ranks across, the suits diamonds, clubs, hearts and
 * spades down, each cell a hand card's size. The rank and suit are written on it as well. Code
 * 108 is an empty card. Select toggles a hand card's selection and fires EVENT_PRESS.
 */
public final class CardSprite extends Component {
    public static Image cardSheet;
    private static final String RANKS = "23456789TJQKA";
    private static final String SUITS = "\u2666\u2663\u2665\u2660";

    public int cardCode = 108;
    public boolean selected;
    private boolean focusable;

    public CardSprite(GameHost host) {
        super(new Rect(0, 0, PokerGameCanvas.cellSize, PokerGameCanvas.rowSpacing));
        listener = host;
    }

    public final void init(int code, Rect r, boolean canFocus) {
        cardCode = code;
        bounds.set(r.x, r.y, r.width, r.height);
        focusable = canFocus;
    }

    public final void setCard(int code) {
        cardCode = code;
    }

    public final void setSelected(boolean on) {
        selected = on;
    }

    public final void setPosition(int x, int y) {
        bounds.x = x;
        bounds.y = y;
    }

    public final boolean canFocus() {
        return visible && focusable;
    }

    public final boolean handleKey(int key) {
        if (key != -5) {
            return false;
        }
        selected = !selected;
        fire(EVENT_PRESS);
        return true;
    }

    public final void paint(Graphics g) {
        if (!visible || cardCode == 108) {
            return;
        }
        int c = cardCode % 52;
        int w = bounds.width;
        int h = bounds.height;
        int y = selected ? bounds.y - 4 : bounds.y;
        g.drawRegion(cardSheet, (c % 13) * w, (c / 13) * h, w, h, Sprite.TRANS_NONE, bounds.x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(c / 13 % 2 == 0 ? 0xCC0000 : 0);
        g.drawRect(bounds.x, y, w - 1, h - 1);
        g.drawString(RANKS.substring(c % 13, c % 13 + 1), bounds.x + 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(SUITS.substring(c / 13, c / 13 + 1), bounds.x + 1, y + h / 2, Graphics.TOP | Graphics.LEFT);
        if (hasFocus()) {
            g.setColor(0x0000FF);
            g.drawRect(bounds.x + 1, y + 1, w - 3, h - 3);
        }
    }
}
