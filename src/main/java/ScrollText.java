/*
 * Lays out a string into wrapped lines with inline style tags, then draws a window of those lines
 * with an optional scrollbar and moves that window by keys, pointer drag or automatic scrolling.
 * setText must run before paint or updateScroll, because it fills lines, the tag table and the
 * heights the other methods read. align picks the scroll mode. In flags, bit 1 shrinks the width
 * to the widest line, bit 2 shrinks the height for short text, and bit 4 shows all text with no
 * scrolling. updateScroll returns true once the text counts as finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollText
{
    /**
     * keys is set to this same static array rather than a copy, so changing one element changes it
     * for every instance. keys[0] and keys[1] step a line back and forward, and keys[2] and
     * keys[3] step a page.
     */
    public static final int[] keyMasks = { 4100, 8448, 16400, 327712 };
    public int[] keys;

    /**
     * align 0 scrolls freely and may add a scrollbar, 1 pages forward, and 2 scrolls upward on its
     * own.
     */
    public int align;
    public String[] lines;
    /**
     * Heights in pixels: contentHeight covers all lines, visibleHeight is the drawn window, and
     * pageHeight is the largest whole-line multiple not above maxHeight.
     */
    private int contentHeight;
    public int visibleHeight;
    private int pageHeight;
    private int lineHeight;
    /**
     * wrapWidth is the text width used for wrapping and clipping. lineWidth is the drawn box
     * width, which includes the 5-pixel scrollbar column when wrapped is set.
     */
    public int wrapWidth;
    private int baseWidth;
    public int lineWidth;
    private int maxHeight;
    /**
     * Set when the text overflowed maxHeight in align 0 and was laid out again at baseWidth - 5 to
     * make room for the scrollbar.
     */
    private boolean wrapped;
    public int bgColor;
    public int textColor;
    public int accentColor;
    public int flags;
    public int trackColor = 0xFF666666;
    public int thumbColor = 0xFFAAAAAA;

    public int fontId = 0;
    public int lineSpacing = 0x14;
    public int scrollStep = 2;
    public int dragStart;
    public int dragBase;
    private int holdFrames = 0;
    /**
     * Pixel offset of the window into the text; align 2 uses negative values while the text is
     * still rising from below.
     */
    private int scrollOffset;
    /**
     * One row per inline tag: line index, character offset in that line, then the font id, text
     * colour and accent colour in force after the tag.
     */
    private int[][] tagOffsets;

    public int font = 8;

    public ScrollText(int align, int width, int height, int textColor, int accentColor, int bgColor, int mode)
    {
        keys = keyMasks;
        this.align = align;
        baseWidth = width;
        maxHeight = height;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.bgColor = bgColor;
        flags = mode;
        tagOffsets = new int[0][];
    }

    public final void setText(String text)
    {
        int i = 0;
        // The font size is switched to font for measuring and restored at the end, so the widths
        // match what paint draws at the same size.
        int savedFontSize = GameUtils.font.getSize();
        GameUtils.setFontSize(font);
        clearLines();
        lineHeight = GameUtils.fontHeight + 2;
        Vector stringVector = new Vector();
        wrapWidth = baseWidth;
        wrapped = false;
        StringBuffer buffer = new StringBuffer();
        int fontId = this.fontId;
        int color = textColor;
        int accentColor = this.accentColor;
        for (int ic = text.length(); i < ic; i++)
        {
            // A newline or '|' ends the current line, and neither character is kept.
            if (!(text.charAt(i) != '\n' && text.charAt(i) != '|'))
            {
                stringVector.addElement(buffer.toString());
                buffer.setLength(0);
            }
            else if (text.charAt(i) == '`')
            {
                // A backtick records a tag at the current line and buffer position, and its
                // characters are never appended, so offsets count only visible text. 'b' and 'c'
                // read six hex digits as accent or text colour with full alpha and skip 7 more
                // characters. 's' maps the next letter A, C, N or S to a font id and skips 2.
                int attrIndex = tagOffsets.length;
                int[][] tempAttrs = tagOffsets;
                tagOffsets = new int[attrIndex + 1][];
                System.arraycopy(tempAttrs, 0, tagOffsets, 0, attrIndex);
                tagOffsets[attrIndex] = new int[5];
                tagOffsets[attrIndex][0] = stringVector.size();
                tagOffsets[attrIndex][1] = buffer.length();
                switch (text.charAt(i + 1))
                {
                case 'b':
                    accentColor = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
                    i += 7;
                    break;

                case 'c':
                    color = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
                    i += 7;
                    break;

                case 's':
                    switch (text.charAt(i + 2))
                    {
                    case 65: // 'A'
                        fontId = 495;
                        break;

                    case 67: // 'C'
                        fontId = 170;
                        break;

                    case 78: // 'N'
                        fontId = 0;
                        break;

                    case 83: // 'S'
                        fontId = 256;
                        break;
                    }
                    i += 2;
                    break;
                }
                tagOffsets[attrIndex][2] = fontId;
                tagOffsets[attrIndex][3] = color;
                tagOffsets[attrIndex][4] = accentColor;
            }
            else
            {
                buffer.append(text.charAt(i));
                int width;
                // When the appended character pushes the width past wrapWidth, it is removed and i
                // steps back so it is read again at the start of the next line. The full line is
                // then stored.
                if ((width = GameUtils.getStringWidth(buffer.toString())) > wrapWidth)
                {
                    buffer.setLength(buffer.length() - 1);
                    i--;
                    stringVector.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            // Stores whatever is left in the buffer once the last character has been handled.
            if (i == ic - 1)
                stringVector.addElement(buffer.toString());
            int height;
            // In align 0 without flag 4, once the lines overflow maxHeight, or exactly fill it
            // with text still to come, the layout restarts once at baseWidth - 5 with lines, tags
            // and styles cleared. Setting i to -1 makes it 0 after the loop step. Example: with
            // lineHeight 18 and maxHeight 100, the restart happens when a sixth line makes 108.
            if (align == 0 && !wrapped && (flags & 4) == 0 && ((height = stringVector.size() * lineHeight) > maxHeight || height == maxHeight && i < ic - 1))
            {
                // 需要滚动条时缩小宽度重新排版
                wrapped = true;
                i = -1;
                wrapWidth = baseWidth - 5;
                stringVector.removeAllElements();
                buffer.setLength(0);
                tagOffsets = new int[0][];
                fontId = this.fontId;
                color = textColor;
                accentColor = this.accentColor;
            }
        }

        lines = new String[stringVector.size()];
        stringVector.copyInto(lines);
        contentHeight = lines.length * lineHeight;
        // Flag 1 narrows the box to the widest line, plus 5 for the scrollbar when wrapped.
        if ((flags & 1) != 0)
        {
            wrapWidth = 0;
            for (int j = 0; j < lines.length; j++)
            {
                int width;
                if ((width = GameUtils.getStringWidth(lines[j])) > wrapWidth)
                    wrapWidth = width;
            }

            lineWidth = wrapWidth;
            if (wrapped)
                lineWidth += 5;
        }
        else
        {
            lineWidth = baseWidth;
        }
        if ((flags & 4) != 0)
            pageHeight = visibleHeight = contentHeight;
        else
        {
            // Rounds maxHeight down to whole lines: 100 / 18 * 18 = 90 with lineHeight 18.
            pageHeight = maxHeight / lineHeight * lineHeight;
            // Flag 2 shrinks the window to the text when it fits and otherwise uses pageHeight;
            // without flag 2 the window is maxHeight.
            if ((flags & 2) != 0)
                visibleHeight = contentHeight <= maxHeight ? contentHeight : pageHeight;
            else
                visibleHeight = maxHeight;
        }
        // align 2 starts one window below the top so the text rises into view.
        scrollOffset = align != 2 ? 0 : -visibleHeight;
        GameUtils.setFontSize(savedFontSize);
    }


    public final void clearLines()
    {
        // Acts only when lines exist, emptying the tag table so the next layout starts with no
        // tags.
        if (lines != null)
        {
            tagOffsets = null;
            tagOffsets = new int[0][];
            lines = null;
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The background covers lineWidth including the scrollbar column, while the text is
        // clipped to wrapWidth. The caller's clip is saved here and restored after the text is
        // drawn.
        GameUtils.fillColorRect(g, x, y, lineWidth, visibleHeight, bgColor);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, wrapWidth, visibleHeight);
        int startOffset;
        int line;
        if (align == 2 && scrollOffset < 0)
        {
            line = 0;
            startOffset = -scrollOffset;
        }
        else
        {
            line = scrollOffset / lineHeight;
            startOffset = -scrollOffset % lineHeight;
        }
        // align 1 stops at pageHeight, so only the whole lines of a page are drawn.
        int endOffset = align != 1 ? visibleHeight : pageHeight;
        int savedFontSize = GameUtils.font.getSize();
        GameUtils.setFontSize(font);
        int fontId = this.fontId;
        int textColor = this.textColor;
        int accentColor = this.accentColor;
        int tagIndex;
        // Restores the style in force at the first visible line from the last tag on an earlier
        // line. Afterwards tagIndex points at the first tag that may lie on a visible line.
        for (tagIndex = tagOffsets.length - 1; tagIndex >= 0; tagIndex--)
        {
            if (tagOffsets[tagIndex][0] < line)
            {
                fontId = tagOffsets[tagIndex][2];
                textColor = tagOffsets[tagIndex][3];
                accentColor = tagOffsets[tagIndex][4];
                break;
            }
        }

        tagIndex++;
        for (int i = line; i < lines.length && startOffset < endOffset; i++)
        {
            int substringIndex = 0;
            int drawX = x;
            // Each tag on line i splits the line: text up to the tag's offset is drawn in the
            // current style, drawX moves by its width, and the tag's style applies to the rest.
            // tagIndex advances so later lines skip tags already passed.
            for (int j = tagIndex; j < tagOffsets.length; j++)
            {
                if (tagOffsets[j][0] != i)
                    continue;
                String substring = lines[i].substring(substringIndex, tagOffsets[j][1]);
                substringIndex = tagOffsets[j][1];
                tagIndex = j;
                GameUtils.drawStringAligned(g, substring, textColor, accentColor, drawX, y + startOffset, wrapWidth, GameUtils.fontHeight, fontId, lineSpacing);
                drawX += GameUtils.getStringWidth(substring);
                fontId = tagOffsets[j][2];
                textColor = tagOffsets[j][3];
                accentColor = tagOffsets[j][4];
            }

            GameUtils.drawStringAligned(g, lines[i].substring(substringIndex, lines[i].length()), textColor, accentColor, drawX, y + startOffset, wrapWidth, GameUtils.fontHeight, fontId, lineSpacing);
            startOffset += lineHeight;
        }

        GameUtils.setFontSize(savedFontSize);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The scrollbar sits in the 5-pixel column at the right of lineWidth: a 5 by 5 box at the
        // top and bottom with three-pixel arrow marks, a track between them, and a thumb.
        if (wrapped)
        {
            int scrollbarX = x + lineWidth - 5;
            int scrollbarY = y + 5 - 1;
            int usableHeight = visibleHeight - 8;
            GameUtils.drawBorder(g, scrollbarX, y, 5, 5, 1, trackColor);
            GameUtils.drawBorder(g, scrollbarX, y + visibleHeight - 5, 5, 5, 1, trackColor);
            GameUtils.drawBorder(g, scrollbarX, scrollbarY, 5, usableHeight, 1, trackColor);
            int thumbHeight;
            // Thumb height is the track's inner height scaled by visibleHeight / contentHeight, at
            // least 1, and its offset scales scrollOffset over the scrollable range. Example:
            // visibleHeight 100 and contentHeight 200 give usableHeight 92 and thumb 90 * 100 /
            // 200 = 45; at scrollOffset 50 the offset is 45 * 50 / 100 + 1 = 23.
            if ((thumbHeight = (usableHeight - 2) * visibleHeight / contentHeight) < 1)
                thumbHeight = 1;
            int thumbOffset = (usableHeight - 2 - thumbHeight) * scrollOffset / (contentHeight - visibleHeight) + 1;
            GameUtils.fillColorRect(g, scrollbarX + 2, y + 1, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 1, y + 2, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 3, y + 2, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 2, y + visibleHeight - 2, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 1, y + visibleHeight - 3, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 3, y + visibleHeight - 3, 1, 1, thumbColor);
            GameUtils.fillColorRect(g, scrollbarX + 1, scrollbarY + thumbOffset, 3, thumbHeight, thumbColor);
        }
    }

    public final void paintAt(Graphics g, int x, int y, int regionWidth, int regionHeight, int anchor)
    {
        // Positions the lineWidth by visibleHeight box inside the region by anchor through
        // GameUtils.alignX and alignY, then paints it there.
        paint(g, GameUtils.alignX(lineWidth, x, regionWidth, anchor), GameUtils.alignY(visibleHeight, y, regionHeight, anchor));
    }

    public final boolean updateScroll()
    {
        // Empty or unset text counts as finished.
        if (lines == null || lines.length == 0)
            return true;
        switch (align)
        {
        case 0:
            // A pointer press records the pointer Y and the offset. While the pointer is held, the
            // offset follows the drag, so moving up 30 pixels scrolls 30 pixels further into the
            // text.
            if (Game.isPressed(0x8000000))
            {
                dragStart = Game.lastPointerY;
                dragBase = scrollOffset;
            }
            else
            if (Game.isHeld(0x8000000))
                scrollOffset = -Game.lastPointerY + dragStart + dragBase;
            // A key acts when pressed and, once held more than 5 frames, on every frame. Only the
            // first matching key in this order acts.
            if (holdFrames > 5 && Game.isHeld(keys[0]) || Game.isPressed(keys[0]))
                scrollOffset -= lineHeight;
            else
            if (holdFrames > 5 && Game.isHeld(keys[1]) || Game.isPressed(keys[1]))
                scrollOffset += lineHeight;
            else
            if (holdFrames > 5 && Game.isHeld(keys[2]) || Game.isPressed(keys[2]))
                scrollOffset -= pageHeight;
            else
            if (holdFrames > 5 && Game.isHeld(keys[3]) || Game.isPressed(keys[3]))
            {
                // Paging forward when already at the end reports finished instead of moving.
                if (scrollOffset >= contentHeight - visibleHeight)
                    return true;
                scrollOffset += pageHeight;
            }
            // holdFrames counts frames with any of the four keys held and drops to 0 otherwise.
            holdFrames = Game.isHeld(keys[0] | keys[1] | keys[2] | keys[3]) ? holdFrames + 1 : 0;
            // Clamps to the end first and then to 0, so text shorter than the window stays at
            // offset 0.
            if (scrollOffset + visibleHeight > contentHeight)
                scrollOffset = contentHeight - visibleHeight;
            if (scrollOffset < 0)
                scrollOffset = 0;
            break;

        case 1:
            // The pointer or keys[3] pages forward; when the next page would start at or past
            // contentHeight, it reports finished instead.
            if (Game.isPressed(0x8000000 | keys[3]))
                if (scrollOffset + pageHeight < contentHeight)
                    scrollOffset += pageHeight;
                else
                    return true;
            break;

        case 2:
            // Rises by scrollStep per call, or four times that with keys[1] held (2 becomes 8),
            // and pauses while the pointer or keys[0] is held.
            if (!Game.isHeld(0x8000000 | keys[0]))
                scrollOffset += Game.isHeld(keys[1]) ? scrollStep << 2 : scrollStep;
            // Once the text has scrolled fully out of the top, it restarts one window below and
            // reports finished.
            if (scrollOffset >= contentHeight)
            {
                scrollOffset = -visibleHeight;
                return true;
            }
            break;
        }
        return false;
    }
}
