/*
 * Static helpers for a MIDP game: drawing translucent fills, borders, outlined and aligned text
 * and transformed images; reading packed resource files whose bytes are shifted by a key; saving
 * numbered records; and tracking key sequences and a two-colour flash. Shared state lives in
 * static fields. The current font and its cached height are read by the text helpers. resourceData
 * holds the last loaded pack for getImage and getResourceBytes. tick drives both the colour
 * ping-pong and the flash. resetInputBuffer must run before recordInput or matchesInput, and
 * midlet must be set before any resource is loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//GameUtils.java
public final class GameUtils
{

    /**
     * Only its class is used, to reach resources on the classpath via getResourceAsStream; it must
     * be set before loadResourcePack or loadResourceEntry.
     */
    public static MIDlet midlet;
    /**
     * Always changed together with fontHeight, so the alignment code can use the cached height
     * without asking the font again.
     */
    public static Font font;
    public static int fontHeight;
    /**
     * Decoded entries of the last pack loaded, indexed as in the file; null after
     * unloadResourcePack.
     */
    public static byte[][] resourceData;
    /**
     * Keys recorded since the last reset, oldest first; null until resetInputBuffer is first
     * called.
     */
    private static byte[] keyHistory;
    /**
     * Consecutive zero-key calls since the last real key; a suffix match requires it to be 0.
     */
    private static byte idleCount;
    /**
     * Its first two entries are the ARGB colours the flash alternates between.
     */
    public static int[] frameTable;
    public static int selectedFrame;
    /**
     * Flash frames remaining; the flash is drawn only while it is above zero, and advanceFrame
     * keeps decrementing it past zero.
     */
    public static int timer;
    /**
     * drawX, drawY, drawWidth and drawHeight give the rectangle drawHud fills.
     */
    public static int drawX;
    public static int drawY;
    public static int drawWidth;
    public static int drawHeight;

    static
    {
        // unused lookup table
        short[] transformTable = new short[]
        {
            0, 16384, 8192, 180, 16474, 270, 90, 8282
        };
        // Falls back to a plain small system font when the platform gives no default, then caches
        // its height.
        font = Font.getDefaultFont();
        if (font == null)
        {
            font = Font.getFont(0, 0, 8);
        }
        fontHeight = font.getHeight();
    }
    /**
     * Frame counter read by interpolateColor and advanceFrame; nothing in this class advances it.
     */
    public static int tick;
    public static int mode;

    public static final long getTotalMemoryKb()
    {
        // Integer division truncates, so 1500 bytes reports 1 KB.
        return Runtime.getRuntime().totalMemory() / 1024L;
    }

    public static final long getFreeMemoryKb()
    {
        return Runtime.getRuntime().freeMemory() / 1024L;
    }

    static
    {
        new Hashtable();
        new Hashtable();
        new Vector();
    }

    /**
     * Builds an opaque ARGB value; each component is masked to 8 bits, so out-of-range inputs wrap
     * instead of spilling into the neighbouring channel.
     */
    private static int packColor(int red, int green, int blue)
    {
    
        return 0xff000000
                | blue & 0xff
                | green << 8 & 0xff00
                | red << 16 & 0xff0000;
    }

    
    /*
     * 两个颜色之间变化的趋势，返回
     */
    public static final int interpolateColor(int r1, int g1, int b1,
            int r2, int g2, int b2,
            int period)
    {
        int progress;
        
        // Even runs of period ticks count progress up and odd runs count it down, giving a
        // ping-pong. With period 4, ticks 0..7 give progress 0,1,2,3,3,2,1,0.
        if (tick / period % 2 == 0)
        {
            progress = tick % period;
        } else
        {
            progress = period - 1 - tick % period;
        }
        // The divisor is period-1, so the top progress value reaches the second colour exactly.
        // With period 4, progress 3 gives r1+(r2-r1)*3/3 = r2.
        return packColor(r1 + (r2 - r1) * progress / --period,
                g1 + (g2 - g1) * progress / period,
                b1 + (b2 - b1) * progress / period);
    }

    public static final void fillColorRect(Graphics g,
            int x, int y, int width, int height,
            int color)
    {
        
        // Fully opaque colours go through setColor, which ignores the alpha byte, and a plain
        // fillRect.
        if ((color & 0xff000000) == 0xff000000)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }

        // Colours with zero alpha draw nothing; partial alpha needs per-pixel drawRGB.
        if ((color & 0xff000000) != 0)
        {

            int[] row = new int[width];

            row[0] = color;

            // Fills the row by doubling the copied run. Width 5 copies 1 pixel (p=2), then 2
            // (p=4), then is capped to 1 (p=5).
            int p = 1;
            while (p < row.length)
            {
                int l = p;
                if (p + l > row.length)
                {
                    l = row.length - p;
                }
                System.arraycopy(row, 0, row, p, l);
                p += l;
            }

            try
            {
                // A scanlength of 0 makes every line of the rectangle reuse the same row array, so
                // a single row covers the full height.
                g.drawRGB(row, 0, 0, x, y, width, height, true);
            } catch (RuntimeException e)
            {
                // If the platform rejects the zero scanlength, falls back to drawing the row once
                // per line, bottom to top.
                int py = height;
                while (--py >= 0)
                {
                    g.drawRGB(row, 0, width, x, y + py, width, 1, true);
                }
            }
        }
    }

    public static final void drawBorder(Graphics g,
            int x, int y, int width, int height,
            int size, int color)
    {
        
        // The four strips form a pinwheel, so each corner square is covered by exactly one strip
        // and a translucent colour never blends twice at a corner. Here the top strip stops size
        // short of the right edge.
        fillColorRect(g, x, y,
                width - size, size,
                color);

        // The right strip runs from the top and stops size short of the bottom.
        fillColorRect(g, x + width - size, y,
                size, height - size,
                color);

        // The bottom strip starts size in from the left.
        fillColorRect(g, x + size, y + height - size,
                width - size, size,
                color);

        // The left strip starts size down from the top.
        fillColorRect(g, x, y + size,
                size, height - size,
                color);
    }

