import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * GameScreen handles sprites, dialogue, save slots and input for the game.
 */
public final class GameScreen implements Updatable, GameResources, Controllable {

    /**
     * Main animated sprite representing the player character.
     */
    public AnimatedSprite player;

    public static final int originY = Game.originY;

    /**
     * Cached screen dimensions (from Game constants).
     */
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;

    /**
     * Copy of the stage read from a save slot.
     */
    private static byte gameState;

    private boolean paused;

    /**
     * Current stage/level id.
     */
    public static byte stage;

    private byte flashCounter;

    private Grid gameUiImages;

    private boolean canFire;

    public final int[][][] frameTable;

    public int frameCount;

    /**
     * Value written to a save slot.
     */
    private short maxHealth;

    /**
     * Value that curEnergy is reset to by some sprites.
     */
    private short maxEnergy;

    /**
     * Value read back from a save slot.
     */
    private static short budget;

    private static short curEnergy;

    private static short coins2;

    /**
     * Set once a save slot has been loaded.
     */
    public static boolean debugFlag;

    public static ScrollText audio;

    public String[] labels2;

    /**
     * Save slot flags - indicates whether each of the 3 slots is used.
     */
    public static boolean[] enabled = new boolean[3];

    /**
     * Stage stored in each save slot, -1 when the slot is empty.
     */
    public static byte[] keyBuffer = new byte[3];

    /**
     * Message set by showMessage.
     */
    private String message;

    private byte lastAction;

    /**
     * Player position read back from a save slot.
     */
    private static int lastTimeA;
    private static int lastTimeB;

