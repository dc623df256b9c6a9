import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable,
        GameResources, Controllable {

    public Camera level;
    public Board board;
    public AnimatedSprite player;
    private byte counter;
    public static final int originY = Game.originY;
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;

    public static byte stage;
    private static byte gameState;
    private boolean paused;
    private byte flashCounter;
    private Grid gameUiImages;
    private Grid background;
    private Grid gridC;
    private AnimatedSprite cursorSprite;
    private ScrollText passText;
    private boolean canFire;
    private int offsetX;
    private int offsetY;
    private int lastCameraX;

    public int[][][] layers;
    public final int[][][] frameTable;
    private boolean gameOver;
    private int menuTimer;

    public static ScrollText audio;
    public ScrollText currentScreen;
    public short dialogIndex;
    public short dialogLine;
    public String[] labels2;
    public Grid dialogImages;
    public static final int MAX_Y = GameScreen.screenWidth - 20;

    private static int lastTimeA;
    private static int lastTimeB;
    public static boolean debugMode;

    // Spawns the object described by a level entry and removes that entry.
    private boolean processEvent(int index, boolean execute) {
        if (execute) {
            // A second "player" entry is ignored once a player exists, so only the first one
            // spawns.
            if (level.entries[index].name.equals("player")) {
            	if(player == null){
            		// Across the level entries, flag 8 maps to facing 0 and any other flag maps to
            		// 1.
            		spawnEffect(3, level.entries[index].x,
            				level.entries[index].y,level.entries[index].flag == 8 ? 0 : 1, (byte) 3,level.entries[index].arg);
            	}
            } else if (level.entries[index].name.equals("force_creeping")) {
            } else if (level.entries[index].name.equals("force_changeDirect")) {
                spawnEffectAt(1, level.entries[index].x, level.entries[index].y,
                        0, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (level.entries[index].name.equals("force_stage")) {
                spawnEffect(2, level.entries[index].x, level.entries[index].y, 0, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1,
                        level.entries[index].arg);
            } else if (level.entries[index].name.equals("cameraMove")) {
                moveCamera(level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg, level.entries[index].flag == 8 ? (byte) 0 : (byte) 1);
            } else if (level.entries[index].name.equals("dialog")) {
                showDialog(level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg);
            } else if (level.entries[index].name.equals("stage")) {
                spawnMarker(27, level.entries[index].x, level.entries[index].y, level.entries[index].arg, level.entries[index].flag == 8 ? 0 : 1);
            }
            // This chain is separate from the one above, so a name is checked against both. The
            // names are distinct, so at most one spawn happens.
            if (level.entries[index].name.equals("mapEat_coin")) {
                spawnProjectile(18, level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg - 1, level.entries[index].flag == 8 ? 0 : 1, false, 0, 0);
            } else if (level.entries[index].name.equals("mapEat_Moneybag")) {
                spawnProjectile(19, level.entries[index].x, level.entries[index].y,
                        level.entries[index].arg, level.entries[index].flag == 8 ? 0 : 1, false, 0, 0);
            } else if (level.entries[index].name.equals("mp")) {
                spawnProjectileDefault(12, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("hp")) {
                spawnProjectileDefault(11, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("money1")) {
                spawnProjectileDefault(9, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("money2")) {
                spawnProjectileDefault(10, level.entries[index].x, level.entries[index].y, level.entries[index].flag);
            } else if (level.entries[index].name.equals("enemy1")) {
                spawnMarker(28, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy2")) {
                spawnMarker(29, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy3")) {
                spawnMarker(30, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy4")) {
                spawnMarker(31, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy5")) {
                spawnMarker(32, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (level.entries[index].name.equals("enemy6")) {
                spawnMarker(33, level.entries[index].x, level.entries[index].y,
                        level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
            } else if (!level.entries[index].name.equals("")) {
                if (level.entries[index].name.equals("enemy8")) {
                    spawnMarker(35, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss1")) {
                    spawnMarker(36, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss2")) {
                    spawnMarker(37, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("boss3")) {
                    spawnMarker(38, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("organ_dilei")) {
                    createSprite(50, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, (byte) 0);
                } else if (level.entries[index].name.equals("organ_dingshizhadan")) {
                    createSprite(51, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, (byte) 0);
                } else if (level.entries[index].name.equals("organ_penhuoqi")) {
                    createSprite(52, level.entries[index].x, level.entries[index].y,
                            level.entries[index].flag == 8 ? 0 : 1, level.entries[index].arg);
                } else if (level.entries[index].name.equals("tree")) {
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
            // The entry is removed whatever its name, including unknown or empty names, so every
            // entry is consumed exactly once. The method always returns true.
            level.entries = Camera.removeEntry(level.entries, index, -1);
        }
        return true;
    }

    private void processAllEvents() {
        // Entries are walked from the end because processEvent removes the entry at index. Walking
        // backwards keeps the indices that are still to come valid.
        for (int index = level.entries.length - 1; index >= 0; index--) {
            processEvent(index, true);
        }
    }

    /**
     * The scene grids are dropped so that enterScene reloads them, because each reload is guarded
     * by a null check.
     */
    private void clearSceneRefs() {
        gameUiImages = null;
        background = null;
        gridC = null;
        cursorSprite = null;
        releaseResources();
    }

    public final void handleCommand() {
        // Input is reset and the busy flag cleared before any command runs, whichever command it
        // is.
        Game.resetInput();
        Game.busy = false;
        switch (Game.command) {
            case 0:
                resetDialog();
                enterScene();
                break;
            case 1:
                resetDialog();
                break;
            case 2:
                // menuTimer is set to 9 together with gameOver.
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
                // The pass text is built once; case 7 clears it and sets it to null so that the
                // next case 6 builds it again.
                if (passText == null) {
                    passText = new ScrollText(2, screenWidth, screenHeight, -1,
                            -65536, 0, 1);
                    passText
                            .setText(GameUtils
                                    .decodeUtf8(GameUtils.loadResourceEntry("/passGame.pak", 0x00)));
                }
                break;
            case 7:
                if (passText != null) {
                    passText.clearLines();
                    passText = null;
                }
                break;
            case 9:
                break;
            case 20:
            case 21:
                Game.clearDialog();
                break;
			case 8:
				// Dialog assets load only once per dialog. resetDialog clears labels2 but not
				// dialogImages, so a later dialog whose images are still loaded skips this block.
				if (dialogImages == null) {
					GameUtils.loadResourcePack("/dialogSource.pak");
					dialogImages = new Grid();
					for (int i = 0; i < 1; i++) {
						dialogImages.add(GameUtils.getImage(i));
						new StringBuffer("dailogImage:   ").append(i).toString();
					}
					GameUtils.unloadResourcePack();
					labels2 = GameUtils.splitString(GameUtils.loadResourceEntry(
							"/dialogSource.pak", dialogIndex + 1), '\n');
					// The dialog box is MAX_Y wide, which is 20 pixels less than the screen width,
					// and 44 pixels tall. The portrait y below uses the same 44 plus a 20 pixel
					// margin.
					currentScreen = new ScrollText(1, MAX_Y, 44, -15448841, -1, -16777216, 0);
					currentScreen.font = 8;
					setCursor(currentScreen,-15448841, 11393254,170);
					String[] strings;

					// A dialog line holds five fields: sprite id, sprite state, text, x offset and one more.
					if ((strings = parseLabel(labels2[dialogLine])) != null &&strings.length == 5) {
						stepSprites();
						createSprite(
								Integer.parseInt(strings[0]),
								(Integer.parseInt(strings[0]) != 0x45 ? Integer
										.parseInt(strings[3]) : (screenWidth - Integer
										.parseInt(strings[3])))
										+ Camera.cameraX, (screenHeight - 44 - 20)
										+ Camera.cameraY, Byte.parseByte(strings[1]),
								(byte) 0);

						// Sprite 67 is placed at the bottom-right corner of the view, 10 pixels in
						// from the edge.
						createSprite(67, screenWidth + Camera.cameraX - 10, screenHeight	+ Camera.cameraY,(byte) 0, (byte) 0);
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

    /**
     * dialogLine returns to 0 so that the next dialog starts from its first line.
     */
    private final void resetDialog() {
        labels2 = null;
        dialogLine = 0;
        if (passText != null) {
            passText.clearLines();
        }
    }

    private final void loadSceneAssets(int stageId) {
        // Every sprite slot is cleared before the stage's own sprites load, so images from the
        // previous stage do not stay in memory.
        for (int idx = Game.spriteImages.length - 0x01; idx >= 0x00; idx--) {
            Game.spriteImages[idx] = null;
            new StringBuffer("清空精灵:  ").append(idx).toString();
        }
        for (int i = 0; i < stageSpriteIds[stageId].length; i++) {
            GameUtils.loadResourcePack(new StringBuffer().append("/sprite/")
                    .append(resourceNames[stageSpriteIds[stageId][i]])
                    .append(".pak").toString());
            // The array length is taken from the number of entries in the loaded pack, so each
            // pack defines its own frame count.
            Game.spriteImages[stageSpriteIds[stageId][i]] = new Image[GameUtils.resourceData.length];
            for (int frame = 0; frame < GameUtils.resourceData.length; frame++) {
                Game.spriteImages[stageSpriteIds[stageId][i]][frame] = GameUtils
                        .getImage(frame);
            }
            GameUtils.unloadResourcePack();
        }
        GameUtils.loadResourcePack(new StringBuffer().append("/scene/")
                .append(sceneNames[stageId]).toString());
        level.sceneImages = new Image[GameUtils.resourceData.length];
        for (int i = 0; i < level.sceneImages.length; i++) {
            level.sceneImages[i] = GameUtils.getImage(i);
        }
        GameUtils.unloadResourcePack();
        // A collection is requested after the large image loads, to free the memory of released
        // packs.
        System.gc();
    }

    private final void enterScene() {
        // Stage 3 needs Unlocker.check to pass. If it fails, scene references are released, the
        // stage is reset to 0, the game switches to state 2 and nothing is loaded.
        if (stage == 3){
            Unlocker.init(GameUtils.midlet, Game.levelId, "109", "008", "00", "000", "4");
            if (!Unlocker.check("00", "4")) {
                clearSceneRefs();
                stage = 0;
                Game.setState(2);
                return;
            }
        }
        clearSceneRefs();
        paused = false;
        flashCounter = 0;
        resetStats();
        // Stage 6 is never entered as such; it advances to 7 before any assets load.
        if (stage == 6) {
            stage = 7;
        }
        // Firing is disabled on stages 0 to 2.
        canFire = stage <= 2 ? false : true;
        Game.clearScene();
        initResources();
        if (level != null) {
            level = null;
            player = null;
        }
        // The camera must exist before loadSceneAssets, which stores the scene images on it.
        // Events are processed only after the board exists, since spawns run during
        // processAllEvents.
        level = new Camera(stage, 74);
        loadSceneAssets(stage);
        level.setBounds((screenWidth >> 1), (screenHeight >> 1),
                (screenWidth >> 2), (screenHeight >> 2));
        board = new Board();
        offsetX = 0;
        offsetY = 0;
        processAllEvents();
        // This is a fallback player at 30,30 for levels that have no "player" entry. The code
        // after this dereferences player, so it must be non-null here.
        if (player == null) {
            spawnEffect(3, 30, 30, (byte) 0, (byte) 0x03, (byte) 0);
        }
        // In debug mode the player is moved to the saved position, overriding the spawn point.
        if (debugMode) {
            player.posX = lastTimeA;
            player.posY = lastTimeB;
        }
        if (cursorSprite == null) {
            cursorSprite = AnimatedSprite.create(66, 0, 0, (byte) 4);
            cursorSprite.setSequence(0x00, 0x00);
        }
        // The camera leads the player by an eighth of the screen width on the side the player
        // faces. At a width of 240 that is 30 pixels.
        level.follow(
                player.flipBits == 1 ? player.posX - screenWidth / 8
                        : player.posX + screenWidth / 8, player.posY, 100,
                100);
        if (gameUiImages == null) {
            GameUtils.loadResourcePack("/gameUI.pak");
            gameUiImages = new Grid();
            for (int group = 0; group < 0x09; group++) {
                gameUiImages.add(GameUtils.getImage(group));
                new StringBuffer("gameUIImgGroup:  ").append(group).toString();
            }
            GameUtils.unloadResourcePack();
        }
        if (background == null) {
            // The background pack is chosen by stage range: up to 8, 9 to 14 and 15 to 19. For
            // stages above 19 no pack is loaded, yet image 0 is still read.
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
        if (gridC == null) {
            GameUtils.loadResourcePack("/moneyTip.pak");
            gridC = new Grid();
            gridC.add(GameUtils.getImage(0x00));
            GameUtils.unloadResourcePack();
        }
        GameUtils.resetInputBuffer();
        GameUtils.loadProgress = 100;
        // Stage 0 opens screen 16 instead of going through stage selection.
        if (stage == 0x00) {
            Game.openScreen(16);
        } else {
            selectStage();
        }
    }

    public static final void showStage(int stageId) {
        StageLoader.clear();
        StageLoader.load(stageId);
    }

    // Scrolls the background layers with the camera and keeps the camera ahead of the player.
    private final void updateScroll() {
        if (Camera.cameraX > lastCameraX) {
            if ((offsetX -= 2) <= -screenWidth) {
                offsetX = 0x00;
            }
            if (--offsetY <= -screenWidth) {
                offsetY = 0;
            }
            lastCameraX = Camera.cameraX;
        }
        if (Camera.cameraX < lastCameraX) {
            if ((offsetX += 2) >= screenWidth) {
                offsetX = 0;
            }
            if (++offsetY >= screenWidth) {
                offsetY = 0;
            }
            lastCameraX = Camera.cameraX;
        }
        if (player != null) {
            // While scrolling, the camera leads by a quarter of the screen width, which is wider
            // than the eighth used on entering the scene.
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
        // The frame is reset before the sequence switch, so the new sequence always starts from
        // its first frame.
        sprite.frameIndex = 0;
        sprite.setSequence(index, 0);
        // Row 0 of a sequence's entry in layers is a flag word; the values it flags follow from
        // index 1 in flag order, so pos only advances for flags that are set. With flags 2 and 8
        // set, stepX takes row[1] and stepY takes row[2].
        int flags = layers[sprite.spriteSet][index][0x00];
        int pos=1;
        if (GameUtils.hasFlag(flags, 1)) {
            tryMove(sprite, dir);
        }
        if (GameUtils.hasFlag(flags, 2)) {
            // Flag 2 makes the step follow the facing: flipBits 0 gives +row value and anything
            // else gives -row value. Flag 4 is only read when flag 2 is clear.
            sprite.stepX = ((sprite.flipBits == 0x00) ? 1 : -1)
                    * layers[sprite.spriteSet][index][pos++];
        } else if (GameUtils.hasFlag(flags, 4)) {
            sprite.stepX = dir * layers[sprite.spriteSet][index][pos++];
        }
        if (GameUtils.hasFlag(flags, 8)) {
            sprite.stepY = scale * layers[sprite.spriteSet][index][pos++];
        }
        // Flags 16 and 32 set absolute steps and run after flags 2, 4 and 8, so they overwrite
        // those steps when both are present.
        if (GameUtils.hasFlag(flags, 16)) {
            sprite.stepX = layers[sprite.spriteSet][index][pos++];
        }
        if (GameUtils.hasFlag(flags, 32)) {
            // Flag 32 reads row[pos] without advancing because it is the last field the row can
            // hold.
            sprite.stepY = layers[sprite.spriteSet][index][pos];
        }
        return true;
    }

    private final void applyFrameFlags(AnimatedSprite sprite, int dir, int scale) {
        // Flags 1 and 16 are exclusive: flag 1 chains to sequence row[1] on the last frame, and
        // flag 16 chains on frame 0. Flags 2 and 4 are checked afterwards, so a sequence switched
        // here still advances or cycles in the same call.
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
}
