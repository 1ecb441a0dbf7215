package unnamed;

/**
 * The hand: a group of card sprites. Up and down leave it for the previous or next group of the
 * panel; selectedIndex is the focused card.
 */
public final class CardArea extends ButtonGroup {
    public CardSprite[] cards;

    public CardArea(Rect r, int capacity) {
        super(r);
        cards = new CardSprite[capacity];
        for (int i = 0; i < capacity; i++) {
            cards[i] = new CardSprite(null);
        }
    }

    public final boolean handleKey(int key) {
        if (key == -1) {
            ((ControlPanel) parent).focusPrevious();
            return true;
        }
        if (key == -2) {
            ((ControlPanel) parent).focusNext();
            return true;
        }
        return super.handleKey(key);
    }
}
