/*
 * Runs the in-game screen of a side-scrolling action game: it builds a stage from the level's
 * entries, advances every sprite layer once per frame, paints the world, HUD and overlays, and
 * keeps three save slots in a record store. onEnter reacts to a new Game.screenState, enterScene
 * loads assets and spawns sprites, gameLoop does each frame's work by screenState, and drawFrame
 * paints by the same state; the saving state 13 starts its work from paint. Sprites live in the
 * Board.actors layers, and updateMain visits them in a fixed order. Every contact goes through
 * attackNearby, which branches on the sprite sets of both sides. Health, energy, money, stage and
 * the save-slot tables are static, so they outlive a GameScreen, and keepStats decides whether
 * resetStats wipes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Behaviour is keyed on spriteSet ids, which index resourceNames, frameTable and actionTable and
 * also appear in the switch statements of the update methods and attackNearby. A new sprite set
 * therefore has to be added to the tables and to each switch that should react to it.
 */
public final class GameScreen implements Updatable,
        GameResources, Controllable {
    /**
     * Replaced by a new Camera on every enterScene. Its entries list is consumed by
     * processAllEvents, and the same object supplies tile collision, the minimap tiles and the map
     * height that drawFrame uses to place the background.
     */
    public Camera level;
    public Board board;
    /**
     * The layer 3 sprite driven by input. enterScene always leaves one in place, creating a
     * default at (30, 30) when the level has no player entry; createPlayer and respawnPlayer
     * replace the reference.
     */
    public AnimatedSprite player;
    /**
     * Frames counted after the death animation reaches its last frame; updateAnim moves on to
     * state 7 once it passes 10.
     */
    private byte counter;
    public static final int originY = Game.originY;
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;
    /**
     * Current stage, shared by all instances and written by loadSave; setStage accepts only values
     * below 20.
     */
    public static byte stage;
    /**
     * Lower bound for setStage, which only moves to a stage greater than this. resetStats sets it
     * to 0 and loadSave to the loaded stage, so after a load earlier stages cannot be entered
     * through setStage.
     */
    private static byte gameState;
    /**
     * Set when a set 38 sprite finishes dying; updateTimers then counts winDelay and switches to
     * the ending state 6.
     */
    private boolean gameWon;
    private byte winDelay;
    private Grid gameUiImages;
    private Grid background;
    private Grid coinIcon;
    private AnimatedSprite cursorSprite;
    private ScrollText dialogText;
    /**
     * Gates the special move in handleKeys. enterScene sets it false for stages 0 to 2 and true
     * from stage 3 on, and a dialog trigger with extra 1 turns it on.
     */
    private boolean canFire;
    /**
     * Background scroll offsets kept between minus and plus one screen width by updateScroll;
     * lastCameraX holds the camera x seen on the previous call, so only camera motion moves them.
     */
    private int offsetX;
    private int offsetY;
    private int lastCameraX;
    /**
     * Both tables are indexed [spriteSet][sequence]; the constructor fills only the sets that use
     * them.
     */
    public int[][][] actionTable;
    public final int[][][] frameTable;
    /**
     * While true, updateLetterbox grows the black bars. respawnPlayer and the camera pans in
     * updateCameraMove clear it again.
     */
    private boolean gameOver;
    /**
     * Countdown shown by drawResumeHint in state 2. onEnter sets it to 9 and gameLoop lowers it
     * every 20 ticks, testing the value before the decrement.
     */
    private int menuTimer;
    /**
     * Status text for the purchase states 20, 21 and 25 to 27. The static block leaves it null,
     * and every use here checks for null first.
     */
    public static ScrollText audio;
    /**
     * Text box of the dialog state 8, built in onEnter and dropped by gameLoop after the
     * conversation's last entry.
     */
    public ScrollText currentScreen;
    /**
     * Pack entry dialogIndex + 1 holds the conversation to load. spawnDialogTrigger overwrites
     * dialogIndex, so the last dialog entry processed for a stage decides it; dialogLine is the
     * position inside labels2.
     */
    public short dialogIndex;
    public short dialogLine;
    /**
     * Raw dialog entries split on newline; parseLabel turns each into the five fields onEnter
     * expects.
     */
    public String[] labels2;
    public Grid dialogImages;
    public static final int DIALOG_WIDTH = GameScreen.screenWidth - 20;
    /**
     * Player position read by loadSave. enterScene applies it only while fromSave is true, and
     * setStage clears fromSave, so a normal stage change uses the level's own spawn point.
     */
    private static int savedX;
    private static int savedY;
    public static boolean fromSave;
    /**
     * Time window of the combo prompt, set to 40. While the prompt is open in state 1 both
     * updateTimers and updateMain lower it, so the window lasts about 20 frames.
     */
    private int cooldown;
    /**
     * While true, updateMain skips every layer update and only waits for the prompted key.
     */
    private boolean promptActive;
    /**
     * This frame's input direction, each -1, 0 or 1. updatePlayer sets it in state 1 and zeroes it
     * otherwise; updateMechanism and the continue path in gameLoop reuse the last values.
     */
    private int moveX;
    private int moveY;
    /**
     * Selects the respawn camera path in updateCameraMove. handleDeath and the purchased revive
     * set it; respawnPlayer clears it.
     */
    private boolean respawning;
    private boolean specialHitDone;
    private boolean deathPending;
    /**
     * Result of the combo finisher's hit on frame 9 of sequence 12; the prompt can only open after
     * such a hit.
     */
    private boolean active;
    /**
     * Key the prompt asks for, 1 to 3. updateMain matches it against key masks 2, 4 and 8, and the
     * cursor sprite shows it as sequence promptKey - 1.
     */
    private byte promptKey;
    /**
     * Raised once per gameLoop call; it paces the memory check, the blinking, the screen flash and
     * the flame trap.
     */
    public int frameCount;
    /**
     * Frames left before another shot; each shot sets 10 and updateTimers counts it down.
     */
    private byte hitCooldown;
    /**
     * Allows a single double jump started from a fall; idle and walk clear it.
     */
    private boolean grabbed;
    private static short curHealth; // 当前生命值
    private static short curEnergy; // 科技值
    private static short money; // 金币数量
    /**
     * Walking speed in pixels per frame: 6 by default, raised by addSpeed for 200 frames.
     */
    private int walkSpeed;
    /**
     * Player stats set by resetStats on every scene entry. maxEnergy also scales the energy bar
     * and sets the special move cost, maxEnergy / 6, which is 50 at 300.
     */
    private short maxHealth;
    private short maxEnergy;
    private short attackMin;
    private short attackMax;
    /**
     * Percent chance of a doubled hit: resolveAttack doubles damage when randomInt(1, 100) is at
     * most this, 12 by default.
     */
    private short critChance;
    /**
     * Damage removed from each hit while guarding (frames 3 and 4 of sequence 19), 20 by default:
     * a 90 hit becomes 70 and a 15 hit becomes 0.
     */
    private short ammoMax;
    private short shieldStep;
    /**
     * Damage of the special sequence 18, rolled as randomInt(75, 110) * 7, so 525 to 770 if both
     * bounds are inclusive.
     */
    private short energyBonus;
    /**
     * While false, the next resetStats wipes stage, health, energy and money. loadSave sets it,
     * and the game-over paths clear it.
     */
    public static boolean keepStats;
    /**
     * Frames left on the speed buff; attackTimer is the same for the attack buff, and both restore
     * base values when they reach 0.
     */
    private int speedTimer;
    private int attackTimer; // 状态计时器
    private byte downKeyCode;
    private byte[] specialKeys; // 招式按键序列
    /**
     * Number of confirmed sends counted in states 20 and 21; heartbeat is the number needed to
     * finish.
     */
    public static int score;
    public static int heartbeat;
    /**
     * Whether each of the three save slots holds data. loadSaveFlags, deleteSave and saveGame keep
     * it in step with record 1.
     */
    public static boolean[] enabled = new boolean[3];
    /**
     * Stage stored in each slot, -1 once a slot is deleted; the slot picker prints it.
     */
    public static byte[] slotStages = new byte[3];
    /**
     * Lets the state 13 paint start only one save thread; state 12 clears it before the slot
     * picker opens.
     */
    private boolean saveStarted;
    /**
     * Frames spent in the result states 14 and 15; past 20, gameLoop resumes play.
     */
    private byte lastAction;
    /**
     * Set to 100 frames after a save point opens the save prompt. While positive, save points
     * neither animate nor count contacts.
     */
    private short cooldown2;
    /**
     * Slot picker images, loaded on the first paint of state 17 and set to null once a slot is
     * chosen so the next visit reloads them.
     */
    private Grid overlay;
    /**
     * Chosen slot 0 to 2; the record written is saveCursor + 2.
     */
    private byte saveCursor;
	/**
	 * Death point. updateCameraMove compares deathX with startX to tell from which side the camera
	 * comes back.
	 */
	private int deathX;
	private int deathY;
	private int counter2;
	/**
	 * Summon sprites kept across frames by updateSummon and updateEffectSprite and tested by
	 * drawFrame for the screen flash; both references are cleared together when the summon ends.
	 */
	private AnimatedSprite door;
	private AnimatedSprite boss;
	/**
	 * Each allows one shot of its kind at a time: set 33 uses jumpLocked for shot 43, set 34
	 * fireLocked for shot 45, set 35 dashLocked for shot 46. A lock is released when its shot
	 * leaves the view, lands, or hits the player.
	 */
	private boolean jumpLocked;
	private boolean fireLocked;
	private boolean dashLocked;
	/**
	 * Frames a dying boss (set 36 to 38) is held at frame 0 before its death completes.
	 * resolveAttack sets 20, and all bosses share this one counter.
	 */
	private byte pauseTicks;
	private int cycleCounter;
	/**
	 * Numerator of every difficulty scale, applied as value * difficulty2 / 2: at 2 the values
	 * stay as written, at 3 a health of 800 becomes 1200.
	 */
	public static byte difficulty2 = 2;
    public static final int originX = Game.originX;
    public static final int NUM_ROWS;
    /**
     * Height in pixels of each black bar, from 0 to 40.
     */
    private int letterboxHeight;
    /**
     * Spawn point copied from the level's player entry; it keeps its previous values, 0 and 0 at
     * first, when there is none. Continues and the respawn camera use it.
     */
    private int startX;
    private int startY;
    /**
     * Values read by updateCameraMove: bits 2 and 4 of health pick a pan direction, armor is the
     * moving camera target x, coins its y, and bits of ammo decide when the pan ends.
     */
    private int ammo;
    private int health;
    private int armor;
    private int coins;
    /**
     * Frames a rising shot 45 waits above the screen before it drops at dropX, the player x
     * recorded when it was fired.
     */
    private byte countdown;
    private int dropX;
    public short bonusCount;
    /**
     * Counts frames of contact with a save point; the sixth frame opens the save prompt and resets
     * the count.
     */
    private byte savePointHits;
   /**
    * Width of the minimap box, a third of the screen: 80 on a 240 wide screen.
    */
   public final static int SMALL_AREA = screenWidth / 3;
   /**
    * Capacity of the damage-number arrays below; addEffect drops a number when every slot is busy,
    * and effectType 0 marks a free slot.
    */
   private byte effectSlots;
   private int[] effectX;
   private int[] effectY;
   private short[] effectValue;
   private byte[] effectType;
   private byte[] effectLife;
   /**
    * Digit images for damage numbers: damageDigits, from number1.pak, draws critical hits (kind
    * 2); comboDigits, from number2.pak, draws normal hits (kind 1).
    */
   private Grid damageDigits;
   private Grid comboDigits;
   /**
    * Five popup rows indexed by kind - 1: the text, the paints left (dataBuffer), x (indexA) and y
    * (indexB).
    */
   private String[] labels;
   private byte[] dataBuffer;
   private int[] indexA;
   private int[] indexB;
   /**
    * Extra text drawn above the failure notice in state 15; null leaves only the notice.
    */
   private String message;

    // Frame rules of each sequence, read by applyFrameFlags: {flags, next}. Flag 1 chains to
    // sequence next on the last frame, 16 on frame 0; 2 advances the frame and stops on the
    // last one, 4 cycles.
    private static final int[][] PLAYER_FRAMES =
    {
        {4}, {4}, {2}, {2}, {2},        // 0 idle, 1 walk, 2 jump, 3 fall, 4 double jump
        {4}, {3, 0}, {3, 0}, {3, 0},    // 5 glide, 6 glide landing, 7 landing, 8 hurt
        {2},                            // 9 death
        {3, 0}, {3, 0}, {3, 0},         // 10..12 combo
        {3, 0}, {3, 0}, {3, 0},         // 13..15 prompted moves
        {2}, {4}, {4}, {2},             // 16 shot, 17 and 18 specials, 19 guard
    };
    /**
     * Enemy frame rules in the PLAYER_FRAMES format, shared by every set from 28 to 38. Idle has
     * flags 5, that is 1 and 4, so it cycles and switches to walk on its last frame; rows with
     * flags 3, that is 1 and 2, play once and then return to idle.
     */
    private static final int[][] ENEMY_FRAMES =
    {
        {5, 1}, {4}, {2}, {2}, {2},     // 0 idle (then walk), 1 walk, 2 hit, 3 knock-down, 4 death
        {3, 0}, {3, 0}, {3, 0},         // 5 block, 6 attack, 7 boss follow-up
    };
    // Moves set by applyActions when a sequence starts: {flags, values...}. Flag 1 faces dir, 2
    // sets stepX by facing, 4 stepX = dir * value, 8 stepY = scale * value, 16 stepX = value,
    // 32 stepY = value.
    private static final int[][] PLAYER_ACTIONS =
    {
        {0}, {1}, {32, -21}, {0}, {32, -18},
        {0}, {0}, {0}, {0},
        {48, 0, 0},
        {16, 0}, {16, 0}, {16, 0},
        {0}, {16, 0}, {16, 0},
        {48, 0, 0}, {48, 0, 0}, {48, 0, 0}, {16, 0},
    };
    /**
     * Enemy moves in the PLAYER_ACTIONS format: knock-down throws the sprite up with stepY -12,
     * while block, attack and follow-up stop horizontal motion with stepX 0.
     */
    private static final int[][] ENEMY_ACTIONS =
    {
        {0}, {0}, {0}, {32, -12}, {0},
        {16, 0}, {16, 0}, {16, 0},
    };

    public GameScreen() {
        // Sets that are not filled keep null rows, so applyActions may only be given sets 3, 28 to
        // 38 and 52, and applyFrameFlags those plus the traps 50 and 51, whose rows never chain.
        frameTable = new int[resourceNames.length][][];
        actionTable = new int[resourceNames.length][][];
        frameTable[3] = PLAYER_FRAMES;
        actionTable[3] = PLAYER_ACTIONS;
        // All enemy sets share one pair of tables, so a sequence number means the same move for
        // every enemy type.
        for (int set = 28; set <= 38; set++) {
            frameTable[set] = ENEMY_FRAMES;
            actionTable[set] = ENEMY_ACTIONS;
        }
        // Traps: 50 cycles; 51 cycles, then plays its blast once; 52 flips between two flames.
        frameTable[50] = new int[][] {{4}};
        frameTable[51] = new int[][] {{4}, {2}};
        frameTable[52] = new int[][] {{4}, {3, 0}, {4}, {3, 2}};
        // Trap 52 chains through applyActions and so needs a row per sequence; each row is {0},
        // which changes only the sequence.
        actionTable[52] = new int[][] {{0}, {0}, {0}, {0}};
        // Number of damage numbers shown at once.
        effectSlots = 10;
        // The special move is down pressed twice in a row.
        downKeyCode = 8;
        // GameUtils.matchesInput compares this with the keys recorded by handleKeys.
        // getRecordedKey records 8 only when a key of mask 0x2100 is pressed, so two such recorded
        // presses in sequence trigger the special.
        specialKeys = new byte[] {8, 8};
    }

    // Spawns the object described by a level entry and removes that entry.
    private boolean processEvent(int index, boolean execute) {
        // With execute false nothing happens. The result is true in every case, and
        // processAllEvents ignores it.
        if (execute) {
            if (level.entries[index].name.equals("player")) {
            	// Only the first player entry creates the player; later ones are still removed
            	// below. The entry's arg becomes the starting sequence.
            	if(player == null){
            		startX = level.entries[index].x;
            		startY = level.entries[index].y;
            		// Throughout this method a flag of 8 maps to facing 0 and any other flag to 1,
            		// which flips the sprite.
            		createPlayer(3, level.entries[index].x,
            				level.entries[index].y,(byte) (level.entries[index].flag == 8 ? 0 : 1), (byte) 3,level.entries[index].arg);
            	}
            } else if (level.entries[index].name.equals("force_creeping")) {
            } else if (level.entries[index].name.equals("force_changeDirect")) {
                // spawnEffectAt ignores its last argument, so this marker keeps extra 0.
                spawnEffectAt(1, level.entries[index].x, level.entries[index].y,
                        0, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (level.entries[index].name.equals("force_stage")) {
                // Set 2 is the stage exit handled by updateMarker; the entry's arg is stored in
                // the sprite's extra.
                spawnEffect(2, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1,
                        level.entries[index].arg);
            } else if (level.entries[index].name.equals("cameraMove")) {
                // The four-argument spawnEffect makes a set 25 sprite on layer 7 that holds arg in
                // rawData[0] and the facing in flipBits.
                spawnEffect(level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1);
            } else if (level.entries[index].name.equals("dialog")) {
                // Creates a set 26 trigger whose extra, taken from arg, selects what
                // updateDialogSprite does when the player reaches it.
                spawnDialogTrigger(level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg);
            } else if (level.entries[index].name.equals("stage")) {
                // Marker of set 27 on layer 7; updateDialogSprite returns at once for this set.
                spawnMarker(27, level.entries[index].x, level.entries[index].y, level.entries[index].arg, level.entries[index].flag == 8 ? 0 : 1);
            }
            // A second chain tested independently of the first, so a name must match one branch
            // across both chains at most. Names that match nothing are only removed.
            if (level.entries[index].name.equals("mapEat_coin")) {
                // Coin entries store the sequence plus one in arg, hence arg - 1. They are created
                // with falling false, so they stay where they were placed.
                spawnProjectile(18, level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg - 1, level.entries[index].flag == 8 ? 0 : 1, false, 0, 0);
            } else if (level.entries[index].name.equals("mapEat_Moneybag")) {
                spawnProjectile(19, level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg, level.entries[index].flag == 8 ? 0 : 1, false, 0, 0);
            } else if (level.entries[index].name.equals("mp")) {
                // These pickups pass the raw flag as the facing, so only flag 1 flips them;
                // spawnProjectileDefault makes them fall.
                spawnProjectileDefault(12, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("hp")) {
                spawnProjectileDefault(11, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("money1")) {
                spawnProjectileDefault(9, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("money2")) {
                spawnProjectileDefault(10, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("enemy1")) {
                // Enemy entries map to sets 28 to 33. arg becomes the enemy's kind, and kind 2
                // keeps an enemy from walking.
                spawnEnemyAt(28, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy2")) {
                spawnEnemyAt(29, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy3")) {
                spawnEnemyAt(30, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy4")) {
                spawnEnemyAt(31, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy5")) {
                spawnEnemyAt(32, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy6")) {
                spawnEnemyAt(33, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (!level.entries[index].name.equals("")) {
                // The remaining names are only compared for entries whose name is not empty.
                if (level.entries[index].name.equals("enemy8")) {
                    spawnEnemyAt(35, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss1")) {
                    spawnEnemyAt(36, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss2")) {
                    spawnEnemyAt(37, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss3")) {
                    spawnEnemyAt(38, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("organ_dilei")) {
                    // Traps go to layer 10. Only the flame thrower takes arg as its starting
                    // sequence; the other traps start at 0.
                    spawnTrap(50, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, (byte) 0);
                } else if (level.entries[index].name.equals("organ_dingshizhadan")) {
                    spawnTrap(51, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, (byte) 0);
                } else if (level.entries[index].name.equals("organ_penhuoqi")) {
                    spawnTrap(52, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("tree")) {
                    // Scenery goes to layer 1, which updateMain does not visit. The last argument
                    // is the category passed on to AnimatedSprite.create.
                    spawnSprite(58, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("tree2")) {
                    spawnSprite(59, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("tree3")) {
                    spawnSprite(60, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("caocong")) {
                    spawnSprite(61, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 4);
                } else if (level.entries[index].name.equals("caocong2")) {
                    spawnSprite(62, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("caocong3")) {
                    spawnSprite(63, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 4);
                } else if (level.entries[index].name.equals("rock")) {
                    spawnSprite(64, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("sun")) {
                    spawnSprite(65, level.entries[index].x, level.entries[index].y, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
                } else if (level.entries[index].name.equals("jump")) {
                    // These go to layer 11 for updateMechanism. For the box, arg is the loot table
                    // that attackNearby reads from shortData[1].
                    spawnStateSpriteAlias(55, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? 0 : 1, (byte) 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("jump0")) {
                    spawnStateSpriteAlias(56, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? 0 : 1, (byte) 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("jump2")) {
                    spawnStateSpriteAlias(57, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? 0 : 1, (byte) 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("jilu")) {
                    spawnStateSpriteAlias(53, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? 0 : 1, (byte) 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("box")) {
                    spawnStateSpriteAlias(54, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? 0 : 1, (byte) 2, level.entries[index].arg);
                }
            }
            // Removing by index does not disturb the caller, which walks from the end, so the
            // entries still waiting to be visited keep their indexes.
            level.entries = Camera.removeEntry(level.entries, index, -1);
        }
        return true;
    }

    private void processAllEvents() {
        // Each call removes the entry it handles, so level.entries is empty afterwards and a
        // second call does nothing.
        for (int index = level.entries.length - 1; index >= 0; index--) {
            processEvent(index, true);
        }
    }

    private void clearSceneRefs() {
        // Drops the UI image grids and, through releaseResources, the effect and popup arrays;
        // enterScene and initResources build them again.
        gameUiImages = null;
        background = null;
        coinIcon = null;
        cursorSprite = null;
        releaseResources();
    }

    public final void onEnter() {
        // Input is cleared and pause lifted before any state runs. State 0 builds a scene from
        // scratch, 4 rebuilds it for a stage change without resetting the dialog, 2 starts the
        // continue countdown, 6 and 8 load their texts on demand, and 25 to 27 set the purchase
        // status text.
        Game.clearInput();
        Game.paused = false;
        switch (Game.screenState) {
            case 0:
                resetDialog();
                enterScene();
                break;
            case 1:
                resetDialog();
                break;
            case 2:
                gameOver = true;
                menuTimer = 9;
                break;
            case 3:
                break;
            case 4:
                enterScene();
                break;
            case 5:
                break;
            case 6:
                // The ending text comes from entry 0 of /passGame.pak and is built only once;
                // state 7 clears it.
                if (dialogText == null) {
                    dialogText = new ScrollText(2, screenWidth, screenHeight, -1,
                            -65536, 0, 1);
                    dialogText
                            .setText(GameUtils
                                    .decodeUtf8(GameUtils.loadResourceEntry("/passGame.pak", 0x00)));
                }
                break;
            case 7:
                if (dialogText != null) {
                    dialogText.clearLines();
                    dialogText = null;
                }
                break;
            case 9:
                break;
            case 20:
            case 21:
                Game.clearMenu();
                break;
			case 8:
				// The null check makes this setup run once per conversation; gameLoop state 8
				// tears it down after the last entry. Only image 0 of the pack is loaded, the
				// frame behind the text.
				if (dialogImages == null) {
					GameUtils.loadResourcePack("/dialogSource.pak");
					dialogImages = new Grid();
					for (int i = 0; i < 1; i++) {
						dialogImages.add(GameUtils.getImage(i));
					}
					GameUtils.unloadResourcePack();
					labels2 = GameUtils.splitUtf8Bytes(GameUtils.loadResourceEntry(
							"/dialogSource.pak", dialogIndex + 1), '\n');
					// The dialog box is DIALOG_WIDTH wide, which is 20 pixels less than the screen width,
					// and 44 pixels tall. The portrait y below uses the same 44 plus a 20 pixel
					// margin.
					currentScreen = new ScrollText(1, DIALOG_WIDTH, 44, -15448841, -1, -16777216, 0);
					// Font 8 and style values for the dialog box; the box is DIALOG_WIDTH wide and
					// 44 pixels tall.
					currentScreen.font = 8;
					setTextStyle(currentScreen,-15448841, 11393254,170);
					String[] strings;

					// A dialog line holds five fields: sprite id, sprite state, text, x offset and one more.
					if ((strings = parseLabel(labels2[dialogLine])) != null &&strings.length == 5) {
						// clearLayer7 empties all of layer 7, so dialog triggers and markers still
						// on that layer go together with the previous portraits.
						clearLayer7();
						// For portrait id 69 the x offset is measured from the right edge: with
						// parseLabel's offset 69 on a 240 wide screen the portrait sits at 171,
						// any other id at 69, both plus Camera.x. The y is 64 pixels above the
						// screen bottom.
						createSprite(
								Integer.parseInt(strings[0]),
								(Integer.parseInt(strings[0]) != 0x45 ? Integer
										.parseInt(strings[3]) : (screenWidth - Integer
										.parseInt(strings[3])))
										+ Camera.x, (screenHeight - 44 - 20)
										+ Camera.y, Byte.parseByte(strings[1]),
								(byte) 0);

						// Sprite 67 sits at the bottom right; updateDialogSprite cycles it and
						// tests it against the player every frame.
						createSprite(67, screenWidth + Camera.x - 10, screenHeight	+ Camera.y,(byte) 0, (byte) 0);
						currentScreen.setText(strings[2]);
					}
				}
				break;
            case 27:
            case 26:
                if (audio != null) {
                    audio.setText("未发送短信");
                }
                break;
            case 25:
                if (audio != null) {
                    audio.setText("发送成功");
                }
                break;
            default:
                break;
        }
    }

    private final void resetDialog() {
        // Called for states 0 and 1 and by respawnPlayer; it forgets the loaded conversation but
        // keeps currentScreen and dialogImages.
        labels2 = null;
        dialogLine = 0;
        if (dialogText != null) {
            dialogText.clearLines();
        }
    }

    private final void loadSceneAssets(int stageId) {
        // Every sprite image is freed first, then only the sets listed in stageSpriteIds[stageId]
        // are loaded, one image per resource entry, so sets not listed for the stage have no
        // images.
        for (int idx = Game.images.length - 0x01; idx >= 0x00; idx--) {
            Game.images[idx] = null;
        }
        for (int i = 0; i < stageSpriteIds[stageId].length; i++) {
            // Sprite packs are named /sprite/<resource name>.pak, while the scene pack name is
            // taken from sceneNames as is.
            GameUtils.loadResourcePack(new StringBuffer().append("/sprite/")
                    .append(resourceNames[stageSpriteIds[stageId][i]])
                    .append(".pak").toString());
            Game.images[stageSpriteIds[stageId][i]] = new Image[GameUtils.resourceData.length];
            for (int frame = 0; frame < GameUtils.resourceData.length; frame++) {
                Game.images[stageSpriteIds[stageId][i]][frame] = GameUtils
                        .getImage(frame);
            }
            GameUtils.unloadResourcePack();
        }
        GameUtils.loadResourcePack(new StringBuffer().append("/scene/")
                .append(sceneNames[stageId]).toString());
        // Writes into level, so the Camera must already exist, which enterScene ensures by
        // creating it first.
        level.sceneImages = new Image[GameUtils.resourceData.length];
        for (int i = 0; i < level.sceneImages.length; i++) {
            level.sceneImages[i] = GameUtils.getImage(i);
        }
        GameUtils.unloadResourcePack();
        System.gc();
    }

    private final void enterScene() {
        // Stage 3 needs Unlocker.check to pass. When it fails the scene is torn down, stage falls
        // back to 0 and screen 2 is shown before anything is loaded.
        if (stage == 3){
            Unlocker.init(GameUtils.midlet, Game.instance, "109", "008", "00", "000", "4");
            if (!Unlocker.check("00", "4")) {
                clearSceneRefs();
                stage = 0;
                Game.goToScreenNow(2);
                return;
            }
        }
        clearSceneRefs();
        gameWon = false;
        winDelay = 0;
        // resetStats runs before the stage checks below, so a wiped game starts from stage 0
        // whatever stage held before.
        resetStats();
        // A stage value of 6 is entered as stage 7.
        if (stage == 6) {
            stage = 7;
        }
        // The special move stays off for stages 0 to 2 until a dialog trigger enables it.
        canFire = stage <= 2 ? false : true;
        Game.loadMenuAssets();
        initResources();
        // Clearing player here lets processAllEvents create a fresh one from this level's player
        // entry.
        if (level != null) {
            level = null;
            player = null;
        }
        level = new Camera(stage, 74);
        loadSceneAssets(stage);
        // The focus box is the screen centre with a quarter screen of slack each way: centre 120,
        // 160 and slack 60, 80 on a 240 by 320 screen.
        level.setFocus((screenWidth >> 1), (screenHeight >> 1),
                (screenWidth >> 2), (screenHeight >> 2));
        board = new Board();
        offsetX = 0;
        offsetY = 0;
        processAllEvents();
        // Fallback for levels without a player entry; startX and startY keep their previous values
        // in that case.
        if (player == null) {
            createPlayer(3, 30, 30, (byte) 0, (byte) 0x03, (byte) 0);
        }
        // On a continue the player is moved to the saved position, overriding the spawn point.
        if (fromSave) {
            player.posX = savedX;
            player.posY = savedY;
        }
        if (cursorSprite == null) {
            cursorSprite = AnimatedSprite.create(66, 0, 0, (byte) 4);
            cursorSprite.setSequence(0x00, 0x00);
        }
        // The camera starts an eighth of a screen ahead of the player's facing, 30 pixels on a 240
        // wide screen.
        level.follow(
                player.flipBits == 1 ? player.posX - screenWidth / 8
                        : player.posX + screenWidth / 8, player.posY, 100,
                100);
        if (gameUiImages == null) {
            GameUtils.loadResourcePack("/gameUI.pak");
            gameUiImages = new Grid();
            for (int group = 0; group < 0x09; group++) {
                gameUiImages.add(GameUtils.getImage(group));
            }
            GameUtils.unloadResourcePack();
        }
        if (background == null) {
            // The background pack is picked by stage range: 0 to 8, 9 to 14 and 15 to 19.
            if (stage <= 8) {
                GameUtils.loadResourcePack("/sceneBg1.pak");
            } else if (stage <= 14) {
                GameUtils.loadResourcePack("/sceneBg2.pak");
            } else if (stage <= 19) {
                GameUtils.loadResourcePack("/sceneBg3.pak");
            }
            background = new Grid();
            background.add(GameUtils.getImage(0x00));
            GameUtils.unloadResourcePack();
        }
        if (coinIcon == null) {
            GameUtils.loadResourcePack("/moneyTip.pak");
            coinIcon = new Grid();
            coinIcon.add(GameUtils.getImage(0x00));
            GameUtils.unloadResourcePack();
        }
        // Recorded inputs are cleared so the new scene starts with an empty key history.
        GameUtils.resetInputBuffer();
        GameUtils.mode = 100;
        // Stage 0 first shows the intro text of state 16; every other stage goes straight to play.
        if (stage == 0x00) {
            Game.setPendingSub(16);
        } else {
            resumePlay();
        }
    }

    public static final void playMusic(int stageId) {
        // The current track is stopped first, so calling this with the id that is playing restarts
        // that track.
        SoundPlayer.stop();
        SoundPlayer.play(stageId);
    }

    // Scrolls the background layers with the camera and keeps the camera ahead of the player.
    private final void updateScroll() {
        // The offsets move against the camera, offsetX by 2 and offsetY by 1 for each frame the
        // camera moves; on a 240 wide screen offsetX wraps to 0 after 120 frames of steady
        // rightward motion.
        if (Camera.x > lastCameraX) {
            if ((offsetX -= 2) <= -screenWidth) {
                offsetX = 0x00;
            }
            if (--offsetY <= -screenWidth) {
                offsetY = 0;
            }
            lastCameraX = Camera.x;
        }
        if (Camera.x < lastCameraX) {
            if ((offsetX += 2) >= screenWidth) {
                offsetX = 0;
            }
            if (++offsetY >= screenWidth) {
                offsetY = 0;
            }
            lastCameraX = Camera.x;
        }
        if (player != null) {
            // The camera target leads the player by a quarter screen in the facing direction, 60
            // pixels on a 240 wide screen, with both speed limits at 30.
            level.follow(
                    ((player.posX + ((player.flipBits == 0x00) ? (screenWidth >> 2)
                            : -(screenWidth >> 2)))),
                    (player.posY),
                    (0x1e),
                    (0x1e));
        }
    }

    // Switches the sprite to the given sequence and applies the movement values flagged in its table row.
    private final boolean applyActions(AnimatedSprite sprite, int index,
                                       int dir, int scale) {
        // frameIndex is reset before setSequence, so a sequence started again while already
        // playing still begins at frame 0. The method returns true in every case.
        sprite.frameIndex = 0;
        sprite.setSequence(index, 0);
        // Row 0 of a sequence's entry in actionTable is a flag word; the values it flags follow from
        // index 1 in flag order, so pos only advances for flags that are set. With flags 2 and 8
        // set, stepX takes row[1] and stepY takes row[2].
        int flags = actionTable[sprite.spriteSet][index][0x00];
        int pos=1;
        // Flag 1 turns the sprite toward dir through tryMove; flags 2 and 4 exclude each other,
        // and flag 16 overwrites stepX set by either. Example: the jump row {32, -21} only sets
        // stepY to -21.
        if (GameUtils.hasFlag(flags, 1)) {
            tryMove(sprite, dir);
        }
        if (GameUtils.hasFlag(flags, 2)) {
            sprite.stepX = ((sprite.flipBits == 0x00) ? 1 : -1)
                    * actionTable[sprite.spriteSet][index][pos++];
        } else if (GameUtils.hasFlag(flags, 4)) {
            sprite.stepX = dir * actionTable[sprite.spriteSet][index][pos++];
        }
        if (GameUtils.hasFlag(flags, 8)) {
            sprite.stepY = scale * actionTable[sprite.spriteSet][index][pos++];
        }
        if (GameUtils.hasFlag(flags, 16)) {
            sprite.stepX = actionTable[sprite.spriteSet][index][pos++];
        }
        if (GameUtils.hasFlag(flags, 32)) {
            // The last flag reads pos without moving it on, as no value follows.
            sprite.stepY = actionTable[sprite.spriteSet][index][pos];
        }
        return true;
    }

    private final void applyFrameFlags(AnimatedSprite sprite, int dir, int scale) {
        // flags is read once, before any chain, so after a chain the advance or cycle below
        // already acts on frame 0 of the new sequence. Example: an enemy attack row {3, 0} chains
        // to idle on its last frame and then also steps idle forward.
        int flags = frameTable[sprite.spriteSet][sprite.sequence][0x00];
        if (GameUtils.hasFlag(flags, 1)) {
            if (sprite.frameIndex == sprite.frameIndices.length - 1) {
                applyActions(sprite,
                        frameTable[sprite.spriteSet][sprite.sequence][1], dir,
                        scale);
            }
        } else if (GameUtils.hasFlag(flags, 16)) {
            if (sprite.frameIndex == 0) {
                applyActions(sprite,
                        frameTable[sprite.spriteSet][sprite.sequence][1], dir,
                        scale);
            }
        }
        if (GameUtils.hasFlag(flags, 2)) {
            sprite.advanceFrame();
        }
        if (GameUtils.hasFlag(flags, 4)) {
            sprite.cycleFrame();
        }
    }

    /**
     * 每帧更新入口：驱动游戏全帧更新
     */
    public final void gameLoop()
    {
        // A modal menu or the pause takes the whole frame first; otherwise Game.screenState picks
        // the work. Any exception is printed and the rest of the frame skipped, so the next frame
        // still runs.
        try
        {
            this.frameCount++; // 帧计数器自增
            // ── 每50帧检查内存，超过700KB触发GC ──
            if (frameCount % 50 == 0 && GameUtils.getTotalMemoryKb() - GameUtils.getFreeMemoryKb() > 700L)
            {
                System.gc();
            }
            // ── 存档弹窗优先 ──
            if (Game.menuItems != null)
            {
                // Results -2 and 0 close the menu and any other result keeps it; either way
                // nothing else runs this frame.
                switch (Game.updateMenu())
                {
                    case -2:
                    {
                        Game.clearMenu();
                        Game.menuItems = null;
                        return;
                    }
                    case 0:
                    {
                        Game.clearMenu();
                        Game.menuItems = null;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }

            // ── 控制锁 ──
            if (Game.paused)
            {
                // isPressed(-1) lifts the pause; nothing else runs while paused.
                if (Game.isPressed(-1))
                {
                    Game.paused = false;
                }
                return;
            }
            // ── 根据游戏状态分发 ──
            switch (Game.screenState)
            {
                case 1:
                case 3:
                    // States 1 and 3 are play. Without a soft-left press or left-area touch the
                    // world advances one frame; otherwise menu 2 opens and the level is stopped.
                    if (!Game.isPressed(Button.SOFT_LEFT) && !isLeftButtonHit() && !Game.isButtonTriggered(Button.SOFT_LEFT))
                    {
                        level.update();
                        updateScroll();
                        updateCameraMove();
                        updateTimers(); // 更新状态计时器
                        updateMain();
                        return;
                    }
                    Game.openMenu(2, 0, 0);
                    if (level != null)
                    {
                        level.stop();
                    }
                    return;
                case 2:
                    // Every 20 ticks menuTimer is tested and then lowered. Starting from 9 the
                    // test first passes at -1, eleven steps or 220 ticks later; the player is then
                    // removed and state 7 follows.
                    if (GameUtils.tick % 20 == 0)
                    {
                        if (menuTimer-- < 0)
                        {
                            keepStats = false;
                            if (player.parent != null)
                            {
                                Board.releaseParent(player);
                            }
                            board.remove(3, player);
                            Game.setPendingSubNow(7);
                        }
                    }
                    // Key mask 327712 or the left touch area continues the game; soft right gives
                    // up and returns to screen 2.
                    if (!Game.isPressed(327712) && !isLeftButtonHit())
                    {
                        if (Game.isPressed(Button.SOFT_RIGHT) || Game.isButtonTriggered(Button.SOFT_RIGHT))
                        {
                            clearSceneRefs();
                            Game.goToScreenNow(2);
                        }
                    }
                    else
                    {
                        // 复活：恢复生命并短暂无敌
                        respawnPlayer(startX, startY);
                        // Health is restored after respawnPlayer has made the new player, and
                        // setting rawData[1] to 40 gives it the 40 blink frames of invulnerability
                        // again.
                        curHealth = maxHealth;
                        GameUtils.resetInputBuffer();
                        applyActions(this.player, 0, moveX, moveY);
                        this.player.rawData[1] = 40;
                        deathPending = false;
                        resumePlay();
                    }
                    // The camera keeps moving in this state, so the respawn pan in
                    // updateCameraMove can also bring the player back.
                    updateCameraMove();
                    return;
                case 6:
                    // State 6 scrolls the ending text; when the scroll finishes the scene is freed
                    // and screen 2 shown.
                    if (dialogText != null && dialogText.updateScroll())
                    {
                        clearSceneRefs();
                        Game.goToScreenNow(2);
                    }
                    break;
                case 7:
                    // Any key on an even tick leaves the game-over screen.
                    if (Game.isPressed(-1) && GameUtils.tick % 2 == 0)
                    {
                        clearSceneRefs();
                        Game.goToScreenNow(2);
                    }
                    break;
                case 8:
                    if (8 == Game.screenState)
                    {
                        // When the shown text has finished scrolling, the next entry follows; if
                        // the entry just shown was the last, the dialog is torn down and play
                        // resumes, except that stage 0 moves on to stage 1.
                        if (currentScreen.updateScroll())
                        {
                            if (dialogLine >= (labels2.length - 1))
                            {
                                dialogLine = 0;
                                currentScreen.clearLines();
                                currentScreen = null;
                                labels2 = null;
                                dialogImages.clear();
                                dialogImages = null;
                                clearLayer7();


                                // setStage accepts 1 here because gameState is still 0 on a fresh
                                // game; its state 4 then rebuilds the scene.
                                if (stage == 0)
                                {
                                    setStage((byte) (stage + 1));
                                    return;
                                }

                                resumePlay();
                                return;
                            }
                            // An entry that fails to parse or gives other than five fields keeps
                            // the previous text and portraits.
                            dialogLine++;
                            String[] lines_temp;
                            if ((lines_temp = parseLabel(labels2[dialogLine])) != null)
                            {
                                if (lines_temp.length == 5)
                                {
                                    clearLayer7();
                                    // Here the field 3 offset is halved, unlike in onEnter: with
                                    // parseLabel's 69, portrait id 69 lands at screenWidth - 34
                                    // and any other id at 34, plus Camera.x.
                                    createSprite(Integer.parseInt(lines_temp[0]), (Integer.parseInt(lines_temp[0]) == 69 ? (screenWidth - (Integer.parseInt(lines_temp[3]) / 2)) : (Integer.parseInt(lines_temp[3]) / 2)) + Camera.x, ((screenHeight - 44) - 20) + Camera.y, Byte.parseByte(lines_temp[1]), (byte) 0);
                                    // 底部横幅（67）
                                    createSprite(67, Camera.x + screenWidth - 10, Camera.y + screenHeight, (byte) 0, (byte) 0);

                                    this.currentScreen.setText(lines_temp[2]);
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    // State 9 keeps the world running while the letterbox bars grow.
                    updateLetterbox();
                    updateMain();
                    break;
                case 12:
                    // Save prompt: confirming goes to slot selection (state 17) and cancelling
                    // resumes play.
                    if (!Game.isPressed(Button.SOFT_LEFT) && !isLeftButtonHit())
                    {
                        if (Game.isPressed(Button.SOFT_RIGHT) || isRightButtonHit())
                        {
                            resumePlay();
                        }
                        return;
                    }
                    saveStarted = false;
                    Game.setPendingSub(17);
                    return;
                case 13:
                    return;
                case 14:
                case 15:
                    // States 14 and 15 show a save result for 21 frames.
                    lastAction++;
                    if (lastAction > 20)
                    {
                        resumePlay();
                        return;
                    }
                    break;
                case 16:
                {
                    if (dialogText == null)
                    {
                        // The intro text is built on first use from entry 0 of /gut.pak. Play
                        // starts when it finishes scrolling or on soft right.
                        dialogText = new ScrollText(2, screenWidth - 4, screenHeight - GameUtils.font.getHeight() - 1, -1, -7650029, 0, 0);
                        dialogText.fontId = 495;
                        if (dialogText.lines == null) dialogText.setText(GameUtils.decodeUtf8(GameUtils.loadResourceEntry("/gut.pak", 0)));
                        dialogText.lineSpacing = 3;
                    }
                    boolean isOver = dialogText.updateScroll();
                    if (isOver)
                    {
                        resumePlay();
                    }

                    if (Game.isPressed(Button.SOFT_RIGHT) || isRightButtonHit())
                    {
                        resumePlay();
                    }
                    break;
                }
                case 17:
                {
                    if (!Game.isPressed(Button.SOFT_LEFT) && !isLeftButtonHit())
                    {
                        if (Game.isPressed(Button.SOFT_RIGHT) || isRightButtonHit())
                        {
                            resumePlay();
                            return;
                        }
                        if (Game.isPressed(4100))
                        {
                            // Up and down move saveCursor through 0, 1 and 2 with wraparound: up
                            // from 0 gives 2 and down from 2 gives 0.
                            saveCursor = --saveCursor < 0 ? 2 : saveCursor;
                            return;
                        }
                        if (Game.isPressed(8448))
                        {
                            saveCursor = ++saveCursor > 2 ? 0 : saveCursor;
                            return;
                        }
                        return;
                    }
                    else
                    {
                        // A slot whose enabled flag is set already holds data, so confirming it
                        // opens the overwrite prompt (state 18). An empty slot goes straight to
                        // state 13, whose paint starts the save.
                        if (enabled[saveCursor])
                        {
                            Game.setPendingSub(18);
                            return;
                        }
                        Game.setPendingSub(13);
                        overlay = null;
                        return;
                    }
                }
                case 18:
                {
                    if (!Game.isPressed(Button.SOFT_LEFT) && !isLeftButtonHit())
                    {
                        if (Game.isPressed(Button.SOFT_RIGHT) || isRightButtonHit())
                        {
                            Game.setPendingSub(17);
                        }
                        return;
                    }
                    else
                    {
                        // Overwriting first clears the slot in record 1, then state 13 writes the
                        // new save.
                        deleteSave(saveCursor);
                        Game.setPendingSub(13);
                        overlay = null;
                        return;
                    }
                }
                case 20:
                    try
                    {

                        int saveType = getZeroValue();

                        int temp;
                        switch (saveType)
                        {
                            case 1:
                                if (audio != null && heartbeat != 1)
                                    audio.setText("发送短信成功\n发送条数:" + (score + 1) + "/" + heartbeat);
                                Game.paused = false;
                                score++;
                                if (score < heartbeat)
                                {
                                    try
                                    {
                                        // Save int 3 keeps the send count from bit 4 up and
                                        // preserves the low four bits: a count of 2 with low bits
                                        // 1 is stored as 33.
                                        temp = Game.getSaveInt(3) & 15;
                                        int motherShip = (score) << 4;

                                        Thread.sleep(100);
                                        Game.setSaveInt(3, motherShip | temp);
                                        Thread.sleep(100);
                                        Game.saveData(0);
                                        Thread.sleep(100);

                                    }
                                    catch (Exception error)
                                    {
                                        error.printStackTrace();
                                    }
                                }
                                else
                                {
                                    if (audio != null)
                                        audio.setText("发送成功,已购买关卡开通");
                                    try
                                    {
                                        Thread.sleep(1000L);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                    // The count is raised once more before it is stored with low
                                    // bits 1: with heartbeat 3, score reaches 3 above, becomes 4
                                    // here, and 65 is written.
                                    int score1 = ++score;
                                    Game.setSaveInt(3, (score1 << 4) | 1);

                                    Game.saveData(0);
                                    Game.setPendingSub(25);
                                }
                                break;
                            case 2:
                                score = 0;
                                if (audio != null)
                                    audio.setText("未发送短信");
                                try
                                {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex)
                                {
                                }
                                Game.paused = false;
                                Game.setPendingSub(27);
                                break;
                        }
                    }
                    catch (Exception error2)
                    {
                        error2.printStackTrace();
                    }
                    break;
                case 21:
                    switch (getZeroValue())
                    {
                        case 1:
                            if (audio != null && heartbeat != 1)
                                audio.setText("发送短信成功\n发送条数:" + (score + 1) + "/" + heartbeat);
                            Game.paused = false;
                            score++;
                            if (score < heartbeat)
                                break;
                            if (audio != null)
                                audio.setText("发送成功,购买复活成功");
                            try
                            {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex1)
                            {
                            }
                            // respawnPlayer brings the player back at its current position
                            // and lowers the respawning flag again.
                            respawning = true;

                            // The revive keeps the player where it stands instead of sending it
                            // back to the start point.
                            respawnPlayer(this.player.posX, this.player.posY);
                            Game.setPendingSub(25);
                            break;
                        case 2:
                            score = 0;
                            if (audio != null)
                                audio.setText("未发送短信");
                            try
                            {
                                Thread.sleep(1000L);
                            }
                            catch (Exception ex2)
                            {
                            }
                            Game.paused = false;
                            Game.setPendingSub(27);
                            break;
                    }
                    break;
                case 25:
                    // States 25 and 26 resume play on the next tick divisible by 40, so they last
                    // 1 to 40 ticks.
                    if (GameUtils.tick % 40 == 0)
                    {
                        resumePlay();
                    }

                    break;
                case 26:
                    if (GameUtils.tick % 40 == 0)
                    {
                        resumePlay();
                    }
                    break;
                case 27:
                    // State 27 waits for a tick divisible by 60, then frees the scene and shows
                    // screen 2.
                    if (GameUtils.tick % 60 == 0)
                    {
                        clearSceneRefs();
                        Game.goToScreenNow(2);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void updateMain()
    {
        // While the prompt is open no layer updates. Each frame lowers cooldown; the prompted key
        // starts move 13, 14 or 15, another key of masks 2, 4 or 8 closes the prompt without a
        // move, and no key keeps waiting. The touch area at (95, 85) counts as key 2. Once
        // cooldown is 0 the next call closes the prompt.
        if (promptActive)
        {
            // 按键与提示的招式一致时触发对应动作
            if (cooldown > 0)
            {
                cooldown--;
                if (Game.isPressed(2) || (Game.isHeld(134217728) && isPointerInside(95, 85, 30, 30)))
                {
                    if (1 == promptKey) applyActions(this.player, 13, moveX, moveY);
                }
                else if (Game.isPressed(4))
                {
                    if (2 == promptKey) applyActions(this.player, 14, moveX, moveY);
                }
                else if (!Game.isPressed(8))
                {
                    return;
                }
                else if (3 == promptKey) applyActions(this.player, 15, moveX, moveY);
            }
            promptActive = false;
            return;
        }

        // Layer order: markers 0, enemies 5, traps 10, player 3, enemy shots 6, summons 4, pickups
        // 2, effects 9, dialog 7, blinkers 13, mechanisms 11. Enemies therefore move before the
        // player's hits in the same frame are tested.
        this.level.update();

        updateLayer0();
        updateLayer5();
        updateLayer10();
        updateLayer3();
        updateLayer6();
        updateLayer4();
        updateLayer2();
        updateLayer9();
        updateLayer7();
        updateLayer13();
        updateLayer11();

        GameUtils.advanceFrame();
    }

    private final void spawnSprite(int poolId, int posX, int posY, byte type, byte category)
    {
        // Scenery sprite on layer 1 starting at sequence 0; type 1 faces it the other way.
        // updateMain never visits layer 1, so nothing here moves these sprites.
        AnimatedSprite sprite = AnimatedSprite.create(poolId, posX, posY, category);
        if (type == 1)
        {
            sprite.flipBits = 1;
            sprite.toggleFlip(1);
        }
        else
        {
            sprite.flipBits = 0;
        }
        sprite.setSequence(0, 0);
        Board.addSprite(1, sprite);
    }

    private final void spawnEffect(int poolId, int posX, int posY, int seq, byte type, byte extra)
    {
        // Layer 0 marker with a one-byte rawData; only set 2 keeps extra.
        AnimatedSprite sprite = AnimatedSprite.create(poolId, posX, posY, (byte) 0);
        if (type == 1)
        {
            sprite.toggleFlip(1);
        }
        if (poolId == 2)
        {
            sprite.extra = extra;
        }
        sprite.setSequence(seq, 0);
        sprite.rawData = new byte[1];
        Board.addSprite(0, sprite);
    }

    private final void spawnEffectAt(int poolId, int posX, int posY, int seq, byte type, byte data)
    {
        spawnEffect(poolId, posX, posY, seq, type, (byte) 0);
    }

    private final void updateMarker(AnimatedSprite sprite)
    {
        // Markers more than 120 pixels outside the view do nothing. Sets 0 and 1 only hide
        // themselves on their first update.
        if (isOutsideView(sprite)) return;
        switch (sprite.spriteSet)
        {
            case 0:
                if (sprite.visible)
                {
                    sprite.visible = false;
                    return;
                }
                break;
            case 1:
                if (sprite.visible)
                {
                    sprite.visible = false;
                    return;
                }
                break;
            case 2:
                if (isOutsideView(sprite))
                {
                    return;
                }
                if (sprite.visible)
                {
                    sprite.visible = false;
                }
                // Set 2 is the exit: touching it while both it and the player have flipBits 0
                // advances the stage.
                if (attackNearby(sprite, 2, 3, 1, false, (byte) 0))
                {
                    if (sprite.flipBits != 1)
                    {
                        if (sprite.flipBits == 0)
                        {
                            if (player.flipBits == 0)
                            {
                                // On stages 6, 14 and 19 the exit also waits until layer 5 holds
                                // no enemies.
                                if (!((stage == 6 || stage == 14 || stage == 19) && Board.actors[5].length > 0))
                                {
                                    setStage((byte) (stage + 1));
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    private void setStage(byte id)
    {
        // Example: with stage 5 and gameState 0, setStage(6) switches, while setStage(5) or
        // setStage(20) does nothing. The pending state 4 then rebuilds the scene through onEnter.
        if ((id != stage) && (id > gameState) && (id < 20))
        {
            stage = id;
            fromSave = false;
            Game.setPendingSubNow(4);
        }
    }

    private void resetStats()
    {
        // Base stats are restored on every scene entry, so buffs end at a stage change; their
        // timers keep running and later restore the same base values.
        this.maxHealth = 1500;
        this.attackMin = 75;
        this.attackMax = 110;
        this.maxEnergy = 300;

        this.ammoMax = 20;
        this.critChance = 12;
        this.walkSpeed = 6;

        // The shared statics are reset only on the first call. keepStats then stays set until the
        // game-over path in state 2 clears it.
        if ( ! keepStats)
        {
            stage = 0;
            gameState = 0;
            curHealth = maxHealth;
            curEnergy = maxEnergy;
            money = 0;
            keepStats = true;
        }
    }

    private final void createPlayer(int poolId, int posX, int posY, byte type, byte category, int seq)
    {
        // rawData holds three counters: [0] hit-stop frames from markEngaged, [1] blink and
        // invulnerability frames, [2] a countdown that stops at -1. The new sprite replaces the
        // player reference; any earlier player sprite is not removed here.
        this.player = AnimatedSprite.create(poolId, posX, posY, category);
        this.player.rawData = new byte[3];
        if (type == 1)
        {
            this.player.toggleFlip(1);
        }
        if (this.player.rawData == null) this.player.rawData = new byte[3];
        this.player.setAnchor(15, 30);
        this.player.setSequence(seq, 0);
        Board.addSprite(3, this.player);
    }

    private void addHealth(int amount)
    {
        // Clamped at maxHealth, but the popup shows the amount asked for: at 1200 of 1500, +800
        // leaves 1500 and shows 800.
        curHealth += amount;
        if (curHealth > maxHealth) curHealth = maxHealth;
        addPopupText((byte) 1, amount);
    }

    private void addEnergy(int amount)
    {
        curEnergy += amount;
        if (curEnergy > maxEnergy) curEnergy = maxEnergy;
        addPopupText((byte) 2, amount);
    }

    private void addMoney(int amount)
    {
        // Money is capped at 9999; the popup still shows the full amount.
        money += amount;
        if (money > 9999) money = 9999;
        addPopupText((byte) 3, amount);
    }

    private void addSpeed(int amount)
    {
        // These buffs last 200 frames. updateTimers then restores walkSpeed to 6 and the range to 75
        // and 110.
        speedTimer = 200;
        // Pickups stack: two speed pickups of 5 give 16 and restart the timer, and expiry drops
        // straight back to 6.
        walkSpeed += amount;
        addPopupText((byte) 5, amount);
    }

    private void addAttack(int amount)
    {
        // Each pickup adds to both bounds and restarts the 200 frame timer: two pickups of 100
        // give a range of 275 to 310 until resetRange.
        attackTimer = 200;
        attackMin += amount;
        attackMax += amount;
        addPopupText((byte) 4, amount);
    }

    private void resetRange()
    {
        attackMin = 75;
        attackMax = 110;
    }

    private void updateTimers()
    {
        // Runs once per frame in the play states 1 and 3, before updateMain.
        if (speedTimer > 0)
        {
            speedTimer--;
            if (speedTimer == 0) walkSpeed = 6;
        }

        if (attackTimer > 0)
        {
            attackTimer--;
            if (attackTimer == 0) resetRange();
        }

        // cooldown is also lowered in updateMain while the prompt is open.
        if (cooldown > 0) cooldown--;
        if (cooldown2 > 0) cooldown2--;

        // winDelay keeps rising after the switch is requested, so the request repeats until the
        // state changes.
        if (gameWon)
        {
            // Once gameWon is set, state 6 is entered after 10 more frames.
            winDelay++;
            if (winDelay > 10)
            {
                Game.setPendingSubNow(6);
            }
        }


        if (hitCooldown > 0) hitCooldown--;
    }

    private byte getRecordedKey(int keyCode)
    {
        byte smallKeyFlag = 0;
        // The down key's code is recorded only when a key in mask 0x2100 is present.
        // Otherwise 0 is recorded.
        if ((keyCode & 0x2100) != 0)
        {
            smallKeyFlag = downKeyCode;
        }
        return smallKeyFlag;
    }

    private final void updatePlayer(AnimatedSprite sprite, int targetType)
    {
        // A special attack (sequence 17 or 18) hits layer 5 only once per activation. specialHitDone is
        // cleared again when a new special starts. Sequence 18 only reaches targets within 60
        // pixels vertically.
        if (!specialHitDone && (player.sequence == 17 || player.sequence == 18))
        {
            // Targets outside the camera's horizontal span, or above it by more than 120 pixels or
            // below it, are skipped. The damage goes straight to shortData[8], so no death
            // sequence is started here.
            for (int i = Board.actors[5].length - 1; i >= 0; i--)
            {
                if (!isOutsideVerticalRange(Board.actors[5][i]))
                {
                    if (player.sequence == 17)
                    {
                        Board.actors[5][i].shortData[8] -= shieldStep;
                    }
                    else if (player.sequence == 18 && Math.abs(Board.actors[5][i].posY - player.posY) < 60)
                    {
                        Board.actors[5][i].shortData[8] -= energyBonus;
                    }
                }
            }
            specialHitDone = true;
        }

        if (sprite.sequence != 17 && sprite.sequence != 18)
        {
            // Blink countdown: while rawData[1] is positive the player shows on even frames only,
            // and isCoolingDown reports true. Specials skip it because updateAnim hides the player
            // during them.
            sprite.rawData[1]--;
            if (sprite.rawData[1] > 0)
                sprite.visible = (frameCount % 2) == 0;
            else
            {
                sprite.rawData[1] = 0;
                sprite.visible = true;
            }
        }
        // Hit-stop: with rawData[0] at 4 the next three updates stop here, and the fourth one runs
        // fully.
        sprite.rawData[0]--;
        if (sprite.rawData[0] > 0)
            return;

        sprite.rawData[0] = 0;
        this.moveX = 0;
        this.moveY = 0;
        // Input is read only in play state 1; in other states the player keeps moving through
        // physics with zero input.
        if (Game.screenState == 1)
        {
            if (sprite.sequence == 17 || sprite.sequence == 18)
            {
                return;
            }
            // Holding both directions cancels to 0. An up press (-1) is ignored while falling and
            // during the three combo sequences.
            this.moveX = (Game.isHeld(32832) ? 1 : 0) + (Game.isHeld(16400) ? -1 : 0);
            this.moveY = (Game.isPressed(4100) && (sprite.sequence != 3 && sprite.sequence != 10 && sprite.sequence != 11 && sprite.sequence != 12) ? -1 : 0) + (Game.isPressed(8448) ? 1 : 0);
            handleKeys(sprite, this.moveX, this.moveY);
        }

        // rawData[2] counts down and then stays at -1.
        if (sprite.rawData[2]-- < 0)
        {
            sprite.rawData[2] = -1;
        }

        switch (sprite.spriteSet)
        {
            // Only set 3 runs the frame rules and the sequence logic of updateAnim.
            case 3:
                applyFrameFlags(sprite, this.moveX, this.moveY);
                updateAnim(sprite, this.moveX, this.moveY);
                break;
            default:
                break;
        }
    }

    private final void updateAnim(AnimatedSprite sprite, int moveX, int moveY)
    {
        // Each case may start another sequence through applyActions; every path ends with the
        // fall-out check and the physics in tryHit.
        switch (sprite.sequence)
        {
            case 0:
            {
                this.grabbed = false;
                sprite.setAnchor(15, 30);
                sprite.stepX = 0;
                // From idle, input starts walking, an up press starts a jump, and a stepY above 3
                // counts as falling.
                if (moveX != 0) applyActions(sprite, 1, moveX, moveY);
                if (moveY == -1) applyActions(sprite, 2, moveX, moveY);
                if (sprite.stepY > 3) applyActions(sprite, 3, moveX, moveY);
                break;
            }
            case 1:
            {
                this.grabbed = false;
                // Walking speed comes from walkSpeed, which addSpeed raises temporarily. Airborne
                // moves use a fixed speed of 6.
                sprite.stepX = moveX * this.walkSpeed;
                if (moveX == 0) applyActions(sprite, 0, moveX, moveY);
                if (moveY == -1) applyActions(sprite, 2, moveX, moveY);
                if (sprite.stepY > 3) applyActions(sprite, 3, moveX, moveY);
                break;
            }
            case 2:
            {
                sprite.stepX = moveX * 6;
                // A second up press from frame 1 of the jump starts the double jump; the jump
                // becomes a fall once stepY is no longer negative.
                if (moveY == -1 && sprite.frameIndex >= 1)
                {
                    applyActions(sprite, 4, moveX, moveY);
                    break;
                }
                if (sprite.stepY < 0)
                {
                    break;
                }
                applyActions(sprite, 3, moveX, moveY);
                break;
            }
            case 3:
            {
                sprite.stepX = moveX * 6;
                // A fall allows one double jump in the second half of its animation; grabbed
                // blocks another until idle or walk clears it. A stepY at or below 0 counts as
                // landing.
                if (moveY == -1 && ( ! this.grabbed) && sprite.frameIndex >= (sprite.frameIndices.length >> 1))
                {
                    this.grabbed = true;
                    applyActions(sprite, 4, moveX, moveY);
                    break;
                }
                if (sprite.stepY <= 0)
                {
                    applyActions(sprite, 7, moveX, moveY);
                    break;
                }
                break;
            }
            case 4:
            {
                sprite.stepX = moveX * 6;
                // The double jump turns into a glide once it stops rising.
                if (sprite.stepY >= 0) applyActions(sprite, 5, moveX, moveY);
                break;
            }
            case 5:
            {
                sprite.stepX = moveX * 6;
                // The glide sinks 4 pixels per frame because updatePhysics adds no gravity in
                // sequence 5; a down press drops back to falling at frame 2.
                if (sprite.stepY <= 0) applyActions(sprite, 6, moveX, moveY);
                sprite.stepY = 4;
                if (moveY == 1) sprite.setSequence(3, 2);
                break;
            }
            case 6:
            {
                sprite.stepX = moveX * 6;
                break;
            }
            case 7:
            {
                sprite.stepX = 0;
                sprite.stepY = 0;
                break;
            }
            case 8:
            {
                // Hurt knockback decays by 3 per frame: -10 becomes -7, -4, -1, then 0.
                sprite.stepX = approachZero(sprite.stepX, 3);
                break;
            }
            case 9:
            {
                // The counter reaches 11 frames after the last death frame before state 7; outside
                // state 1 it resets without a state change.
                if (sprite != null && sprite.frameIndex == sprite.frameIndices.length - 1)
                {
                    counter++;
                    if (counter > 10)
                    {
                        counter = 0;
                        if (Game.screenState == 1) Game.setPendingSubNow(7);
                    }
                }
                break;

            }
            case 10:
            {
                // The first two combo hits land on one frame each, frame 2 and frame 1, against
                // enemies (layer 5) and mechanisms such as boxes (layer 11), with hit-stop 2.
                if (2 == sprite.frameIndex)
                {
                    attackNearby(sprite, 2, 5, 1, false, (byte) 2);
                    attackNearby(sprite, 2, 11, 1, false, (byte) 2);
                }
                break;

            }
            case 11:
            {
                if (1 == sprite.frameIndex)
                {
                    attackNearby(sprite, 2, 5, 1, false, (byte) 2);
                    attackNearby(sprite, 2, 11, 1, false, (byte) 2);
                }
                break;

            }
            case 12:
            {
                // The finisher hits on frames 1, 4, 5, 6 and 9 against enemies only; the frame 9
                // result decides whether the prompt may open.
                if (1 == sprite.frameIndex || 4 == sprite.frameIndex || 5 == sprite.frameIndex || 6 == sprite.frameIndex || 9 == sprite.frameIndex)
                {
                    if (9 == sprite.frameIndex)
                    {
                        active = false;
                        this.active = attackNearby(sprite, 2, 5, 1, false, (byte) 2);
                    }
                    else
                    {
                        attackNearby(sprite, 2, 5, 1, false, (byte) 2);
                    }
                    // 连击命中后随机提示追加招式
                    if (this.active && ( ! this.promptActive) && this.player.frameIndex == 9 && GameUtils.randomInt(1, 100) < 50)
                    {
                        // The prompt opens when randomInt(1, 100) is below 50; cooldown 40 is the
                        // time to answer.
                        this.cooldown = 40;
                        this.promptActive = true;
                        this.promptKey = (byte) GameUtils.randomInt(1, 3);
                        this.cursorSprite.setSequence(this.promptKey - 1, 0);
                        return;
                    }
                }
                break;

            }
            case 13:
            {
                // The dash moves 4 pixels per frame in the facing direction and stops on its first
                // hit.
                sprite.stepX = sprite.flipBits == 0 ? 4 : -4;
                if (attackNearby(sprite, 2, 5, 1, false, (byte) 4)) sprite.stepX = 0;
                break;

            }
            case 14:
            {
                attackNearby(sprite, 2, 5, 1, false, (byte) 4);
                break;

            }
            case 15:
            {
                attackNearby(sprite, 2, 5, 1, false, (byte) 4);
                break;

            }
            case 16:
            {
                // When the shot animation ends the player falls, with stepY 1 as the start of the
                // descent.
                if (sprite.frameIndex == sprite.frameIndices.length - 1)
                {
                    applyActions(sprite, 3, moveX, moveY);
                    sprite.stepY = 1;
                }
                break;
            }
            case 17:
            case 18:
            {
                // Specials hide the player; updateEffectSprite shows it again once the summon
                // ends.
                this.player.visible = false;
                break;
            }
            case 19:
                // The guard holds only while mask 8448 stays held.
                if ( ! Game.isHeld(8448))
                {
                    applyActions(sprite, 0, moveX, moveY);
                }
                break;
            default:
                break;
        }
        // Falling 10 pixels below the level bottom removes the player and starts death handling.
        if (sprite != null && sprite.posY >= (this.level.bottom + 10))
        {
            this.board.remove(3, sprite);
            if (sprite.parent != null)
            {
                Board.releaseParent(sprite);
            }
            handleDeath(sprite, 3);
        }
        // tryHit applies gravity, facing, tile collision and the camera clamp.
        tryHit(sprite, moveX, moveY, true);
    }

    private final void handleKeys(AnimatedSprite sprite, int dx, int dy)
    {
        // Skipped while dying. The key recorded each frame feeds the special move match further
        // down.
        if (sprite != null && sprite.sequence != 9)
        {
            GameUtils.recordInput(getRecordedKey(Game.pressedThisFrame), 2);

            switch (sprite.spriteSet)
            {
                case 3:

                    // Attack key mask 262176: from idle or walk only on the ground (stepY 0),
                    // which also ends blinking; in the air from sequences 2 to 6; and it chains 10
                    // to 11 to 12 when pressed in the last two frames of the current hit.
                    if (Game.isHeld(262176))
                    {
                        switch (sprite.sequence)
                        {

                            case 0:
                            case 1:
                            {
                                if (sprite.stepY == 0)
                                {
                                    sprite.rawData[1] = 0;
                                    applyActions(sprite, 10, dx, dy);
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            {
                                applyActions(sprite, 10, dx, dy);
                                break;
                            }
                            case 10:
                            {
                                if (sprite.frameIndex >= sprite.frameIndices.length - 2)
                                {
                                    applyActions(sprite, 11, dx, dy);
                                }
                                break;
                            }

                            case 11:
                            {
                                if (sprite.frameIndex >= sprite.frameIndices.length - 2)
                                {
                                    applyActions(sprite, 12, dx, dy);
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    // Shot: needs 10 energy and hitCooldown at 0. The set 6 sprite starts 20
                    // pixels ahead and 30 up with stepX 5 toward the facing, and updateSummon adds
                    // 2 to its speed each frame. The touch area at the lower left also fires.
                    if (Game.isPressed(128) || (Game.isHeld(134217728) && isPointerInside(5, screenHeight - 60, 30, 30)))
                    {
                        switch (sprite.sequence)
                        {

                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            {

                                if (curEnergy >= 10)
                                {
                                    if (hitCooldown <= 0 && sprite.sequence != 16)
                                    {
                                        hitCooldown = 10;
                                        applyActions(sprite, 16, dx, dy);

                                        spawnEffect(6, 0, sprite.flipBits == 0 ? sprite.posX + 20 : sprite.posX - 20, sprite.posY - 30, sprite.flipBits, (byte) 4, sprite.flipBits == 0 ? 5 : -5, 0);


                                        specialHitDone = false;
                                        curEnergy = (short) (curEnergy - 10);
                                    }
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    if (GameUtils.matchesInput(specialKeys) && this.player.sequence != 9)
                    {
                        if (canFire)
                        {
                            switch (sprite.sequence)
                            {


                                case 0:
                                case 1:
                                {
                                    // The special costs a sixth of maxEnergy, 50 of 300, and
                                    // starts only from idle or walk while canFire is set. Its set
                                    // 7 effect on layer 9 later summons the set 8 sprites.
                                    int fireCost = maxEnergy / 6;
                                    if (curEnergy >= fireCost)
                                    {
                                        spawnEffectSprite(7, 0, sprite.posX, sprite.posY, sprite.flipBits, (byte) 2, 0, 0, null);
                                        applyActions(sprite, 18, dx, dy);
                                        curEnergy -= fireCost;
                                        specialHitDone = false;
                                        // energyBonus is spent once by updatePlayer on every enemy
                                        // in range; specialHitDone is cleared so that hit happens.
                                        energyBonus = (short) (GameUtils.randomInt(75, 110) * 7);
                                        System.out.println(energyBonus);
                                        if (curEnergy < 0) curEnergy = 0;
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Holding mask 8448 from idle or walk starts the guard.
                    if (Game.isHeld(8448) && (sprite.sequence == 0 || sprite.sequence == 1))
                    {
                        applyActions(sprite, 19, dx, dy);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean tryMove(AnimatedSprite sprite, int moveX)
    {
        // Facing 0 goes with rightward motion and 1 with leftward, matching the signed speeds used
        // elsewhere; a moveX of 0 never turns the sprite. The result tells whether it turned.
        if (moveX != 0 && ((sprite.flipBits == 0 && moveX < 0) || (sprite.flipBits == 1 && moveX > 0)))
        {
            sprite.toggleFlip(1);
            return true;
        }
        return false;
    }

    private final boolean tryHit(AnimatedSprite sprite, int moveX, int moveY, boolean dangerous)
    {
        // moveX is passed as the facing input; moveY is not used.
        return updatePhysics(sprite, moveX, dangerous, true);
    }

	// Applies gravity, optional movement, the tile check and the camera clamp.
	// Always returns true.
	private final boolean updatePhysics(AnimatedSprite sprite, int index, boolean applyAI, boolean checkTiles) {
		// gravity
		if (sprite.sequence != 5 && sprite.sequence != 16) {
			// Combos fall at 1 per frame, so attacks hang in the air; gliding (5) and shooting
			// (16) get no gravity here.
			if (sprite.sequence == 10 || sprite.sequence == 11 || sprite.sequence == 12) {
				sprite.stepY += 1;
			} else {
				sprite.stepY += 3;
			}
		}
		if (applyAI) {
			switch (sprite.sequence) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				tryMove(sprite, index);
				break;
			}
		}
		 // The tile check is skipped while the player guards; it tests the player's sequence, not
		 // the given sprite's.
		 if (checkTiles && player.sequence != 19) {
			 level.checkCollision(sprite, new int[]{11});
		 }
		 // Only in play state 1 the sprite is kept 5 pixels inside the view's sides and 10 below
		 // its top, judged by the position after this frame's step.
		 if(Game.screenState == 1) {
			// clamp to camera view
			  if (sprite.posX + sprite.stepX <= Camera.x + 5) {
			   sprite.setPosition(Camera.x + 5, sprite.posY);
			  }
			  if (sprite.posX + sprite.stepX >= Camera.x + Camera.viewWidth - 5) {
			   sprite.setPosition(Camera.x + Camera.viewWidth - 5, sprite.posY);
			  }
			  if (sprite.posY + sprite.stepY < Camera.y + 10) { // ceiling
			    sprite.setPosition(sprite.posX, Camera.y + 10);
			  }  
		 }
		return true;
	}

	// Death/game-over flow
	private final void handleDeath(AnimatedSprite sprite, int index) {
		// When counter2 is 0 or less after lowering, it is reset and play state 1 moves to the
		// continue state 2. Otherwise the player is removed, its death point kept for the camera,
		// and state 9 shows the letterbox.
		if (--counter2 <= 0) {
			counter2 = 0;
			if (Game.screenState == 1) {
				Game.setPendingSub(2);
				return;
			}
		} else {
			keepStats = false;
			deathX = player.posX;
			deathY = player.posY;
			board.remove(index, sprite);
			Game.setPendingSub(9);
			gameOver = true;
			respawning = true;
		}
	}

	// Player respawn
	private final void respawnPlayer(int x, int y) {
		// A new player sprite with 40 blink frames; clearing gameOver shrinks the letterbox, and
		// clearing respawning stops the return pan.
		createPlayer(3, x, y, (byte) 0, (byte) 3, 0);
		player.rawData[1] = 40;
		gameOver = false;
		resetDialog();
		respawning = false;
	}

	// Moves value toward zero by delta without crossing it; zero stays zero
	private static int approachZero(int value, int delta) {
		// Examples: (7, 3) gives 4, (2, 3) gives 0, (-5, 2) gives -3, and a value of 0 always
		// gives 0.
		int toward = (value > 0) ? -1 : 1;
		int next = value + delta * toward;
		return (value > 0 && next >= 0) || (value < 0 && next <= 0) ? next : 0;
	}

	// Spawn a sprite on layer 4
	private final AnimatedSprite spawnSprite(int spriteType, int x, int y, byte layer, int sequence, byte facing,
			int extra, int stepX, int stepY) {
		// Returns the sprite so callers can keep the door and boss references.
		AnimatedSprite spawn = AnimatedSprite.create(spriteType, x, y, layer);
		spawn.extra = extra;
		spawn.stepX = stepX;
		spawn.stepY = stepY;
		spawn.setSequence(sequence, 0);
		if (facing == 1) {
			spawn.toggleFlip(1);
		}
		Board.addSprite(4, spawn);
		return spawn;
	}

	// Spawn a sprite on layer 4 without initial speed
	private final AnimatedSprite spawnSpriteDefault(int spriteType, int x, int y, byte layer, int sequence,
			byte facing, int extra) {
		return spawnSprite(spriteType, x, y, layer, sequence, facing, extra, 0, 0);
	}

	private final void updateSummon(AnimatedSprite sprite, int index) {
		// Summon behaviour on layer 4: set 5 and set 8 sprites play out the special move and hit
		// enemies, set 6 is the player's shot.
		switch (sprite.spriteSet) {
		case 5:
			switch (sprite.sequence) {
			case 0:
				if (boss == null) {
					// Before the boss appears the door plays forward; five frames before its end
					// it creates the boss 150 pixels ahead with extra 10, plus a column of three
					// sprites at camera x + 115, six on screens wider than 240.
					door.advanceFrame();
					if (door.frameIndex == door.frameIndices.length - 5) {
						boss = spawnSpriteDefault(5, door.posX + (door.flipBits == 0 ? 150 : -150), door.posY,
								(byte) 3, 1, door.flipBits, 10);
						spawnSpriteDefault(5, Camera.x + 115, Camera.y + screenHeight / 4, (byte) 4, 3,
								player.flipBits, 0);
						spawnSpriteDefault(5, Camera.x + 115, Camera.y + screenHeight / 2, (byte) 4, 3,
								player.flipBits, 0);
						spawnSpriteDefault(5, Camera.x + 115, Camera.y + (screenHeight / 4) * 3, (byte) 4, 3,
								player.flipBits, 0);
						if (screenWidth > 240) {
							spawnSpriteDefault(5, Camera.x + 315, Camera.y + screenHeight / 4, (byte) 4, 3,
									player.flipBits, 0);
							spawnSpriteDefault(5, Camera.x + 315, Camera.y + screenHeight / 2, (byte) 4, 3,
									player.flipBits, 0);
							spawnSpriteDefault(5, Camera.x + 315, Camera.y + (screenHeight / 4) * 3, (byte) 4, 3,
									player.flipBits, 0);
						}
					}
				} else {
					// Once the boss exists the door loops, jumping back to frame length - 4 each
					// time it finishes.
					if (door.advanceFrame()) { // 循环门的后半段区间
						door.frameIndex = (door.frameIndices.length - 1) - 3;
					}
				}
				break;
			case 1:
				sprite.cycleFrame();
				// The boss counts its extra down, testing before the decrement: from 10 it ends on
				// the twelfth update. Door and boss are then removed, which also ends the sequence
				// 3 sprites through their door == null test.
				if (boss.extra-- < 0) {
					boss.extra = -1;
					board.remove(4, this.door);
					board.remove(4, this.boss);
					this.door = null;
					this.boss = null;
				}
				break;
			case 2:
				if (sprite.advanceFrame()) {
					Board.removeSprite(4, index);
				}
				break;
			case 3:
				if (door == null) {
					Board.removeSprite(4, index);
				} else {
					sprite.cycleFrame();
				}
				break;
			case 4:
				// this.cycleCounter is shared by set 5 sequence 4 and set 8 sequence 0. Both cycle 6
				// frames, then act on the door and reset it.
				if (this.cycleCounter < 6) {
					sprite.cycleFrame();
					this.cycleCounter++;
				} else {
					door.setSequence(0, 0);
					this.cycleCounter = 0;
				}
				break;
			default:
				break;
			}
			// Every set 5 sprite hits enemies each frame with hit-stop 2.
			attackNearby(sprite, 2, 5, 1, false, (byte) 2);
			return;
		case 6:
			// The shot is removed 20 pixels past either side of the view or on its first hit; its
			// speed grows 5, 7, 9 and so on.
			if ((sprite.posX <= (Camera.x - 20)) || (sprite.posX >= ((Camera.x + Camera.viewWidth) + 20))) {
				// 出屏
				Board.removeSprite(4, index);
				return;
			}
			sprite.stepX += sprite.flipBits == 0 ? 2 : (0 - 2);
			sprite.advanceFrame();
			sprite.moveByStep();
			if (this.attackNearby(sprite, 2, 5, 1, false, (byte) 0)) {
				Board.removeSprite(4, index);
				return;
			}
			break;
		case 8:
			switch (sprite.sequence) {
			case 0:
				if (this.cycleCounter < 6) {
					sprite.cycleFrame();
					this.cycleCounter++;
				} else {
					// After 6 frames the door switches to sequence 2 for 10 frames, and a sequence
					// 1 sprite appears 35 pixels in front of the player; wider screens also get
					// two sequence 2 sprites at 160 and 260.
					door.setSequence(2, 0);
					door.extra = 10;
					spawnSpriteDefault(8, player.posX + (player.flipBits == 0 ? 35 : -35), player.posY - 18,
							(byte) 4, 1, player.flipBits, 10);
					if (screenWidth > 240) {
						spawnSpriteDefault(8, player.posX + (player.flipBits == 0 ? 160 : -160), player.posY - 16,
								(byte) 4, 2, player.flipBits, 8);
						spawnSpriteDefault(8, player.posX + (player.flipBits == 0 ? 260 : -260), player.posY - 16,
								(byte) 4, 2, player.flipBits, 8);
					}
					this.cycleCounter = 0;
				}
				break;
			case 1:
				// Cycles for its extra count, 10 frames from extra 10, then removes itself.
				if (sprite.extra-- > 0) {
					sprite.cycleFrame();
				} else {
					Board.removeSprite(4, index);
				}
				break;
			case 2:
				// After counting down it removes itself and spawns the closing sequence 3 sprite
				// 30 pixels in front of the door.
				if (sprite.extra-- < 0) {
					Board.removeSprite(4, index);
					sprite.setSequence(3, 0);
					spawnSpriteDefault(8, door.posX + (door.flipBits == 0 ? 30 : -30), sprite.posY - 5,
							(byte) 4, 3, door.flipBits, 0);
				} else {
					// Keeps playback inside the last frames of the sequence.
					if (sprite.frameIndex > sprite.frameIndices.length - 1) {
						sprite.frameIndex = (sprite.frameIndices.length - 1) - 2;
					}
					sprite.advanceFrame();
				}
				break;
			case 3:
				sprite.advanceFrame();
				// The closing sprite's last frame ends the whole summon, removing door and boss
				// and clearing both references.
				if (sprite.frameIndex == sprite.frameIndices.length - 1) {
					Board.removeSprite(4, index);
					board.remove(4, this.door);
					board.remove(4, this.boss);
					this.door = null;
					this.boss = null;
				}
				break;
			default:
				break;
			}
			attackNearby(sprite, 2, 5, 1, false, (byte) 2); // Attack nearby
			break;
		default:
			break;
		}
	}

	// Blink countdown; removes the sprite from layer 13 once it runs out
	private final void updateBlink(AnimatedSprite sprite, int index) {
		try {
			if (sprite.extra >= 0) {
				// Example with spare 2: the sprite shows only on even extra values and never on
				// ticks divisible by 3; it is removed once extra falls below 0.
				sprite.visible = sprite.extra % sprite.spare == 0 && GameUtils.tick % 3 != 0;
				sprite.extra--;
			} else {
				Board.removeSprite(13, index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Spawn an effect sprite on layer 4
	private final void spawnEffect(int spriteType, int seq, int x, int y, byte flipped, byte root, int stepX,
			int stepY) {
		try {
			AnimatedSprite sprite = AnimatedSprite.create(spriteType, x, y, root);
			if (flipped == 1) {
				sprite.toggleFlip(1);
			}
			// A one-byte rawData gives the hit-stop counter that markEngaged may set.
			sprite.rawData = new byte[1];
			sprite.setSequence(seq, 0);
			sprite.stepX = stepX;
			sprite.stepY = stepY;
			Board.addSprite(4, sprite);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Enemy stat block scaled by difficulty; 5..7 are drop chances,
	// 8 keeps a copy of 0
	private static short[] getSpriteStats(int spriteType) {
		// Index 0 is health, 1 and 2 the enemy's melee damage range used by attackNearby, 3 the
		// reduction applied when it blocks; 5, 6 and 7 go to dropLoot for items 15, 10 and 9.
		// Example at difficulty 3: set 28 gets 1200 health and a drop chance of 135, above any
		// roll.
		short[] stats = new short[9];
		switch (spriteType) {
		case 28:
			stats[0] = (short) ((800) * difficulty2 / 2);
			stats[1] = (short) ((50) * difficulty2 / 2);
			stats[2] = (short) ((80) * difficulty2 / 2);
			stats[3] = (short) ((40) * difficulty2 / 2);
			stats[4] = (short) ((3) * difficulty2 / 2);
			stats[5] = (short) ((90) * difficulty2 / 2);
			stats[6] = (short) ((60) * difficulty2 / 2);
			stats[7] = (short) ((30) * difficulty2 / 2);
			break;
		case 29:
			stats[0] = (short) ((500) * difficulty2 / 2);
			stats[1] = (short) ((30) * difficulty2 / 2);
			stats[2] = (short) ((50) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((3) * difficulty2 / 2);
			stats[5] = (short) ((60) * difficulty2 / 2);
			stats[6] = (short) ((50) * difficulty2 / 2);
			stats[7] = (short) ((10) * difficulty2 / 2);
			break;
		case 30:
			stats[0] = (short) ((600) * difficulty2 / 2);
			stats[1] = (short) ((60) * difficulty2 / 2);
			stats[2] = (short) ((90) * difficulty2 / 2);
			stats[3] = (short) ((30) * difficulty2 / 2);
			stats[4] = (short) ((3) * difficulty2 / 2);
			stats[5] = (short) ((90) * difficulty2 / 2);
			stats[6] = (short) ((70) * difficulty2 / 2);
			stats[7] = (short) ((30) * difficulty2 / 2);
			break;
		case 31:
			stats[0] = (short) ((300) * difficulty2 / 2);
			stats[1] = (short) ((20) * difficulty2 / 2);
			stats[2] = (short) ((30) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((2) * difficulty2 / 2);
			stats[5] = (short) ((50) * difficulty2 / 2);
			stats[6] = (short) ((40) * difficulty2 / 2);
			stats[7] = (short) ((10) * difficulty2 / 2);
			break;
		case 32:
			stats[0] = (short) ((600) * difficulty2 / 2);
			stats[1] = (short) ((80) * difficulty2 / 2);
			stats[2] = (short) ((120) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((4) * difficulty2 / 2);
			stats[5] = (short) ((90) * difficulty2 / 2);
			stats[6] = (short) ((70) * difficulty2 / 2);
			stats[7] = (short) ((30) * difficulty2 / 2);
			break;
		case 33:
			stats[0] = (short) ((500) * difficulty2 / 2);
			stats[1] = (short) ((45) * difficulty2 / 2);
			stats[2] = (short) ((70) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((4) * difficulty2 / 2);
			stats[5] = (short) ((60) * difficulty2 / 2);
			stats[6] = (short) ((50) * difficulty2 / 2);
			stats[7] = (short) ((10) * difficulty2 / 2);
			break;
		case 34:
			stats[0] = (short) ((900) * difficulty2 / 2);
			stats[1] = (short) ((60) * difficulty2 / 2);
			stats[2] = (short) ((130) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((0) * difficulty2 / 2);
			stats[5] = (short) ((70) * difficulty2 / 2);
			stats[6] = (short) ((50) * difficulty2 / 2);
			stats[7] = (short) ((20) * difficulty2 / 2);
			break;
		case 35:
			stats[0] = (short) ((800) * difficulty2 / 2);
			stats[1] = (short) ((70) * difficulty2 / 2);
			stats[2] = (short) ((110) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((0) * difficulty2 / 2);
			stats[5] = (short) ((80) * difficulty2 / 2);
			stats[6] = (short) ((50) * difficulty2 / 2);
			stats[7] = (short) ((20) * difficulty2 / 2);
			break;
		case 36:
			stats[0] = (short) ((7000) * difficulty2 / 2);
			stats[1] = (short) ((80) * difficulty2 / 2);
			stats[2] = (short) ((110) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((0) * difficulty2 / 2);
			stats[5] = (short) ((0) * difficulty2 / 2);
			stats[6] = (short) ((0) * difficulty2 / 2);
			stats[7] = (short) ((0) * difficulty2 / 2);
			break;
		case 37:
			stats[0] = (short) ((4000) * difficulty2 / 2);
			stats[1] = (short) ((90) * difficulty2 / 2);
			stats[2] = (short) ((130) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((4) * difficulty2 / 2);
			stats[5] = (short) ((0) * difficulty2 / 2);
			stats[6] = (short) ((0) * difficulty2 / 2);
			stats[7] = (short) ((0) * difficulty2 / 2);
			break;
		case 38:
			stats[0] = (short) ((4000) * difficulty2 / 2);
			stats[1] = (short) ((100) * difficulty2 / 2);
			stats[2] = (short) ((160) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((3) * difficulty2 / 2);
			stats[5] = (short) ((0) * difficulty2 / 2);
			stats[6] = (short) ((0) * difficulty2 / 2);
			stats[7] = (short) ((0) * difficulty2 / 2);
			break;
		case 39:
			stats[0] = (short) ((4000) * difficulty2 / 2);
			stats[1] = (short) ((80) * difficulty2 / 2);
			stats[2] = (short) ((110) * difficulty2 / 2);
			stats[3] = (short) ((0) * difficulty2 / 2);
			stats[4] = (short) ((5) * difficulty2 / 2);
			stats[5] = (short) ((0) * difficulty2 / 2);
			stats[6] = (short) ((0) * difficulty2 / 2);
			stats[7] = (short) ((0) * difficulty2 / 2);
			break;
		default:
			return stats;
		}
		// Slot 8 is the live health that resolveAttack and the specials lower. Sets not listed
		// return all zeros, health included.
		stats[8] = stats[0];
		return stats;
	}

	// Spawn an enemy sprite on layer 5
	private final void spawnEnemy(int spriteType, int x, int y, int flipped, byte grndLevel, byte kind) {
		// rawData[0] is hit-stop and [1] the AI countdown, starting at 10; kind comes from the
		// level entry's arg.
		AnimatedSprite enemy = AnimatedSprite.create(spriteType, x, y, grndLevel);
		if (flipped == 1) {
			enemy.toggleFlip(1);
		}
		enemy.kind = kind;
		enemy.rawData = new byte[5];
		enemy.rawData[1] = 10;
		enemy.rawData[2] = 0;
		enemy.rawData[3] = 0;
		enemy.shortData = getSpriteStats(enemy.spriteSet);
		enemy.setAnchor(10, 20);
		Board.addSprite(5, enemy);
	}

	private final void spawnEnemyAt(int spriteType, int x, int y, int flipped, byte kind) {
		// Enemies from level entries all use category 2.
		spawnEnemy(spriteType, x, y, flipped, (byte) 2, kind);
	}

	// Hazard behavior (tile w/ enemy modifiers)
	private final void updateEnemy(AnimatedSprite sprite, int slot) {
		// Bosses keep updating off screen; other enemies more than 120 pixels outside the view
		// stop entirely.
		if (isOutsideView(sprite) && sprite.spriteSet != 36 && sprite.spriteSet != 37 && sprite.spriteSet != 38) {
			return; // offscreen
		}
		// Visible only within 60 pixels of the view's sides.
		updateVisibility(sprite, 60); // 显示区域
		// Hit-stop from markEngaged freezes the enemy: it skips updates while rawData[0] is still
		// above 0 after lowering.
		if (--sprite.rawData[0] <= 0) {		// Behavior tick countdown
			sprite.rawData[0] = 0;
		} else {
			return;
		}
		applyFrameFlags(sprite, 0, 0);
		applyStateFlags(sprite, slot);	// Enemy AI state machine (by sequence bit)
	}

	// 掉落物品
	private void dropLoot(AnimatedSprite sprite, int slot) {
		// Three independent rolls: at difficulty 2, set 29 drops item 15 with 60 percent, item 10
		// with 50 and item 9 with 10, offset -10, 0 and +10 in x and 20 up.
		int dropRateMin = sprite.shortData[5];
		if (dropRateMin > 0 && GameUtils.randomInt(1, 100) <= dropRateMin) {
			spawnProjectileDefault(15, sprite.posX - 10, sprite.posY - 20, 1);
		}
		dropRateMin = sprite.shortData[6];
		if (dropRateMin > 0 && GameUtils.randomInt(1, 100) <= dropRateMin) {
			spawnProjectileDefault(10, sprite.posX, sprite.posY - 20, 1);
		}
		dropRateMin = sprite.shortData[7];
		if (dropRateMin > 0 && GameUtils.randomInt(1, 100) <= dropRateMin) {
			spawnProjectileDefault(9, sprite.posX + 10, sprite.posY - 20, 1);
		}
		// Removal by slot relies on the caller walking the layer from the end.
		Board.removeSprite(5, slot);
	}

	// Per-sequence enemy behavior, each sequence bit branches to a different handler
	private final void applyStateFlags(AnimatedSprite sprite, int index) {
		// The sequence becomes one bit: 1 idle, 2 walk, 4 hit, 8 knock-down, 16 death, 64 attack,
		// 128 follow-up. Block (sequence 5) gives 32, which no branch tests, so a blocking enemy
		// only moves.
		int state = 1 << sprite.sequence;
		if (GameUtils.hasFlag(state, 1)) {
			sprite.stepX = 0;
			sprite.stepY = 0;
                if (sprite.spriteSet != 36) {
                    updateEnemyAI(sprite);
                } else {
                    updateChaser(sprite);
                }
		} else if (GameUtils.hasFlag(state, 2)) {
			// Kind 2 enemies fall back to idle whenever they start walking.
			if (sprite.kind == 2) {
				applyActions(sprite, 0, 0, 0);
			} else {
				setSpeedByType(sprite);				// Apply default move speed
				// Walking enemies test the layer 0 markers; in attackNearby a set 1 marker turns
				// them to its own facing.
				attackNearby(sprite, 1, 0, 1, false, (byte) 0);
                if (sprite.spriteSet != 36) {
                    updateEnemyAI(sprite);
                } else {
                    updateChaser(sprite);
                }
			}
		} else if (GameUtils.hasFlag(state, 4)) {
			// A hit ends at its last frame and slows by 2 per frame meanwhile; set 36 goes to its
			// chaser logic instead of idle.
			if ((sprite.frameIndices.length - 1) == sprite.frameIndex) {
                if (sprite.spriteSet != 36) {
                    applyActions(sprite, 0, 0, 0);
                } else {
                    updateChaser(sprite);
                }
			}
			sprite.stepX = approachZero(sprite.stepX, 2);	// Decelerate to 0
		} else if (GameUtils.hasFlag(state, 8)) {
			if ((sprite.frameIndices.length - 1) == sprite.frameIndex) {
				applyActions(sprite, 0, 0, 0);
			}
			sprite.stepX = approachZero(sprite.stepX, 2);
        } else if (GameUtils.hasFlag(state, 16)) {  // dead
            // Sprite sets 36, 37 and 38 skip the debris burst and go through the pause path below.
            // Only set 38 sets gameWon when its death animation ends.
            if (sprite.spriteSet != 36 && sprite.spriteSet != 37 && sprite.spriteSet != 38) {
				if (sprite.frameIndex == sprite.frameIndices.length - 1) {
					if (sprite.parent != null) {
						Board.releaseParent(sprite);
					}
					if(sprite.spriteSet != 34 && sprite.spriteSet != 35) {
						int count = 1;
						// Five debris pieces, sequences 9 to 13 of the enemy's own set, fly away
						// from the player on layer 9; sets 34 and 35 skip them.
						while (count <= 5) {
							int spriteType = sprite.spriteSet;
							int seq = 8 + count;
							int x = sprite.posX;
							int y = sprite.posY;
							byte flipped = sprite.flipBits;
							int stepX = GameUtils.randomInt(
									player.posX < sprite.posX ? 8
											: -8,
									player.posX < sprite.posX ? 15
											: -15);
							int stepY = GameUtils.randomInt(-25, -38);
							spawnEffectSpriteNoEvent(spriteType, seq, x, y, flipped, (byte) 2, stepX, stepY);
							++count;
						}
					}
					// dropLoot also removes the enemy.
					dropLoot(sprite, index);
				}
            } else if (pauseTicks > 0) {
                // Frame 0 is held while pauseTicks runs down, then the boss death plays to its
                // end.
                sprite.frameIndex = 0;
                --pauseTicks;
			} else if (sprite.frameIndex == sprite.frameIndices.length - 1) {
				if (sprite.parent != null) {
					Board.releaseParent(sprite);
				}
				dropLoot(sprite, index);
				if(sprite.spriteSet == 38) {
					gameWon = true;
				}
            }
        }
        // Attack and follow-up run every update while sequences 6 and 7 last, so triggerEvent and
        // spawnFollowup pick their frames themselves.
        if (GameUtils.hasFlag(state, 64)) {
            triggerEvent(sprite);
        }
        if (GameUtils.hasFlag(state, 128)) {
            spawnFollowup(sprite);
        }
        // Movement and wall turning run for every sequence, dying ones included.
        moveEnemy(sprite);
    }

	// Apply default move speed by sprite type
	private static void setSpeedByType(AnimatedSprite sprite) {
		// Walking speed per set, signed by facing; sets 34 to 36 keep their current stepX.
		switch (sprite.spriteSet) {
		case 28:
			sprite.stepX = (sprite.flipBits == 0 ? 4 : (0 - 4));
			break;
		case 29:
			sprite.stepX = (sprite.flipBits == 0 ? 4 : (0 - 4));
			break;
		case 30:
			sprite.stepX = (sprite.flipBits == 0 ? 3 : (0 - 3));
			break;
		case 31:
			sprite.stepX = (sprite.flipBits == 0 ? 4 : (0 - 4));
			break;
		case 32:
			sprite.stepX = (sprite.flipBits == 0 ? 4 : (0 - 4));
			break;
		case 33:
			sprite.stepX = (sprite.flipBits == 0 ? 5 : (0 - 5));
			break;
		case 37:
			sprite.stepX = (sprite.flipBits == 0 ? 6 : (0 - 6));
			break;
		case 38:
			sprite.stepX = (sprite.flipBits == 0 ? 6 : (0 - 6));
			break;
		default:
			break;
		}
	}

	// Generic enemy AI: picks the next action every few ticks
	private final void updateEnemyAI(AnimatedSprite sprite) {
		if (player == null) {
			return;
		}
		// A decision is made only when the rawData[1] countdown runs out.
		if (--sprite.rawData[1] <= 0) {
			if(sprite.spriteSet == 28 || sprite.spriteSet == 29 || sprite.spriteSet == 30 || sprite.spriteSet == 37 || sprite.spriteSet == 38) {
				if (0 == sprite.sequence) {
					// Idle becomes walk when randomInt(0, 1) is 0; walk becomes idle when
					// randomInt(0, 2) is at most 1.
					applyActions(sprite, GameUtils.randomInt(0, 1) == 0 ? 1 : 0, 0, 0);
				} else if (1 == sprite.sequence) {
					applyActions(sprite, GameUtils.randomInt(0, 2) <= 1 ? 0 : 1, 0, 0);
				}
			}
			// The next decision comes after 10 to 15 updates.
			sprite.rawData[1] = (byte) GameUtils.randomInt(10, 15);
			switch (sprite.spriteSet) {
			case 28:
			case 29:
			case 31:
			case 37:
			case 38:
				// Within 35 pixels horizontally these sets face the player and mostly attack with
				// sequence 6.
				if (Math.abs(player.posX - sprite.posX) <= 35) {
					facePlayer(sprite);
					applyActions(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 0, 0, 0);
				}
				if (sprite.spriteSet == 37 || sprite.spriteSet == 38) {
					if (GameUtils.randomInt(0, 1) > 0) {
						return;
					}
					// Sets 37 and 38 also try the follow-up half the time, only when at least 60
					// pixels away and within 40 vertically.
					if (Math.abs(player.posX - sprite.posX) < 60 || Math.abs(player.posY - sprite.posY) > 40) {
						return;
					}
					facePlayer(sprite);
					applyActions(sprite, GameUtils.randomInt(0, 2) <= 1 ? 7 : 0, 0, 0);
				}
				break;
			case 30:
			case 32:
				// Sets 30 and 32 attack when level with the player within 20 pixels; otherwise 30
				// picks idle or walk at random and 32 walks.
				if (Math.abs(player.posY - sprite.posY) <= 20) {
					facePlayer(sprite);
					applyActions(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 1, 0, 0);
					return;
				}
				if (sprite.spriteSet == 30) {
					applyActions(sprite, GameUtils.randomInt(0, 1), 0, 0);
				} else {
					applyActions(sprite, 1, 0, 0);
				}
				break;
			case 34:
				// Sets 33, 34 and 35 fire only while on screen and while no shot of their kind is
				// out.
				if ((!isOnScreen(sprite)) || this.fireLocked) {
					return;
				}
				triggerEvent(sprite);
				break;
			case 33:
				if ((!isOnScreen(sprite)) || this.jumpLocked) {
					return;
				}
				applyActions(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 0, 0, 0);
				triggerEvent(sprite);
				return;
			case 35:
				if ((!isOnScreen(sprite)) || this.dashLocked) {
					return;
				}
				triggerEvent(sprite);
				break;
			}
		}
	}

	// Chaser AI: periodic action plus contact damage to the player
	private final void updateChaser(AnimatedSprite sprite) {
		// The extra counter is tested before the decrement, so from 40 the follow-up sequence 7
		// restarts every 41 updates.
		if (sprite.extra-- <= 0) {
			sprite.extra = 40;
			applyActions(sprite, 7, 0, 0);
		}
		// Contact damage 100 uses horizontal distance alone and is skipped while the player
		// blinks.
		if (Math.abs(player.posX - sprite.posX) < 30 && !this.isCoolingDown()) {
			applyDamage(sprite, player, (short) 100);
		}
	}

	// Absolute distance between sprite and player
	private final int distanceToPlayer(AnimatedSprite sprite) {
		// Horizontal distance only.
		return Math.abs(player.posX - sprite.posX);
	}

	private static boolean isOnScreen(AnimatedSprite sprite) {
		// Strictly inside the camera's horizontal span; the y position is not checked.
		return sprite.posX > Camera.x && sprite.posX < Camera.x + Camera.viewWidth;
	}

    /** 处理精灵帧事件：攻击判定、生成投射物 */
    private final void triggerEvent(AnimatedSprite a) {
        // Runs each update during the attack sequence, so most sets pick the frame that deals
        // damage or fires.
        switch(a.spriteSet) {
            case 28:
                if(3 == a.frameIndex) {
                    attackAt(a, (byte)2);
                }
                break;
            case 29:
                attackAt(a, (byte)2);
                break;
            case 30:
                if(a.frameIndex == 2) {
                    facePlayer(a);
                    if(a.flipBits == 0) {
                        // Shot 41 starts 30 pixels ahead at the top of the shooter's box 2 and
                        // moves 4 pixels per frame.
                        queueSprite(41, a.posX + 30, a.posY + a.getMinY(2), a.flipBits, 4, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(41, a.posX - 30, a.posY + a.getMinY(2), a.flipBits, -4, 0);
                    }
                }
                break;
            case 31:
                // tickCount 0 limits the hit to the first tick of frame 3.
                if(a.frameIndex == 3 && a.tickCount == 0) {
                    attackAt(a, (byte)2);
                }
                break;
            case 32:
                if(a.frameIndex == 3 && a.tickCount == 0) {
                    if(a.flipBits == 0) {
                        // Shot 42 appears 80 pixels ahead and does not move.
                        queueSprite(42, a.posX + 80, a.posY + a.getMinY(2), a.flipBits, 0, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(42, a.posX - 80, a.posY + a.getMinY(2), a.flipBits, 0, 0);
                    }
                }
                break;
            case 33:
                if(!jumpLocked) {
                    jumpLocked = true;
                    if(a.flipBits == 0) {
                        // Shot 43 starts 20 pixels left of the enemy in both facings and flies at
                        // 10 pixels per frame.
                        queueSprite(43, a.posX - 20, a.posY - 23, 0, 10, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(43, a.posX - 20, a.posY - 23, 1, -10, 0);
                    }
                }
                break;
            case 34:
                if(!fireLocked) {
                    // Shot 45 rises from 30 pixels above the enemy; dropX keeps the player's x for
                    // the later drop.
                    applyActions(a, 6, 0, 0);
                    fireLocked = true;
                    countdown = 5;
                    dropX = player.posX;
                    queueSprite(45, a.posX, a.posY - 30, 1, 0, -10);
                }
                break;
            case 35:
                // Set 35 fires only when randomInt(0, 2) is 0.
                if(GameUtils.randomInt(0, 2) == 0 && !dashLocked) {
                    applyActions(a, 6, 0, 0);
                    dashLocked = true;
                    if(a.flipBits == 0) {
                        queueSprite(46, a.posX - 20, a.posY - 45, 0, -10, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(46, a.posX + 20, a.posY - 45, 1, 10, 0);
                    }
                }
                break;
            case 37:
                // Set 37 hits on frames 2 and 4, set 38 on frame 2.
                if(2 != a.frameIndex && 4 != a.frameIndex) break;
                attackAt(a, (byte)2);
                break;
            case 38:
                if(2 == a.frameIndex) {
                    attackAt(a, (byte)2);
                }
                break;
            default:
                break;
        }
    }

    private final void spawnFollowup(AnimatedSprite a) {
        switch(a.spriteSet) {
            case 36:
                if(2 == a.frameIndex || 3 == a.frameIndex) {
                    // Each update on frames 2 and 3 emits one shot 47 with random speed;
                    // spawnSprite mirrors its stepX by facing.
                    queueSprite(47, a.posX + a.getMinX(2), a.posY + a.getMinY(2), a.flipBits, GameUtils.randomInt(5, 24), GameUtils.randomInt(3, 10));
                }
                break;
            case 37:
                if(3 == a.frameIndex) {
                    // Shot 48 starts 55 pixels up at 15 pixels per frame, shot 49 at 40.
                    queueSprite(48, a.posX + a.getMinX(2), a.posY - 55, a.flipBits, a.flipBits == 0 ? 15 : -15, 0);
                }
                break;
            case 38:
                if(4 == a.frameIndex) {
                    queueSprite(49, a.posX, a.posY, a.flipBits, a.flipBits == 0 ? 40 : -40, 0);
                }
        }
    }

    private final void facePlayer(AnimatedSprite a) {
        // The sprite is flipped only when it currently faces away from the player.
        if(player != null && (a.posX >= player.posX && a.flipBits == 0 || a.posX < player.posX && a.flipBits == 1)) {
            a.toggleFlip(1);
        }
    }

    private final void moveEnemy(AnimatedSprite a) {
        switch(a.spriteSet) {
            case 28:
            case 29:
            case 30:
                // Sets 28 to 30 and 37, 38 get gravity 3 per frame; sets 31 to 33 do not fall.
                a.stepY += 3;
                if(a.kind == 2) {
                    level.checkCollision(a, new int[]{11});
                } else if(a.stepY != 0) {
                    level.checkCollision(a, new int[]{11});
                } else {
                    level.checkCollision(a, null);
                }
                break;
            case 31:
            case 32:
            case 33:
                level.checkCollision(a, null);
                break;
            case 37:
            case 38:
                a.stepY += 3;
                level.checkCollision(a, null);
                break;
            default:
                // Sets 34 to 36 neither move here nor turn at walls.
                return;
        }
        turnAtWall(a);
    }

    private void turnAtWall(AnimatedSprite a) {
        // The sprite turns around only when horizontal motion has stopped while it is in
        // sequence 1.
        if(a.stepX == 0 && a.sequence == 1) {
            turnAround(a);
        }
    }

    /**
     * 生成投射物并设置翻转方向/速度
     * */
    private final void spawnSprite(int type, int posX, int posY, int flip, int stepX, int stepY) {
        // Enemy shots go to layer 6 with category 4. Only sets 46, 47 and 48 are flipped; set 47
        // takes an unsigned speed and mirrors it by facing, the others take the signed speed
        // given.
        AnimatedSprite a = AnimatedSprite.create(type, posX, posY, (byte)4);
        if(flip == 1 && (type == 47 || type == 46 || type == 48)) {
            a.toggleFlip(1);
        }

        a.rawData = new byte[1];
        if(type == 47) {
            a.stepX = a.flipBits == 0 ? stepX : -stepX;
        } else {
            a.stepX = stepX;
        }
        a.stepY = stepY;
        a.setSequence(0, 0);
        Board.addSprite(6, a);
    }

    /** 转发至 spawnSprite */
    private final void queueSprite(int type, int posX, int posY, int flip, int stepX, int stepY) {
        spawnSprite(type, posX, posY, flip, stepX, stepY);
    }

    private final void updateEnemyShot(AnimatedSprite a, int index) {
        switch(a.spriteSet) {
            case 41:
            case 42:
            case 47:
                // Shots 41, 42 and 47 play once, moving and testing the player, and are removed
                // when the animation ends.
                if(a.advanceFrame()) {
                    Board.removeSprite(6, index);
                } else {
                    a.moveByStep();
                    attackNearby(a, 2, 3, 1, false, (byte)0);
                }
                return;
            case 43:
                a.advanceFrame();
                a.moveByStep();
                attackNearby(a, 2, 3, 1, false, (byte)0);
                // Shots 43 and 46 fly until 20 pixels past the view, then release their lock.
                if(a.posX >= Camera.x - 20 && a.posX <= Camera.x + Camera.viewWidth + 20) {
                    return;
                }

                Board.removeSprite(6, index);
                jumpLocked = false;
                return;
            case 45:
                a.cycleFrame();
                if(countdown > 0) {
                    // Shot 45 rises at 10 per frame until its y is -20 or less, waits 5 updates,
                    // then jumps to dropX and falls at 30. Landing (stepY 0 after collision)
                    // removes it and releases fireLocked.
                    if(a.posY > -20) {
                        a.moveByStep();
                    } else {
                        --countdown;
                        if(countdown == 0) {
                            a.posX = dropX;
                            a.stepY = 30;
                            a.setSequence(1, 0);
                        }
                    }
                } else {
                    level.checkCollision(a, null);
                    if(a.stepY == 0) {
                        Board.removeSprite(6, index);
                        fireLocked = false;
                    }
                }

                attackNearby(a, 2, 3, 1, false, (byte)0);
                break;
            case 46:
                a.cycleFrame();
                a.moveByStep();
                attackNearby(a, 2, 3, 1, false, (byte)0);
                if(a.posX >= Camera.x - 20 && a.posX <= Camera.x + Camera.viewWidth + 20) {
                    return;
                }

                Board.removeSprite(6, index);
                dashLocked = false;
                return;
            case 48:
                // Shot 48 keeps its speed at 15 and is removed 100 pixels past the view.
                if(a.posX >= Camera.x - 100 && a.posX <= Camera.x + Camera.viewWidth + 100) {
                    a.moveByStep();
                    a.cycleFrame();
                    a.stepX = a.flipBits == 0 ? 15 : -15;
                    attackNearby(a, 2, 3, 1, false, (byte)0);
                } else {
                    Board.removeSprite(6, index);
                }
                return;
            case 49:
                if(a.advanceFrame()) {
                    Board.removeSprite(6, index);
                } else {
                    a.moveByStep();
                    attackNearby(a, 2, 3, 1, false, (byte)0);
                }
        }

    }

    /** 创建机关敌人组精灵 */
    private final void spawnTrap(int type, int posX, int posY, int flip, byte extra) {
        // Traps go to layer 10 with category 2; a creation failure is only logged.
        System.out.println("创建机关敌人组精灵：" + resourceNames[type]);

        try {
            AnimatedSprite a = AnimatedSprite.create(type, posX, posY, (byte)2);
            // kind holds the starting sequence.
            a.kind = extra;
            a.setSequence(a.kind, 0);
            if(flip == 1) {
                a.toggleFlip(1);
            }

            Board.addSprite(10, a);
        } catch (Exception e) {
            System.out.println(resourceNames[type] + "创建失败!");
        }
    }

    /** 更新类型51、52的敌人 */
    private final void updateTrap(AnimatedSprite a) {
        // Visible within 120 pixels of the view's sides.
        updateVisibility(a, 120);
        if(isOutsideView(a)) {
            return;
        }

        applyFrameFlags(a, 0, 0);
        switch(a.spriteSet) {
            case 51:
                if(a.sequence == 0) {
                    // The timed bomb starts ticking when the player comes within 20 pixels; extra
                    // goes 1 then 2 in that same update, and at 30 the blast plays, about 29
                    // updates after the trigger. The blast's last frame removes the trap.
                    if(distanceToPlayer(a) < 20 && a.extra == 0) {
                        a.extra = 1;
                    }

                    if(a.extra > 0) {
                        ++a.extra;
                        if(a.extra == 30) {
                            a.setSequence(1, 0);
                        }
                    }
                } else if(a.sequence == 1 && a.frameIndex == a.frameIndices.length - 1) {
                    board.remove(10, a);
                }
                break;
            case 52:
                // On frames where frameCount is divisible by 20, on screen and with a 1 in 2 roll,
                // the flame starts: 0 goes to 1 and 2 to 3, and the frame rules chain back
                // afterwards.
                if(GameUtils.randomInt(1, 2) == 1 && frameCount % 20 == 0 && isOnScreen(a)) {
                    if(a.sequence == 0) {
                        a.setSequence(1, 0);
                    } else if(a.sequence == 2) {
                        a.setSequence(3, 0);
                    }

                    a.cycleFrame();
                }
        }

        // Every trap tests contact with the player; attackNearby decides per set when it hurts.
        attackNearby(a, 2, 3, 1, false, (byte)0);
    }

    /** 创建特效精灵并加入第9层 */
    private final void spawnEffectSprite(int type, int sequence, int posX, int posY, int flip, byte flags, int stepX, int stepY, AnimatedSprite owner) {
        // Layer 9 effect. Set 4 starts spare at 0 to mark the door as not yet spawned, set 24
        // follows its owner, and debris sets 28 to 33 rest 15 frames on the ground.
        AnimatedSprite a = AnimatedSprite.create(type, posX, posY, flags);
        if(flip == 1) {
            a.toggleFlip(1);
        }

        a.setSequence(sequence, 0);
        a.setPosition(posX, posY);
        a.stepX = stepX;
        a.stepY = stepY;
        switch(type) {
            case 4:
                a.spare = 0;
                break;
            case 24:
                Board.attachSprite(a, owner);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                a.extra = 15;
        }

        Board.addSprite(9, a);
    }

    /** 不带所属精灵地创建特效精灵 */
    private final void spawnEffectSpriteNoEvent(int type, int sequence, int posX, int posY, int flip, byte flags, int stepX, int stepY) {
        spawnEffectSprite(type, sequence, posX, posY, flip, flags, stepX, stepY, null);
    }

    /** 更新第9层特效精灵 */
    private final void updateEffectSprite(AnimatedSprite a, int index) {
        switch(a.spriteSet) {
            case 4:
                // When the summon effect's animation ends it spawns the door once, guarded by
                // spare.
                if(a.advanceFrame()) {
                    if(a.spare == 0) {
                        a.spare = 1;
                        door = spawnSpriteDefault(5, a.posX + (player.flipBits == 0 ? 35 : -35), a.posY - 82, (byte)3, 4, player.flipBits, 0);
                    }

                    // The effect then stays until layer 4 is empty; the player returns to idle and
                    // is shown again, which ends the special.
                    if(Board.actors[4].length <= 0) {
                        Board.removeSprite(9, index);
                        applyActions(player, 0, 0, 0);
                        player.visible = true;
                    }
                }
                break;
            case 7:
                if(a.advanceFrame()) {
                    if(a.spare == 0) {
                        a.spare = 1;
                        door = spawnSpriteDefault(8, a.posX + (player.flipBits == 0 ? 80 : -80), a.posY - 15, (byte)3, 0, player.flipBits, 0);
                    }

                    if(Board.actors[4].length <= 0) {
                        Board.removeSprite(9, index);
                        applyActions(player, 0, 0, 0);
                        player.visible = true;
                    }
                }
                break;
            case 21:
                if(a.advanceFrame()) {
                    Board.removeSprite(9, index);
                    return;
                }

                a.moveByStep();
                break;
            case 24:
                a.cycleFrame();
                if(a.parent == null) {
                    Board.removeSprite(9, index);
                    return;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Debris falls with gravity, slides to a stop on the ground and is removed once
                // extra runs out, 16 grounded updates from 15.
                a.stepY += 3;
                level.checkCollision(a, null);
                if(a.stepY == 0) {
                    if(a.extra-- <= 0) {
                        Board.removeSprite(9, index);
                    }

                    a.stepX = approachZero(a.stepX, 1);
                    break;
                }

                a.cycleFrame();
        }

    }

    /** 创建第2层精灵 */
    private final void spawnProjectile(int type, int posX, int posY, int sequence, int flip, boolean falling, int stepX, int stepY) {
        // Pickups go to layer 2 with category 3. rawData[1] marks a falling pickup; sets other
        // than 9 and 10 store their sequence in spare, extra 10 and kind 3.
        AnimatedSprite sprite = AnimatedSprite.create(type, posX, posY, (byte)3);
        if(flip == 1) {
            sprite.toggleFlip(1);
        }

        sprite.stepX = stepX;
        sprite.stepY = stepY;
        sprite.setSequence(sequence, 0);
        sprite.rawData = new byte[2];
        sprite.rawData[1] = falling ? (byte)1 : (byte)0;
        if(type != 9 && type != 10) {
            sprite.spare = sequence;
            sprite.extra = 10;
            sprite.setSequence(sprite.spare, 0);
            sprite.kind = 3;
        }

        Board.addSprite(2, sprite);
    }

    /** 创建投射物 */
    private final void spawnProjectileDefault(int type, int posX, int posY, int flip) {
        // Falling pickup at sequence 0 with no initial speed.
        spawnProjectile(type, posX, posY, 0, flip, true, 0, 0);
    }

    private final void updatePickup(AnimatedSprite a, int index) {
        // Visible within 30 pixels of the view's sides.
        updateVisibility(a, 30);
        if(isOutsideView(a)) {
            return;
        }

        switch(a.spriteSet) {
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                a.cycleFrame();
                // A falling pickup gets gravity; on the ground its slide stops, in the air while
                // still or off the camera's x span it drifts 4 pixels per frame toward the player.
                // Below the view by 30 pixels it is removed.
                if(a.rawData[1] == 1) {
                    a.stepY += 3;
                    level.checkCollision(a, new int[]{11});
                    if(a.stepY == 0) {
                        a.stepX = approachZero(a.stepX, 1);
                    } else if((a.stepX == 0 || a.posX <= Camera.x || a.posX >= Camera.x + Camera.viewWidth) && player != null) {
                        a.stepX = player.posX < a.posX ? -4 : 4;
                    }

                    if(a.posY >= Camera.y + Camera.viewHeight + 30) {
                        Board.removeSprite(2, index);
                    }
                }

                // Contact with the player collects it; the player case of attackNearby picks the
                // effect by the pickup's set.
                if(attackNearby(a, 2, 3, 1, false, (byte)0)) {
                    Board.removeSprite(2, index);
                }
                break;
            // Sets 11 and 12 stay where they are and only wait for contact.
            case 11:
            case 12:
                if(attackNearby(a, 2, 3, 1, false, (byte)0)) {
                    Board.removeSprite(2, index);
                }
            default:
        }
    }

    /** 创建标记类精灵 */
    private final void spawnMarker(int type, int posX, int posY, int value, int flip) {
        AnimatedSprite spawnSprite;
        (spawnSprite = AnimatedSprite.create(type, posX, posY, (byte)0)).rawData = new byte[1];
        spawnSprite.rawData[0] = (byte)value;
 
        if(flip == 1) {
            spawnSprite.toggleFlip(1);
        }

        Board.addSprite(7, spawnSprite);
    }

    /** 创建第11层机关精灵 */
    private final void spawnStateSprite(int type, int posX, int posY, int sequence, int flip, byte flags, int extra) {
        try {
            AnimatedSprite a;
            (a = AnimatedSprite.create(type, posX, posY, flags)).setSequence(sequence, 0);
            if(flip == 1) {
                a.toggleFlip(1);
            }

            if(type == 56) {
                a.rawData = new byte[2];
                a.rawData[1] = 1;
            }

            if(type == 54) {
                a.shortData = new short[2];
                a.shortData[1] = (short) extra;
            }

            Board.addSprite(11, a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 转发至 spawnStateSprite */
    private final void spawnStateSpriteAlias(int type, int posX, int posY, int sequence, int flip, byte flags, int extra) {
        spawnStateSprite(type, posX, posY, sequence, flip, flags, extra);
    }

    /**
     * 更新第11层机关精灵，并处理与玩家的碰撞
     ***/
    private final void updateMechanism(AnimatedSprite a) {
        // Visible within 60 pixels of the view's sides.
        updateVisibility(a, 60);
        if(isOutsideView(a)) {
            return;
        }

        if(a.spriteSet == 56) {
            a.cycleFrame();
        }

        // An opened box plays its animation and is removed at the last frame.
        if(a.spriteSet == 54 && a.sequence == 1) {
            a.advanceFrame();
            if(a.frameIndex == a.frameIndices.length - 1) {
                board.remove(11, a);
            }
        }

        switch(a.spriteSet) {
            case 53:
                // The save point animates and counts contact only while cooldown2 is 0 or less.
                if(cooldown2 <= 0) {
                    a.cycleFrame();
                    attackNearby(a, 1, 3, 1, false, (byte)0);
                }
                break;
            case 54:
                break;
            case 56:
                // The platform moves 3 pixels per frame in its direction and carries a player
                // standing within 5 pixels of its top and 40 horizontally.
                if(a.rawData[1] == 1) {
                    a.stepX = 3;
                    a.moveByStep();
                    if(!isOutsideView(a) && player != null && player.posY < a.posY + a.getMinY(2) + 5 && player.posY > a.posY + a.getMinY(2) - 5 && Math.abs(player.posX - a.posX) <= 40) {
                        
                        player.stepX = 3;
                        player.advanceX();
                    }
                } else if(a.rawData[1] == 0) {
                    a.stepX = -3;
                    a.moveByStep();
                    if(!isOutsideView(a) && player != null && player.posY < a.posY + a.getMinY(2) + 5 && player.posY > a.posY + a.getMinY(2) - 5 && Math.abs(player.posX - a.posX) <= 40) {
                        player.stepX = -3;
                        player.advanceX();
                    }
                }

                // A player falling or gliding onto the platform lands and turns idle.
                if(!isOutsideView(a) && player != null && player.posY < a.posY + a.getMinY(2) + 5 && player.posY > a.posY + a.getMinY(2) - 5 && Math.abs(player.posX - a.posX) <= 40 && player.stepY >= 0 && (player.sequence == 3 || player.sequence == 5)) {
                    applyActions(player, 0, moveX, moveY);
                }

                // Layer 0 markers reverse the platform: after one with facing 0 it moves right,
                // after one with facing 1 it moves left.
                attackNearby(a, 1, 0, 1, false, (byte)0);
                return;
            default:
                return;
        }

        // Only the save point and the box reach here; they stop the player sideways.
        resolveCollision(player, a);
    }

    /** 创建类型25精灵并加入第7层 */
    private final void spawnEffect(int posX, int posY, int value, byte flip) {
        AnimatedSprite sprite;
        (sprite = AnimatedSprite.create(25, posX, posY, (byte)0)).rawData = new byte[1];
        sprite.rawData[0] = (byte)value;
        sprite.flipBits = flip;
        Board.addSprite(7, sprite);
    }

    /** 将镜头移向目标位置，到达后触发后续处理 */
    private final void updateCameraMove() {
        // Without a respawn, bits 2 and 4 of health pan the camera target 8 pixels per frame right
        // or left; passing the player while the matching ammo bit is set ends the pan and resumes
        // play.
        if(!respawning) {
            if(GameUtils.hasFlag(health, 2)) {
                level.follow(armor += 8, coins, 25, 25);
                if(armor >= player.posX && GameUtils.hasFlag(ammo, 4)) {
                    gameOver = false;
                    resumePlay();
                }
            }

            if(GameUtils.hasFlag(health, 4)) {
                level.follow(armor -= 8, coins, 25, 25);
                if(armor <= player.posX && GameUtils.hasFlag(ammo, 2)) {
                    gameOver = false;
                    resumePlay();
                    return;
                }
            }
        } else {
            // With no spawn point the camera goes to originX at deathY, and once it arrives the
            // player is recreated at the stored player's position.
            if(startX == 0 && startY == 0) {
                level.follow(originX, deathY, 10, 10);
                if(Camera.x <= originX) {
                    respawnPlayer(player.posX, player.posY);
                    return;
                }
            } else {
                level.follow(startX, startY, 25, 25);
                // Otherwise the respawn happens when the view centre reaches startX from the death
                // side: dying at x 900 with startX 300 respawns once Camera.x plus half the view
                // is at most 300.
                if(deathX >= startX && Camera.x + (Camera.viewWidth >> 1) <= startX || deathX <= startX && Camera.x + (Camera.viewWidth >> 1) >= startX) {
                    respawnPlayer(startX, startY);
                }
            }
        }

    }

    /** 上下遮幅条高度的渐变 */
    private final void updateLetterbox() {
        if(gameOver) {
            // Each call changes the field by 4: the inner assignment adds 2 and the outer adds 2
            // more. From 0 it goes 4, 8, and from 36 or 38 it caps at 40.
            letterboxHeight = (letterboxHeight += 2) >= 40?40:letterboxHeight + 2;
        }

        if(!gameOver && letterboxHeight > 0) {
            // Shrinking also moves 4 per frame and stops at 0.
            letterboxHeight = (letterboxHeight -= 2) <= 0?0:letterboxHeight - 2;
        }

    }

    /** 绘制上下黑色遮幅条 */
    private final void drawLetterbox(Graphics graphics) {
        GameUtils.fillColorRect(graphics, originX, originY, originX + NUM_ROWS, originY + letterboxHeight, -16777216);
        // The bottom bar mirrors the top bar from the lower screen edge, so both share
        // letterboxHeight.
        GameUtils.fillColorRect(graphics, originX, originY + screenHeight - letterboxHeight, originX + NUM_ROWS, originY + screenHeight, -16777216);
    }

    // Resolves the contacts between an actor and the sprites of one layer; returns whether a visible sprite was touched.
    private final boolean attackNearby(final AnimatedSprite a_actor, final int a_x, final int a_sprites, final int a_x2, final boolean a_lock, final byte a_effect) {
        // Contacts count only in play state 1; every other state returns false.
        if (Game.screenState != 1) {
            return false;
        }

        boolean v = false;
        // a_x, a_x2 and a_lock are passed through to Board.findHits, which returns the indexes of
        // touched sprites in layer a_sprites.
        final byte[] spriteIds = Board.findHits(a_actor, a_x, Board.actors[a_sprites], a_x2, a_lock);
        if (spriteIds.length > 0) {
            for (int j = spriteIds.length - 1; j >= 0; --j) {
                final AnimatedSprite target = Board.actors[a_sprites][spriteIds[j]];
                // Any touched sprite within 120 pixels of the view counts for the result, whatever
                // happens to it below.
                if (!isOutsideView(target)) {
                    v = true;
                    switch (target.spriteSet) {
                        case 54: {
                            // A box opens only while closed (sequence 0) and drops loot from the
                            // table in shortData[1].
                            if (target.sequence != 0) {
                                continue;
                            }
                            target.setSequence(1, 0);
                            switch (target.shortData[1]) {
                                case 1: {
                                    // randomInt(0, 3): 0 gives item 9, 1 gives item 10, any other
                                    // value item 16.
                                    final int rand = GameUtils.randomInt(0, 3);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    if (rand == 1) {
                                        spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(16, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 2: {
                                    final int rand = GameUtils.randomInt(0, 3);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    if (rand == 1) {
                                        spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(14, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 3: {
                                    final int rand = GameUtils.randomInt(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(13, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(17, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 4: {
                                    final int rand = GameUtils.randomInt(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 5: {
                                    final int rand = GameUtils.randomInt(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 6: {
                                    // Table 6 holds a timed bomb: a trap 51 appears instead of
                                    // loot.
                                    spawnTrap(51, target.posX, target.posY, 1, (byte) 0);
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                        // The player was touched; the toucher's set chooses damage, a save point
                        // or a pickup effect.
                        case 3: {
                            switch (a_actor.spriteSet) {
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 36:
                                case 37:
                                case 38: {
                                    // Enemy melee does nothing while the player is dead, in a
                                    // special, or blinking.
                                    if (player.sequence == 9 || player.sequence == 17 || player.sequence == 18) {
                                        continue;
                                    }
                                    if (target.rawData[1] > 0) {
                                        continue;
                                    }
                                    // Damage rolls in the enemy's range: randomInt(50, 80) for set
                                    // 28 at difficulty 2.
                                    applyDamage(a_actor, target, (short) GameUtils.randomInt(a_actor.shortData[1], a_actor.shortData[2]));
                                    continue;
                                }
                                case 47: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.randomInt(100, 200));
                                        continue;
                                    }
                                    continue;
                                }
                                case 48:
                                case 49: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.randomInt(100, 200));
                                        continue;
                                    }
                                    continue;
                                }
                                case 50: {
                                    // A mine deals 150 at difficulty 2 and removes itself.
                                    this.applyDamage(a_actor, target, (short) (150 * difficulty2 / 2));
                                    this.board.remove(10, a_actor);
                                    continue;
                                }
                                case 51: {
                                    // The timed bomb hurts only on the last frame of its blast.
                                    if (a_actor.sequence == 1 && a_actor.frameIndex == a_actor.frameIndices.length - 1) {
                                        this.applyDamage(a_actor, target, (short) (100 * difficulty2 / 2));
                                        continue;
                                    }
                                    continue;
                                }
                                case 52: {
                                    // A flame hurts only on frame 4 of sequence 1 or 3.
                                    if (a_actor.sequence == 1 || a_actor.sequence == 3) {
                                        if (a_actor.frameIndex != 4) {
                                            continue;
                                        }
                                        this.applyDamage(a_actor, target, (short) (50 * difficulty2 / 2));
                                        continue;
                                    } else {
                                        continue;
                                    }
                                }
                                case 42: {
                                    if (!isCoolingDown()) {
                                        applyDamage(a_actor, target, (short) GameUtils.randomInt(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 41: {
                                    if (!isCoolingDown()) {
                                        applyDamage(a_actor, target, (short) GameUtils.randomInt(50, 120));
                                        continue;
                                    }
                                    continue;
                                }
                                case 43: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.randomInt(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 45: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.randomInt(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 46: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.randomInt(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 53: {
                                    if (cooldown2 > 0) {
                                        continue;
                                    }
                                    // Contact closer than 20 pixels counts; more than five counted
                                    // frames open the save prompt, and cooldown2 then holds it for
                                    // 100 frames.
                                    if (Math.abs(a_actor.posX - target.posX) < 20) {
                                        ++this.savePointHits;
                                        if (this.savePointHits > 5) {
                                            this.savePointHits = 0;
                                            Game.setPendingSub(12);
                                            cooldown2 = 100;
                                        }
                                    }
                                    continue;
                                }
                                case 9: {
                                    // Pickups: 9 gives 50 money, 10 gives 10, 11 gives 800 health,
                                    // 12 gives 100 energy, 13 adds 100 attack, 14 gives 300
                                    // health, 15 gives 5 energy, 16 gives 50 energy, 17 adds 5
                                    // speed.
                                    addMoney(50);
                                    continue;
                                }
                                case 10: {
                                    addMoney(10);
                                    continue;
                                }
                                case 11: {
                                    addHealth(800);
                                    continue;
                                }
                                case 12: {
                                    addEnergy(100);
                                    continue;
                                }
                                case 13: {
                                    addAttack(100);
                                    continue;
                                }
                                case 14: {
                                    addHealth(300);
                                    continue;
                                }
                                case 15: {
                                    addEnergy(5);
                                    continue;
                                }
                                case 16: {
                                    addEnergy(50);
                                    continue;
                                }
                                case 17: {
                                    addSpeed(5);
                                    continue;
                                }
                            }
                            // Other touching sets only count for the result.
                            break;
                        }
                        case 36:
                        case 37:
                        case 38:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35: {
                            // A player hit shakes the view and turns enemies that face the same
                            // way as the player, except sets 34 to 36; combo and prompted moves
                            // add a spark.
                            if (a_actor.spriteSet == 3) {
                                shakeView((byte) 4, (byte) 10);
                                if (target.spriteSet != 34 && target.spriteSet != 35 && target.spriteSet != 36 && a_actor.flipBits == target.flipBits) {
                                    target.toggleFlip(1);
                                }
                                switch (player.sequence) {
                                    case 10: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                    case 13: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                    case 14: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                    case 15: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                    case 11: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                    case 12: {
                                        spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                        break;
                                    }
                                }
                                resolveAttack(a_actor, target, a_effect);
                                continue;
                            }
                            // Summon sprites and the shot also spark and deal damage through
                            // resolveAttack.
                            if (a_actor.spriteSet == 6 || a_actor.spriteSet == 5 || a_actor.spriteSet == 8) {
                                spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                resolveAttack(a_actor, target, a_effect);
                            }
                            continue;
                        }
                        case 1: {
                            // Enemies entering a marker with a different facing turn to the
                            // marker's facing.
                            if (a_actor.flipBits != target.flipBits) {
                                if (a_actor.spriteSet == 28 || a_actor.spriteSet == 29 || a_actor.spriteSet == 30 || a_actor.spriteSet == 31 || a_actor.spriteSet == 32 || a_actor.spriteSet == 33 || a_actor.spriteSet == 37 || a_actor.spriteSet == 38) {
                                    a_actor.toggleFlip(1);
                                }
                            }
                            // A platform takes its direction from the marker: facing 0 sends it
                            // right, facing 1 left.
                            if (a_actor.spriteSet == 56) {
                                if (target.flipBits == 0) {
                                    a_actor.rawData[1] = 1;
                                } else if (target.flipBits == 1) {
                                    a_actor.rawData[1] = 0;
                                }
                            }
                            continue;
                        }
                    }
                }
            }
        }
        // True when any touched sprite was near the view, even if nothing else happened.
        return v;
    }

    private final boolean attackAt(AnimatedSprite actor, byte effect) {
        // Tests the player layer 3.
        return attackNearby(actor, 2, 3, 1, false, effect);
    }

    private static void markEngaged(AnimatedSprite player, AnimatedSprite actor, byte effect) {
        // Hit-stop starts only if the player is not already in one, and then both sprites get the
        // same count.
        if (player.rawData[0] <= 0) {
            player.rawData[0] = effect;
            actor.rawData[0] = effect;
        }
    }

    // Spawns the effect at a random point inside the overlap of both sprites' boxes.
    private final void spawnEffect(final int a_effect, final int a_item, AnimatedSprite player, AnimatedSprite actor, byte effect, int n, int n2) {
        // The spark's x and y are drawn from the overlap of the player's box 2 and the target's
        // box 1; without an overlap the min and max calls still order the bounds, so a3 100 and
        // min 90 give randomInt(89, 100).
        final int a3 = Math.max(player.posX + player.getMinX(2), actor.posX + actor.getMinX(1));
        final int min = Math.min(player.posX + player.getMinX(2) + player.getBoxWidth(2), actor.posX + actor.getMinX(1) + actor.getBoxWidth(1));
        final int max = Math.max(player.posY + player.getMinY(2), actor.posY + actor.getMinY(1));
        final int min2 = Math.min(player.posY + player.getMinY(2) + player.getBoxHeight(2), actor.posY + actor.getMinY(1) + actor.getBoxHeight(1));
        final int b2 = GameUtils.randomInt(Math.min(a3, min - 1), Math.max(a3, min - 1));
        final int b3 = GameUtils.randomInt(Math.min(max, min2 - 1), Math.max(max, min2 - 1));
        spawnEffectSprite(a_effect, a_item, b2, b3, actor.flipBits, effect, n, n2, null);
    }

    private final void shakeView(byte distance, byte effect) {
        // Passes the distance and effect through to Camera.shake with a vertical shake only.
        level.shake(false, true, distance, effect);
    }

    private final void applyDamage(AnimatedSprite target, AnimatedSprite actor, short damage) {
        // target is the sprite dealing the hit and actor the one hurt, here the player. Nothing
        // happens while the player is dead or in a special.
        if (player.sequence != 9 && player.sequence != 17 && player.sequence != 18) {
            switch (target.spriteSet) {
                case 42:
                case 41:
                case 29:
                case 28:
                case 31:
                case 37:
                case 38:
                case 36: {
                    // Guard frames stop the hurt sequence for most sources, but traps 50, 51, 52
                    // and shot 47 always stagger; every source pushes the player 10 pixels away
                    // from it.
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    pushAway(actor, target, 10);
                    break;
                }
                case 50:
                case 51:
                case 47: {
                    applyActions(player, 8, 0, 0);
                    pushAway(actor, target, 10);
                    break;
                }
                case 52: {
                    applyActions(player, 8, 0, 0);
                    pushAway(actor, target, 10);
                    break;
                }
                // Shots that hit are removed, releasing their lock.
                case 45: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    pushAway(actor, target, 10);
                    this.board.remove(6, target);
                    this.fireLocked = false;
                    break;
                }
                case 46: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    pushAway(actor, target, 10);
                    board.remove(6, target);
                    dashLocked = false;
                    break;
                }
                case 48:
                case 49: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    pushAway(actor, target, 10);
                    board.remove(6, target);
                    break;
                }
                case 43: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    pushAway(actor, target, 10);
                    this.board.remove(6, target);
                    this.jumpLocked = false;
                    break;
                }
            }
            // A guarded hit loses ammoMax (90 becomes 70, 15 becomes 0); an unguarded one starts
            // 20 blink frames.
            if (isBuffed()) {
                damage = (short) Math.max(damage - this.ammoMax, 0);
            } else {
                damage = (short) Math.max(damage, 0);
                actor.rawData[1] = 20;
            }
            // curHealth is reduced by the full damage; the result of Math.max is discarded, so curHealth
            // can go below zero, and the test below uses <= 0.
            Math.max(curHealth -= damage, 0);
            if (curHealth <= 0) {
                // The player's death starts once health is 0 or lower.
                applyActions(actor, 9, 0, 0);
            }
        }
    }

    private boolean isBuffed() {
        // Only frames 3 and 4 of the guard count as guarding.
        if (player.sequence == 19 && (player.frameIndex == 3 || player.frameIndex == 4)) {
            return true;
        }
        return false;
    }

    private boolean isCoolingDown() {
        // True while the player blinks after a hit.
        if (player.rawData[1] > 0) {
            return true;
        }
        return false;
    }

    private final void resolveAttack(AnimatedSprite player, AnimatedSprite actor, byte effect) {
        // Nothing happens while the player is dead or the target is already dying.
        if (this.player.sequence == 9 || actor.sequence == 4) {
            return;
        }
        short n = 0;
        if (player.spriteSet == 3) {
            if (10 == this.player.sequence || 11 == this.player.sequence || 12 == this.player.sequence || 13 == this.player.sequence || 14 == this.player.sequence || 15 == this.player.sequence) {
                // Player attack damage is rolled between attackMin and attackMax.
                n = (short) GameUtils.randomInt(this.attackMin, this.attackMax);
                // In about one hit of three the target blocks: sets 28, 30, 32 and 38 subtract
                // their shortData[3] and play the block sequence; the other sets take full damage.
                if (GameUtils.randomInt(0, 2) == 0) {
                    if (actor.spriteSet == 28 || actor.spriteSet == 30 || actor.spriteSet == 32 || actor.spriteSet == 38) {
                        n = (short) Math.max(n - actor.shortData[3], 0);
                        applyActions(actor, 5, 0, 0);
                    } else {
                        n = (short) Math.max(n, 0);
                    }
                }
                // A critical hit doubles damage and uses the large digits: a roll of 100, blocked
                // by 40, gives 60, and 120 when doubled.
                if (GameUtils.randomInt(1, 100) <= this.critChance) {
                    n *= 2;
                    if (this.player.flipBits == 0) {
                        addEffect((byte) 2, n, actor.posX - Camera.x, actor.posY - 50 - Camera.y);
                    } else if (this.player.flipBits == 1) {
                        addEffect((byte) 2, n, actor.posX - Camera.x, actor.posY - 50 - Camera.y);
                    }
                } else if (this.player.flipBits == 0 || this.player.flipBits == 1) {
                    addEffect((byte) 1, n, actor.posX - Camera.x, actor.posY - 50 - Camera.y);
                }
            }
            // Hit-stop applies to every player hit, even one that deals no damage.
            markEngaged(this.player, actor, effect);
        } else if (player.spriteSet == 6 || player.spriteSet == 5 || player.spriteSet == 8) {
            // The set 6 shot deals 112 to 165; sets 5 and 8 show a number but deal nothing.
            if (player.spriteSet == 6) {
                n = (short) (GameUtils.randomInt(75, 110) * 3 / 2);
            } else if (player.spriteSet == 5 || player.spriteSet == 8) {
                n = (short) GameUtils.randomInt(75, 110);
            }
            addEffect((byte) 1, n, actor.posX - Camera.x, actor.posY - 50 - Camera.y);
            if (player.spriteSet != 6) {
                n = 0;
            }
        }
        // A target at 0 health or below starts dying; bosses also get the 20 frame pause.
        Math.max(actor.shortData[8] -= n, 0);
        if (actor.shortData[8] <= 0) {
            applyActions(actor, 4, 0, 0);
            if (actor.spriteSet == 36 || actor.spriteSet == 37 || actor.spriteSet == 38) {
                pauseTicks = 20;
                return;
            }
        } else if (13 == this.player.sequence || 14 == this.player.sequence || 15 == this.player.sequence) {
            if (actor.spriteSet == 28 || actor.spriteSet == 29 || actor.spriteSet == 30) {
                applyActions(actor, 3, 0, 0);
                pushAway(actor, player, 6);
                return;
            }
            if (actor.spriteSet == 31 || actor.spriteSet == 32 || actor.spriteSet == 33 || actor.spriteSet == 37 || actor.spriteSet == 38) {
                pushAway(actor, player, 12);
                return;
            }
        } else if (actor.spriteSet != 36 && actor.spriteSet != 37 && actor.spriteSet != 38 && actor.sequence != 5) {
            applyActions(actor, 2, 0, 0);
        }
    }

    private final void updateLayer0() {
        // Every layer loop walks from the end, so a sprite removed during its own update does not
        // shift the ones still waiting.
        for (int length = Board.actors[0].length, n = length - 1, i = n; i >= 0; --i) {
            updateMarker(Board.actors[0][i]);
        }
    }

    private final void updateLayer3() {
        for (int length = Board.actors[3].length, n = length - 1, i = n; i >= 0; --i) {
            // The index is passed as targetType, which updatePlayer does not use.
            updatePlayer(Board.actors[3][i], i);
        }
    }

    private final void updateLayer4() {
        for (int length = Board.actors[4].length, n = length - 1, i = n; i >= 0; --i) {
            updateSummon(Board.actors[4][i], i);
        }
    }

    private final void updateLayer5() {
        for (int length = Board.actors[5].length, n = length - 1, i = n; i >= 0; --i) {
            updateEnemy(Board.actors[5][i], i);
        }
    }

    private final void updateLayer10() {
        for (int length = Board.actors[10].length, n = length - 1, i = n; i >= 0; --i) {
            // Traps and mechanisms remove themselves by sprite reference, so no index is passed.
            updateTrap(Board.actors[10][i]);
        }
    }

    private final void updateLayer6() {
        for (int length = Board.actors[6].length, n = length - 1, i = n; i >= 0; --i) {
            updateEnemyShot(Board.actors[6][i], i);
        }
    }

    private final void updateLayer2() {
        for (int length = Board.actors[2].length, n = length - 1, i = n; i >= 0; --i) {
            updatePickup(Board.actors[2][i], i);
        }
    }

    private final void updateLayer9() {
        for (int length = Board.actors[9].length, n = length - 1, i = n; i >= 0; --i) {
            updateEffectSprite(Board.actors[9][i], i);
        }
    }

    private final void updateLayer13() {
        for (int length = Board.actors[13].length, n = length - 1, i = n; i >= 0; --i) {
            updateBlink(Board.actors[13][i], i);
        }
    }

    private final void updateLayer11() {
        for (int length = Board.actors[11].length, n = length - 1, i = n; i >= 0; --i) {
            updateMechanism(Board.actors[11][i]);
        }
    }

    // Visible while the sprite lies within the camera span widened by the margin on both sides.
    private static void updateVisibility(AnimatedSprite a_sprite, int a_offset) {
        a_sprite.visible = (a_sprite.posX < Camera.x + Camera.viewWidth + a_offset && a_sprite.posX > Camera.x - a_offset);
    }

    public final void drawFrame(Graphics graphics) {
       // Clears to black, then paints by screenState; a menu in Game.menuItems is drawn last over
       // everything.
       Game.fillScreen(graphics, 0xFF000000);
       int offset;
       int top;
       switch(Game.screenState) {
       case 1:
       case 2:
       case 3:
       case 5:
       case 8:
       case 9:
       case 10:
       case 11:
       case 12:
       case 13:
       case 14:
       case 15:
          this.level.paintBack(graphics);
          // The background is aligned with the level's bottom: mapHeight 480, image height 160 and
          // Camera.y 200 give a top of 120. Two copies cover a 240 wide screen, three a wider one.
          top = this.level.mapHeight - this.background.getHeight(0) - Camera.y;
          offset = this.background.getWidth(0);
          if(screenWidth <= 240) {
             this.background.draw(graphics, 0, 0, top);
             this.background.draw(graphics, 0, offset, top);
          } else {
             this.background.draw(graphics, 0, 0, top);
             this.background.draw(graphics, 0, offset, top);
             this.background.draw(graphics, 0, offset * 2, top);
          }

          // During specials the set 17 popup is refreshed each paint, and the screen flashes red
          // and white on alternate frames while the door or boss is active.
          if(this.player != null && (this.player.sequence == 17 || this.player.sequence == 18))
          {
             if(this.player.sequence == 17) {
                this.addPopupText((byte)4, 10);
             }

             // flash the screen red and white while either tracked sprite is in an active sequence
             if(this.door != null && this.door.sequence != 1 && this.door.sequence != 5 || this.boss != null && this.boss.sequence != 1 && this.boss.sequence != 5) {
                if(this.frameCount % 2 == 0) {
                   graphics.setColor(16711680);
                } else {
                   graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
             }
          }

          // Front layer, minimap, HUD, damage numbers and popups go over the world in that order.
          this.level.paintFront(graphics);
          this.drawMinimap(graphics);
          this.drawHud(graphics);
          this.drawEffects(graphics);
          this.drawPopupTexts(graphics);
          // The prompt cursor sits 110 pixels from the view's top left and cycles one frame per
          // paint.
          if(this.promptActive) {
             this.cursorSprite.posX = Camera.x + 110;
             this.cursorSprite.posY = Camera.y + 110;
             this.cursorSprite.draw(graphics);
             this.cursorSprite.cycleFrame();
          }

          if(8 == Game.screenState) {
             if(this.dialogImages != null) {
                // The dialog frame sits 64 pixels above the screen bottom, the text 10 pixels
                // lower and 10 in from the left.
                GameUtils.drawImageRotated(graphics, this.dialogImages.images[0], 0, screenHeight - 44 - 20, 0);
             }

             if(this.currentScreen != null && this.currentScreen.lines != null && this.currentScreen.lines.length > 0) {
                this.currentScreen.paintAt(graphics, 10, screenHeight - 44 - 10, DIALOG_WIDTH + 20, 64, 20);
             }
          } else if(Game.screenState == 2) {
             this.drawResumeHint(graphics);
          } else if (Game.screenState == 12){
             // States 12 to 15 dim the world and draw their notice centred 20 pixels above the
             // middle.
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "是否保存游戏？", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("是否保存游戏？")) / 2, (screenHeight / 2) - 20, 20);
             MenuScreen.paintSureBackFrame(graphics);
             MenuScreen.paintSureBackOverlay(graphics);
          } else if (Game.screenState == 13){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "正在保存游戏！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("正在保存游戏！")) / 2, (screenHeight / 2) - 20, 20);
             // saveStarted makes the save run only once, because this paint branch repeats every
             // frame while state 13 lasts.
             if(!saveStarted){
                saveStarted = true;
                saveGame((byte)(saveCursor + 2));
             }
          }else if (Game.screenState == 14){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "保存游戏成功！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("保存游戏成功！")) / 2, (screenHeight / 2) - 20, 20);
          } else if (Game.screenState == 15){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             if (message != null){
                GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, message, 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth(message)) / 2, (screenHeight / 2) - 20, 20);
             }
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "保存游戏失败！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("保存游戏失败！")) / 2, screenHeight / 2 + 10, 20);
          }
          this.drawLetterbox(graphics);
          break;
       case 6:
          if(this.dialogText != null) {
             this.dialogText.paintAt(graphics, originX, originY, screenWidth, screenHeight, 3);
          }
          break;
       case 7:
          // Game over text, with the prompt hidden on every fourth tick.
          GameUtils.drawStringAligned(graphics, "游  戏  结  束", -65536, -1, originX, originY - GameUtils.fontHeight, screenWidth, screenHeight, 0, 3);
          if(GameUtils.tick % 4 != 0) {
             GameUtils.drawStringAligned(graphics, "按  任  意  键  返  回", -1, -1, originX, originY, screenWidth, screenHeight - (GameUtils.fontHeight << 1), 0, 33);
          }
         break;
       case 16:
          // The intro state paints its text with the skip label in between.
          GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF000000);
          this.dialogText.paint(graphics, 1, 0);
          GameUtils.drawStringAligned(graphics, "跳过", 1472742, 9633782, 0, 0, Game.screenWidth, Game.screenHeight, 0x1EF, 40);
          this.dialogText.paint(graphics, 0, 0);
          break;
       case 17:
          GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
          // Slot picker images are loaded on the first paint of state 17.
          if (this.overlay == null) {
             GameUtils.loadResourcePack("/gameSave.pak");
             this.overlay = new Grid();
             for (int index = 0; index < 7; index++) {
                this.overlay.add(GameUtils.getImage(index));
             }
             GameUtils.unloadResourcePack();
          }
          // The panel is 190 pixels tall and centred; slots are spaced by the height of image 6,
          // so an image 6 of 60 pixels puts them at top, top + 60 and top + 120.
          top = (screenHeight - 190) / 2;
          GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "请选择保存位置:", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("请选择保存位置:")) / 2, (top - 30), 20);

          offset = (this.overlay.images[6].getHeight() / 2);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + 1, 0);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + offset * 2 + 1, 0);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + offset * 4 + 1, 0);
          // Image 6 marks the selected slot.
          switch (saveCursor) {
             case 0:
                graphics.drawImage(this.overlay.images[6], (Game.screenWidth - this.overlay.images[6].getWidth()) / 2, top, 0);
                break;
             case 1:
                graphics.drawImage(this.overlay.images[6], (Game.screenWidth - this.overlay.images[6].getWidth()) / 2, top + offset * 2, 0);
                break;
             case 2:
                graphics.drawImage(this.overlay.images[6], (Game.screenWidth - this.overlay.images[6].getWidth()) / 2, top + offset * 4, 0);
                break;
             default:
                break;
          }
          // A filled slot shows its own image and level number from slotStages; an empty slot shows
          // the shared image 4.
          if (enabled[0]) {
             graphics.drawImage(this.overlay.images[1], (Game.screenWidth - this.overlay.images[1].getWidth()) / 2, top + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + slotStages[0] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + slotStages[0] + "关")) / 2, top + 20,
                   20);
          } else {
             graphics.drawImage(this.overlay.images[4], (Game.screenWidth - this.overlay.images[4].getWidth()) / 2, top + 3, 0);
          }
          if (enabled[1]) {
             graphics.drawImage(this.overlay.images[2], (Game.screenWidth - this.overlay.images[2].getWidth()) / 2, top + offset * 2 + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + slotStages[1] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + slotStages[1] + "关")) / 2, top + offset * 2 + 20,
                   20);
          } else {
             graphics.drawImage(this.overlay.images[4], (Game.screenWidth - this.overlay.images[4].getWidth()) / 2, top + offset * 2 + 3, 0);
          }
          if (enabled[2]) {
             graphics.drawImage(this.overlay.images[3], (Game.screenWidth - this.overlay.images[3].getWidth()) / 2, top + offset * 4 + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + slotStages[2] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + slotStages[2] + "关")) / 2, top + offset * 4 + 20,
                   20);
          } else {
             graphics.drawImage(this.overlay.images[4], (Game.screenWidth - this.overlay.images[4].getWidth()) / 2, top + offset * 4 + 3, 0);
          }
          //paint sure_back_btn
          MenuScreen.paintSureBackFrame(graphics);
          MenuScreen.paintSureBackOverlay(graphics);
          break;
       case 18:
          GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
          GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "覆盖当前存档？", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("覆盖当前存档？")) / 2, (screenHeight / 2) - 20, 20);
          MenuScreen.paintSureBackFrame(graphics);
          MenuScreen.paintSureBackOverlay(graphics);
          break;
       }

       if(Game.menuItems != null) {
          GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF000000);
          Game.paintMenu(graphics);
       }
    }

    private final void drawHud(Graphics graphics) {
       if(this.gameUiImages != null && 8 != Game.screenState) {
          // Energy shows in sixths of maxEnergy: 150 of 300 gives 3 and image 4, a full 300 gives
          // image 7.
          graphics.drawImage(this.gameUiImages.images[8], 0, screenHeight - 38, 0);
          int alpha;
          if((alpha = curEnergy / (this.maxEnergy / 6)) > 0) {
             graphics.drawImage(this.gameUiImages.images[1 + alpha], screenWidth - 46, screenHeight - 28, 0);
          }

          int healthWidth = 0;
          // The health bar is the image clipped to a share of its width: a 100 pixel image at 750
          // of 1500 shows 50 pixels.
          if(curHealth > 0) {
             healthWidth = this.gameUiImages.images[0].getWidth() * curHealth / this.maxHealth;
          }

          graphics.setClip(55, screenHeight - 19, healthWidth, 6);
          graphics.drawImage(this.gameUiImages.images[0], 55, screenHeight - 19, 0);
          int energyWidth = 0;
          if(curEnergy > 0) {
             energyWidth = this.gameUiImages.images[1].getWidth() * curEnergy / this.maxEnergy;
          }

          graphics.setClip(43, screenHeight - 10, energyWidth, 6);
          graphics.drawImage(this.gameUiImages.images[1], 43, screenHeight - 10, 0);
          // The clip is reset before the coin icon and money text.
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawImage(this.coinIcon.images[0], screenWidth - 84, 2, 0);
          GameUtils.setFontSize(8);
          graphics.setFont(GameUtils.font);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(money), screenWidth - 60, 5, 0);
       }
    }

    private final void drawResumeHint(Graphics graphics) {
       // The remaining count is shown no lower than 0.
       GameUtils.drawStringAligned(graphics, "按5继续游戏", -1, -16777216, originX, originY - 20, screenWidth, screenHeight, 495, 3);
       GameUtils.drawStringAligned(graphics, String.valueOf(Math.max(this.menuTimer, 0)), -65536, -1, originX, originY + 10, screenWidth, screenHeight, 495, 3);
    }

    private final void drawMinimap(Graphics graphics) {
       // The minimap box is SMALL_AREA by 28 pixels at (10, 2).
       GameUtils.drawBorder(graphics, 10, 2, SMALL_AREA, 28, 1, -2130706433);

       for(int row = 0; row < this.level.tiles.length; ++row) {
          for(int col = 0; col < this.level.tiles[row].length; ++col) {
             if(this.level.tiles[row][col] == 0) {
                int tileY = row * this.level.tileHeight;
                int tileX = col * this.level.tileWidth;
                // Every tile of value 0 becomes a 4 pixel square: with mapWidth 2400 and
                // SMALL_AREA 80, a tile at x 720 is drawn at 34.
                int mapY = tileY * 28 / this.level.mapHeight + 2;
                GameUtils.fillColorRect(graphics, tileX * SMALL_AREA / this.level.mapWidth + 10, mapY, 4, 4, -6512997);
             }
          }
       }

       if(this.player != null) {
          // The player dot is shifted back by one tile width and up by one and a half tile heights
          // before scaling.
          int markerX = (this.player.posX - this.level.tileWidth) * SMALL_AREA / this.level.mapWidth + 10;
          int markerY = (this.player.posY - this.level.tileHeight - (this.level.tileHeight >> 1)) * 28 / this.level.mapHeight + 2;
          GameUtils.fillColorRect(graphics, markerX, markerY, 4, 4, -65536);
       }

    }

    private static int getZeroValue() {
       return 0;
    }

    public static final boolean isPointerInside(int x, int y, int w, int h) {
       // The last pointer position must lie in the box, edges included: (95, 85, 30, 30) covers x
       // 95 to 125.
       if(Game.lastPointerX >= x && Game.lastPointerX <= x + w && Game.lastPointerY >= y && Game.lastPointerY <= y + h) {
          return true;
       }

       return false;
    }

    /**
     * Each array is allocated only if null, so calling this again keeps existing state. The effect
     * arrays have a length of effectSlots, which must be set first.
     */
    private void initResources() {
       if(this.effectX == null) {
          this.effectX = new int[this.effectSlots];
       }

       if(this.effectY == null) {
          this.effectY = new int[this.effectSlots];
       }

       if(this.effectValue == null) {
          this.effectValue = new short[this.effectSlots];
       }

       if(this.effectType == null) {
          this.effectType = new byte[this.effectSlots];
       }

       if(this.effectLife == null) {
          this.effectLife = new byte[this.effectSlots];
       }

       // Digits 0 to 9 are loaded for both number sets.
       if(this.damageDigits == null) {
          this.damageDigits = new Grid();
          int index;
          GameUtils.loadResourcePack("/number1.pak");
          this.damageDigits = new Grid();
          for(index = 0; index < 10; ++index) {
             this.damageDigits.add(GameUtils.getImage(index));
          }
          GameUtils.unloadResourcePack();
       }

       if(this.comboDigits == null) {
          this.comboDigits = new Grid();
          int index;
          GameUtils.loadResourcePack("/number2.pak");
          this.comboDigits = new Grid();
          for(index = 0; index < 10; ++index) {
             this.comboDigits.add(GameUtils.getImage(index));
          }
          GameUtils.unloadResourcePack();
       }

       if(this.labels == null) {
          this.labels = new String[5];
       }

       if(this.dataBuffer == null) {
          this.dataBuffer = new byte[5];
       }

       if(this.indexA == null) {
          this.indexA = new int[5];
       }

       if(this.indexB == null) {
          this.indexB = new int[5];
       }

    }

    private void addEffect(byte kind, short value, int locX, int locY) {
       // Takes the first free slot; with all ten busy the number is dropped. Each number lives six
       // paints.
       for(int i = 0; i < this.effectSlots; ++i) {
          if(this.effectType[i] == 0) {
             this.effectType[i] = kind;
             this.effectValue[i] = value;
             this.effectX[i] = locX;
             this.effectY[i] = locY;
             this.effectLife[i] = 6;
             return;
          }
       }

    }

    private void drawEffects(Graphics graphics) {
       // Drawing also moves each number: it rises 12 pixels and loses one life per paint, 72
       // pixels over its six paints.
       for(int i = 0; i < this.effectSlots; ++i) {
          if(this.effectType[i] != 0) {
             this.drawEffect(graphics, this.effectType[i], this.effectValue[i], this.effectX[i], this.effectY[i]);
             this.effectY[i] -= 12;

             --this.effectLife[i];
             if(this.effectLife[i] == 0) {
                this.effectType[i] = 0;
             }
          }
       }

    }

    private void drawEffect(Graphics graphics, byte kind, int value, int locX, int locY) {
       // Kind 1 uses the combo digits and kind 2 the damage digits; other kinds draw nothing.
       switch(kind) {
       case 1:
          GraphicsUtil.drawNumber(graphics, this.comboDigits.images, value, locX, locY);
          break;
       case 2:
          GraphicsUtil.drawNumber(graphics, this.damageDigits.images, value, locX, locY);
       }
    }

    private void addPopupText(byte kind, int value) {
       // Each kind owns one row; a new value replaces the row's text and restarts its 10 paint
       // timer.
       if(kind >= 1 && kind <= 5) {
          switch(kind) {
          case 1:
             this.labels[0] = null;
             this.dataBuffer[0] = 10;
             this.indexA[0] = 80;
             this.indexB[0] = 80;
             this.labels[0] = "生命值 + " + value;
             return;
          case 2:
             this.labels[1] = null;
             this.dataBuffer[1] = 10;
             this.indexA[1] = 80;
             this.indexB[1] = 80;
             this.labels[1] = "能量值 + " + value;
             return;
          case 3:
             this.labels[2] = null;
             this.dataBuffer[2] = 10;
             this.indexA[2] = 80;
             this.indexB[2] = 80;
             this.labels[2] = "金钱 + " + value;
             return;
          case 4:
             this.labels[3] = null;
             this.dataBuffer[3] = 10;
             this.indexA[3] = 80;
             this.indexB[3] = 80;
             this.labels[3] = "双倍攻击";
             return;
          case 5:
             this.labels[4] = null;
             this.dataBuffer[4] = 10;
             this.indexA[4] = 80;
             // The speed row starts at y 8, the others at 80.
             this.indexB[4] = 8;
             this.labels[4] = "移动速度加倍";
          default:
          }
       }
    }

    private void drawPopupTexts(Graphics graphics) {
       // Row i sits i font heights lower and rises 3 pixels per paint; after 10 paints the row is
       // cleared. Each row has its own colour.
       Font font = Font.getFont(0, 0, 0);
       int height = font.getHeight();

       for(int i = 0; i < this.labels.length; ++i) {
          if(this.labels[i] != null) {
             if(this.dataBuffer[i] > 0) {
                switch(i) {
                case 0:
                   GraphicsUtil.drawOutlinedString(graphics, font, this.labels[i], 1, 1472742, 9633782, this.indexA[i], this.indexB[i] + height * i + 2, 20);
                   break;
                case 1:
                case 4:
                   GraphicsUtil.drawOutlinedString(graphics, font, this.labels[i], 1, 16747520, 9633782, this.indexA[i], this.indexB[i] + height * i + 2, 20);
                   break;
                case 2:
                case 3:
                   GraphicsUtil.drawOutlinedString(graphics, font, this.labels[i], 1, 10824234, 9633782, this.indexA[i], this.indexB[i] + height * i + 2, 20);
                   break;
                default:
                }

                --this.dataBuffer[i];
                this.indexB[i] -= 3;
             } else {
                this.labels[i] = null;
             }
          }
       }

    }

    private void releaseResources() {
       // initResources rebuilds all of these on the next scene entry.
       this.effectX = null;
       this.effectY = null;
       this.effectValue = null;
       this.effectType = null;
       this.effectLife = null;
       this.damageDigits = null;
       this.comboDigits = null;
       this.labels = null;
       this.dataBuffer = null;
       this.indexA = null;
       this.indexB = null;
    }

    private static void turnAround(AnimatedSprite sprite) {
       // Flips the sprite's facing.
       sprite.toggleFlip(1);
    }

    private static void pushAway(AnimatedSprite sprite, AnimatedSprite sprite2, int strength) {
       // Pushes the first sprite away from the second: at x 100 against 150 its stepX drops by the
       // strength.
       if(sprite.posX <= sprite2.posX) {
          sprite.stepX -= strength;
       } else {
          sprite.stepX += strength;
       }

    }

    private static boolean isOutsideView(AnimatedSprite sprite) {
       // Outside means more than 120 pixels beyond any side of the view.
       return sprite.posX < Camera.x - 120 || sprite.posX > Camera.x + Camera.viewWidth + 120 || sprite.posY < Camera.y - 120 || sprite.posY > Camera.y + Camera.viewHeight + 120;
    }

    private static boolean isOutsideVerticalRange(AnimatedSprite sprite) {
       // Outside the camera's horizontal span, more than 120 pixels above the view, or below it.
       return sprite.posX < Camera.x || sprite.posX > Camera.x + Camera.viewWidth || sprite.posY < Camera.y - 120 || sprite.posY > Camera.y + Camera.viewHeight;
    }

    private static void resolveCollision(AnimatedSprite sprite, AnimatedSprite sprite2) {
       // Only a horizontally moving sprite is pushed out. It needs a vertical overlap of more than
       // 2 pixels, and is moved back out on the side it came from: a right edge of 110 against a
       // left edge of 100 moves it 10 pixels left.
       if(sprite.stepX != 0) {
          int start = sprite.posY + sprite.getMinY(1);
          int size = sprite.getBoxHeight(1);
          int otherStart = sprite2.posY + sprite2.getMinY(1);
          int otherSize = sprite2.getBoxHeight(1);
          if(start + size > otherStart + 2 && start + 2 < otherStart + otherSize) {
             start = sprite.posX + sprite.getMinX(1);
             size = sprite.getBoxWidth(1);
             otherStart = sprite2.posX + sprite2.getMinX(1);
             otherSize = sprite2.getBoxWidth(1);
             if(sprite.posX < sprite2.posX) {
                if(start + size > otherStart) {
                   sprite.stepX = 0;
                   sprite.posX -= start + size - otherStart;
                }
             } else if(otherStart + otherSize > start) {
                sprite.stepX = 0;
                sprite.posX += otherStart + otherSize - start;
             }

          }
       }
    }

    private final void spawnDialogTrigger(int x, int y, int linkId) {
       AnimatedSprite sprite;
       (sprite = AnimatedSprite.create(26, x, y, (byte)0)).extra = linkId;
       // Each trigger overwrites dialogIndex, so the last one created sets the conversation.
       this.dialogIndex = (short)linkId;
       Board.addSprite(7, sprite);
    }

    /**
     * Process interactions between the player and a given sprite.
     *
     * @param sprite the sprite to evaluate
     * @param index  index of sprite in its container (used to removeEntry)
     */
    private final void updateDialogSprite(AnimatedSprite sprite, int index) {
        System.out.println(index);
        // Sets 27 and 25 do nothing here; set 67 tests the player and cycles.
        if (sprite.spriteSet != 26) {
            if (sprite.spriteSet == 27) {
                return;
            }
            if (sprite.spriteSet == 67) {
                attackAt(sprite, (byte) 0);
                sprite.cycleFrame();
            }
            return;
        }
        // Triggers are invisible and fire when the player is within 10 pixels horizontally.
        sprite.visible = false;
        if (player != null) {
            switch (sprite.extra) {
                case 0:
                    // Extra 0 starts the dialog and its music; extra 1 also fills energy and
                    // enables the special.
                    if (Math.abs(player.posX - sprite.posX) <= 10) {
                        Board.removeSprite(7, index);
                        Game.setPendingSub(8);
                        playMusic(3);
                    }
                    return;
                case 1:
                    if (Math.abs(player.posX - sprite.posX) <= 10) {
                        Board.removeSprite(7, index);
                        curEnergy = maxEnergy;
                        canFire = true;
                        Game.setPendingSub(8);
                        playMusic(3);
                    }
                    return;
                case 2:// only in stage 6
                    if (stage == 6) {
                        System.out.println(Board.actors[5][0].shortData[8]);
                        // Extra 2 works only on stage 6 and reads the first enemy of layer 5:
                        // below 800 health it is set back to 800, energy filled and the dialog
                        // started.
                        if (Board.actors[5][0].shortData[8] < 800) {
                            Board.removeSprite(7, index);
                            curEnergy = maxEnergy;
                            Board.actors[5][0].shortData[8] = 800;
                            Game.setPendingSub(8);
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Parse a dialogue label of the form "name:x:text" into an array of strings.
     * <p>
     * result[0] becomes a portrait id ("-1" when the name is not known),
     * result[2] is prefixed with the name, result[3] and result[4] hold two numbers for the portrait.
     *
     * @param label raw label string
     * @return parsed tokens (length==5) or null on failure
     */
    private static String[] parseLabel(String label) {
        String[] result = null;
        String[] parts;

        // Example: "A:1:Hi" with an unknown name gives {"-1", "1", "A：Hi", "0", "0"}, and
        // createSprite then skips the portrait. Known names give ids 69 to 73 with 69 and 90 in
        // fields 3 and 4.
        if ((parts = GameUtils.splitString(label, ':')) != null && parts.length == 3) {
            parts[2] = (new StringBuffer(String.valueOf(parts[0]))).append("：").append(parts[2]).toString();
            int max;
            int min;
            String[] arr;
            int idx;
            String value;
            if (parts[0].indexOf("南希") > -1) {
                min = 69;
                max = 90;
                arr = parts;
                idx = 0;
                value = String.valueOf(69);
            } else if (parts[0].indexOf("包包") > -1) {
                min = 69;
                max = 90;
                arr = parts;
                idx = 0;
                value = String.valueOf(70);
            } else if (parts[0].indexOf("凯恩") > -1) {
                min = 69;
                max = 90;
                arr = parts;
                idx = 0;
                value = String.valueOf(71);
            } else if (parts[0].indexOf("卡科夫") > -1) {
                min = 69;
                max = 90;
                arr = parts;
                idx = 0;
                value = String.valueOf(72);
            } else if (parts[0].indexOf("美娜") > -1) {
                min = 69;
                max = 90;
                arr = parts;
                idx = 0;
                value = String.valueOf(73);
            } else {
                min = 0;
                max = 0;
                arr = parts;
                idx = 0;
                value = "-1";
            }
            arr[idx] = value;
            result = new String[5];
            // parts has three entries, so fields 3 and 4 are filled after the copy.
            System.arraycopy(parts, 0, result, 0, parts.length);
            result[3] = String.valueOf(min);
            result[4] = String.valueOf(max);
        }
        return result;
    }

    /**
     * Iterates sprite pools and processes them.
     */
    private final void updateLayer7() {
        // Iterates from the last index down so removeEntry inside updateDialogSprite does not shift
        // entries that are still waiting to be visited.
        int j = Board.actors[7].length;
        do {
            if (--j < 0) {
                break;
            }
            updateDialogSprite(Board.actors[7][j], j);
        } while (true);
    }

    /**
     * Removes every entry of sprite pool 7.
     */
    private final void clearLayer7() {
        // Walks from the end for the same reason as updateLayer7.
        int i = Board.actors[7].length;
        do {
            if (--i < 0) {
                break;
            }
            Board.removeSprite(7, i);
        } while (true);
    }

    /**
     * Set text style
     *
     * @param s  ScrollText object to configure
     * @param c1 primary color
     * @param c2 secondary color
     * @param f  font index
     */
    private static void setTextStyle(ScrollText s, int c1, int c2, int f) {
        // Only these three fields are set; other ScrollText settings stay as they were.
        s.textColor = c1;
        s.accentColor = c2;
        s.fontId = f;
    }

    /**
     * Creates a dialog sprite in the sprite pool for specified character type.
     *
     * @param type     sprite spriteSet id, nothing is created when -1
     * @param x        x position
     * @param y        y position
     * @param dir      nothing is created when -1
     * @param isLeft   1 to flip the sprite
     */
    private final void createSprite(int type, int x, int y, byte dir, byte isLeft) {
        try {
            // A type of -1 comes from parseLabel for an unknown name.
            if (type == -1 || dir == -1) {
                return;
            }
            AnimatedSprite spr = AnimatedSprite.create(type, x, y, (byte) 4);
            if (isLeft == 1) {
                spr.toggleFlip(1);
            }
            spr.setSequence(0, 0);
            Board.addSprite(7, spr);
        } catch (Exception e) {
            System.out.println((new StringBuffer("createDailogSprite\ttype:")).append(type).append(" 创建失败！").toString());
        }
        return;
    }

    /**
     * Open the message view with a message.
     *
     * @param msg text to display
     */
    public final void showMessage(String msg) {
        // Resetting lastAction gives state 15 its full 21 frames.
        lastAction = 0;
        message = msg;
        Game.setPendingSub(15);
    }

    /**
     * Load the persisted save indicators from RMS into in-memory arrays.
     * Safely handles RMS exceptions.
     */
    public static void loadSaveFlags() {
        // Flags are cleared before reading, so a missing or unreadable store leaves every slot
        // shown as unused; slotStages is not reset here.
        enabled[0] = false;
        enabled[1] = false;
        enabled[2] = false;

        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        // The store is opened with create false, so a store that does not exist leaves every flag
        // false.
        try {
            // Open existing record store
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);

            // Record 1 holds the slot flags
            if (store != null && store.getNumRecords() > 0) {
                // Record 1 is six bytes: three slot flags, then the three slot stages.
                byte[] buffer = store.getRecord(1);
                bais = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bais);

                // Read enabled flags for three slots
                enabled[0] = dis.readBoolean();
                enabled[1] = dis.readBoolean();
                enabled[2] = dis.readBoolean();

                // Read the stage saved in each slot
                slotStages[0] = dis.readByte();
                slotStages[1] = dis.readByte();
                slotStages[2] = dis.readByte();

                System.out.println("存档使用情况：" + enabled[0] + " " + enabled[1] + " " + enabled[2]);
                System.out.println("存档关卡情况：" + slotStages[0] + " " + slotStages[1] + " " + slotStages[2]);
            }
        } catch (RecordStoreNotFoundException e) {
            System.out.println("记录不存在！");
        } catch (RecordStoreException e) {
            System.out.println("记录读取过程出错！");
        } catch (IOException e) {
            System.out.println("数据流读取出错！");
        } finally {
            // resource cleanup
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("记录不存在！");
            } catch (RecordStoreException e) {
                System.out.println("记录关闭失败！");
            }
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (IOException e) {
                System.out.println("数据流关闭出错！");
            }
        }
    }

    /**
     * Delete a save flag record for slot id (0..2).
     *
     * @param id slot index
     */
    public static void deleteSave(int id) {
        // Only slots 0 to 2 are accepted.
        if (id != 0 && id != 1 && id != 2) {
            return;
        }

        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);
            // Record 1 is rewritten with the slot's flag false and its stage -1; the slot record
            // itself stays untouched.
            if (store.getNumRecords() > 0) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // Update the in-memory flag then write all three flags back to record
                for (int i = 0; i < 3; i++) {
                    if (i == id) {
                        enabled[i] = false;
                        slotStages[i] = -1;
                    }
                    dos.writeBoolean(enabled[i]);
                }
                for (int i = 0; i < 3; i++) {
                    dos.writeByte(slotStages[i]);
                }

                dos.flush();
                byte[] data = baos.toByteArray();
                store.setRecord(1, data, 0, data.length);
                System.out.println("“删除”记录！");
            }
        } catch (RecordStoreFullException rsfe) {
            System.out.println("存储空间已满！");
        } catch (RecordStoreNotFoundException rsnfe) {
            System.out.println("记录不存在！");
        } catch (RecordStoreException rse) {
            System.out.println("记录读取过程出错！");
        } catch (IOException ioe) {
            System.out.println("数据流读取出错！");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException rsnfe) {
                    System.out.println("记录不存在！");
                } catch (RecordStoreException rse) {
                    System.out.println("记录关闭失败！");
                }
            }
            try {
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (IOException ioe) {
                System.out.println("数据流关闭出错！");
            }
        }
        System.out.println("成功删除存档：" + id);
    }

    /**
     * Load game state from a saved record slot (2..4).
     * <p>
     * Slot meaning: logical mapping used by callers:
     * - Slot 2 -> save slot 0
     * - Slot 3 -> save slot 1
     * - Slot 4 -> save slot 2
     *
     * @param slot physical record slot index
     */
    public static void loadSave(int slot) {
        // Only records 2 to 4 are slots.
        if (slot != 2 && slot != 3 && slot != 4) return;

        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);
            // A slot is read only when the store holds at least that many records; otherwise the
            // static fields keep their previous values while keepStats is still set below.
            if (store != null && store.getNumRecords() >= slot) {
                // A slot record is fifteen bytes: the stage, three shorts and two ints.
                byte[] data = store.getRecord(slot);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                // Read saved core fields in the same order they were written
                stage = dis.readByte();
                // gameState follows the loaded stage, so setStage afterwards only moves forward
                // from it.
                gameState = stage;
                curHealth = dis.readShort();
                curEnergy = dis.readShort();
                money = dis.readShort();
                savedX = dis.readInt();
                savedY = dis.readInt();
            }
        } catch (RecordStoreFullException rsfe) {
            System.out.println("存储空间已满！");
        } catch (RecordStoreNotFoundException rsnfe) {
            System.out.println("记录不存在！");
        } catch (RecordStoreException rse) {
            System.out.println("记录读取过程出错！");
        } catch (IOException ioe) {
            System.out.println("数据流读取出错！");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException rsnfe) {
                    System.out.println("记录不存在！");
                } catch (RecordStoreException rse) {
                    System.out.println("记录关闭失败！");
                }
            }
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (IOException ioe) {
                System.out.println("数据流关闭出错！");
            }
        }
        // keepStats is set even when nothing was read, so the next resetStats keeps the current
        // statics.
        keepStats = true;
    }

    /**
     * Thread that writes all required save info into RMS.
     *
     * @param slot physical save slot index (2..4)
     */
    private void saveGame(final byte slot) {

        (new Thread() {

            // Runs on its own thread so paint is not held up by the record store; it reports
            // through states 14 and 15.
            public final void run() {
                System.out.println("开始保存游戏~");
                RecordStore store = null;
                ByteArrayOutputStream bos = null;
                DataOutputStream dos = null;
                boolean saved = false;
                try {
                    // Open record store (create if necessary)
                    store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", true);

                    // If the store is empty, create the flag record and the three slot records
                    bos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bos);
                    byte[] data = null;
                    // On first use the store gets four identical flag records; record ids start at
                    // 1, so record 1 holds the flags and records 2 to 4 the slots.
                    if (store.getNumRecords() == 0) {
                        dos.writeBoolean(false);
                        dos.writeBoolean(false);
                        dos.writeBoolean(false);
                        dos.writeByte(-1);
                        dos.writeByte(-1);
                        dos.writeByte(-1);
                        dos.flush();
                        data = bos.toByteArray();
                        store.addRecord(data, 0, data.length);
                        System.out.println("新创建第一条记录！");
                        store.addRecord(data, 0, data.length);
                        store.addRecord(data, 0, data.length);
                        store.addRecord(data, 0, data.length);
                        System.out.println("成功创建记录空间！");
                    }
                    bos = null;
                    dos = null;

                    // Build the per-slot save record
                    bos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bos);
                    dos.writeByte(stage);
                    // The three shorts are written as maxHealth, curEnergy and money, but
                    // loadSave reads them back into curHealth, curEnergy and money, so the first
                    // value does not return to maxHealth.
                    dos.writeShort(GameScreen.getMaxHealth(GameScreen.this));
                    dos.writeShort(GameScreen.getEnergy());
                    dos.writeShort(GameScreen.getMoney());
                    // The position is stored 50 pixels right and 30 below the player, which is
                    // where a continued game places it.
                    dos.writeInt(player.posX + 50);
                    dos.writeInt(player.posY + 30);
                    dos.flush();
                    data = bos.toByteArray();
                    store.setRecord(slot, data, 0, data.length);

                    // Update flags
                    enabled[slot - 2] = true;
                    bos = null;
                    dos = null;
                    bos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bos);
                    dos.writeBoolean(enabled[0]);
                    dos.writeBoolean(enabled[1]);
                    dos.writeBoolean(enabled[2]);

                    for (int i = 0; i < 3; i++) {
                        if (i == (slot - 2))
                            slotStages[i] = stage;
                        dos.writeByte(slotStages[i]);
                    }
                    dos.flush();
                    data = bos.toByteArray();
                    store.setRecord(1, data, 0, data.length);
                    saved = true;
                } catch (RecordStoreFullException rsfe) {
                    System.out.println("存储空间已满！");
                    showMessage("存储空间已满！");
                } catch (RecordStoreNotFoundException rsnfe) {
                    System.out.println("记录不存在！");
                    showMessage(null);
                } catch (RecordStoreException rse) {
                    System.out.println("记录保存过程出错！");
                    showMessage(null);
                } catch (IOException ioe) {
                    System.out.println("数据流写入出错！");
                    showMessage(null);
                } finally {
                    // Always attempt to close record store
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException rsnfe) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException rse) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) dos.close();
                        if (bos != null) bos.close();
                    } catch (IOException ioe) {
                        System.out.println("数据流关闭出错！");
                    }
                }
                // On success the stage is also kept as level int 1 and state 14 shows the result.
                if (!saved) {
                    return;
                }
                Game.setLevelInt(1, stage);
                Game.saveData(Game.DATA_RECORD_LEVEL);
                System.out.println("成功保存游戏！");
                Game.setPendingSub(14);
            }

        }).start();
    }

    /**
     * @return true if left side in-screen button is touched
     */
    public static boolean isLeftButtonHit() {
        // Left touch area: 50 by 30 pixels at the bottom left.
        if (Game.isActive(134217728) == true
                && isPointerInside(0, screenHeight - 30, 50, 30)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if right side in-screen button is touched
     */
    public static boolean isRightButtonHit() {
        // Right touch area: 50 by 30 pixels at the bottom right.
        if (Game.isActive(134217728) == true
                && isPointerInside(screenWidth - 50, screenHeight - 30, 50, 30)) {
            return true;
        }
        return false;
    }

    /**
     * Switch scene and show stage view 1 for stages 6, 14 and 19, else view 4.
     */
    private static void resumePlay() {
        // The value picked here is passed to playMusic as the track id: 1 on stages 6, 14 and 19,
        // 4 otherwise.
        Game.setPendingSub(1);
        byte mode = 4;
        if (stage == 6 || stage == 14 || stage == 19) {
            mode = 1;
        }
        playMusic(mode);
    }

    public static short getMaxHealth(GameScreen gameScreen) {
        // Static access to an instance's maxHealth for the save thread.
        return gameScreen.maxHealth;
    }

    public static short getEnergy() {
        return curEnergy;
    }

    public static short getMoney() {
        return money;
    }

    static {
        // NUM_ROWS is assigned here and not at its declaration; it is read by drawLetterbox as
        // the width of the bars.
        NUM_ROWS = screenWidth;
        audio = null;
    }
}