    /**
     * Process interactions between the player and a given sprite.
     *
     * @param sprite the sprite to evaluate
     * @param index  index of sprite in its container (used to removeEntry)
     */
    private final void handleSprite(AnimatedSprite sprite, int index) {
        System.out.println(index);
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
        // SpriteSet 26 sprites are hidden on every pass; the type in extra decides whether
        // touching the player removes the sprite.
        sprite.visible = false;
        if (player != null) {
            switch (sprite.extra) {
                case 0:
                    // The pickup triggers only when the player is within 10 horizontal units of
                    // the sprite; the vertical position is not checked.
                    if (Math.abs(player.posX - sprite.posX) <= 10) {
                        Board.removeEntry(7, index);
                        Game.setScene(8);
                        showStage(3);
                    }
                    return;
                case 1:
                    if (Math.abs(player.posX - sprite.posX) <= 10) {
                        Board.removeEntry(7, index);
                        curEnergy = maxEnergy;
                        canFire = true;
                        Game.setScene(8);
                        showStage(3);
                    }
                    return;
                case 2:// only in stage 6
                    if (stage == 6) {
                        System.out.println(Board.entries[5][0].shortData[8]);
                        // Fires only while the value is below 800, and then sets it to 800, so
                        // this case takes effect at most once until the value drops again.
                        if (Board.entries[5][0].shortData[8] < 800) {
                            Board.removeEntry(7, index);
                            curEnergy = maxEnergy;
                            Board.entries[5][0].shortData[8] = 800;
                            Game.setScene(8);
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
        Object arrayRef = null;
        String[] result = (String[]) null;
        String[] parts;

        // Only labels with exactly three colon-separated parts are accepted; anything else returns
        // null.
        if ((parts = GameUtils.splitString(label, ':')) != null && parts.length == 3) {
            // The name is folded into the text before parts[0] is replaced by the portrait id, so
            // the order of these two steps matters.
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
            // For example, a name containing the first known name gives result {"69", x,
            // "name：text", "69", "90"}; unknown names give {"-1", x, text, "0", "0"}.
            arr[idx] = value;
            result = new String[5];
            System.arraycopy(parts, 0, result, 0, parts.length);
            result[3] = String.valueOf(min);
            result[4] = String.valueOf(max);
        }
        return result;
    }

    /**
     * Iterates sprite pools and processes them.
     */
    private final void updateSprites() {
        // Iterates from the last index down so removeEntry inside handleSprite does not shift
        // entries that are still waiting to be visited.
        int j = Board.entries[7].length;
        do {
            if (--j < 0) {
                break;
            }
            handleSprite(Board.entries[7][j], j);
        } while (true);
    }

    /**
     * Removes every entry of sprite pool 7.
     */
    private final void stepSprites() {
        // Removing from the end backwards keeps the remaining indexes valid while the pool
        // shrinks.
        int i = Board.entries[7].length;
        do {
            if (--i < 0) {
                break;
            }
            Board.removeEntry(7, i);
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
    private static void setCursor(ScrollText s, int c1, int c2, int f) {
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
            // A type or dir of -1 means no sprite for this dialogue line, so nothing is added to
            // pool 7.
            if (type == -1 || dir == -1) {
                return;
            }
            AnimatedSprite spr = AnimatedSprite.create(type, x, y, (byte) 4);
            if (isLeft == 1) {
                spr.toggleFlip(1);
            }
            spr.setSequence(0, 0);
            Board.addEntry(7, spr);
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
        // Resets lastAction so the message view starts with no previous action applied.
        lastAction = 0;
        message = msg;
        Game.setScene(15);
    }

    /**
     * Load the persisted save indicators from RMS into in-memory arrays.
     * Safely handles RMS exceptions.
     */
    public static void loadSaveFlags() {
        // Flags are cleared before reading, so a missing or unreadable store leaves every slot
        // shown as unused; keyBuffer is not reset here.
        enabled[0] = false;
        enabled[1] = false;
        enabled[2] = false;

        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Open existing record store
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);

            // Record 1 holds the slot flags
            if (store != null && store.getNumRecords() > 0) {
                byte[] buffer = store.getRecord(1);
                bais = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bais);

                // Read enabled flags for three slots
                enabled[0] = dis.readBoolean();
                enabled[1] = dis.readBoolean();
                enabled[2] = dis.readBoolean();

                // Read the stage saved in each slot
                keyBuffer[0] = dis.readByte();
                keyBuffer[1] = dis.readByte();
                keyBuffer[2] = dis.readByte();

                System.out.println("存档使用情况：" + enabled[0] + " " + enabled[1] + " " + enabled[2]);
                System.out.println("存档关卡情况：" + keyBuffer[0] + " " + keyBuffer[1] + " " + keyBuffer[2]);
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
        if (id != 0 && id != 1 && id != 2) {
            return;
        }

        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);
            // Works only on an existing store; with no store the open call throws and neither the
            // record nor the in-memory flags change.
            if (store.getNumRecords() > 0) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // Update the in-memory flag then write all three flags back to record
                for (int i = 0; i < 3; i++) {
                    if (i == id) {
                        enabled[i] = false;
                        keyBuffer[i] = -1;
                    }
                    dos.writeBoolean(enabled[i]);
                }
                for (int i = 0; i < 3; i++) {
                    dos.writeByte(keyBuffer[i]);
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
        // Printed after the finally block, so it also appears when the delete failed.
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
        if (slot != 2 && slot != 3 && slot != 4) return;

        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            store = RecordStore.openRecordStore("ganetiezhanshi_SAVE2", false);
            // A slot is read only when the store holds at least that many records; otherwise the
            // static fields keep their previous values while debugFlag is still set below.
            if (store != null && store.getNumRecords() >= slot) {
                byte[] data = store.getRecord(slot);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                // Read saved core fields in the same order they were written
                stage = dis.readByte();
                gameState = stage;
                budget = dis.readShort();
                curEnergy = dis.readShort();
                coins2 = dis.readShort();
                // Position is read back unchanged; saveGame writes posX + 50 and posY + 30, so any
                // code that restores the player from these values must subtract the same offsets.
                lastTimeA = dis.readInt();
                lastTimeB = dis.readInt();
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
        // Set even when opening or reading failed, so it marks that a load was attempted, not that
        // it succeeded.
        debugFlag = true;
    }

    /**
     * Thread that writes all required save info into RMS.
     *
     * @param slot physical save slot index (2..4)
     */
    private void saveGame(final byte slot) {

        (new Thread() {

            // Runs on its own thread so RMS writes do not block the game loop; player and stage
            // are read at the time the thread runs, not at the time saveGame was called.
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
                    // Record ids in a new store start at 1, so these four addRecord calls create
                    // ids 1 to 4: id 1 holds the slot flags and ids 2 to 4 the save slots that
                    // loadSave and setRecord(slot, ...) use.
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
                        // Each slot record starts as a copy of the 6-byte flag layout; loadSave
                        // only reads a slot after it has been overwritten with the 17-byte save
                        // layout, because the flag for that slot is set in the same run.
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
                    // The three shorts are written as maxHealth, curEnergy and coins2, but
                    // loadSave reads them back into budget, curEnergy and coins2, so the first
                    // value does not return to maxHealth.
                    dos.writeShort(GameScreen.getSavedX(GameScreen.this));
                    dos.writeShort(GameScreen.getSavedLevel());
                    dos.writeShort(GameScreen.getSavedScore());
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
                            keyBuffer[i] = stage;
                        dos.writeByte(keyBuffer[i]);
                    }
                    dos.flush();
                    data = bos.toByteArray();
                    // The flag record is written only after the slot record succeeds, so a failure
                    // midway leaves the old flags in place rather than marking a slot that has no
                    // data.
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
                // Scene changes and storeValue happen only after a complete save; every failure
                // path has already shown a message and stops here.
                if (!saved) {
                    return;
                }
                Game.storeValue(1, stage);
                Game.setMode(1);
                System.out.println("成功保存游戏！");
                Game.setScene(14);
            }

        }).start();
    }

    /**
     * @return true if left side in-screen button is touched
     */
    public static boolean isLeftButtonHit() {
        // Both buttons are 50 by 30 areas in the bottom corners of the screen and respond only
        // while the pointer input bit is set.
        if (Game.hasInput(134217728) == true
                && isPointerInside(0, screenHeight - 30, 50, 30)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if right side in-screen button is touched
     */
    public static boolean isRightButtonHit() {
        if (Game.hasInput(134217728) == true
                && isPointerInside(screenWidth - 50, screenHeight - 30, 50, 30)) {
            return true;
        }
        return false;
    }

    /**
     * Switch scene and show stage view 1 for stages 6, 14 and 19, else view 4.
     */
    private static void selectStage() {
        Game.setScene(1);
        byte mode = 4;
        // Stages 6, 14 and 19 use stage view 1; every other stage uses view 4.
        if (stage == 6 || stage == 14 || stage == 19) {
            mode = 1;
        }
        showStage(mode);
    }

    public static short getSavedX(GameScreen gameScreen) {
        return gameScreen.maxHealth;
    }

    public static short getSavedLevel() {
        return curEnergy;
    }

    public static short getSavedScore() {
        return coins2;
    }

}