//绘制旋转图像，利用Graphics包含的计算旋转的函数，
    public static final void drawImageRotated(Graphics g, Image image,
            int x, int y,
            int transform)
    {
        
        // Anchor 20 is TOP|LEFT, so x,y is the image's top-left corner. drawRegion with a nonzero
        // transform places the transformed region's top-left there too.
        if (transform == 0)
        {
            g.drawImage(image, x, y, 20);
        } else
        {
            int width = image.getWidth();
            int height = image.getHeight();
            
            g.drawRegion(image, 0, 0, width, height,
                    transform, x, y, 20);
        }
    }

    /*
     * 绘制翻转图像
     */
    public static final void drawImageAnchored(Graphics g, Image image,
            int x, int y,
            int width, int height,
            int transform, int anchor)
    {
        int imageWidth;
        int imageHeight;
        
        // Transforms 4 to 7 include a 90- or 270-degree rotation, so the drawn width and height
        // are swapped before alignment.
        if (transform < 4)
        {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else
        {
            
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }
        
        drawImageRotated(g, image,
                alignX(imageWidth, x, width, anchor),
                alignY(imageHeight, y, height, anchor),
                transform);
    }

    public static final void setFontSize(int size)
    {
        if (font.getSize() != size)
        {
            // Keeps the current face and style and changes only the size; fontHeight is refreshed
            // with it.
            font = Font.getFont(font.getFace(), font.getStyle(), size);
            fontHeight = font.getHeight();
        }
    }

    public static final int getStringWidth(String text)
    {
        return font.stringWidth(text);
    }

    private static void drawOutlinedString(Graphics g, String text,
            int x, int y, int foreground, int background, int bits)
    {
        g.setFont(font);//选择字体
        
        //绘制周围的描边文字
        if (bits != 0)
        {
            
            g.setColor(background);
            for (int py = y - 1; py <= y + 1; py++)
            {
                for (int px = x - 1; px <= x + 1; px++)
                {
                    if ((bits & 1) != 0)
                    {
                        g.drawString(text, px, py, 20);
                        
                    }
                    bits >>= 1;
                }
            }
        }
        
        //绘制中间文字
        g.setColor(foreground);
        // The foreground copy is drawn last so it sits on top of the outline.
        g.drawString(text, x, y, 20);
    }

    public static final void drawStringAligned(Graphics g, String text,
            int foreground, int background,
            int x, int y,
            int width, int height,
            int bits,
            int direction)
    {
        // Alignment uses the width of the string in the current font and the cached fontHeight, so
        // setFontSize must run before this call if the size changes.
        drawOutlinedString(g, text,
                alignX(getStringWidth(text), x, width, direction),
                alignY(fontHeight, y, height, direction),
                foreground, background, bits);
    }

    public static final String decodeUtf8(byte[] data)
    {
        StringBuffer sb = new StringBuffer();

        int pos = 0;
        while (pos < data.length)
        {
            int b;
            // Bytes below 128 are single characters. Lead bytes 192..223 take one continuation
            // byte; any other byte from 128 up is read as a three-byte lead. For example, C3 A9
            // gives (3<<6)|0x29 = 0xE9.
            if ((b = data[pos++] & 0xff) < 128)
            {
                sb.append((char) b);
            } else if (b > 191 && b < 224)
            {
                sb.append((char) ((b & 31) << 6 | data[pos++] & 63));
            } else
            {
                sb.append((char) ((b & 15) << 12 | (data[pos++] & 63) << 6 | data[pos++] & 63));
            }
        }

        
        return sb.toString();
    }

    public static final String[] splitUtf8Bytes(byte[] utf8Data, char delimiter)
    {
        return splitString(decodeUtf8(utf8Data), delimiter);
    }

    /**
     * Consecutive delimiters yield empty strings, and a trailing delimiter adds one empty element.
     * "a,,b" gives [a, , b], "a,b," gives [a, b, ""], and an empty source gives an empty array.
     */
    public static final String[] splitString(String source, char delimiter)
    {
        Vector vector = new Vector();

        int start = 0;
        int end = 0;
        while (end < source.length())
        {
            if ((end = source.indexOf(delimiter, start)) == -1)
            {
                end = source.length();
            }
            vector.addElement(source.substring(start, end));

            start = end + 1;
        }

        String[] result = new String[vector.size()];
        vector.copyInto(result);


        return result;
    }

    public static final byte[][] loadResourcePack(String filename)
    {
        try
        {
            // Cleared first, so a read that fails before the table is allocated returns null
            // rather than the previous pack.
            resourceData = null;

            InputStream in = midlet.getClass().getResourceAsStream(filename);
            DataInputStream stream = new DataInputStream(in);

            // The file starts with a short entry count, then each entry as a short length followed
            // by its bytes.
            resourceData = new byte[stream.readShort()][];

            // Every byte of every entry is shifted down by twice the entry count plus one, taken
            // mod 256. For 3 entries the key is 7.
            int key = (resourceData.length << 1) + 1;

            for (int i = 0; i < resourceData.length; i++)
            {
                int length;
                if ((length = stream.readShort()) < 0)
                {
                    // Lengths are stored unsigned, so a negative short is mapped back into
                    // 32768..65535.
                    length = 0x10000 + length;
                }

                resourceData[i] = new byte[length];
                stream.readFully(resourceData[i]);

                for (int j = resourceData[i].length - 1; j >= 0; j--)
                {
                    resourceData[i][j] = (byte) (resourceData[i][j] - key);
                }
            }

            in.close();
        } catch (IOException e)
        {
        }
        return resourceData;
    }

    public static final void unloadResourcePack()
    {
        resourceData = null;
    }

    public static final Image getImage(int index)
    {
        return createImageFromBytes(resourceData[index]);
    }

    private static Image createImageFromBytes(byte[] data)
    {
        return Image.createImage(data, 0, data.length);
    }

    public static final byte[] getResourceBytes(int index)
    {
        return resourceData[index];
    }

    public static final byte[] loadResourceEntry(String filename, int index)
    {
        byte[] entry = null;

        try
        {
            InputStream in = midlet.getClass().getResourceAsStream(filename);
            DataInputStream stream = new DataInputStream(in);

            int count = stream.readShort();
            int i;
            // Skips earlier entries by their length prefixes, stopping at count if index is past
            // the end.
            for (i = 0; i < index && i < count; i++)
            {
                stream.skipBytes(stream.readUnsignedShort());
            }

            // As in loadResourcePack, lengths run up to 65535.
            entry = new byte[stream.readUnsignedShort()];
            stream.readFully(entry);

            // Uses the same key as loadResourcePack, derived from the full entry count rather than
            // from the index.
            i = (count << 1) + 1;
            for (int j = entry.length - 1; j >= 0; j--)
            {
                entry[j] = (byte) (entry[j] - i);
            }

            in.close();
            return entry;
        } catch (Exception e)
        {
        }
        return entry;
    }

    public static final byte[] readRecord(int recordId)
    {
        byte[] data = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore("HL_Kaitiren_N7370", true);

            // recordId is 0-based while record store ids start at 1. A missing record, or any
            // exception, gives null.
            if (store.getNumRecords() > recordId)
            {
                data = store.getRecord(recordId + 1);
            }

            store.closeRecordStore();
        } catch (Exception exception)
        {
        }

        return data;
    }

    public static final void writeRecord(int recordId, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("HL_Kaitiren_N7370", true);


            // Slots beyond the current records start as empty arrays, so writing record 5 into a
            // store of 2 also creates empty records 3 and 4.
            byte[][] records = new byte[Math.max(recordId + 1, store.getNumRecords())][0];


            // Copies every existing record so the store can be rebuilt.
            int i = store.getNumRecords();
            while (i > 0)
            {
                records[i - 1] = store.getRecord(i);
                i--;
            }

            records[recordId] = data;

            // The store is closed before it is deleted, since a record store cannot be deleted
            // while it is open.
            store.closeRecordStore();
            RecordStore.deleteRecordStore("HL_Kaitiren_N7370");

            RecordStore store1 = RecordStore.openRecordStore("HL_Kaitiren_N7370", true);
            // Re-adding the records in index order makes each record's id equal its index plus
            // one, which readRecord relies on.
            for (i = 0; i < records.length; i++)
            {
                // An empty record reads back as null; it is written empty again.
                store1.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
            }

            store1.closeRecordStore();
        } catch (Exception exception1)
        {
        }
    }

    public static final int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }

        return value;
    }

    private static boolean pointInRect(int px, int py, int minX, int minY, int maxX, int maxY)
    {
        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }

    /**
     * Uses inclusive bounds, so the last covered pixel is x+width-1. A width of 0 contains no
     * point.
     */
    public static final boolean rectContains(int px, int py, int x, int y, int width, int height)
    {
        return pointInRect(px, py, x, y, x + width - 1, y + height - 1);
    }

    /**
     * A positive shift opens a gap of zero bytes at offset, and a negative shift removes -shift
     * bytes starting at offset. With [1,2,3] and offset 1, shift 1 gives [1,0,2,3] and shift -1
     * gives [1,3].
     */
    public static final byte[] insertBytes(byte[] source, int offset, int shift)
    {
        int p = source.length;

        byte[] shifted = new byte[p + shift];

        System.arraycopy(source, 0, shifted, 0, offset);

        if (shift > 0)
        {
            System.arraycopy(source, offset,
                    shifted, offset + shift,
                    p - offset);
        } else
        {
            System.arraycopy(source, offset - shift,
                    shifted, offset,
                    p + shift - offset);
        }

        return shifted;
    }

    public static final boolean hasFlag(int value, int flag)
    {
        return (value & flag) != 0;
    }
    public static Random random = new Random();

    public static final int randomInt(int min, int max)
    {
        // The unsigned shift makes the value non-negative before the modulo, so the result is in
        // [min, max] inclusive. For min 2 and max 5 it is n%4+2.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    static
    {
        buildCrcTable();
        // unused lookup table
        char[] hexDigits = new char[]
        {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
    }

    /**
     * Builds the standard 256-entry reflected CRC-32 table from the polynomial 0xEDB88320, running
     * eight shift-and-xor steps per byte value.
     */
    private static final int[] buildCrcTable()
    {
        
        int[] table = new int[256];

        int n = 0;
        while (n < 256)
        {
            int c = n;
            int k = 0;
            while (k < 8)
            {
                c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                k++;
            }

            table[n] = c;
            n++;
        }

        return table;
    }

    public static final int alignX(int dimension, int x, int width, int direction)
    {
        int start;
        // Flags 4 and 8 are the Graphics LEFT and RIGHT anchors. Without either, the item is
        // centred, with the halving shift rounding down. A dimension of 10 in width 25 starts at
        // x+7.
        if (hasFlag(direction, 4))
        {
            start = x;
        } else if (hasFlag(direction, 8))
        {
            start = x + width - dimension;
        } else
        {
            start = x + (width - dimension >> 1);
        }
        return start;
    }

    public static final int alignY(int dimension, int y, int height, int direction)
    {
        int start;
        // Flags 16 and 32 are the Graphics TOP and BOTTOM anchors; otherwise the item is centred
        // vertically.
        if (hasFlag(direction, 16))
        {
            start = y;
        } else if (hasFlag(direction, 32))
        {
            start = y + height - dimension;
        } else
        {
            start = y + (height - dimension >> 1);
        }
        return start;
    }

    public static void resetInputBuffer()
    {
        keyHistory = new byte[0];
        idleCount = 0;
    }

    public static final void recordInput(int key, int timeout)
    {
        // A zero key counts an idle call only while history is non-empty. One more idle call after
        // idleCount reaches timeout clears the history.
        if (key == 0)
        {

            if (keyHistory.length > 0)
            {
                if (idleCount < timeout)
                {
                    idleCount = (byte) (idleCount + 1);
                } else
                {
                    resetInputBuffer();
                }
            }
        } else
        {
            // A real key restarts the idle count and is appended, growing the array by one each
            // time.
            idleCount = 0;
            int index = keyHistory.length;
            keyHistory = insertBytes(keyHistory, index, 1);
            keyHistory[index] = (byte) key;
        }
    }

    private static boolean matchesInputSuffix(byte[] sequence, boolean consume)
    {
        // Matches only when the last recorded call was a key, so a sequence does not fire again
        // during idle frames.
        if (idleCount != 0)
        {
            return false;
        }
        if (sequence.length > keyHistory.length)
        {
            return false;
        }
        int i = 1;
        // Compares from the newest key backwards, so sequence must equal the tail of the history.
        // History [3,5,7] matches [5,7].
        while (i <= sequence.length)
        {
            if (sequence[sequence.length - i] - keyHistory[keyHistory.length - i] != 0)
            {
                return false;
            }
            i++;
        }
        if (consume)
        {
            resetInputBuffer();
        }
        return true;
    }

    public static boolean matchesInput(byte[] sequence)
    {
        return matchesInputSuffix(sequence, true);
    }

    public static final void advanceFrame()
    {
        if (timer > 0)
        {
            // While the flash is active it alternates between the first two table entries on even
            // and odd ticks.
            selectedFrame = frameTable[tick % 2 == 0 ? 0 : 1];
        }

        // The timer decreases on every call, so timer 1 picks a frame and then drops to 0, which
        // hides the flash from drawHud.
        decrementTimer();
    }

    private static void decrementTimer()
    {
        timer--;
    }

    public static final void drawHud(Graphics g)
    {
        if (timer > 0)
        {
            // selectedFrame is used directly as the ARGB fill colour, so translucent flash colours
            // blend over what is beneath.
            fillColorRect(g, drawX, drawY, drawWidth, drawHeight, selectedFrame);
        }

    }
}
