import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The images of one pack, in pack order.
 */
public final class Grid
{
    /**
     * Never null; starts empty.
     */
    public Image[] images = new Image[0];

    public final void add(Image image)
    {
        // Each add copies the array; indices follow the order of adding.
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = image;
        images = grown;
    }

    // Width of image i.
    public final int getWidth(int i)
    {
        return images[i].getWidth();
    }

    // Height of image i.
    public final int getHeight(int i)
    {
        return images[i].getHeight();
    }

    // Draws image i with its top-left corner at x, y.
    public final void draw(Graphics g, int i, int x, int y)
    {
        g.drawImage(images[i], x, y, Graphics.LEFT | Graphics.TOP);
    }

    // Draws image i aligned by anchor inside the given area.
    public final void drawItem(Graphics g, int i, int x, int y, int width, int height, int transform, int anchor)
    {
        GameUtils.drawImageAnchored(g, images[i], x, y, width, height, transform, anchor);
    }

    // Releases every image, so the grid holds nothing.
    public final void clear()
    {
        images = new Image[0];
    }
}
