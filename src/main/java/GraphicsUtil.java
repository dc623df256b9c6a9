/*
 * Draws numbers as rows of digit images, and strings in one font with a one-color outline around a
 * fill color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{

	//---------------------------------------------------------------------
    public static void drawNumber(Graphics g, Image[] numbers, int number, int x, int y)
    {
        // Every digit is spaced by the width of numbers[0], so the images are taken as equal in
        // width, and numbers[d] must show digit d.
        int digitWidth = numbers[0].getWidth();
        int m3 = number / 1000;
        int i = 0;

        // Leading zeros are skipped, but zeros below a digit already drawn are drawn. For example,
        // 1005 draws 1, 0, 0, 5; 45 draws 4 and 5; 0 draws a single 0.
        if (m3 != 0)
        {
            // In MIDP, an anchor of 0 acts as TOP | LEFT.
            g.drawImage(numbers[m3], x + (digitWidth * i), y, 0);
            number -= m3 * 1000;
            ++i;
        }

        int m2 = number / 100;

        if (m2 != 0)
        {
            g.drawImage(numbers[m2], x + (digitWidth * i), y, 0);
            number -= m2 * 100;
            ++i;
        }
        else if (i > 0)
        {
            g.drawImage(numbers[0], x + (digitWidth * i), y, 0);
            ++i;
        }

        int m1 = number / 10;

        if (m1 != 0)
        {
            g.drawImage(numbers[m1], x + (digitWidth * i), y, 0);
            number -= m1 * 10;
            ++i;
        }
        else if (i > 0)
        {
            g.drawImage(numbers[0], x + (digitWidth * i), y, 0);
            ++i;
        }
        // The ones digit is always drawn.
        int m0 = number / 1;
        g.drawImage(numbers[m0], x + (digitWidth * i), y, 0);
    }

	//---------------------------------------------------------------------
    public static void drawOutlinedString(final Graphics g, final javax.microedition.lcdui.Font font, final String text, int strokeSize, final int borderColor, final int fillColor, final int x, final int y, int anchor)
    {
            g.setFont(font);

            // Four copies shifted by strokeSize left, right, up and down form the border; the fill
            // is drawn last so it sits on top of them.
            g.setColor(borderColor);
            g.drawString(text, x - strokeSize, y, anchor);
            g.drawString(text, x + strokeSize, y, anchor);
            g.drawString(text, x, y - strokeSize, anchor);
            g.drawString(text, x, y + strokeSize, anchor);

            g.setColor(fillColor);
            g.drawString(text, x, y, anchor);
    }
    
	//---------------------------------------------------------------------
}
