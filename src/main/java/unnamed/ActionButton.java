package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from its normal, focused or disabled image; select fires EVENT_PRESS.
 */
public final class ActionButton extends Component {
    private Image normalImage;
    private Image focusedImage;
    private Image disabledImage;

    public ActionButton(Rect r) {
        super(r);
    }

    /** The pressed image is not drawn: a press fires at once. */
    public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
        normalImage = normal;
        focusedImage = focused;
        disabledImage = disabled;
    }

    public final void paint(Graphics g) {
        Image image = normalImage;
        if (!enabled && disabledImage != null) {
            image = disabledImage;
        } else if (hasFocus() && focusedImage != null) {
            image = focusedImage;
        }
        g.drawImage(image, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    }
}
