/*
 * Checks the game's lower layers by calling its static methods and building sprites reflectively,
 * all inside one running game shared by every test. BeforeClass starts a new game on stage 0 and
 * pauses it, so the map and Board stay fixed while the tests add their own sprites. The tests
 * cover resource packs, the saved records, the key-to-mask table, hit tests from findHits, and map
 * collision from checkCollision.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked inside a running game held still on stage 0.
 */
public class RulesTest
{
    /**
     * Static so that BeforeClass and AfterClass can reach it. Every test shares this one game and
     * its stage 0 screen.
     */
    private static GameRunner game;
    private static Object screen;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameRunner.start();
        game.toMainMenu();
        screen = game.newGame();
        // Holds the game still: while paused the game screen neither moves nor draws new sprites.
        game.set("Game", "paused", true);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    private static Object sprite(int set, int x, int y) throws Exception
    {
        // create takes the sprite set, the feet position and a byte. The last argument is cast so
        // the reflective call matches.
        return game.call("AnimatedSprite", "create", set, x, y, (byte) 0);
    }

    private static Object[] sprites(Object... sprites) throws Exception
    {
        // findHits needs an array typed as AnimatedSprite[]. The Object varargs are copied into
        // one built with Array.newInstance, since a plain Object[] would not match.
        Object[] array = (Object[]) java.lang.reflect.Array.newInstance(game.type("AnimatedSprite"), sprites.length);
        System.arraycopy(sprites, 0, array, 0, sprites.length);
        return array;
    }

