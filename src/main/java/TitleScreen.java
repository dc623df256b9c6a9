import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, shown before any asset loads: a plain title frame that moves on to the menu after
 * two seconds or a key.
 */
public final class TitleScreen implements Updatable
{
    private int ticks;

    public final void onEnter()
    {
    }

    public final void gameLoop()
    {
        // Counts frames, so the wait follows the frame rate: the 31st call moves on.
        if (++ticks > 30 || Game.isPressed(-1))
            Game.goToScreen(2);
    }

    public final void drawFrame(Graphics g)
    {
        Game.fillScreen(g, 0xFF000000);
        GameUtils.drawBorder(g, Game.originX, Game.originY, Game.screenWidth, Game.screenHeight, 4, 0xFF2142FC);
        GameUtils.drawStringAligned(g, "欢 迎", 0xFFFFFFFF, 0xFF2142FC, Game.originX, Game.originY,
                Game.screenWidth, Game.screenHeight, 0x1EF, 3);
    }
}
