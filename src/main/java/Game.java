/*
 * Runs a MIDP canvas game shell: a frame loop on the calling thread latches input, switches
 * between screen objects, updates and repaints them at a fixed frame delay, and draws full-screen
 * transitions over them. Key and pointer callbacks fold events into bit masks, which latchInput
 * copies once per frame for the isPressed, isHeld and isReleased queries. Saved settings and level
 * progress live in static int, short, byte and String tables that are written to and read from
 * numbered records in a fixed field order. While assets load, a second thread moves a loading bar
 * toward GameUtils.mode. Static menu helpers (openMenu, updateMenu, paintMenu) drive a one-line
 * carousel menu, text panels and an exit dialog for other screens to call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores the single instance in instance. latchInput synchronizes on it and
 * startLoading runs it as a thread, so it must exist before the loop starts.
 */
public final class Game extends Canvas implements Updatable, Runnable {
	/**
	 * Offsets added to draw positions by the transition, pause and menu drawing.
	 */
	public static int originX, originY;
	public static String statusText = "";

	public static int screenWidth;
	public static int screenHeight;

	public static boolean showTrialNotice;

	/**
	 * Target length of one frame in milliseconds. gameLoop sleeps off the rest of it and resets it
	 * to 66 on each screen switch, and the loading thread paces itself with it too.
	 */
	public static int frameDelay = 66;
	public static boolean quitRequested=false;
	public static boolean paused=false;
	public static Image[][] images;

	/**
	 * Field counts per record, indexed by DATA_RECORD_CORE or DATA_RECORD_LEVEL. They fix how many
	 * values loadData reads and saveData writes, so the core record holds 4 ints, 4 bytes and 12
	 * strings and the level record holds 5 ints. Changing a count changes the record layout, and
	 * records saved earlier would then be read out of step.
	 */
	public static final byte[] intCounts = new byte[] { 4, 5 };
	public static final byte[] shortCounts = new byte[2];
	public static final byte[] byteCounts = new byte[] { 4, 0 };
	public static final byte[] stringCounts = new byte[] { 12, 0 };

	public static final int
	DATA_RECORD_CORE = 0,
	DATA_RECORD_LEVEL = 1,
	DATA_LEVEL_RECORD_VERSION = 0;

	/**
	 * Backing tables for the two records. Each inner array must be at least as long as the
	 * matching count above.
	 */
	private static int[][] ints = new int[][] { new int[4], new int[5] };
	public static short[][] shorts = new short[][] { new short[0], new short[0] };
	public static byte[][] bytes = new byte[][] { new byte[4], new byte[0] };
	public static String[][] strings = new String[][] { new String[12], new String[0] };

	public static final int
	SAVE_INT_FIRST_RUN					= 0;

	public static final int
	SAVE_BYTE_SOUND_VOLUME = 0;

	// Menu ids of the volume entries; the saved volume is an offset from the lowest one.
	public static final int
	SAVE_BYTE_SOUND_VOLUME_LOWEST		= 8,
	SAVE_BYTE_SOUND_VOLUME_HIGHEST		= 11;


	/**
	 * The level int at SAVE_INT_CURRENT_LEVEL is negative when no level is in progress;
	 * setupMenuItems then leaves item 4 out of the main menu.
	 */
	private static final int
	SAVE_INT_CURRENT_LEVEL				= 1,
	SAVE_BYTE_LAST_LEVEL_RECORD_VERSION = 2;

	/**
	 * The event callbacks fill these masks between frames. pressedKeys and releasedKeys collect
	 * edges until latchInput clears them, while heldKeys tracks the current state and changes only
	 * on press and release events.
	 */
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static boolean pointerDragging;

	private static int pointerX;
	private static int pointerY;

	/**
	 * Per-frame snapshots read by isPressed and the other queries, so every check within one frame
	 * sees the same input.
	 */
	private static int heldThisFrame;
	public static int pressedThisFrame;
	private static int releasedThisFrame;
	public static int lastPointerX;
	public static int lastPointerY;

	public static Game instance;

	/**
	 * nextScreenId starts at 1, so the first loop pass builds the title screen; -1 means no switch
	 * is pending. pendingSubState starts at 0, so that first screen also gets onEnter.
	 */
	private static Updatable currentScreen;
	private static int nextScreenId = 1;
	private static int pendingSubState;
	public static int screenState;


	private static Grid loadingImages;

	public static boolean firstRun=true;

	public static int alphaLevels;
	public static long frameStartTime;
	public static Display display;

	/**
	 * Frame count of each transition type, indexed by transitionType 0 to 6; startTransition
	 * copies the entry into transitionLength.
	 */
	private static final byte[] transitionSteps = new byte[] { 8, 10, 10, 8, 8, 16, 16 };
	/**
	 * transitionMode 0 is idle, 2 covers the screen and 1 uncovers it. A transitionType of -1
	 * turns transitions off.
	 */
	public static int transitionMode = 0;
	public static int transitionType = 1;
	/**
	 * Evaluated once at class initialization, when transitionType is already 1, so it starts false
	 * and startTransition keeps the fixed type.
	 */
	private static boolean useRandomType = transitionType == -2;
	private static byte transitionLength;
	private static byte transitionPos;
	public static byte transitionSpeed = 1;
	public static int transitionColor = 0xFF000000;

	private static boolean loading = false;
	private static int loadProgress = 0;

	/**
	 * menuOrder[row] is the item id that opens menu row row from another row. -1 matches no item,
	 * so only row 1 is reachable, through item 7.
	 */
	private static byte[] menuOrder = new byte[] { -1, 7, -1 };
	public static byte[][] menuItems;
	private static byte startIndex;
	private static String[] menuText;

	private static ScrollText helpPanel = null;
	private static byte selRow;
	private static byte selCol;

	private static byte lastSelRow;
	private static byte lastSelCol;
	public static byte screenId = 0;
	public static byte nextScreen = 0;
	private static boolean pendingSave = false;
	public static Button[] buttons = new Button[6];
	public static boolean showButtons = true;
	public static int centerX, centerY;
	private static int ticks = 0;
	private static int colorMask = -7680;
	private static int baseRate = 9600;
	public static int arrowOffset;
	private static boolean confirmedExit = false;
	public static Grid exitPack;
	
