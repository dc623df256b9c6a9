import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch soft key: a label or an image in a rectangle, identified by its action.
 */
public final class Button
{
    // The actions of the two soft keys, the same bits as their key flags.
    public static final int SOFT_LEFT = 65536;
    /**
     * 65536 is 1 << 16 and 131072 is 1 << 17.
     */
    public static final int SOFT_RIGHT = 131072;

    public int x;
    public int y;
    public int width;
    public int height;
    public int action;
    private String label;
    private Image image;

    public Button(int action, String label)
    {
        this.action = action;
        this.label = label;
    }

    public Button(int action, Image image)
    {
        this.action = action;
        this.image = image;
    }

    /**
     * Sets the size that setRect aligns by, so it must come first.
     */
    public final void setLabelPos(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    // Places the button inside the bounds by anchor, 36 bottom-left or 40 bottom-right.
    public final void setRect(int left, int top, int right, int bottom, int anchor)
    {
        x = GameUtils.alignX(width, left, right - left, anchor);
        y = GameUtils.alignY(height, top, bottom - top, anchor);
    }

    // A negative shift removes that many buttons at offset.
    public static final Button[] resize(Button[] buttons, int offset, int shift)
    {
        Button[] result = new Button[buttons.length + shift];
        // Example: 5 buttons, offset 1, shift -2 keep buttons 0, 3 and 4. A positive shift leaves
        // that many null slots at offset.
        System.arraycopy(buttons, 0, result, 0, offset);
        if (shift > 0)
            System.arraycopy(buttons, offset, result, offset + shift, buttons.length - offset);
        else
            System.arraycopy(buttons, offset - shift, result, offset, buttons.length + shift - offset);
        return result;
    }

    public final void draw(Graphics g)
    {
        if (image != null)
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        else
            GameUtils.drawStringAligned(g, label, 0xFFFFFFFF, 0xFF000000, x, y, width, height, 0x1EF, 3);
    }
}
