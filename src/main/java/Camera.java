import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level of one stage and the view on it. The map, /map/stage<n>.bin, holds the tile width and
 * height (bytes), the number of columns and rows (shorts), a byte a tile row by row (-1 empty,
 * otherwise solid, drawn with that image of the scene pack), then the number of level entries
 * (short) and each entry: name (UTF), x and y (shorts), flag and arg (bytes).
 */
public final class Camera
{
    // The view: its top-left corner in the level and its size.
    public static int x;
    public static int y;
    public static int viewWidth;
    public static int viewHeight;

    public Entry[] entries;
    public byte[][] tiles;
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapHeight;
    // Falling 10 pixels below this is a death.
    public int bottom;
    public Image[] sceneImages;

    private int focusX;
    private int focusY;
    private int baseX;
    private int baseY;
    private int shakeX;
    private int shakeY;
    private int shakeTicks;

    // An object of the level: name is a resourceNames entry, flag 8 faces right.
    public static final class Entry
    {
        public String name;
        public int x;
        public int y;
        public int flag;
        public byte arg;
    }

    public Camera(int stage, int spriteCount)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/stage" + stage + ".bin"));
            // Signed, so tile sizes above 127 come back negative.
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            int cols = in.readShort();
            // Rows are read after columns and the grid is made rows by cols.
            tiles = new byte[in.readShort()][cols];
            for (int row = 0; row < tiles.length; row++)
                in.readFully(tiles[row]);
            entries = new Entry[in.readShort()];
            for (int i = 0; i < entries.length; i++)
            {
                entries[i] = new Entry();
                entries[i].name = in.readUTF();
                entries[i].x = in.readShort();
                entries[i].y = in.readShort();
                entries[i].flag = in.readByte();
                entries[i].arg = in.readByte();
            }
            in.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Level size in pixels: 30 columns of 16 give 480.
        mapWidth = tiles[0].length * tileWidth;
        mapHeight = tiles.length * tileHeight;
        bottom = mapHeight;
        viewWidth = Game.screenWidth;
        viewHeight = Game.screenHeight;
        x = y = baseX = baseY = 0;
        AnimatedSprite.loadSprites(stage, spriteCount);
    }

    // A negative shift removes that many entries at index.
    public static Entry[] removeEntry(Entry[] entries, int index, int shift)
    {
        Entry[] result = new Entry[entries.length + shift];
        System.arraycopy(entries, 0, result, 0, index);
        // Copies the entries after the removed ones down to index: 5 entries, index 2, shift -1
        // move entries 3 and 4 to 2 and 3.
        System.arraycopy(entries, index - shift, result, index, entries.length + shift - index);
        return result;
    }

    // The point of the screen that follow brings its target to; the slack is not used.
    public final void setFocus(int focusX, int focusY, int slackX, int slackY)
    {
        this.focusX = focusX;
        this.focusY = focusY;
    }

    // Moves the view toward the target by at most stepX and stepY, keeping it inside the level.
    public final void follow(int targetX, int targetY, int stepX, int stepY)
    {
        // Clamped so the view never shows outside the level; a level narrower than the view gives
        // a negative bound and max makes it 0. Example: target 896, focus 120, map 960, view 240:
        // min(776, 720) = 720.
        baseX = approach(baseX, Math.max(0, Math.min(targetX - focusX, mapWidth - viewWidth)), stepX);
        baseY = approach(baseY, Math.max(0, Math.min(targetY - focusY, mapHeight - viewHeight)), stepY);
        update();
    }

    private static int approach(int from, int to, int step)
    {
        // Never overshoots the goal; step 0 leaves the value as it is.
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    // Starts a shake of the given size for the given number of frames.
    public final void shake(boolean horizontal, boolean vertical, int size, int ticks)
    {
        shakeX = horizontal ? size : 0;
        shakeY = vertical ? size : 0;
        shakeTicks = ticks;
    }

    public final void update()
    {
        int sign = 0;
        if (shakeTicks > 0)
            sign = (shakeTicks-- & 1) == 0 ? 1 : -1;
        x = baseX + sign * shakeX;
        y = baseY + sign * shakeY;
    }

    public final void stop()
    {
        // Ends any shake at once and puts the view back on base.
        shakeTicks = 0;
        update();
    }

    private static int div(int value, int size)
    {
        // Rounds toward minus infinity: div(-1, 16) is -1, not 0, so a point left of or above the
        // map falls in a tile outside it.
        return value >= 0 ? value / size : (value + 1) / size - 1;
    }

    private boolean solid(int col, int row)
    {
        // Outside the grid counts as empty; only wall treats the sides as solid.
        return row >= 0 && row < tiles.length && col >= 0 && col < tiles[row].length && tiles[row][col] >= 0;
    }

    // Whether a tile of the row lies under the span from left to right.
    private boolean solidRow(int row, int left, int right)
    {
        for (int col = div(left, tileWidth); col <= div(right, tileWidth); col++)
        {
            if (solid(col, row))
                return true;
        }
        return false;
    }

    // Whether a wall stands in the column between top and foot; the level's sides are walls.
    private boolean wall(int col, int top, int foot)
    {
        if (col < 0 || col >= tiles[0].length)
            return true;
        // foot is exclusive, so a sprite whose foot rests on a row's top does not reach into that
        // row.
        for (int row = div(top, tileHeight); row <= div(foot - 1, tileHeight); row++)
        {
            if (solid(col, row))
                return true;
        }
        return false;
    }

    /**
     * Moves the sprite by its steps: a wall stops it across (stepX 0), the top of a tile or of a
     * sprite of the given Board layers stops it falling (stepY 0), and a ceiling stops it rising.
     */
    public final void checkCollision(AnimatedSprite sprite, int[] layers)
    {
        int left = sprite.getMinX(1);
        int right = left + sprite.getBoxWidth(1);
        int top = sprite.getMinY(1);
        int foot = top + sprite.getBoxHeight(1);
        if (sprite.stepX != 0)
        {
            int step = sprite.stepX > 0 ? 1 : -1;
            // The leading pixel: the last one on the right when moving right, the first on the
            // left otherwise.
            int edge = sprite.posX + (step > 0 ? right - 1 : left);
            int col = div(edge, tileWidth);
            int last = div(edge + sprite.stepX, tileWidth);
            // Walks column by column toward the goal and stops in front of the first wall.
            while (col != last && !wall(col + step, sprite.posY + top, sprite.posY + foot))
                col += step;
            if (col != last)
            {
                // Puts the box flush against the wall: tile width 16, col 4, right 8 give posX 72,
                // last pixel 79 inside col 4.
                sprite.posX = step > 0 ? (col + 1) * tileWidth - right : col * tileWidth - left;
                sprite.stepX = 0;
            } else
            {
                sprite.posX += sprite.stepX;
            }
        }
        // Horizontal motion is settled first, so the vertical checks use the new posX.
        int oldTop = sprite.posY + top;
        int oldFoot = sprite.posY + foot;
        sprite.posY += sprite.stepY;
        if (sprite.stepY < 0)
        {
            // From the row above the old top up to the new top; the first solid row stops the
            // sprite just under it.
            for (int row = div(oldTop - 1, tileHeight); row >= div(sprite.posY + top, tileHeight); row--)
            {
                if (solidRow(row, sprite.posX + left, sprite.posX + right - 1))
                {
                    sprite.posY = (row + 1) * tileHeight - top;
                    sprite.stepY = 0;
                    break;
                }
            }
            // A rising sprite never lands, on tiles or on sprites.
            return;
        }
        int newFoot = sprite.posY + foot;
        int land = Integer.MAX_VALUE;
        // Starts at the row of the old foot's last pixel, so ground the sprite already overlaps is
        // found too.
        int row = div(oldFoot - 1, tileHeight);
        for (; row <= div(newFoot - 1, tileHeight); row++)
        {
            if (solidRow(row, sprite.posX + left, sprite.posX + right - 1))
            {
                // A sprite put inside the ground climbs out on top of it.
                while (solidRow(row - 1, sprite.posX + left, sprite.posX + right - 1))
                    row--;
                land = row * tileHeight;
                break;
            }
        }
        for (int i = 0; layers != null && i < layers.length; i++)
        {
            AnimatedSprite[] under = Board.actors[layers[i]];
            for (int j = 0; j < under.length; j++)
            {
                int surface = under[j].posY + under[j].getMinY(1);
                int underLeft = under[j].posX + under[j].getMinX(1);
                // A sprite surface counts only if the foot moved onto or through it from above,
                // and the nearest one below the tile landing wins.
                if (oldFoot <= surface && newFoot >= surface && surface < land
                        && sprite.posX + left < underLeft + under[j].getBoxWidth(1) && underLeft < sprite.posX + right)
                    land = surface;
            }
        }
        if (land != Integer.MAX_VALUE)
        {
            sprite.posY = land - foot;
            sprite.stepY = 0;
        }
    }

    // Fills the sky behind the background strip.
    public final void paintBack(Graphics g)
    {
        GameUtils.fillColorRect(g, 0, 0, viewWidth, viewHeight, 0xFF5878B8);
    }

    // Draws the tiles in view, then every layer's sprites, the dialog sprites of layer 7 last.
    public final void paintFront(Graphics g)
    {
        // The end tests use <= so partly visible tiles at the right and bottom edges are drawn;
        // rows and columns are clamped to the grid.
        for (int row = Math.max(0, div(y, tileHeight)); row <= div(y + viewHeight, tileHeight) && row < tiles.length; row++)
        {
            for (int col = Math.max(0, div(x, tileWidth)); col <= div(x + viewWidth, tileWidth) && col < tiles[row].length; col++)
            {
                if (tiles[row][col] >= 0)
                    g.drawImage(sceneImages[tiles[row][col]], col * tileWidth - x, row * tileHeight - y, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The extra pass after the last layer draws layer 7, while the normal pass 7 draws
        // nothing, so layer 7 ends up on top.
        for (int layer = 0; layer <= Board.actors.length; layer++)
        {
            AnimatedSprite[] sprites = Board.actors[layer == Board.actors.length ? 7 : layer];
            for (int i = 0; layer != 7 && i < sprites.length; i++)
                sprites[i].draw(g);
        }
    }
}
