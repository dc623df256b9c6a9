import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas and runs its loop on a thread of its own until a quit is asked
 * for, then ends the MIDlet.
 */
public final class GameMIDlet extends MIDlet
{
    private boolean started;

    protected final void startApp()
    {
        // startApp runs again after a pause; this keeps a second game and loop thread from
        // starting.
        if (started)
            return;
        started = true;
        GameUtils.midlet = this;
        final Game game = new Game();
        new Thread()
        {
            public final void run()
            {
                game.gameLoop();
                // The MIDlet ends only once the loop returns.
                notifyDestroyed();
            }
        }.start();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Only asks; the loop thread ends the MIDlet.
        Game.quitRequested = true;
    }
}