    @Test
    public void packsWrittenByTheBuildReadBackThroughTheLoaders() throws Exception
    {
        // menu.pak holds two entries, and the second is the label text in UTF-8, split on
        // newlines.
        byte[][] menu = (byte[][]) game.call("GameUtils", "loadResourcePack", "/menu.pak");
        assertEquals(2, menu.length);
        String[] labels = (String[]) game.call("GameUtils", "splitUtf8Bytes", menu[1], '\n');
        // A label's index is its menu id, so 3 is new game and 16 is back.
        assertEquals("menu ids 0..16", 17, labels.length);
        assertEquals("开始游戏", labels[3]);
        assertEquals("返回", labels[16]);

        // Read on its own, an entry skips those before it and loses the same shift.
        byte[][] dialogs = (byte[][]) game.call("GameUtils", "loadResourcePack", "/dialogSource.pak");
        assertArrayEquals(dialogs[2], (byte[]) game.call("GameUtils", "loadResourceEntry", "/dialogSource.pak", 2));

        // Loading this pack makes its images reachable by index. Image 0 is 120 by 3.
        game.call("GameUtils", "loadResourcePack", "/loading.pak");
        Object fill = game.call("GameUtils", "getImage", 0);
        assertEquals(120, game.call(fill, "getWidth"));
        assertEquals(3, game.call(fill, "getHeight"));
        game.call("GameUtils", "unloadResourcePack");

        try
        {
            // Reflection wraps the RuntimeException from a missing pack in an
            // InvocationTargetException.
            game.call("GameUtils", "loadResourcePack", "/missing.pak");
            fail("a missing pack throws");
        } catch (InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }

    @Test
    public void coreAndLevelRecordsSurviveSaveAndLoad() throws Exception
    {
        // Record 0 takes the core values and record 1 the level values. Each is saved, set back to
        // zero in memory, then loaded.
        game.call("Game", "setSaveInt", 0, 1234);
        ((byte[][]) game.get("Game", "bytes"))[0][0] = 2;
        ((String[][]) game.get("Game", "strings"))[0][5] = "名字";
        game.call("Game", "setLevelInt", 1, 7);
        game.call("Game", "saveData", 0);
        game.call("Game", "saveData", 1);

        game.call("Game", "setSaveInt", 0, 0);
        ((byte[][]) game.get("Game", "bytes"))[0][0] = 0;
        game.call("Game", "setLevelInt", 1, 0);
        // loadData gives true when the record is found.
        assertTrue((Boolean) game.call("Game", "loadData", 0));
        assertTrue((Boolean) game.call("Game", "loadData", 1));
        assertEquals(1234, game.call("Game", "getSaveInt", 0));
        assertEquals(2, ((byte[][]) game.get("Game", "bytes"))[0][0]);
        assertEquals("名字", ((String[][]) game.get("Game", "strings"))[0][5]);
        assertEquals(7, game.call("Game", "getLevelInt", 1));

        // Clearing the level record hides "continue" again, and is written at once.
        game.call("Game", "clearData", 1);
        game.call("Game", "setLevelInt", 1, 9);
        game.call("Game", "loadData", 1);
        // The 9 set after clearing does not survive the load; -1 comes back from the cleared
        // record.
        assertEquals(-1, game.call("Game", "getLevelInt", 1));

        // Writing a record past the end keeps the others and leaves the gap empty.
        byte[] core = (byte[]) game.call("GameUtils", "readRecord", 0);
        // Writes index 4 while nothing exists at 3, which then reads as null.
        game.call("GameUtils", "writeRecord", 4, new byte[] {5, 6});
        assertArrayEquals(core, (byte[]) game.call("GameUtils", "readRecord", 0));
        assertNull(game.call("GameUtils", "readRecord", 3));
        assertArrayEquals(new byte[] {5, 6}, (byte[]) game.call("GameUtils", "readRecord", 4));
        // A later write keeps the empty gap and every other record.
        game.call("GameUtils", "writeRecord", 4, new byte[] {7});
        assertArrayEquals(core, (byte[]) game.call("GameUtils", "readRecord", 0));
        assertArrayEquals(new byte[] {7}, (byte[]) game.call("GameUtils", "readRecord", 4));
        // An index well past the last record also reads as null.
        assertNull(game.call("GameUtils", "readRecord", 9));
    }

    private static int flag(int key) throws Exception
    {
        return (Integer) game.call("Game", "keyToFlag", key);
    }

    @Test
    public void keysMapToTheMasksThePlayTests() throws Exception
    {
        // The masks the play tests rely on, as the game's key table gives them.
        int up = 4100, down = 8448, left = 16400, right = 32832, attack = 262176, shot = 128, softLeft = 65536, softRight = 131072;
        int[][] keys = {
            {GameRunner.UP, up}, {'2', up}, {GameRunner.DOWN, down}, {'8', down},
            {GameRunner.LEFT, left}, {'4', left}, {GameRunner.RIGHT, right}, {'6', right},
            {GameRunner.FIRE, attack}, {'5', attack}, {'7', shot},
            {GameRunner.SOFT_LEFT, softLeft}, {GameRunner.SOFT_RIGHT, softRight},
        };
        int all = up | down | left | right | attack | shot | softLeft | softRight;
        for (int[] key : keys)
        {
            assertTrue("key " + key[0], (flag(key[0]) & key[1]) != 0);
            // flag & key[1] must equal flag & all, so the key sets no bit of any other listed
            // mask.
            assertEquals("key " + key[0] + " hits one mask only", key[1] & flag(key[0]), all & flag(key[0]));
        }
        assertEquals("an unknown key matches nothing", 0, flag('a') & all);
        // Compared against the full flag, not masked with all.
        assertEquals("-8 sets two bits", 67108864 | 2097152, flag(-8));
    }

    @Test
    public void findHitsReturnsTheOverlappingTargetsInOrder() throws Exception
    {
        // The player's body is 16 wide and 30 high above its feet; a coin 12 wide and 12 high.
        Object player = sprite(3, 100, 272);
        // Cases in order: x 114 only touches the body's edge, x 104 overlaps it, y 230 sits above
        // it, and the hidden coin would overlap.
        Object touching = sprite(9, 114, 272);
        Object inside = sprite(9, 104, 272);
        Object above = sprite(9, 100, 230);
        Object hidden = sprite(9, 96, 260);
        game.set(hidden, "visible", false);
        // Hit indices follow the array order: 1 for inside and 3 for hidden. Touching (0) and
        // above (2) are left out.
        byte[] hits = (byte[]) game.call("Board", "findHits", player, 1, sprites(touching, inside, above, hidden), 1, false);
        assertArrayEquals("an edge that only touches is no hit; a hidden target is", new byte[] {1, 3}, hits);

        // The attack box lies in front of the player, and turns with it.
        Object front = sprite(9, 120, 272);
        Object behind = sprite(9, 80, 272);
        // Box 2 is the attack box. Facing right, it reaches front (index 0) at x 120 but not
        // behind at x 80.
        assertArrayEquals(new byte[] {0}, (byte[]) game.call("Board", "findHits", player, 2, sprites(front, behind), 1, false));
        // toggleFlip(1) turns the player, so behind (index 1) is hit and front is not.
        game.call(player, "toggleFlip", 1);
        assertArrayEquals(new byte[] {1}, (byte[]) game.call("Board", "findHits", player, 2, sprites(front, behind), 1, false));
    }

    private static Object moved(int x, int y, int stepX, int stepY, int[] layers) throws Exception
    {
        // Gives a player-set sprite a step and lets the stage 0 level resolve it against the map,
        // plus the listed Board layers when given. Returns the sprite for assertAt.
        Object sprite = sprite(3, x, y);
        game.set(sprite, "stepX", stepX);
        game.set(sprite, "stepY", stepY);
        game.call(game.get(screen, "level"), "checkCollision", sprite, layers);
        return sprite;
    }

    private static void assertAt(Object sprite, int x, int y, int stepX, int stepY) throws Exception
    {
        assertEquals(x, game.getInt(sprite, "posX"));
        assertEquals(y, game.getInt(sprite, "posY"));
        assertEquals(stepX, game.getInt(sprite, "stepX"));
        assertEquals(stepY, game.getInt(sprite, "stepY"));
    }

    @Test
    public void cameraMovesSpritesAgainstTheStage0Map() throws Exception
    {
        // Ground from y 272 down except the pit at x 320..367; a brick ledge at y 224..239, x 480..543.
        assertAt(moved(100, 250, 2, 30, null), 102, 272, 2, 0);
        // Over the pit there is no ground, so the fall of 3 goes through.
        assertAt(moved(344, 272, 0, 3, null), 344, 275, 0, 3);
        // A step of -20 from x 10 stops at 8, and stepX is cleared.
        assertAt(moved(10, 272, -20, 0, null), 8, 272, 0, 0);
        // A step of 10 from x 470 runs into the ledge at 480, so the sprite stops at 472 and keeps
        // its height.
        assertAt(moved(470, 250, 10, 0, null), 472, 250, 0, 0);
        // A sprite that starts inside the ground is put back on top at 272.
        assertAt(moved(500, 300, 0, 0, null), 500, 272, 0, 0);
        // Rising into the ledge stops at its underside even from a step longer than a tile.
        assertAt(moved(500, 272, 0, -40, null), 500, 270, 0, 0);

        // Falling onto a sprite of a given layer lands on its top, 48 above its feet.
        Object[][] board = (Object[][]) game.get("Board", "actors");
        Object stand = sprite(69, 200, 272);
        // A set 69 sprite with its feet at 272 is added to layer 12 for the two checks below.
        game.call("Board", "addSprite", 12, stand);
        try
        {
            // With layer 12 listed, a fall from y 200 lands at 224, the sprite's top.
            assertAt(moved(205, 200, 0, 30, new int[] {12}), 205, 224, 0, 0);
            // Without the layer list, the same fall goes through and keeps stepY 30.
            assertAt(moved(205, 200, 0, 30, null), 205, 230, 0, 30);
        } finally
        {
            // Removed in finally so the shared board is restored even when an assertion fails. The
            // check below confirms layer 12 is empty.
            game.call("Board", "removeSprite", 12, 0);
        }
        assertEquals(0, board[12].length);
    }
}
