/*
 * Drives the start screen and main menu through GameRunner. GameRunner starts the game in the
 * microemu emulator, sends keys, and reads or writes the game's fields by class and field name.
 * Each test starts its own runner and the After method stops it, so only what the game stores
 * itself survives between runs, which the sound test checks with restart. The highlighted entry is
 * read as an item id through menuItem(), and the page shown is read through the Game fields
 * screenId and transitionMode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the start and the main menu, run in the host as a player uses them.
 */
public class MenuTest
{
    /**
     * Assigned inside each test rather than in a Before method, so that restart and toExitScreen
     * can replace it. stop() acts on whichever runner is current.
     */
    private GameRunner game;

    @After
    public void stop() throws Exception
    {
        game.stop();
    }

    private int selCol() throws Exception
    {
        return game.getInt("Game", "selCol");
    }

    @Test
    public void startShowsTitleThenLoadingThenPromptThenMainMenu() throws Exception
    {
        game = GameRunner.start();
        // The title is recognised by the class name of the current screen, so the check also
        // requires screen() to be non-null.
        game.waitUntil("the title", 10, () -> game.screen() != null && game.screen().getClass().getName().equals("TitleScreen"));
        game.waitUntil("the loading bar", 10, () -> (Boolean) game.get("Game", "loading"));
        game.toMainMenu();
        // A first run offers no "continue": new game, sound, help, about, exit.
        assertArrayEquals(new byte[] {3, 7, 5, 6, 2}, ((byte[][]) game.get("Game", "menuItems"))[0]);
        // The highlight starts on the first entry, new game.
        assertEquals(3, game.menuItem());
    }

    @Test
    public void menuCyclesItemsAndOpensHelpAndAbout() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
        // RIGHT steps one entry forward, from 3 to 7.
        game.press(GameRunner.RIGHT);
        assertEquals(7, game.menuItem());
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        // From 7, one LEFT gives 3 and a second LEFT wraps to 2, the last of the five.
        assertEquals("left from the first item wraps to the last", 2, game.menuItem());

        game.selectMenuItem(5);
        // lines stays null until the panel has its text, so the wait needs both screenId 1 and a
        // filled panel.
        game.waitUntil("the help page", 5, () -> game.getInt("Game", "screenId") == 1
                && game.get(game.get("Game", "helpPanel"), "lines") != null);
        String[] help = (String[]) game.get(game.get("Game", "helpPanel"), "lines");
        assertEquals("操作说明", help[0]);
        // Waits until transitionMode is 0 before swapping the panel, so the presses below act on a
        // settled page.
        game.waitUntil("the end of the page turn", 5, () -> game.getInt("Game", "transitionMode") == 0);
        // On a text longer than the page, page down moves a page on and page up comes back.
        Object panel = game.type("ScrollText").getConstructors()[0].newInstance(0, 236, 280, -1, -1, 0, 0);
        // new String(new char[40]) is forty NUL characters, and each one becomes the title plus a
        // newline: forty lines, more than one page.
        game.call(panel, "setText", new String(new char[40]).replace("\0", "操作说明\n"));
        game.set("Game", "helpPanel", panel);
        int page = game.getInt(panel, "pageHeight");
        game.press(GameRunner.FIRE);
        // One FIRE moves scrollOffset from 0 to exactly pageHeight.
        assertEquals(page, game.getInt(panel, "scrollOffset"));
        game.press(GameRunner.LEFT);
        // On this page LEFT pages up rather than moving a menu entry.
        assertEquals(0, game.getInt(panel, "scrollOffset"));
        game.press(GameRunner.SOFT_RIGHT);
        game.waitUntil("the menu again", 5, () -> game.getInt("Game", "screenId") == 0);
        // Back on the menu, the highlight stays on 5, the entry that opened the page.
        assertEquals(5, game.menuItem());