	/**
	 * Resets one record's fields to zeros and empty strings, then sets defaults. The core record
	 * gets volume 0 and the value 1 in bytes 1 and 3; the level record gets current level -1 and
	 * is saved at once.
	 */
	private static void clearData(final int what) {
		for (int i = 0; i < Game.intCounts[what]; i++)
			Game.ints[what][i] = 0;
		for (int i = 0; i < Game.shortCounts[what]; i++)
			Game.shorts[what][i] = 0;
		for (int i = 0; i < Game.byteCounts[what]; i++)
			Game.bytes[what][i] = 0;
		for (int i = 0; i < Game.stringCounts[what]; i++)
			Game.strings[what][i] = "";
		switch (what) {
		case DATA_RECORD_CORE:
			setSaveByte(SAVE_BYTE_SOUND_VOLUME, 0);
			setSaveByte(1, 1);
			setByteValue(DATA_RECORD_CORE, 3, 1);
			break;

		case DATA_RECORD_LEVEL:
			setLevelInt(SAVE_INT_CURRENT_LEVEL, -1);
			saveData(DATA_RECORD_LEVEL);
			break;

		default:
			break;
		}
	}

	/**
	 * Reads record what into its tables in the order ints, shorts, bytes, strings, the same order
	 * saveData writes. Returns false when the record is absent or an IOException ends the read. On
	 * a short record, fields read before the failure keep their new values, so callers reset with
	 * clearData on false, as loadAssets does.
	 */
	private static boolean loadData(final int what) {
		int realIdx = what;
		// The level record's index is shifted by the saved version byte, passed through
		// GameUtils.clamp with both bounds set to DATA_LEVEL_RECORD_VERSION.
		if (realIdx == DATA_RECORD_LEVEL)
			realIdx += GameUtils.clamp(getSaveByte(SAVE_BYTE_LAST_LEVEL_RECORD_VERSION),DATA_LEVEL_RECORD_VERSION, DATA_LEVEL_RECORD_VERSION);
		final byte[] buffer;
		if ((buffer = GameUtils.readRecord(realIdx)) == null)
			return false;
		try {
			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(buffer));
			for (int i = 0; i < Game.intCounts[what]; i++)
				Game.ints[what][i] = dis.readInt();
			for (int i = 0; i < Game.shortCounts[what]; i++)
				Game.shorts[what][i] = dis.readShort();
			for (int i = 0; i < Game.byteCounts[what]; i++)
				Game.bytes[what][i] = dis.readByte();
			for (int i = 0; i < Game.stringCounts[what]; i++)
				Game.strings[what][i] = dis.readUTF();
			dis.close();
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Serialises record what with DataOutputStream in the field order loadData expects and hands
	 * the bytes to GameUtils.writeRecord; for the core record that is 4 writeInt, 4 writeByte and
	 * 12 writeUTF calls. An IOException ends the method silently and nothing is stored.
	 */
	public static void saveData(final int what) {
	    int realIdx = what;
		if (realIdx == DATA_RECORD_LEVEL)
			realIdx += GameUtils.clamp(getSaveByte(SAVE_BYTE_LAST_LEVEL_RECORD_VERSION),
					DATA_LEVEL_RECORD_VERSION, DATA_LEVEL_RECORD_VERSION);
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < Game.intCounts[what]; i++)
				dos.writeInt(Game.ints[what][i]);
			for (int i = 0; i < Game.shortCounts[what]; i++)
				dos.writeShort(Game.shorts[what][i]);
			for (int i = 0; i < Game.byteCounts[what]; i++)
				dos.writeByte(Game.bytes[what][i]);
			for (int i = 0; i < Game.stringCounts[what]; i++)
				dos.writeUTF(Game.strings[what][i]);

			// Closing flushes the data stream, so toByteArray sees every written field.
			dos.close();
			final byte[] buffer = baos.toByteArray();
			baos.close();
			GameUtils.writeRecord(realIdx,
					buffer);
		} catch (final IOException e) {
		}
	}

	private static void setByteValue(final int what, final int where, final int value) {
		bytes[what][where] = ((byte) value);
	}

	public static int getSaveInt(final int where) {
		return ints[DATA_RECORD_CORE][where];
	}

	public static void setSaveInt(final int where,
			final int value) {
		ints[DATA_RECORD_CORE][where] = value;
	}

	private static byte getSaveByte(final int where) {
		return bytes[DATA_RECORD_CORE][where];
	}

	private static void setSaveByte(final int where,
			final int value) {
		bytes[DATA_RECORD_CORE][where] = ((byte) value);
	}

	private static int getLevelInt(final int where) {
		return ints[DATA_RECORD_LEVEL][where];
	}

	public static void setLevelInt(final int where, final int value) {
		ints[DATA_RECORD_LEVEL][where] = value;
	}

	// Maps a device key code to its bit in the key masks.
	private static final int keyToFlag(final int keyCode) {
		// Digits '0' to '9' take bits 0 to 9, and '#' and '*' take bits 10 and 11. Negative device
		// codes, with some small positive aliases, take bits 12 to 26, and the pointer uses bit
		// 27. Some codes share a bit, such as -21, -6 and 21. Code -8 returns 69206016, which is
		// 67108864 | 2097152: the bit of -31 plus bit 21.
		switch (keyCode) {
		case -50:
			return 4194304;
		case -31:
			return 67108864;
		case -30:
		case -9:
			return 33554432;
		case -23:
		case 23:
			return 8388608;
		case -22:
		case -7:
		case 22:
			return 131072;
		case -21:
		case -6:
		case 21:
			return 65536;
		case -20:
		case -5:
		case 20:
			return 262144;
		case -12:
			return 16777216;
		case -11:
			return 1048576;
		case -10:
		case 10:
			return 524288;
		case -8:
			return 69206016;
		case -4:
		case 5:
			return 32768;
		case -3:
		case 2:
			return 16384;
		case -2:
		case 6:
			return 8192;
		case -1:
		case 1:
			return 4096;
		case '#':
			return 1024;
		case '*':
			return 2048;
		case '0':
			return 1;
		case '1':
			return 2;
		case '2':
			return 4;
		case '3':
			return 8;
		case '4':
			return 16;
		case '5':
			return 32;
		case '6':
			return 64;
		case '7':
			return 128;
		case '8':
			return 256;
		case '9':
			return 512;
		// Unmapped codes set only the sign bit, which none of the numeric masks in this class
		// include.
		default:
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Records the press both as an edge and as held. The edge survives until latchInput even if
	 * the key is released first, so a quick tap still reaches isPressed.
	 */
	public synchronized final void keyPressed(final int paramInt) {
		final int flag;
		this.pressedKeys |= (flag = keyToFlag(paramInt));
		this.heldKeys |= flag;
	}

	public synchronized final void keyReleased(final int paramInt) {
		final int i = keyToFlag(paramInt);
		this.releasedKeys |= i;
		// i ^ 0xFFFFFFFF equals ~i, so only this key's bits are cleared from the held mask.
		this.heldKeys &= i ^ 0xFFFFFFFF;
	}

	/**
	 * The pointer acts as key bit 0x8000000 (134217728), so touch presses land in the same
	 * pressed, held and released masks that pointerInRect tests.
	 */
	public synchronized final void pointerPressed(final int x, final int y) {
		pressedKeys |= 0x8000000;
		heldKeys |= 0x8000000;
		pointerDragging = false;
		pointerX = x;
		pointerY = y;
	}

	public synchronized final void pointerReleased(final int x, final int y) {
		releasedKeys |= 0x8000000;
		heldKeys &= (0x8000000 ^ 0xFFFFFFFF);
		pointerDragging = false;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Only updates the stored position and the dragging flag; it sets no mask bits.
	 */
	public final void pointerDragged(final int x, final int y) {
		pointerDragging = true;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Copies the event masks and pointer position into the per-frame snapshot and clears the press
	 * and release edges. heldKeys is kept, so a key stays held across frames until its release
	 * arrives.
	 */
	private static final void latchInput() {
		// Locked like the key and pointer handlers, so no press lands between the copy and the reset.
		synchronized (instance) {
		pressedThisFrame = pressedKeys;
		releasedThisFrame = releasedKeys;
		heldThisFrame = heldKeys;
		lastPointerX = pointerX;
		lastPointerY = pointerY;

		releasedKeys = pressedKeys = 0;
		}
	}

	/**
	 * Drops all pending and latched input, held keys included. gameLoop calls it while loading or
	 * during transitions, and showNotify on resume, so input from those moments is not acted on
	 * later.
	 */
	public static final void clearInput() {
		heldThisFrame = pressedThisFrame = releasedThisFrame = releasedKeys = heldKeys = pressedKeys = 0;
		pointerDragging = false;
	}

	public static final boolean isPressed(final int mask) {
		if ((pressedThisFrame & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(final int mask) {
		if ((heldThisFrame & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isReleased(final int mask) {
		return (releasedThisFrame & mask) != 0;
	}

	/**
	 * Counts this frame's presses as well, so a press released before the latch is still active
	 * for one frame.
	 */
	public static final boolean isActive(final int mask) {
		if (((pressedThisFrame | heldThisFrame) & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only on the frame the pointer went down inside the rectangle; holding or dragging into
	 * it does not count.
	 */
	private static boolean pointerInRect(final int x, final int y,
			final int w, final int h) {
		if (isPressed(134217728)
				&& GameUtils.rectContains(lastPointerX, lastPointerY, x, y,
						w, h)) {
			return true;
		}
		return false;
	}

	/**
	 * Resuming clears input, so the key that ends the pause is not also handled by the screen.
	 */
	private static void setPaused(final boolean paramBoolean) {
		if (paused == paramBoolean) {
			return;
		}
		if (!paramBoolean) {
			clearInput();
		}
		paused = paramBoolean;
	}

	public static final void fillScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void setClipToScreen(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public Game() {
		instance = this;
	}

	/**
	 * Updatable hooks left empty; Game draws through paint instead.
	 */
	public final void onEnter() {
	}

	/**
	 * While firstRun is set, loads the two loading-bar images once, starts the loading thread,
	 * then loads the core record, the sounds and the level record on this thread. In doing so it
	 * raises GameUtils.mode by 24 in all, the target the bar moves toward. Every call first
	 * replaces images with a fresh array of 74 empty slots.
	 */
	private static void loadAssets() {
		images = new Image[74][];

		if (firstRun) {
			if (loadingImages == null) {
				GameUtils.loadResourcePack("/loading.pak");
				loadingImages = new Grid();
				for (int i = 0; i < 2; i++)
					loadingImages.add(GameUtils.getImage(i));
				GameUtils.unloadResourcePack();
			}
			startLoading();

			GameUtils.mode += 2;

			if (!Game.loadData(DATA_RECORD_CORE))
				Game.clearData(DATA_RECORD_CORE);

			// Counts passes through this branch: the int at SAVE_INT_FIRST_RUN goes up by one each
			// time and is saved below.
			setSaveInt(SAVE_INT_FIRST_RUN, getSaveInt(SAVE_INT_FIRST_RUN) + 1);

			// Keeps the saved volume in 0..3 by clamping it as a menu id. A stored 2 gives 8+2=10,
			// inside 8..11, and stays 2; a stored 5 gives 13, is clamped to 11, and becomes 3.
			setSaveByte(SAVE_BYTE_SOUND_VOLUME,GameUtils.clamp(SAVE_BYTE_SOUND_VOLUME_LOWEST + getSaveByte(SAVE_BYTE_SOUND_VOLUME),
					SAVE_BYTE_SOUND_VOLUME_LOWEST, SAVE_BYTE_SOUND_VOLUME_HIGHEST) - SAVE_BYTE_SOUND_VOLUME_LOWEST);

			GameUtils.loadResourcePack("/sound.pak");
			for (int i = 0; i < 5; i++) {
				GameUtils.mode += 4;
				SoundPlayer.setTrack(i, -1);
			}
			// Volume steps 0 to 3 map to 0, 33, 66 and 100 by integer division; for example,
			// 2*100/3 = 66.
			SoundPlayer.setVolume(getSaveByte(SAVE_BYTE_SOUND_VOLUME)*100/3);
			GameUtils.unloadResourcePack();



			saveData(DATA_RECORD_CORE);

			GameUtils.mode += 2;

			// A missing or unreadable level record is replaced by a cleared one with current level
			// -1.
			if(!loadData(DATA_RECORD_LEVEL))
			{
				clearData(DATA_RECORD_LEVEL);
				saveData(DATA_RECORD_LEVEL);
			}


		}

	}

	/**
	 * Keeps the largest width and height reported so far, so the size never shrinks; for example,
	 * 240x320 followed by 240x291 stays 240x320.
	 */
	public synchronized final void sizeChanged(final int width, final int height) {
		Game.screenWidth = Math.max(Game.screenWidth, width);
		Game.screenHeight = Math.max(Game.screenHeight, height);

	}

	/**
	 * Runs on the calling thread until quitRequested is set. Each pass latches or clears input,
	 * builds a queued screen, updates the current one, repaints synchronously and sleeps off the
	 * rest of frameDelay. SoundPlayer.release runs on every exit, including one caused by an
	 * exception.
	 */
	public final void gameLoop() {
		Game.display = null;
		display = Display.getDisplay(GameUtils.midlet);
		display.setCurrent(this);
		// Full-screen mode is set before the size is read below.
		this.setFullScreenMode(true);
		this.setFullScreenMode(true);

		alphaLevels = display.numAlphaLevels();

		sizeChanged(this.getWidth(), this.getHeight());

		try {
			while (!Game.quitRequested) {
				frameStartTime = System.currentTimeMillis();

				// Input is taken only while no transition runs and nothing loads. Otherwise it is
				// discarded, so keys pressed during those frames are not replayed.
				if ((transitionMode == 0) && (!loading) ) {
					latchInput();
				} else {
					clearInput();
				}

				// Screen logic is frozen while the screen is being covered (mode 2) or while
				// loading. A queued screen is therefore built right away when no transition runs,
				// or else once the cover has finished and uncovering (mode 1) starts, so the swap
				// stays hidden.
				if ((transitionMode != 2) && (!loading)) {
					if (nextScreenId >= 0) {

						clearMenu();
						currentScreen = null;
						GameUtils.setFontSize(8);
						Game.frameDelay = 66;



						// The title screen (id 1) skips loadAssets. Any other id triggers it and
						// also clears firstRun below.
						if (nextScreenId != 1) {
							loadAssets();
						}
						Game.screenState = -1;

						switch (nextScreenId) {



						case 1:
							currentScreen = (new TitleScreen());
							break;
						case 2:
							currentScreen = (new MenuScreen());
							break;

						case 6:
							currentScreen = (new GameScreen());
							break;
						case 10:
							break;


						// An unknown id ends the loop: quitRequested is set, a covering transition
						// starts, and gameLoop returns at once, still running its finally block.
						default:
							Game.quitRequested = true;
							startTransition(2);
							return;
						}
						if (nextScreenId != 1) {
							Game.firstRun = false;
						}

						nextScreenId = -1;
					}

					// The sub-state is applied before the update, so onEnter runs with screenState
					// already set; -1 means none is pending.
					if (pendingSubState >= 0) {
						screenState = pendingSubState;
						pendingSubState = -1;
						currentScreen.onEnter();
					}

					currentScreen.gameLoop();

				}

				repaint();
				serviceRepaints();
				GameUtils.tick++;

				// frameStartTime now holds the time this frame took. For example, 20 ms of work
				// with frameDelay 66 leads to a 46 ms sleep, while a frame over 66 ms only yields.
				frameStartTime = System.currentTimeMillis()
				- frameStartTime;
				if (frameStartTime < frameDelay) {
					Thread.sleep(frameDelay
							- frameStartTime);
				} else {
					Thread.yield();
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			SoundPlayer.release();
		}
	}

	private static void startTransitionDefault() {
		startTransition(2);
	}

	/**
	 * Starts covering (mode 2) or uncovering (mode 1) from position 0, using the step count of
	 * transitionType. With transitionType -1 it sets the mode to idle instead, so screen switches
	 * happen without an effect.
	 */
	private static final void startTransition(final int mode) {
		if (transitionType == -1) {
			transitionMode = 0;
			return;
		}
		transitionMode = mode;
		transitionPos = 0;
		if (useRandomType) {
			transitionType = GameUtils.randomInt(0, 6);
		}
		transitionLength = transitionSteps[transitionType];
	}

	/**
	 * Queues the screen for the next loop pass without an effect. goToScreenNow also starts the
	 * covering transition, so the swap happens under it.
	 */
	public static final void goToScreen(final int screen) {
		queueScreen(screen, 0);
	}

	public static final void goToScreenNow(final int screen) {
		switchScreen(screen, 0);
	}

	private static void queueScreen(final int screen, final int subState) {
		nextScreenId = screen;
		pendingSubState = subState;
	}

	private static void switchScreen(final int screen, final int subState) {
		queueScreen(screen, subState);
		startTransitionDefault();
	}

	/**
	 * Makes the current screen re-enter at a new sub-state on the next pass; setPendingSubNow does
	 * the same behind a transition.
	 */
	public static final void setPendingSub(final int subState) {
		pendingSubState = subState;
	}

	public static final void setPendingSubNow(final int subState) {
		pendingSubState = subState;
		startTransitionDefault();
	}

	/**
	 * Resets the loading target GameUtils.mode and the shown progress to 0, and sets loading so
	 * gameLoop skips screen logic. It then starts a thread on run() to move the bar. The
	 * synchronous repaint shows the loading screen before the caller's loading work begins.
	 */
	private static void startLoading() {

		SoundPlayer.stop();
		GameUtils.mode = 0;
		loadProgress = 0;
		loading = true;

		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();


	}

	/**
	 * Raises the loading target in steps that add up to 92.
	 */
	public static void loadMenuAssets() {
		startLoading();

		GameUtils.mode += 2;
		GameUtils.mode += 10;
		GameUtils.mode += 20;
		GameUtils.mode += 20;
		GameUtils.mode += 15;
		GameUtils.mode += 10;
		GameUtils.mode += 10;
		GameUtils.mode += 5;




	}

	/**
	 * Draws loading image 1 as the bar frame, centred 60 px above the bottom, and image 0 as its
	 * fill. The fill is clipped to loadProgress percent of its width and 3 px of height; with a
	 * 100 px fill image and progress 40, 40 px show. The clip is reset afterwards so later drawing
	 * is not cut.
	 */
	private static void drawLoading(final Graphics graphics) {

		fillScreen(graphics, 0xFF000000);
		final int y = screenHeight - 60;

		if (loadingImages != null) {

			

			final int i = loadingImages.getWidth(1);
			final int secondRowSpanX = (Game.screenWidth - i) / 2;

			graphics.drawImage(loadingImages.images[1], secondRowSpanX,
					y, 0);

			graphics
			.setClip(
					secondRowSpanX + 8,

					y + 4,
					loadingImages.images[0].getWidth() * loadProgress / 100,

					3);

			graphics.drawImage(loadingImages.images[0], secondRowSpanX + 8, y + 4, 0);

			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		}
		
		GameUtils.drawStringAligned(graphics, loadProgress+"",
				0xFFE7F06E, 0xFF000000, Game.originX, Game.originY,
				Game.screenWidth-20, y+30, 0, 40);
		GameUtils.drawStringAligned(graphics, "%",
				0xFFE7F06E, 0xFF000000, Game.originX, Game.originY,
				Game.screenWidth, y+30, 0, 40);

	}

	/**
	 * Moves loadProgress a quarter of the way toward GameUtils.mode on each tick, by at least 1,
	 * and never past it. With mode 40 and progress 0 it shows 10, then 17, then 22. The loop ends
	 * when paint sees 100 and clears loading.
	 */
	public final void run() {
		long startTime = System.currentTimeMillis();
		while (loading) {
			loadProgress += Math.max(1, (GameUtils.mode - loadProgress) >> 2);

			if (loadProgress > GameUtils.mode)
				loadProgress = GameUtils.mode;
			repaint();
			serviceRepaints();
			try {
				long elapsed = System.currentTimeMillis() - startTime;
				// Sleeps the rest of frameDelay after this tick's work, at least 1 ms, so the bar
				// updates at roughly the frame rate.
				Thread.sleep(Math.max(1, frameDelay - elapsed));
			} catch (InterruptedException e) {

			}
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Draws either the loading screen alone, or else the current screen, the buttons, the
	 * transition overlay, the trial notice and the pause overlay, in that order, so later layers
	 * cover earlier ones. It also advances the transition, so the effect's pace follows repaints
	 * rather than game updates.
	 */
	public final void paint(final Graphics graphics) {

		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		graphics.setColor(0xFF000000);    
		int padY = screenHeight - Game.screenHeight >> 1;
		if(screenHeight>screenHeight)
		{
			graphics.fillRect(0, 0, screenWidth, padY);
			graphics.fillRect(0,padY+screenHeight, screenWidth, screenHeight-screenHeight-padY);
		}
		if(screenWidth>screenWidth)
		{
			int padX = screenWidth - screenWidth >> 1;

			graphics.fillRect(0,padY, padX, screenHeight);
			graphics.fillRect(screenWidth+padX,padY, screenWidth-screenWidth-padX, screenHeight);
		}


		setClipToScreen(graphics);

		if (loading) {
			drawLoading(graphics);
			// Loading ends here, after the frame that shows 100, so the full bar appears before
			// gameLoop resumes screen logic.
			if (loadProgress >= 100) {
				loading = false;
			}
			return;
		}





		if(currentScreen!=null)currentScreen.drawFrame(graphics);





		if(showButtons)drawButtons(graphics);






		if (transitionMode != 0) {
			switch (transitionType) {
			case 0:
				// Type 0: a grid of squares, one per 16 px cell, grows from the cell centres. Here
				// p is the position while covering and length minus position while uncovering. For
				// example, transitionLength 8 and position 4 while covering gives 16*4/8 = 8 px
				// squares inset 4 px.
				int pos = 16
				* (transitionMode == 2 ? transitionPos
						: (transitionLength - transitionPos))
						/ transitionLength;
				for (int y = 0; y <= screenHeight / 16; y++) {
					for (int x = 0; x <= screenWidth / 16; x++) {
						GameUtils.fillColorRect(graphics, originX + 16 * x + (16 - pos) / 2,
								originY + 16 * y + (16 - pos) / 2, pos, pos,
								transitionColor);
					}
				}
				break;
			case 1:
				// Type 1: bars close in from top and bottom, each (screenHeight+1)*p/(2*length)
				// high, so they meet at the end. With height 320, length 10 and p 5, each bar is
				// 321*5/20 = 80 px.
				int height = (screenHeight + 1)
				* (transitionMode == 2 ? transitionPos
						: (transitionLength - transitionPos))
						/ (transitionLength << 1);

				GameUtils.fillColorRect(graphics, originX, originY, screenWidth, height,
						transitionColor);
				GameUtils.fillColorRect(graphics, originX, originY + screenHeight - height, screenWidth,
						height, transitionColor);
				break;
			case 2:
				int width = (screenWidth + 1)
				* (transitionMode == 2 ? transitionPos
						: (transitionLength - transitionPos))
						/ (transitionLength << 1);
				GameUtils.fillColorRect(graphics, originX, originY, width, screenHeight,
						transitionColor);
				GameUtils.fillColorRect(graphics, originX + screenWidth - width, originY, width,
						screenHeight, transitionColor);
				break;
			// Type 3: fades by putting 255*p/length into the alpha byte of transitionColor; for
			// example, 255*4/8 = 127 halfway through.
			case 3:
				GameUtils.fillColorRect(
						graphics,
						originX,
						originY,
						screenWidth,
						screenHeight,
						((255 * (transitionMode == 2 ? transitionPos
								: (transitionLength - transitionPos)) / transitionLength) << 24)
								| (transitionColor & 0xFFFFFF));
				break;
			case 4:
				// Type 4: an ellipse grows from the centre to 1.5 times the screen size. At full
				// size a screen corner gives (0.5/0.75)^2 + (0.5/0.75)^2, about 0.89, which is
				// below 1 in the ellipse equation, so the corners are covered.
				if (transitionMode == 1) {
					width = screenWidth * 3
					* (transitionLength - transitionPos)
					/ (transitionLength << 1);
					height = screenHeight * 3
					* (transitionLength - transitionPos)
					/ (transitionLength << 1);
				} else {
					width = (screenWidth * 3 * (transitionPos))
					/ (transitionLength << 1);
					height = (screenHeight * 3) * transitionPos
					/ (transitionLength << 1);
				}
				graphics.setColor(transitionColor);
				graphics.fillArc(originX + ((screenWidth - width) >> 1), originY
						+ ((screenHeight - height) >> 1), width, height, 0, 360);
				break;
			case 5:
			case 6:
				// Type 5 splits the screen into horizontal bands, type 6 into vertical ones.
				int numItems = 10;
				int span = transitionType == 5 ? screenHeight : screenWidth;
				// When the span does not divide by 10, an eleventh band covers the remainder; for
				// example, 291/10 = 29 and 290 < 291, so there are 11 bands.
				int itemWidth = span / numItems;
				if (itemWidth * numItems < span) {
					numItems++;
				} 
				for (int i = 0;i<=numItems; i++) {
					// Each band's fill is staggered by its index, so later bands start later. With
					// itemWidth 32, length 16 and 10 bands the divisor is 6, and at position 6
					// band 0 is full (32) while band 3 is half (16).
					int part = itemWidth
					* (transitionPos - i)
					/ (transitionLength - numItems);



				
					if (transitionMode == 1) {
						if(transitionType == 5)
						{
							GameUtils
							.fillColorRect(graphics, originX, originY+part + i
									* itemWidth, screenWidth, itemWidth - part,
									transitionColor);
						}
						else
						{
							GameUtils
							.fillColorRect(graphics, originX+part + i
									* itemWidth, originY, itemWidth - part, screenHeight,
									transitionColor);
						}
					} else {
						if(transitionType == 5)
						{
							GameUtils
							.fillColorRect(graphics, originX, originY+i * itemWidth, screenWidth, part, transitionColor);
						}
						else
						{
							GameUtils
							.fillColorRect(graphics, originX+i * itemWidth, originY, part, screenHeight,
									transitionColor);
						}
					}

					
				}
				break;
			default:
				transitionMode = 0;
			break;
			}



			// Once the position reaches transitionLength, that full frame is drawn once before
			// this check moves on: a finished cover starts the uncover, and a finished uncover
			// returns to idle. Speeds above 1 are clamped, so the last step lands exactly on the
			// length.
			if (transitionPos >= transitionLength) {
				if (transitionMode == 2) {
					startTransition(1);
				} else {
					transitionMode = 0;
				}
			} else {
				transitionPos += transitionSpeed;
				if (transitionPos > transitionLength) {
					transitionPos = transitionLength;
				}
			}
		}



		// While showTrialNotice is set, a fixed message covers the whole screen.
		if(showTrialNotice)
		{


			GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF123456);
			GameUtils.drawBorder(graphics, originX, originY, screenWidth, screenHeight, 2, 0xFFFF0000);
			GameUtils.drawStringAligned(graphics, "请支持正版游戏",
					0xFFFF0000, 0xFFFF0000, originX, originY, screenWidth, screenHeight, 0, 3);

		}

		// Paused frames draw over everything, with a prompt line centred vertically.
		if (paused) {
			GameUtils.fillColorRect(graphics, originX, originY, screenWidth,
					screenHeight, 0xFF000000);

			int interpolateColor = GameUtils.interpolateColor(232, 134, 14, 15, 9, 1, 10);
			GameUtils.fillColorRect(graphics, originX, originY+(screenHeight>>1)-(GameUtils.fontHeight>>1), screenWidth,
					GameUtils.fontHeight, interpolateColor);

			GameUtils.drawStringAligned(graphics, "按 任 意 键 继 续",
					0xFFD6D6D6, 0xFF690861, originX, originY, screenWidth, screenHeight, 170, 3);
		}

	}

	/**
	 * Pauses sound and sets paused. showNotify resumes sound and clears input but leaves paused
	 * unchanged, so the pause overlay stays until paused is cleared.
	 */
	public final void hideNotify() {

		SoundPlayer.pause();
		setPaused(true);


	}

	public final void showNotify() {

		SoundPlayer.resume();
		clearInput();
	}

	/**
	 * Prepares the carousel menu starting on row resId and loads its text from the pack's entry 1,
	 * split at newlines. When end > start it also drives the loading bar: a start of 0 starts
	 * loading, the target then rises by 5%, 30% and 30% of the range, and is finally set to end.
	 * With start 0 and end 100 it goes 5, 35, 65, then 100.
	 */
	public static void openMenu(final int resId, final int start, final int end) {
		final int progressRange;
		final boolean previousLoading = (progressRange = end - start) > 0;
		if (previousLoading) {
			if (start == 0) {
				startLoading();
			}
			GameUtils.mode += ((5 * progressRange) / 100);
		}

		// The menu line sits 42 px above the bottom, with its arrows placed either side of
		// centerX.
		centerX = Game.screenWidth >>1;
		centerY = Game.screenHeight-42;

		nextScreen = 0;
		startIndex = (byte) resId;
		selRow = startIndex;
		selCol = 0;
		lastSelRow = startIndex;
		lastSelCol = 0;

		if (previousLoading) {
			GameUtils.mode += ((30 * progressRange) / 100);
		}

		GameUtils.loadResourcePack("/menu.pak");

		menuText = GameUtils.splitUtf8Bytes(GameUtils.getResourceBytes(1), '\n');

		GameUtils.unloadResourcePack();


		if (previousLoading) {
			GameUtils.mode += ((30 * progressRange) / 100);
		}
		menuItems = new byte[menuOrder.length][];
		setupMenuItems();

		if (previousLoading) {
			GameUtils.mode = end;
		}

	}

	public static void clearMenu() {
		menuText = null;
		menuItems = null;
		clearButtons();
	}

	/**
	 * Fills row 0 or row 2, depending on the start row; row 0 gets item 4 only when a level is
	 * saved. Row 1 is always rebuilt as the single volume item 8 + volume, so after a volume
	 * change the shown item follows the new value.
	 */
	private static void setupMenuItems() {
		switch (startIndex) {
		case 0:
			if (getLevelInt(SAVE_INT_CURRENT_LEVEL) < 0) {
				menuItems[0] = new byte[] { 3, 7, 5, 6, 2 };
			} else {
				menuItems[0] = new byte[] { 4, 3, 7, 5, 6, 2 };
			}
			break;
		case 2:
			menuItems[2] = new byte[] { 0, 1, 7, 5, 6 };

			break;
		default:
			break;
		}
		
		
		
		menuItems[1] = new byte[] { (byte) (SAVE_BYTE_SOUND_VOLUME_LOWEST + getSaveByte(SAVE_BYTE_SOUND_VOLUME)) };
	}

	/**
	 * Acts on a selected item id. Ids 1, 2, 5 and 6 set nextScreen so the next updateMenu builds
	 * that panel, ids 8 to 11 step the volume, and ids 12 and 13 set core byte 1.
	 */
	private static void handleMenuAction(final int id) {
		switch (id) {
		case 1:
			nextScreen = 7;
			break;
		case 2:
			GameUtils.loadResourcePack("/exit.pak");
			exitPack = new Grid();
			for (int i = 0; i < 5; i++)
				exitPack.add(GameUtils.getImage(i));
			GameUtils.unloadResourcePack();
			confirmedExit         = false;
			startTransitionDefault();					
			nextScreen        = 6;
			
			

			break;
		case 3:
			
			break;
		case 5:
			startTransitionDefault();
			nextScreen = 1;
			break;
		case 6:
			startTransitionDefault();
			nextScreen = 2;
			break;
		case 7:
			break;
		case 8:
			// Selecting the shown volume item moves to the next level: item 8 leaves volume 1
			// (33), 9 sets 2 (66), 10 sets 3 (100) and 11 wraps to 0. setupMenuItems then shows
			// item 8 + new volume.
			setSaveByte(SAVE_BYTE_SOUND_VOLUME, 2);
			setSaveByte(SAVE_BYTE_SOUND_VOLUME, 1);
			SoundPlayer.setVolume(33);
			// The core record is written only when updateMenu leaves the menu, so several changes
			// cost one write.
			pendingSave = true;
			setupMenuItems();
			
			SoundPlayer.play(2);
			break;
		case 9:
			setSaveByte(SAVE_BYTE_SOUND_VOLUME, 2);
			SoundPlayer.setVolume(66);
			pendingSave = true;
			setupMenuItems();
			break;
			
		case 10:
			setSaveByte(SAVE_BYTE_SOUND_VOLUME, 3);
			SoundPlayer.setVolume(100);
			pendingSave = true;
			setupMenuItems();
			break;
		case 11:
			setSaveByte(SAVE_BYTE_SOUND_VOLUME,0);
			SoundPlayer.setVolume(0);
			pendingSave = true;
			setupMenuItems();
			break;
		case 12:
		case 13:
			// 13 - id stores 1 for item 12 and 0 for item 13.
			setSaveByte(1, 13 - id);
			pendingSave = true;
			setupMenuItems();
			break;
		case 14:
			// Panel 5 only blacks out the screen while the platform request is made. The MIDlet is
			// destroyed whether the request succeeds or throws.
			nextScreen = 5;
			try {
				GameUtils.midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
			} catch (ConnectionNotFoundException e) {
				GameUtils.midlet.notifyDestroyed();
			}
			GameUtils.midlet.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	/**
	 * Item 14 is drawn in red and every other item in white.
	 */
	private static void drawMenuText(final Graphics graphics, final int itemId, final int x,
			final int y) {

		GameUtils.drawStringAligned(graphics, menuText[itemId],
				(itemId == 14 ? 0xFFFF0000 : 0xFFFFFFFF), 0xFF000000, x, y, 0,
				0, 170, 3);
	}

	/**
	 * Adds soft-key buttons labelled with menu texts 15 and 16. Both are sized from the width of
	 * text 15 plus 2 and the font height plus 2; passing false for both adds none.
	 */
	public static final void buildDialog(
			final boolean hasBack, final boolean hasConfirm) {

		GameUtils.setFontSize(8);

		final int off_x = GameUtils.getStringWidth(menuText[15]) + 2;
		final int off_y = GameUtils.fontHeight+2;

		final int left = originX+1;
		final int top = originY+1;
		final int right = screenWidth-1-1;
		final int bottom = screenHeight-1-1;

		if (hasBack) {

			layoutButton(new Button(Button.SOFT_LEFT,menuText[15]), off_x, off_y, left, top, right, bottom, 36);
		}
		if (hasConfirm) {
			layoutButton(new Button(Button.SOFT_RIGHT,menuText[16]), off_x, off_y, left, top, right, bottom, 40);
		}
	}

	/**
	 * Appends by growing the array by one and storing at the old length, so after clearButtons the
	 * first button lands at index 0.
	 */
	private static void addButton(final Button button) {
		final int index = buttons.length;
		buttons = Button.resize(buttons, index, 1);
		buttons[index] = button;
	}

	private static void layoutButton(final Button button, final int off_x,
			final int off_y, final int left, final int top, final int right,
			final int bottom, final int act) {
		button.setLabelPos(off_x, off_y);
		button.setRect(left, top, right, bottom, act);
		addButton(button);
	}

	public static final void clearButtons() {
		buttons = new Button[0];
	}

	private static boolean isButtonActive(final int index) {
		return checkButton(buttons[index]);
	}

	private static boolean checkButton(final Button button) {
		return pointerInRect(button.x, button.y, button.width,
				button.height);
	}

	/**
	 * Searches from the newest button down. It is true on the frame the pointer goes down inside
	 * any button with this action.
	 */
	public static final boolean isButtonTriggered(final int action) {
		for (int num = buttons.length - 1; num >= 0; num--) {
			final Button button;
			if (((button = buttons[num]).action == action)
					&& isButtonActive(num)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null slots are skipped, such as those in the initial array of six empty entries.
	 */
	private static final void drawButtons(final Graphics graphics) {
		for (int num = buttons.length - 1; num >= 0; num--) {
			if (buttons[num] != null) {
				System.out.println(1111);
				buttons[num].draw(graphics);
			}
		}
	}

	/**
	 * Called once per frame by a screen. It first applies a pending nextScreen by rebuilding
	 * buttons and panels, then handles input for the current panel. Returns -1 normally, -2 when
	 * backing out of the start row, or the id of the item just acted on.
	 */
	public static int updateMenu() {
		int val = -1;
		if (nextScreen >= 0) {
			screenId = nextScreen;
			nextScreen = -1;
			helpPanel = null;
			clearButtons();
			switch (screenId) {
			case 0:
				buildDialog(false, false);
				break;
			case 1:
				buildDialog(false, true);
				// buttons[0] is the soft-right button that buildDialog just added, so the panel
				// stops above it. The text is loaded only when the panel has no lines yet.
				helpPanel = new ScrollText(0,screenWidth-4,
						(screenHeight-1-buttons[0].height), 0xFFF7A100, 0xFF000000 , 0, 0);
				helpPanel.fontId = 0x1EF;
				if(helpPanel.lines == null)
					helpPanel.setText(GameUtils.decodeUtf8(GameUtils.loadResourceEntry("/help.pak", 0)));
				break;
			case 2:
				buildDialog(false, true);
				helpPanel = new ScrollText(2,screenWidth-4,
						(screenHeight-1-buttons[0].height), 0xFFFFFFFF, 0xFF0B03FF , 0, 0);
				helpPanel.fontId = 0x1EF;
				if(helpPanel.lines == null)
					helpPanel.setText(GameUtils.decodeUtf8(GameUtils.loadResourceEntry("/about.pak", 0)));
				helpPanel.lineSpacing = 3;
				break;
			case 6:
				setupExitButtons(exitPack,0,1);				
				break;
			default:
				break;
			}
		}
		switch (screenId) {
		case 0:
			{
				final byte lastSelItem = selCol;

				// The arrows sit arrowOffset px either side of the centre and move with
				// GameUtils.tick through TrigTable.sin. The same offset places the pointer hit
				// squares below.
				arrowOffset = 60+(TrigTable.sin(GameUtils.tick<<10)>>4);
				// Back is soft right, or confirm on item 0. 327712 is 262144 | 65536 | 32, the
				// bits of codes -5/20, -6/21 and '5'.
				if (isPressed(Button.SOFT_RIGHT) || isButtonTriggered(Button.SOFT_RIGHT)
						|| ((menuItems[selRow][selCol] == 0) && (isPressed(327712) || isButtonTriggered(Button.SOFT_LEFT)))) {

					if (pendingSave) {
						pendingSave = false;
						saveData(DATA_RECORD_CORE);
					}
					// Backing out of a sub-row selects the entry in another row whose id is
					// menuOrder[selRow]; for example, row 1 returns to item 7. In the start row it
					// returns -2 instead. Any pending volume change is saved first.
					if (selRow != startIndex) {
						boolean found = false;
						for (byte row = 0; row < menuItems.length; row++) {
							if (menuItems[row] != null) {
								for (byte col = 0; col < menuItems[row].length; col++) {
									if (menuItems[row][col] == menuOrder[selRow]) {
										selRow = row;
										selCol = col;
										found = true;
										break;
									}
								}
								if (found)
									break;
							}
						}
					} else {
						val = -2;
					}
				} else if (isPressed(327712)) {
					boolean found = false;

					// Confirming an item equal to menuOrder[row] for a built row opens that row at
					// its first entry. Any other item goes to handleMenuAction, and its id is
					// returned.
					for (byte row = 0; row < menuOrder.length; row++) {
						if ((menuItems[selRow][selCol] == menuOrder[row])
								&& (menuItems[row] != null)) {
							selRow = row;
							selCol = 0;
							found = true;
							break;
						}
					}
					if (!found) {
						handleMenuAction(val = menuItems[selRow][selCol]);
					}
				} else if ((isPressed(32832) || pointerInRect(centerX
						+ arrowOffset- 5, centerY - 5, 10, 10))) {
					selCol = ((byte) (selCol + 1));
				} else if ((isPressed(16400) || pointerInRect(centerX
						- arrowOffset - 5, centerY - 5, 10, 10))) {
					// Moving left adds length-1, so the modulo below wraps without going negative.
					// With 5 items, column 0 becomes 4, and column 4 moving right becomes 5 % 5 =
					// 0.
					selCol = ((byte) (selCol + (menuItems[selRow].length - 1)));
				}

				if (lastSelItem != selCol) {
					selCol = ((byte) (selCol % menuItems[selRow].length));
				}

				

			}

			break;
		case 1:
		case 2:
			
			helpPanel.updateScroll();
			if (isPressed(Button.SOFT_RIGHT)
					|| isButtonTriggered(Button.SOFT_RIGHT)) {
				startTransitionDefault();
				nextScreen = 0;
			}
			break;
		case 6:
		{	
			// The exit dialog takes two confirmations. The first soft-left only sets confirmedExit
			// and clears input, so the same press is not read twice; the second makes the platform
			// request and destroys the MIDlet. Soft-right switches to game screen 2 before
			// confirming, or to id 0 afterwards, which gameLoop treats as unknown and so ends the
			// loop.
			if (!confirmedExit) {
				if (isPressed(Button.SOFT_LEFT) || GameScreen.isLeftButtonHit()) {
					confirmedExit = true;
					clearInput();
				}else if  (isPressed(Button.SOFT_RIGHT) || isButtonTriggered(Button.SOFT_RIGHT)) {	
					goToScreenNow(2);
				}
			} else {
				if (isPressed(Button.SOFT_LEFT) || GameScreen.isLeftButtonHit()) {
					try {
						GameUtils.midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
					} catch (ConnectionNotFoundException e) {
						GameUtils.midlet.notifyDestroyed();
					}
					GameUtils.midlet.notifyDestroyed();
				}else if  (isPressed(Button.SOFT_RIGHT) || isButtonTriggered(Button.SOFT_RIGHT)) {	
					goToScreenNow(0);
				}
			}
			
			
		}
			break;
			
		case 7:
		{
			// Select stops sound and switches to game screen 2; soft-right drops the menu and
			// returns to panel 0.
			if(isPressed(327712))
			{
				SoundPlayer.stop();
				goToScreenNow(2);
			}
			if(isPressed(Button.SOFT_RIGHT))
			{
				clearMenu();
				menuItems=null;
				
				
				screenId = 0;
			}
		}
	
			break;

		default:
			break;
		}
		return val;
	}

	/**
	 * Draws the panel chosen by screenId. Ids 0, 3 and 4 share the carousel line, with the
	 * selected item's text between the arrows.
	 */
	public static void paintMenu(final Graphics graphics) {
		switch (screenId) {
		case 0:
		case 3:
		case 4:
			GameUtils.fillColorRect(graphics, originX, centerY-(GameUtils.fontHeight>>1), screenWidth,
					GameUtils.fontHeight, 0xFF000000);
			drawMenuText(graphics, menuItems[selRow][selCol],
					centerX,
					centerY
					);
			
			GameUtils.drawStringAligned(graphics, "<", 0xFFFF0000, 0xFF00FFFF, centerX
					- arrowOffset, centerY, 0, 0, 0x1EF, 3);
			GameUtils.drawStringAligned(graphics, ">", 0xFFFF0000, 0xFF00FFFF, centerX
					+ arrowOffset, centerY, 0, 0, 0x1EF, 3);
			break;
		case 1:
		case 2:
			GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF000000);
			helpPanel.paint(graphics,2, 0);
			break;
		case 5:
			fillScreen(graphics, 0xFF000000);
			break;
		case 6:
			fillScreen(graphics, 0xFF000000);
			// Exit pack image 4 is the backdrop, and image 2 or 3 is the prompt for the first or
			// second step; setupExitButtons uses images 0 and 1 as its buttons.
			exitPack.drawItem(graphics,4,originX,originY,screenWidth, screenHeight,0,3);
			if (!confirmedExit) {
				exitPack.drawItem(graphics, 2, originX, originY, screenWidth, screenHeight,0,3);
			}else{
				exitPack.drawItem(graphics, 3, originX, originY, screenWidth, screenHeight,0,3);
			}
			
			break;
		case 7:
			// Skipped once clearMenu has dropped menuItems.
			if(menuItems == null)break;
			fillScreen(graphics, 0xFF000000);

			GameUtils.drawBorder(graphics, originX, originY, screenWidth, screenHeight, 4, 0xFF2142FC);
			
			
			GameUtils.drawStringAligned(graphics, "是 否 返 回 ",0xFFFFFFFF, 0xFFFF0000	, originX, originY-GameUtils.fontHeight, screenWidth, screenHeight, 170, 3);
			GameUtils.drawStringAligned(graphics, "主 菜 单 ？",0xFFFFFFFF, 0xFFFF0000	, originX, originY+GameUtils.fontHeight, screenWidth, screenHeight, 170, 3);
			GameUtils.drawStringAligned(graphics, "确认", 0xFFFF0000, 0xFF000000, originX+8, originY,
					screenWidth-16, screenHeight-10, 0x1EF, 36);
			GameUtils.drawStringAligned(graphics, "返回", 0xFF2142FC, 0xFFFFFFFF, originX+8, originY,
					screenWidth-16, screenHeight-10, 0, 40);
			break;
		default:
			break;
		}
	}

	public final void drawFrame(final Graphics graphics) {
	}
	
	/**
	 * Builds the two soft-key buttons from grid images back and confirm, each sized to its own
	 * image.
	 */
	private static void setupExitButtons(Grid grid, int back , int confirm) {
		
		int off_x      = grid.getWidth(back);
		int off_y       = grid.getHeight(back);
		int conf_off_x = grid.getWidth(confirm);
		int conf_off_y  = grid.getHeight(confirm);

		int right = screenWidth-1-1;
		int bottom = screenHeight-1-1;
		int left = 1;
		int top = 1;

		layoutButton(new Button(Button.SOFT_LEFT,grid.images[back]), off_x, off_y, left, top, right, bottom, 36);
		layoutButton(new Button(Button.SOFT_RIGHT,grid.images[confirm]), conf_off_x, conf_off_y, left, top, right, bottom, 40);
	}
}
