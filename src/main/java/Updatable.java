import javax.microedition.lcdui.Graphics;

/**
 * A screen that Game drives: onEnter runs when a sub-state is applied, gameLoop once a frame and
 * drawFrame from paint.
 */
public interface Updatable
{
    /**
     * Can run more than once for a screen, each time a sub-state is applied.
     */
    void onEnter();

    void gameLoop();

    void drawFrame(Graphics g);
}