        game.selectMenuItem(6);
        game.waitUntil("the about page", 5, () -> game.getInt("Game", "screenId") == 2
                && game.get(game.get("Game", "helpPanel"), "lines") != null);
        assertEquals("关于游戏", ((String[]) game.get(game.get("Game", "helpPanel"), "lines"))[0]);
    }

    @Test
    public void soundStepsThroughItsLevelsAndIsKeptAcrossARestart() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
        game.selectMenuItem(7);
        game.waitFrames(2);
        // Items 8 to 11 are the sound levels.
        assertEquals("a first run starts silent", 8, game.menuItem());
        // Each FIRE moves item and volume together: 8 to 9 at 33, then 66 and 100, then 11 wraps
        // to 8 at 0, then 9 at 33 again.
        int[] items = {9, 10, 11, 8, 9};
        int[] volumes = {33, 66, 100, 0, 33};
        for (int i = 0; i < items.length; i++)
        {
            game.press(GameRunner.FIRE);
            assertEquals(items[i], game.menuItem());
            assertEquals(volumes[i], game.getInt("SoundPlayer", "volume"));
        }
        // Checked after the last step, when the volume is 33.
        assertNotNull("the menu music starts when the sound is turned on", game.get("SoundPlayer", "player"));
        game.press(GameRunner.SOFT_RIGHT);
        assertEquals(7, game.menuItem());

        // restart replaces the runner, so the 33 must come back from what the game stored.
        game = game.restart();
        game.toMainMenu();
        assertEquals(33, game.getInt("SoundPlayer", "volume"));
        game.selectMenuItem(7);
        game.waitFrames(2);
        // The sound menu opens on the item of the stored level.
        assertEquals(9, game.menuItem());
    }

    /**
     * Shared set-up for both exit tests. It waits for screen 6 with its transition finished, so
     * the first key press is acted on.
     */
    private void toExitScreen() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
        game.selectMenuItem(2);
        game.waitUntil("the exit screen", 5, () -> game.getInt("Game", "screenId") == 6 && game.getInt("Game", "transitionMode") == 0);
    }

    @Test
    public void exitAsksTwiceThenEndsTheMidlet() throws Exception
    {
        toExitScreen();
        game.press(GameRunner.SOFT_LEFT);
        assertTrue((Boolean) game.get("Game", "confirmedExit"));
        assertEquals(6, game.getInt("Game", "screenId"));
        // A key press alone, with no release, ends the MIDlet. The wait passes once the emulator's
        // current MIDlet is no longer this one.
        game.keyDown(GameRunner.SOFT_LEFT);
        game.waitUntil("the MIDlet to end", 5, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void exitSecondQuestionGoesBackToTheMenu() throws Exception
    {
        toExitScreen();
        // Kept so the wait below can see the exit screen object being replaced.
        Object exitScreen = game.screen();
        game.press(GameRunner.SOFT_RIGHT);
        // Compares screen objects instead of reading screenId, because the menu comes back as a
        // new screen object.
        game.waitUntil("a new menu screen", 10, () -> game.screen() != exitScreen);
        game.toMainMenu();
        assertEquals(0, game.getInt("Game", "screenId"));
        assertFalse((Boolean) game.get("Game", "confirmedExit"));
        assertEquals(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hidingShowsThePauseOverlayUntilAKey() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
        // instance is the Game canvas. Calling hideNotify then showNotify imitates the platform
        // hiding and showing it.
        Object canvas = game.get("Game", "instance");
        game.call(canvas, "hideNotify");
        game.call(canvas, "showNotify");
        game.waitFrames(2);
        assertTrue((Boolean) game.get("Game", "paused"));
        // Stored before the unpausing key so the test can show that key changed nothing.
        int item = game.menuItem();
        game.press(GameRunner.RIGHT);
        assertFalse((Boolean) game.get("Game", "paused"));
        assertEquals("the key that ends the pause does nothing else", item, game.menuItem());
        game.press(GameRunner.RIGHT);
        // Only the second RIGHT moves the highlight, from 3 to 7.
        assertEquals(7, game.menuItem());
    }
}
