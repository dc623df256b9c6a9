/*
 * Plays the game from the main menu through GameRunner, with a fresh game started by the Before
 * method for each test. The tests cover walking, combat, dialogs, stage changes, the paywall
 * before stage 3, death and revive, the pause menu and save slots. Play state is read through
 * game.state(), the stage through game.stage(), and the rest from fields of the GameScreen kept in
 * screen and of its player sprite. Many tests skip the walking: they place the player with
 * putPlayer or call GameScreen methods such as setStage, applyActions, applyDamage or saveGame,
 * then wait for the state the game reaches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of play, run in the host from the main menu as a player reaches them.
 */
public class PlayTest
{
    private GameRunner game;
    /**
     * Set from newGame or inPlay. toStage sets it again after every stage change, so the helpers
     * always read the current screen.
     */
    private Object screen;

    @Before
    public void start() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
    }

    @After
    public void stop() throws Exception
    {
        game.stop();
    }

    private Object player() throws Exception
    {
        // Read fresh on every call instead of being cached.
        return game.get(screen, "player");
    }

    private int x() throws Exception
    {
        // posX and posY give the feet. On stage 0 the ground is at y 272.
        return game.getInt(player(), "posX");
    }

    private int y() throws Exception
    {
        return game.getInt(player(), "posY");
    }

    // Sends the running game to a stage the way its stage exits do.
    private void toStage(int stage) throws Exception
    {
        // setStage takes a byte, so the int is narrowed first; otherwise the reflective lookup
        // would not match the method.
        game.call(screen, "setStage", (byte) stage);
        // Allows up to 20 for the stage to load, then inPlay waits for play and returns the
        // screen.
        game.waitUntil("stage " + stage, 20, () -> game.stage() == stage);
        screen = game.inPlay();
    }

    @Test
    public void newGameShowsTheIntroThenStage0AtTheMapStart() throws Exception
    {
        game.selectMenuItem(3);
        // State 16 is the intro dialog that a new game shows first.
        game.waitUntil("the intro", 20, () -> game.on("GameScreen") && game.state() == 16);
        screen = game.screen();
        assertEquals("很久以前，城市陷入了混乱。", ((String[]) game.get(game.get(screen, "dialogText"), "lines"))[0]);
        // SOFT_RIGHT skips the intro and goes straight into play.
        game.press(GameRunner.SOFT_RIGHT);
        game.inPlay();
        assertEquals(0, game.stage());
        // Stage 0 starts at x 40, on the ground at y 272, with no vertical step.
        assertEquals(40, x());
        assertEquals(272, y());
        assertEquals(0, game.getInt(player(), "stepY"));
    }

    @Test
    public void playerWalksJumpsPicksUpCoinsAndShoots() throws Exception
    {
        // newGame takes the game through the intro into play and returns the GameScreen.
        screen = game.newGame();
        // Twelve frames of RIGHT from x 40 take the player past the coin at x 100. The money total
        // is a static field of GameScreen.
        game.hold(GameRunner.RIGHT, 12);
        assertTrue("walking moves right", x() > 90);
        assertEquals("the coin at x 100 was taken", 50, game.getInt("GameScreen", "money"));

        // UP is held for four frames, then released. The jump must rise more than 30 above the
        // ground.
        game.keyDown(GameRunner.UP);
        game.waitFrames(4);
        game.keyUp(GameRunner.UP);
        assertTrue("a jump goes up", y() < 272 - 30);
        // Landing means y is back at 272 and stepY is reset to 0.
        game.waitUntil("the landing", 5, () -> y() == 272 && game.getInt(player(), "stepY") == 0);

        // '7' is the shot key. Energy goes from 300 to 290.
        game.press('7');
        assertEquals("a shot costs 10 energy", 290, game.getInt("GameScreen", "curEnergy"));
        // Layer 4 holds the player's shots, and this shot uses sprite set 6.
        Object[] shots = game.layer(4);
        assertEquals(1, shots.length);
        assertEquals(6, game.getInt(shots[0], "spriteSet"));

        // A drop still falling drifts toward the player.
        int from = x() + 60;
        // Spawns a set 9 sprite 60 to the right of the player at height 200. It goes into layer 2,
        // so the newest entry is the last one.
        game.call(screen, "spawnProjectileDefault", 9, from, 200, 0);
        Object[] drops = game.layer(2);
        Object drop = drops[drops.length - 1];
        game.waitFrames(3);
        // Three frames later its x is left of where it started, toward the player.
        assertTrue(game.getInt(drop, "posX") < from);
    }

    @Test
    public void attacksLowerAnEnemysHealthUntilItDies() throws Exception
    {
        screen = game.newGame();
        toStage(1);
        Object enemy = game.layer(5)[0];
        // shortData is held by reference, so stats[8], the health, shows each hit without the
        // field being read again.
        short[] stats = (short[]) game.get(enemy, "shortData");
        int health = stats[8];
        boolean hurt = false;
        // Allows at most 40 swings and stops early once layer 5 is empty.
        for (int i = 0; i < 40 && game.layer(5).length > 0; i++)
        {
            // Keeps the player just left of the enemy, facing it, and swings.
            game.putPlayer(screen, game.getInt(enemy, "posX") - 28);
            // Clearing both flip fields turns the player to face right, toward the enemy.
            game.set(player(), "flipBits", (byte) 0);
            game.set(player(), "flipX", false);
            game.hold(GameRunner.FIRE, 4);
            game.waitFrames(2);
            // Records whether any swing took health below its first value.
            hurt |= stats[8] < health;
        }
        assertTrue("a hit lowers the enemy's health", hurt);
        assertEquals("the enemy died and left the board", 0, game.layer(5).length);
        // Read from the array kept earlier, because the enemy has left the board by now.
        assertTrue(stats[8] <= 0);
    }

    @Test
    public void knockedDownEnemyGetsUpAgain() throws Exception
    {
        screen = game.newGame();
        toStage(1);
        Object enemy = game.layer(5)[0];
        // Standing 100 away keeps the player out of reach, so only the prompted move changes the
        // enemy's sequence.
        game.putPlayer(screen, game.getInt(enemy, "posX") - 100);
        // A prompted move's hit knocks the enemy down (sequence 3); at its last frame it stands again.
        game.call(screen, "applyActions", enemy, 3, 0, 0);
        game.waitUntil("the enemy to stand", 5, () -> game.getInt(enemy, "sequence") != 3);
    }

    @Test
    public void dialogShowsItsLinesThenPlayGoesOn() throws Exception
    {
        screen = game.newGame();
        toStage(2);
        // equals(true) also passes when the field is null or false.
        assertFalse(game.get(screen, "canFire").equals(true));
        // From x 860, walking right reaches the dialog trigger. State 8 is the dialog.
        game.putPlayer(screen, 860);
        game.keyDown(GameRunner.RIGHT);
        game.waitUntil("the dialog", 10, () -> game.state() == 8);
        game.keyUp(GameRunner.RIGHT);
        // Two frames let the dialog load its lines before they are read.
        game.waitFrames(2);
        // labels2 holds the three raw lines. The shown text drops the middle field and joins the
        // first and last parts with a full-width colon.
        String[] lines = (String[]) game.get(screen, "labels2");
        assertEquals(3, lines.length);
        assertEquals("凯恩:0:前面的敌人更多了。", lines[0]);
        assertEquals("凯恩：前面的敌人更多了。", ((String[]) game.get(game.get(screen, "currentScreen"), "lines"))[0]);
        // Each FIRE moves dialogLine on by one, so three presses pass all three lines.
        game.press(GameRunner.FIRE);
        assertEquals(1, game.getInt(screen, "dialogLine"));
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE);
        game.inPlay();
        assertEquals(2, game.stage());
        assertEquals("this dialog opens the special move", true, game.get(screen, "canFire"));
    }

    @Test
    public void stageExitsLeadFromStage0To1To2() throws Exception
    {
        screen = game.newGame();
        // exitStage takes the player out through the stage's exit and returns the new screen. Each
        // new stage starts at x 40.
        screen = game.exitStage(screen);
        assertEquals(1, game.stage());
        assertEquals(40, x());
        screen = game.exitStage(screen);
        assertEquals(2, game.stage());
    }

    @Test
    public void paywallUnpaidGoesBackToTheMainMenu() throws Exception
    {
        screen = game.newGame();
        toStage(2);
        // Called directly rather than through toStage, because when the game is unpaid stage 3
        // never loads and the wait in toStage would not pass.
        game.call(screen, "setStage", (byte) 3);
        game.waitUntil("the menu", 20, () -> game.on("MenuScreen"));
        // After the unpaid paywall, the stage reads 0 again.
        assertEquals(0, game.stage());
    }

    @Test
    public void paywallPaidLoadsStage3() throws Exception
    {
        // Set before newGame, so the paywall treats the game as paid when stage 3 is asked for.
        game.call("Unlocker", "setPaidForTest", true);
        screen = game.newGame();
        toStage(2);
        toStage(3);
        assertEquals(3, game.stage());
        assertEquals(40, x());
    }

    @Test
    public void pitFallGivesTheReviveCountdownAndRevivingRestoresHealth() throws Exception
    {
        screen = game.newGame();
        // Health is first set to 100, so the revive's 1500 is clearly a reset.
        game.set("GameScreen", "curHealth", (short) 100);
        // x 344 lies in the pit at 320 to 367 that RulesTest checks. The player falls in, and
        // state 2 is the revive countdown.
        game.putPlayer(screen, 344);
        game.waitUntil("the revive countdown", 10, () -> game.state() == 2);
        // The countdown starts at 9 in menuTimer.
        assertEquals(9, game.getInt(screen, "menuTimer"));
        game.press(GameRunner.FIRE);
        game.waitUntil("play", 5, () -> game.state() == 1);
        assertEquals(1500, game.getInt("GameScreen", "curHealth"));
        // Layer 3 holds the player, and reviving puts the sprite back there.
        assertTrue("the player is back on the board", Arrays.asList(game.layer(3)).contains(player()));
        game.waitUntil("the player on the ground", 5, () -> y() == 272);
        int before = x();
        game.hold(GameRunner.RIGHT, 4);
        assertTrue("the player walks", x() > before);
    }

    @Test
    public void countdownRunningOutIsGameOverAndAKeyReturnsToTheMenu() throws Exception
    {
        screen = game.newGame();
        game.putPlayer(screen, 344);
        game.waitUntil("the revive countdown", 10, () -> game.state() == 2);
        // Setting menuTimer to 0 ends the countdown at once instead of waiting it out.
        game.set(screen, "menuTimer", 0);
        game.waitUntil("game over", 10, () -> game.state() == 7);
        // FIRE is pressed at every check until the menu appears. A null screen also ends the wait.
        game.waitUntil("the menu", 20, () -> {
            game.press(GameRunner.FIRE);
            return game.screen() == null || game.screen().getClass().getName().equals("MenuScreen");
        });
    }

    @Test
    public void healthAtZeroIsGameOver() throws Exception
    {
        screen = game.newGame();
        game.set("GameScreen", "curHealth", (short) 10);
        // Deals 50 damage to the player directly, more than its 10 health.
        game.call(screen, "applyDamage", player(), player(), (short) 50);
        assertEquals("the death", 9, game.getInt(player(), "sequence"));
        game.waitUntil("game over", 10, () -> game.state() == 7);
    }

    @Test
    public void pauseMenuOpensResumesAndReturnsToTheMainMenu() throws Exception
    {
        screen = game.newGame();
        // SOFT_LEFT opens the pause menu. menuItems becomes non-null, with entry 0 highlighted.
        game.press(GameRunner.SOFT_LEFT);
        assertNotNull(game.get("Game", "menuItems"));
        assertEquals(0, game.menuItem());
        game.hold(GameRunner.RIGHT, 4);
        // Four frames of RIGHT leave x at 40 while the menu is open.
        assertEquals("the game stands still under the menu", 40, x());
        game.press(GameRunner.SOFT_RIGHT);
        // SOFT_RIGHT closes the menu, and menuItems is null again.
        assertNull(game.get("Game", "menuItems"));
        game.hold(GameRunner.RIGHT, 4);
        assertTrue(x() > 40);

        // The return question waits: back goes on playing, confirm goes to the main menu.
        game.press(GameRunner.SOFT_LEFT);
        // Entry 1 opens screen 7, the return question, while GameScreen stays current.
        game.selectMenuItem(1);
        game.waitFrames(3);
        assertEquals(7, game.getInt("Game", "screenId"));
        assertTrue(game.on("GameScreen"));
        // SOFT_RIGHT answers back: the question closes and play goes on.
        game.press(GameRunner.SOFT_RIGHT);
        assertNull(game.get("Game", "menuItems"));
        game.press(GameRunner.SOFT_LEFT);
        game.selectMenuItem(1);
        // FIRE answers confirm, and the game leaves play for the main menu.
        game.press(GameRunner.FIRE);
        game.waitUntil("the menu", 20, () -> game.on("MenuScreen"));
    }

    @Test
    public void saveAtTheSavePointFillsASlotAndOffersContinue() throws Exception
    {
        screen = game.newGame();
        toStage(2);
        // x 120 on stage 2 reaches the save point. State 12 is the save prompt.
        game.putPlayer(screen, 120);
        game.waitUntil("the save prompt", 10, () -> game.state() == 12);
        // The first SOFT_LEFT opens the slot list (state 17). The second saves into the
        // highlighted first slot.
        game.press(GameRunner.SOFT_LEFT);
        assertEquals("the slot list", 17, game.state());
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil("the save", 10, () -> game.state() == 14);
        // enabled marks the filled slots, and slotStages[0] records stage 2.
        assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) game.get("GameScreen", "enabled"));
        assertEquals(2, ((byte[]) game.get("GameScreen", "slotStages"))[0]);

        // A second save in the same slot asks before it overwrites.
        game.waitUntil("play", 10, () -> game.state() == 1);
        // cooldown2 is zeroed so the save point prompts again without waiting.
        game.set(screen, "cooldown2", (short) 0);
        game.waitUntil("the save prompt", 10, () -> game.state() == 12);
        game.press(GameRunner.SOFT_LEFT);
        game.press(GameRunner.SOFT_LEFT);
        // Because the slot is now filled, the same two presses reach the overwrite prompt, state
        // 18.
        assertEquals("the overwrite prompt", 18, game.state());
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil("the save", 10, () -> game.state() == 14);
        assertTrue(((boolean[]) game.get("GameScreen", "enabled"))[0]);

        game.waitUntil("play", 10, () -> game.state() == 1);
        game.press(GameRunner.SOFT_LEFT);
        game.selectMenuItem(1);
        game.press(GameRunner.FIRE);
        game.toMainMenu();
        // With a slot filled, continue (4) heads the list in front of the five first-run items.
        assertArrayEquals(new byte[] {4, 3, 7, 5, 6, 2}, ((byte[][]) game.get("Game", "menuItems"))[0]);
    }

    @Test
    public void continueLoadsASlotAtItsStageAndPlaceAndDeleteEmptiesIt() throws Exception
    {
        screen = game.newGame();
        toStage(2);
        game.putPlayer(screen, 300);
        // Saving with 3 fills the second slot, as the enabled array read after the restart shows.
        game.call(screen, "saveGame", (byte) 3);
        game.waitUntil("the save", 10, () -> game.state() == 14);
        game.waitUntil("play", 10, () -> game.state() == 1);
        game.press(GameRunner.SOFT_LEFT);
        game.selectMenuItem(1);
        game.press(GameRunner.FIRE);
        // The restart makes the slot list come from storage.
        game = game.restart();
        game.toMainMenu();

        game.selectMenuItem(4);
        game.waitUntil("the slot list", 5, () -> game.state() == 4);
        assertArrayEquals(new boolean[] {false, true, false}, (boolean[]) game.get("GameScreen", "enabled"));
        // DOWN moves from slot 0 to slot 1, the filled one.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitUntil("play", 20, () -> game.on("GameScreen") && game.state() == 1);
        screen = game.screen();
        assertEquals(2, game.stage());
        // A save keeps x + 50; the player stands on the ground there.
        assertEquals(350, x());
        game.waitUntil("the ground", 5, () -> y() == 272);

        game.press(GameRunner.SOFT_LEFT);
        game.selectMenuItem(1);
        game.press(GameRunner.FIRE);
        game.toMainMenu();
        game.selectMenuItem(4);
        game.waitUntil("the slot list", 5, () -> game.state() == 4);
        game.press(GameRunner.DOWN);
        // '0' on a slot asks whether to delete it (state 5).
        game.press('0');
        assertEquals("the delete question", 5, game.state());
        // SOFT_LEFT confirms. Every slot is then empty and the list (state 4) stays open.
        game.press(GameRunner.SOFT_LEFT);
        assertArrayEquals(new boolean[] {false, false, false}, (boolean[]) game.get("GameScreen", "enabled"));
        assertEquals(4, game.state());
    }
}
