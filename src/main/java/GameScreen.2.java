public final class GameScreen implements Updatable, GameResources, Controllable
{
    public Camera level;
    public Board board;
    public AnimatedSprite player;
    private byte counter;

    public static final int originY = Game.originY;
    public static final int screenWidth = Game.screenWidth; // 屏幕宽度
    public static final int screenHeight = Game.screenHeight; // 屏幕高度
    public static byte stage;
    private static byte gameState;
    private boolean paused;
    private byte flashCounter;
    private Grid gameUiImages;

    private AnimatedSprite cursorSprite;
    private int cooldown;
    private boolean bombing;
    private int moveX;
    private int moveY;
    private boolean bossActive;
    private boolean levelDone;
    private boolean deathPending;

    private boolean active;
    private byte bombType;
    private ScrollText dialogText;
    private boolean canFire;

    public int[][][] layers;

    public final int[][][] frameTable;
    public int frameCount;
    private byte hitCooldown;
    private boolean grabbed;

    private static short budget; // 当前生命值
    private static short curEnergy; // 科技值
    private static short coins2; // 金币数量
    private int lives;
    private short maxHealth;
    private short maxEnergy;
    private short exitX;
    private short exitY;
    private short critChance;
    private short ammoMax;
    private short shieldStep;
    private short energyBonus;
    public static boolean debugFlag;
    private int buffTimer;
    private int bonusTimer; // 状态计时器
    private byte bonusFlags;
    private byte[] rowBuffer; // 招式按键序列
    private int menuTimer;
    public static int score;
    public static int heartbeat;
    public static ScrollText audio;
    public ScrollText currentScreen;
    public short dialogLine;
    public String[] labels2;
    public Grid dialogImages;
    public static boolean[] enabled = new boolean[3];
    public static byte[] keyBuffer = new byte[3];
    private boolean hasFocus;
    private byte lastAction;
    private short cooldown2;
    private Grid overlay;
    private byte saveCursor;
    public static boolean debugMode;

    /**
     * 每帧更新入口：驱动游戏全帧更新
     */
    public final void updateState()
    {
        try
        {
            this.frameCount++; // 帧计数器自增
            // ── 每50帧检查内存，超过700KB触发GC ──
            if (frameCount % 50 == 0 && GameUtils.getTotalMemoryKb() - GameUtils.getFreeMemoryKb() > 700L)
            {
                System.gc();
            }
            // ── 存档弹窗优先 ──
            if (Game.saveDialog != null)
            {
                switch (Game.pollSaveDialog())
                {
                    case -2:
                    {
                        Game.closeSaveDialog();
                        Game.saveDialog = null;
                        return;
                    }
                    case 0:
                    {
                        Game.closeSaveDialog();
                        Game.saveDialog = null;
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
            if (Game.inputLocked)
            {
                if (Game.isKeyPressed(-1) || Game.isTouched(Buttons.anywhere))
                {
                    Game.inputLocked = false;
                }
                return;
            }
            // ── 根据游戏状态分发 ──
            switch (Game.state)
            {
                case 1:
                case 3:
                    // The menu key or soft button opens the pause menu and stops the level.
                    // Otherwise the full gameplay frame runs in this fixed order.
                    if (!Game.isKeyPressed(65536) && !isLeftButtonHit() && !Game.isTouched(Buttons.leftSoft))
                    {
                        level.update();
                        updateScroll();
                        updateShield();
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
                    // The revive countdown drops one step every 20 ticks. When menuTimer goes
                    // below zero, the player is removed from layer 3 and the game moves to state
                    // 7.
                    if (GameUtils.tick % 20 == 0)
                    {
                        if (menuTimer-- < 0)
                        {
                            debugFlag = false;
                            // The player must be detached from its parent before board.remove, so
                            // that no stale parent link survives.
                            if (player.parent != null)
                            {
                                Board.detach(player);
                            }
                            board.remove(3, player);
                            Game.changeState(7);
                        }
                        else
                        {
                            new StringBuffer("时间在走: ").append(menuTimer).toString();
                        }
                    }
                    if (!Game.isKeyPressed(327712) && !isLeftButtonHit())
                    {
                        if (Game.isKeyPressed(131072) || Game.isTouched(Buttons.rightSoft))
                        {
                            clearSceneRefs();
                            Game.loadState(2);
                        }
                    }
                    else
                    {
                        // 复活：恢复生命并短暂无敌
                        budget = maxHealth;
                        GameUtils.clearInput();
                        applyActions(this.player, 0, moveX, moveY);
                        this.player.rawData[1] = 40;
                        deathPending = false;
                        selectStage();
                    }
                    updateShield();
                    return;
                case 6:
                    if (dialogText != null && dialogText.updateScroll())
                    {
                        clearSceneRefs();
                        Game.loadState(2);
                    }
                    break;
                case 7:
                    if (Game.isKeyPressed(-1) && GameUtils.tick % 2 == 0)
                    {
                        clearSceneRefs();
                        Game.resetState(2);
                    }
                    break;
                case 8:
                    // This check is redundant inside case 8 but harmless. The dialog advances one
                    // line each time the current line finishes scrolling.
                    if (8 == Game.state)
                    {
                        if (currentScreen.updateScroll())
                        {
                            // On the last line, all dialog resources are released and play either
                            // starts stage 1 (if coming from stage 0) or picks the next stage.
                            if (dialogLine >= (labels2.length - 1))
                            {
                                dialogLine = 0;
                                currentScreen.clearLines();
                                currentScreen = null;
                                labels2 = null;
                                dialogImages.approachZero();
                                dialogImages = null;
                                stepSprites();


                                if (stage == 0)
                                {
                                    setStage((byte) (stage + 1));
                                    return;
                                }

                                selectStage();
                                return;
                            }
                            dialogLine++;
                            String[] lines_temp;
                            if ((lines_temp = parseLabel(labels2[dialogLine])) != null)
                            {
                                // Only labels that split into exactly five fields create a speaker
                                // sprite. Other lines leave the previous text on screen. Speaker
                                // id 69 is placed mirrored from the right edge, and all others
                                // from the left. For example, with field 3 = 40, a normal
                                // speaker's x is 20 + offsetX.
                                if (lines_temp.length == 5)
                                {
                                    stepSprites();
                                    createSprite(Integer.parseInt(lines_temp[0]), (Integer.parseInt(lines_temp[0]) == 69 ? (screenWidth - (Integer.parseInt(lines_temp[3]) / 2)) : (Integer.parseInt(lines_temp[3]) / 2)) + Camera.offsetX, ((screenHeight - 44) - 20) + Camera.offsetY, Byte.parseByte(lines_temp[1]), (byte) 0);
                                    // 底部横幅（67）
                                    createSprite(67, Camera.offsetX + screenWidth - 10, Camera.offsetY + screenHeight, (byte) 0, (byte) 0);

                                    this.currentScreen.setText(lines_temp[2]);
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    updateBossMovement();
                    updateMain();
                    break;
                case 12:
                    if (!Game.isKeyPressed(65536) && !isLeftButtonHit())
                    {
                        if (Game.isKeyPressed(131072) || isRightButtonHit())
                        {
                            selectStage();
                        }
                        return;
                    }
                    hasFocus = false;
                    Game.setState(17);
                    return;
                case 13:
                    return;
                case 14:
                case 15:
                    // States 14 and 15 linger for 21 frames before moving on. lastAction is not
                    // reset here.
                    lastAction++;
                    if (lastAction > 20)
                    {
                        selectStage();
                        return;
                    }
                    break;
                case 16:
                {
                    if (dialogText == null)
                    {
                        // The intro text is built lazily on first entry and read from entry 0 of
                        // /gut.pak. It is then kept until it scrolls out or is skipped.
                        dialogText = new ScrollText(2, screenWidth - 4, screenHeight - GameUtils.font.getHeight() - 1, -1, -7650029, 0, 0);
                        dialogText.fontId = 495;
                        if (dialogText.lines == null) dialogText.setText(GameUtils.decodeUtf8(GameUtils.loadResourceEntry("/gut.pak", 0)));
                        dialogText.lineSpacing = 3;
                    }
                    boolean isOver = dialogText.updateScroll();
                    if (isOver)
                    {
                        selectStage();
                    }

                    if (Game.isKeyPressed(131072) || isRightButtonHit())
                    {
                        selectStage();
                    }
                    break;
                }
                case 17:
                {
                    if (!Game.isKeyPressed(65536) && !isLeftButtonHit())
                    {
                        if (Game.isKeyPressed(131072) || isRightButtonHit())
                        {
                            selectStage();
                            return;
                        }
                        if (Game.isKeyPressed(4100))
                        {
                            // Wraps the cursor over three slots: stepping up from 0 gives 2, so
                            // saveCursor always stays a valid index into enabled.
                            saveCursor = (byte) --saveCursor < 0 ? 2 : saveCursor;
                            return;
                        }
                        if (Game.isKeyPressed(8448))
                        {
                            // Stepping down from 2 wraps the cursor back to 0.
                            saveCursor = (byte) ++saveCursor > 2 ? 0 : saveCursor;
                            return;
                        }
                        return;
                    }
                    else
                    {
                        // A slot whose enabled flag is set already holds data, so confirming it
                        // opens the overwrite prompt (state 18). An empty slot goes straight to
                        // state 13 without saving.
                        if (enabled[saveCursor])
                        {
                            Game.setState(18);
                            return;
                        }
                        Game.setState(13);
                        overlay = null;
                        return;
                    }
                }
                case 18:
                {
                    if (!Game.isKeyPressed(65536) && !isLeftButtonHit())
                    {
                        if (Game.isKeyPressed(131072) || isRightButtonHit())
                        {
                            Game.setState(17);
                        }
                        return;
                    }
                    else
                    {
                        // The save is written only after confirming in state 18, and it always
                        // lands in the slot the cursor picked in state 17.
                        saveProgress((int) saveCursor);
                        Game.setState(13);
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
                                Game.inputLocked = false;
                                score++;
                                if (score < heartbeat)
                                {
                                    try
                                    {
                                        // Record 3 packs two fields: the low 4 bits are kept as
                                        // they are, and the count goes in the bits above them. For
                                        // example, with score 2 and low bits 5, the record becomes
                                        // (2 << 4) | 5 = 37.
                                        temp = Game.readRecord(3) & 15;
                                        int motherShip = (score) << 4;

                                        Thread.sleep(100);
                                        Game.writeRecord(3, motherShip | temp);
                                        Thread.sleep(100);
                                        Game.saveRecords(0);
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
                                    // The count is pre-incremented here. It is written with the
                                    // low bits forced to 1 instead of keeping the previous low
                                    // nibble.
                                    int score1 = ++score;
                                    Game.writeRecord(3, (score1 << 4) | 1);

                                    Game.saveRecords(0);
                                    Game.setState(25);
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
                                Game.inputLocked = false;
                                Game.setState(27);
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
                            Game.inputLocked = false;
                            score++;
                            // Until score reaches heartbeat the handler only counts and waits. The
                            // revive is granted only on the final confirmed step.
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
                            // Set before applyStateFlagsHelper runs at the player's current
                            // position, so that call sees the boss flag already raised.
                            bossActive = true;

                            applyStateFlagsHelper(this.player.posX, this.player.posY);
                            Game.setState(25);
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
                            Game.inputLocked = false;
                            Game.setState(27);
                            break;
                    }
                    break;
                case 25:
                    // States 25 and 26 move on at the next tick that is a multiple of 40, so the
                    // wait is at most 40 ticks. State 27 does the same with 60.
                    if (GameUtils.tick % 40 == 0)
                    {
                        selectStage();
                    }

                    break;
                case 26:
                    if (GameUtils.tick % 40 == 0)
                    {
                        selectStage();
                    }
                    break;
                case 27:
                    if (GameUtils.tick % 60 == 0)
                    {
                        clearSceneRefs();
                        Game.loadState(2);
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
        if (bombing)
        {
            // 按键与提示的招式一致时触发对应动作
            if (cooldown > 0)
            {
                cooldown--;
                if (Game.isKeyPressed(2) || (Game.isKeyHeld(134217728) && isPointerInside(95, 85, 30, 30)))
                {
                    if (1 == bombType) applyActions(this.player, 13, moveX, moveY);
                }
                else if (Game.isKeyPressed(4))
                {
                    if (2 == bombType) applyActions(this.player, 14, moveX, moveY);
                }
                else if (!Game.isKeyPressed(8))
                {
                    // With no relevant key pressed, the prompt stays armed for the next frame. Any
                    // other handled key ends it, even a wrong one.
                    return;
                }
                else if (3 == bombType) applyActions(this.player, 15, moveX, moveY);
            }
            bombing = false;
            return;
        }

        // Layer updates run in this fixed order every frame. Reordering them changes which objects
        // see one another's state within the same frame.
        this.level.update();

        updateLayer0();
        updateLayer5();
        updateLayer10();
        updateLayer3();
        updateLayer6();
        updateLayer4();
        updateLayer2();
        updateLayer9();
        updateSprites();
        updateLayer13();
        updateLayer11();

        GameUtils.advanceFrame();
    }

    private final void spawnSprite(int poolId, int posX, int posY, byte type, byte category)
    {
        AnimatedSprite sprite = AnimatedSprite.create(poolId, posX, posY, category);
        // Type 1 means the sprite faces left: flipBits is set and the image is flipped. Otherwise
        // flipBits is forced to 0.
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
        Board.add(1, sprite);
    }

    private final void spawnEffect(int poolId, int posX, int posY, int seq, byte type, byte extra)
    {
        AnimatedSprite sprite = AnimatedSprite.create(poolId, posX, posY, (byte) 0);
        if (type == 1)
        {
            sprite.toggleFlip(1);
        }
        // Only pool 2 keeps the extra byte. Every effect gets a one-byte rawData.
        if (poolId == 2)
        {
            sprite.extra = extra;
        }
        sprite.setSequence(seq, 0);
        sprite.rawData = new byte[1];
        Board.add(0, sprite);
    }
    private final void spawnEffectAt(int poolId, int posX, int posY, int seq, byte type, byte data)
    {
        // Always passes 0 as the extra byte. The data argument is ignored.
        spawnEffect(poolId, posX, posY, seq, type, (byte) 0);
    }
    private final void updateActor(AnimatedSprite sprite)
    {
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
                if (attackNearby(sprite, 2, 3, 1, false, (byte) 0))
                {
                    if (sprite.flipBits != 1)
                    {
                        if (sprite.flipBits == 0)
                        {
                            if (player.flipBits == 0)
                            {
                                // On stages 6, 14 and 19 the exit only works once layer 5 is
                                // empty.
                                if (!((stage == 6 || stage == 14 || stage == 19) && Board.layers[5].length > 0))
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
        // A stage change is accepted only if it moves forward past gameState and stays below 20.
        // Repeating the current stage is ignored.
        if ((id != stage) && (id > gameState) && (id < 20))
        {
            stage = id;
            debugMode = false;
            Game.changeState(4);
        }
    }

    private void resetStats()
    {
        this.maxHealth = 1500;
        this.exitX = 75;
        this.exitY = 110;
        this.maxEnergy = 300;

        this.ammoMax = 20;
        this.critChance = 12;
        this.lives = 6;

        // The shared statics are reset only on the first call. debugFlag then stays set until the
        // game-over path in state 2 clears it.
        if ( ! debugFlag)
        {
            stage = 0;
            gameState = 0;
            budget = maxHealth;
            curEnergy = maxEnergy;
            coins2 = 0;
            debugFlag = true;
        }
    }

    private final void createPlayer(int poolId, int posX, int posY, byte type, byte category, int seq)
    {
        this.player = AnimatedSprite.create(poolId, posX, posY, category);
        this.player.rawData = new byte[3];
        if (type == 1)
        {
            this.player.toggleFlip(1);
        }
        // Never true here, because rawData was assigned just above.
        if (this.player.rawData == null) this.player.rawData = new byte[3];
        this.player.setAnchor(15, 30);
        this.player.setSequence(seq, 0);
        Board.add(3, this.player);
    }
    private void addHealth(int amount)
    {
        budget += amount;
        // Health, energy and coins are clamped only at the top. Negative amounts can push them
        // below zero.
        if (budget > maxHealth) budget = maxHealth;
        showBonus((byte) 1, amount);
    }

    private void addEnergy(int amount)
    {
        curEnergy += amount;
        if (curEnergy > maxEnergy) curEnergy = maxEnergy;
        showBonus((byte) 2, amount);
    }
    private void addScore(int amount)
    {
        coins2 += amount;
        if (coins2 > 9999) coins2 = 9999;
        showBonus((byte) 3, amount);
    }

    private void addWeapon(int amount)
    {
        // These buffs last 200 frames. updateTimers then restores lives to 6 and the range to 75
        // and 110.
        buffTimer = 200;
        lives += amount;
        showBonus((byte) 5, amount);
    }

    private void addSpeed(int amount)
    {
        bonusTimer = 200;
        exitX += amount;
        exitY += amount;
        showBonus((byte) 4, amount);
    }

    private void resetRange()
    {
        exitX = 75;
        exitY = 110;
    }

    private void updateTimers()
    {
        if (buffTimer > 0)
        {
            buffTimer--;
            if (buffTimer == 0) lives = 6;
        }

        if (bonusTimer > 0)
        {
            bonusTimer--;
            if (bonusTimer == 0) resetRange();
        }

        if (cooldown > 0) cooldown--;
        if (cooldown2 > 0) cooldown2--;

        if (paused)
        {
            // Once paused is set, state 6 is entered after 10 more frames.
            flashCounter++;
            if (flashCounter > 10)
            {
                Game.changeState(6);
            }
        }


        if (hitCooldown > 0) hitCooldown--;
    }

    private byte getBonusFlags(int keyCode)
    {
        byte smallKeyFlag = 0;
        // Bonus flags are fed to input recording only when a key in mask 0x2100 is present.
        // Otherwise 0 is recorded.
        if ((keyCode & 0x2100) != 0)
        {
            smallKeyFlag = bonusFlags;
        }
        return smallKeyFlag;
    }
    private final void updateDamage(AnimatedSprite sprite, int targetType)
    {
        // A special attack (sequence 17 or 18) hits layer 5 only once per activation. levelDone is
        // cleared again when a new special starts. Sequence 18 only reaches targets within 60
        // pixels vertically.
        if (!levelDone && (player.sequence == 17 || player.sequence == 18))
        {
            for (int i = Board.layers[5].length - 1; i >= 0; i--)
            {
                if (!isOutsideVerticalRange(Board.layers[5][i]))
                {
                    if (player.sequence == 17)
                    {
                        Board.layers[5][i].shortData[8] -= shieldStep;
                    }
                    else if (player.sequence == 18 && Math.abs(Board.layers[5][i].posY - player.posY) < 60)
                    {
                        Board.layers[5][i].shortData[8] -= energyBonus;
                    }
                }
            }
            levelDone = true;
        }

        if (sprite.sequence != 17 && sprite.sequence != 18)
        {
            // The blink counter toggles visibility every other frame and settles at 0 with the
            // sprite visible.
            sprite.rawData[1]--;
            if (sprite.rawData[1] > 0)
                sprite.visible = (frameCount % 2) == 0;
            else
            {
                sprite.rawData[1] = 0;
                sprite.visible = true;
            }
        }
        // rawData[0] is an input lock: while it is positive, no movement is read.
        sprite.rawData[0]--;
        if (sprite.rawData[0] > 0)
            return;

        sprite.rawData[0] = 0;
        this.moveX = 0;
        this.moveY = 0;
        if (Game.state == 1)
        {
            if (sprite.sequence == 17 || sprite.sequence == 18)
            {
                return;
            }
            this.moveX = (Game.isKeyHeld(32832) ? 1 : 0) + (Game.isKeyHeld(16400) ? -1 : 0);
            // Up is ignored during the attack chain (sequences 3 and 10 to 12).
            this.moveY = (Game.isKeyPressed(4100) && (sprite.sequence != 3 && sprite.sequence != 10 && sprite.sequence != 11 && sprite.sequence != 12) ? -1 : 0) + (Game.isKeyPressed(8448) ? 1 : 0);
            handleKeys(sprite, this.moveX, this.moveY);
        }

        if (sprite.rawData[2]-- < 0)
        {
            sprite.rawData[2] = -1;
        }

        switch (sprite.spriteSet)
        {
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
        switch (sprite.sequence)
        {
            case 0:
            {
                this.grabbed = false;
                sprite.setAnchor(15, 30);
                sprite.stepX = 0;
                if (moveX != 0) applyActions(sprite, 1, moveX, moveY);
                if (moveY == -1) applyActions(sprite, 2, moveX, moveY);
                if (sprite.stepY > 3) applyActions(sprite, 3, moveX, moveY);
                break;
            }
            case 1:
            {
                this.grabbed = false;
                // Walking speed comes from lives, which addWeapon raises temporarily. Airborne
                // moves use a fixed speed of 6.
                sprite.stepX = moveX * this.lives;
                if (moveX == 0) applyActions(sprite, 0, moveX, moveY);
                if (moveY == -1) applyActions(sprite, 2, moveX, moveY);
                if (sprite.stepY > 3) applyActions(sprite, 3, moveX, moveY);
                break;
            }
            case 2:
            {
                sprite.stepX = moveX * 6;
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
                // Only one up-action is allowed per fall, and only from the second half of the
                // animation on.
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
                if (sprite.stepY >= 0) applyActions(sprite, 5, moveX, moveY);
                break;
            }
            case 5:
            {
                sprite.stepX = moveX * 6;
                if (sprite.stepY <= 0) applyActions(sprite, 6, moveX, moveY);
                // stepY is forced to 4 each frame after the check, so sequence 5 moves on to 6
                // only when stepY was not positive on entry.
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
                sprite.stepX = approachZero(sprite.stepX, 3);
                break;
            }
            case 9:
            {
                if (sprite != null && sprite.frameIndex == sprite.frameIndices.length - 1)
                {
                    counter++;
                    // After the death animation ends, the game waits 11 more frames before game
                    // over, and only from state 1.
                    if (counter > 10)
                    {
                        counter = 0;
                        if (Game.state == 1) Game.changeState(7);
                    }
                }
                break;

            }
            case 10:
            {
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
                    if (this.active && ( ! this.bombing) && this.player.frameIndex == 9 && GameUtils.randomInt(1, 10) < 50)
                    {
                        this.cooldown = 40;
                        this.bombing = true;
                        this.bombType = (byte) GameUtils.randomInt(1, 3);
                        this.cursorSprite.setSequence(this.bombType - 1, 0);
                        return;
                    }
                }
                break;

            }
            case 13:
            {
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
                this.player.visible = false;
                break;
            }
            case 19:
                if ( ! Game.isKeyHeld(8448))
                {
                    applyActions(sprite, 0, moveX, moveY);
                }
                break;
            default:
                break;
        }
        // Falling 10 or more pixels below the level bottom removes the sprite and handles death.
        if (sprite != null && sprite.posY >= (this.level.bottom + 10))
        {
            this.board.remove(3, sprite);
            if (sprite.parent != null)
            {
                Board.detach(sprite);
            }
            handleDeath(sprite, 3);
        }
        tryHit(sprite, moveX, moveY, true);
    }

    private final void handleKeys(AnimatedSprite sprite, int dx, int dy)
    {
        if (sprite != null && sprite.sequence != 9)
        {
            GameUtils.recordInput(getBonusFlags(Game.keyState), 2);

            switch (sprite.spriteSet)
            {
                case 3:

                    if (Game.isKeyHeld(262176))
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
                    if (Game.isKeyPressed(128) || (Game.isKeyHeld(134217728) && isPointerInside(5, screenHeight - 60, 30, 30)))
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

                                // A shot costs 10 energy and uses a 10-frame cooldown.
                                if (curEnergy >= 10)
                                {
                                    if (hitCooldown <= 0 && sprite.sequence != 16)
                                    {
                                        hitCooldown = 10;
                                        applyActions(sprite, 16, dx, dy);

                                        spawnEffectSpriteNoEvent(6, 0, sprite.flipBits == 0 ? sprite.posX + 20 : sprite.posX - 20, sprite.posY - 30, sprite.flipBits, (byte) 4, sprite.flipBits == 0 ? 5 : -5, 0);


                                        levelDone = false;
                                        curEnergy = (short) (curEnergy - 10);
                                    }
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    if (GameUtils.matchesInput(rowBuffer) && this.player.sequence != 9)
                    {
                        if (canFire)
                        {
                            switch (sprite.sequence)
                            {


                                case 0:
                                case 1:
                                {
                                    // The move costs a sixth of maxEnergy, which is 50 at the
                                    // default of 300. Its damage is randomInt(75, 110) * 7.
                                    int fireCost = maxEnergy / 6;
                                    if (curEnergy >= fireCost)
                                    {
                                        spawnEffectSprite(7, 0, sprite.posX, sprite.posY, sprite.flipBits, (byte) 2, 0, 0, null);
                                        applyActions(sprite, 18, dx, dy);
                                        curEnergy -= fireCost;
                                        levelDone = false;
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
                    if (Game.isKeyHeld(8448) && (sprite.sequence == 0 || sprite.sequence == 1))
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
        // Flips the sprite only when it moves against the way it faces. Returns whether a flip
        // happened.
        if (moveX != 0 && ((sprite.flipBits == 0 && moveX < 0) || (sprite.flipBits == 1 && moveX > 0)))
        {
            sprite.toggleFlip(1);
            return true;
        }
        return false;
    }
    private final boolean tryHit(AnimatedSprite sprite, int moveX, int moveY, boolean dangerous)
    {
        return checkHit(sprite, moveX, dangerous, true);
    }
}
