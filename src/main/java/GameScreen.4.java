import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Updatable, GameResources, Controllable {
    public static final int originX = Game.originX;
    public static final int originY = Game.originY;
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;
    public static final int NUM_ROWS;
    
    public static byte stage;
    public static byte difficulty2 = 2;
    public static boolean debugMode = false;
    public static int score;
    public static ScrollText scrollText;
    
    private Grid gameUiImages;
    private boolean bossActive;
    private boolean gameOver;
    private int shieldHeight;
    private int startX;
    private int startY;
    private int deathX;
    private int deathY;
    private int moveX;
    private int moveY;
    private AnimatedSprite spawnedSprite;
    private boolean jumpLocked;
    private boolean fireLocked;
    private int ammo;
    private int health;
    private int armor;
    private int coins;
    public int frameCount;
    private byte countdown;
    private int delay;
    
    public Camera camera;
    public Board board;
    public AnimatedSprite player;
    public int[][][] layers;
    
    public final int[][][] frameTable;
    public short bonusCount;
    private short cooldown2;
    private boolean dashLocked;

    /** 处理精灵帧事件：攻击判定、生成投射物 */
    private final void triggerEvent(AnimatedSprite a) {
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
                    faceAwayFromPlayer(a);
                    if(a.flipBits == 0) {
                        queueSprite(41, a.posX + 30, a.posY + a.getMinY(2), a.flipBits, 4, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(41, a.posX - 30, a.posY + a.getMinY(2), a.flipBits, -4, 0);
                    }
                }
                break;
            case 31:
                if(a.frameIndex == 3 && a.tickCount == 0) {
                    attackAt(a, (byte)2);
                }
                break;
            case 32:
                if(a.frameIndex == 3 && a.tickCount == 0) {
                    if(a.flipBits == 0) {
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
                        queueSprite(43, a.posX - 20, a.posY - 23, 0, 10, 0);
                    } else if(a.flipBits == 1) {
                        queueSprite(43, a.posX - 20, a.posY - 23, 1, -10, 0);
                    }
                }
                break;
            case 34:
                if(!fireLocked) {
                    applyActions(a, 6, 0, 0);
                    fireLocked = true;
                    // The projectile must exit above y = -20 five times, counted down one frame at
                    // a time, before it drops back; fireLocked stays set until it lands.
                    countdown = 5;
                    // The player's X is stored here so that the projectile returns at that column
                    // once it has left the top of the screen; see the handling of type 45.
                    delay = player.posX;
                    queueSprite(45, a.posX, a.posY - 30, 1, 0, -10);
                }
                break;
            case 35:
                // Even when it is not locked, the dash spawns only on a random roll of 0, so a
                // frame event does not always fire one.
                if(GameUtils.randomRange(0, 2) == 0 && !dashLocked) {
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
                    queueSprite(47, a.posX + a.getMinX(2), a.posY + a.getMinY(2), a.flipBits, GameUtils.randomRange(5, 24), GameUtils.randomRange(3, 10));
                }
                break;
            case 37:
                if(3 == a.frameIndex) {
                    queueSprite(48, a.posX + a.getMinX(2), a.posY - 55, a.flipBits, a.flipBits == 0 ? 15 : -15, 0);
                }
                break;
            case 38:
                if(4 == a.frameIndex) {
                    queueSprite(49, a.posX, a.posY, a.flipBits, a.flipBits == 0 ? 40 : -40, 0);
                }
        }
    }

    private final void faceAwayFromPlayer(AnimatedSprite a) {
        // The sprite is flipped only when it currently faces toward the player.
        if(player != null && (a.posX >= player.posX && a.flipBits == 0 || a.posX < player.posX && a.flipBits == 1)) {
            a.toggleFlip(1);
        }
    }

    private final void advanceAnimation(AnimatedSprite a) {
        switch(a.spriteSet) {
            case 28:
            case 29:
            case 30:
                a.stepY += 3;
                if(a.kind == 2) {
                    camera.moveWithTerrain(a, new int[]{11});
                } else if(a.stepY != 0) {
                    camera.moveWithTerrain(a, new int[]{11});
                } else {
                    camera.moveWithTerrain(a, null);
                }
                break;
            case 31:
            case 32:
            case 33:
                camera.moveWithTerrain(a, null);
                break;
            case 37:
            case 38:
                a.stepY += 3;
                camera.moveWithTerrain(a, null);
                break;
            default:
                return;
        }
        tryLandStep(a);
    }

    private void tryLandStep(AnimatedSprite a) {
        // The landing action fires only when horizontal motion has stopped while the sprite is in
        // sequence 1.
        if(a.stepX == 0 && a.sequence == 1) {
            activateEntity(a);
        }
    }

    /**
     * 生成投射物并设置翻转方向/速度
     * */
    private final void spawnSprite(int type, int posX, int posY, int flip, int stepX, int stepY) {
        AnimatedSprite a = AnimatedSprite.create(type, posX, posY, (byte)4);
        // Only types 46, 47 and 48 are flipped here. For type 47, the speed sign then follows
        // flipBits, while the other types take stepX exactly as given.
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

    private final void updateMovingState(AnimatedSprite a, int index) {
        switch(a.spriteSet) {
            case 41:
            case 42:
            case 47:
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
                if(a.posX >= Camera.viewX - 20 && a.posX <= Camera.viewX + Camera.viewWidth + 20) {
                    return;
                }

                Board.removeSprite(6, index);
                // jumpLocked allows only one type 43 sprite to exist at a time, and it is released
                // when that sprite leaves the view plus a 20 pixel margin.
                jumpLocked = false;
                return;
            case 45:
                a.cycleFrame();
                if(countdown > 0) {
                    if(a.posY > -20) {
                        a.moveByStep();
                    } else {
                        --countdown;
                        // When the count reaches zero, the projectile moves to the stored player X
                        // and falls at speed 30 in sequence 1. It is removed, and fireLocked is
                        // released, only once terrain stops it and stepY becomes 0.
                        if(countdown == 0) {
                            a.posX = delay;
                            a.stepY = 30;
                            a.setSequence(1, 0);
                        }
                    }
                } else {
                    camera.moveWithTerrain(a, null);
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
                if(a.posX >= Camera.viewX - 20 && a.posX <= Camera.viewX + Camera.viewWidth + 20) {
                    return;
                }

                Board.removeSprite(6, index);
                // dashLocked releases in the same way for the single type 46 sprite.
                dashLocked = false;
                return;
            case 48:
                if(a.posX >= Camera.viewX - 100 && a.posX <= Camera.viewX + Camera.viewWidth + 100) {
                    a.moveByStep();
                    a.cycleFrame();
                    // stepX is reset every frame from the facing, so the speed of type 48 stays at
                    // 15 whatever else changed it.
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
    private final void queueProjectile(int type, int posX, int posY, int flip, byte extra) {
        System.out.println("创建机关敌人组精灵：" + resourceNames[type]);

        try {
            AnimatedSprite a = AnimatedSprite.create(type, posX, posY, (byte)2);
            a.kind = extra;
            // kind doubles as the starting sequence number.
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
    private final void updateWalker(AnimatedSprite a) {
        updateVisibility(a, 120);
        if(isOutsideView(a)) {
            return;
        }

        applyFrameFlags(a, 0, 0);
        switch(a.spriteSet) {
            case 51:
                if(a.sequence == 0) {
                    // Once the player comes within 20, extra starts counting, and the trap
                    // switches to sequence 1 after 29 further frames. It is discarded on the last
                    // frame of that sequence.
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
                    board.discard(10, a);
                }
                break;
            case 52:
                // The trap toggles only on frames divisible by 20, and then only half of the time.
                if(GameUtils.randomRange(1, 2) == 1 && frameCount % 20 == 0 && isOnScreen(a)) {
                    if(a.sequence == 0) {
                        a.setSequence(1, 0);
                    } else if(a.sequence == 2) {
                        a.setSequence(3, 0);
                    }

                    a.cycleFrame();
                }
        }

        attackNearby(a, 2, 3, 1, false, (byte)0);
    }

    /** 创建特效精灵并加入第9层 */
    private final void spawnEffectSprite(int type, int sequence, int posX, int posY, int flip, byte flags, int stepX, int stepY, AnimatedSprite owner) {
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
    private final void updateSpawnerState(AnimatedSprite a, int index) {
        switch(a.spriteSet) {
            case 4:
                if(a.advanceFrame()) {
                    // spare flags that the follow-up sprite has already been spawned, so it is
                    // created only once per spawner.
                    if(a.spare == 0) {
                        a.spare = 1;
                        spawnedSprite = spawnSpriteDefault(5, a.posX + (player.flipBits == 0 ? 35 : -35), a.posY - 82, (byte)3, 4, player.flipBits, 0);
                    }

                    // The spawner is removed, and the player shown again, only after layer 4 is
                    // empty, meaning the spawned sprite has finished.
                    if(Board.sprites[4].length <= 0) {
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
                        spawnedSprite = spawnSpriteDefault(8, a.posX + (player.flipBits == 0 ? 80 : -80), a.posY - 15, (byte)3, 0, player.flipBits, 0);
                    }

                    if(Board.sprites[4].length <= 0) {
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
                // A sprite of type 24 lives only as long as the owner it was attached to at spawn.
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
                a.stepY += 3;
                camera.moveWithTerrain(a, null);
                if(a.stepY == 0) {
                    // extra is set to 15 at spawn, so a landed debris piece lasts 16 frames on the
                    // ground, sliding toward zero speed, before it is removed.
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
        AnimatedSprite sprite = AnimatedSprite.create(type, posX, posY, (byte)3);
        if(flip == 1) {
            sprite.toggleFlip(1);
        }

        sprite.stepX = stepX;
        sprite.stepY = stepY;
        sprite.setSequence(sequence, 0);
        sprite.rawData = new byte[2];
        sprite.rawData[1] = falling ? (byte)1 : (byte)0;
        // Types other than 9 and 10 get behaviour 3, and their sequence is saved in spare so that
        // it can be restored.
        if(type != 9 && type != 10) {
            sprite.spare = sequence;
            sprite.extra = 10;
            sprite.setSequence(sprite.spare, 0);
            sprite.behavior = 3;
        }

        Board.addSprite(2, sprite);
    }

    /** 创建投射物 */
    private final void spawnProjectileDefault(int type, int posX, int posY, int flip) {
        spawnProjectile(type, posX, posY, 0, flip, true, 0, 0);
    }

    private final void updateHostileState(AnimatedSprite a, int index) {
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
                // rawData[1] is the falling flag set in spawnProjectile. Falling pickups drift
                // back toward the player when they are stopped or at the view edge, and are
                // removed once they drop 30 pixels below the view.
                if(a.rawData[1] == 1) {
                    a.stepY += 3;
                    camera.moveWithTerrain(a, new int[]{11});
                    if(a.stepY == 0) {
                        a.stepX = approachZero(a.stepX, 1);
                    } else if((a.stepX == 0 || a.posX <= Camera.viewX || a.posX >= Camera.viewX + Camera.viewWidth) && player != null) {
                        a.stepX = player.posX < a.posX ? 4 : -4;
                    }

                    if(a.posY >= Camera.viewY + Camera.viewHeight + 30) {
                        Board.removeSprite(2, index);
                    }
                }

                if(attackNearby(a, 2, 3, 1, false, (byte)0)) {
                    Board.removeSprite(2, index);
                }
                break;
            case 11:
            case 12:
                if(attackNearby(a, 2, 3, 1, false, (byte)0)) {
                    Board.removeSprite(2, index);
                }
            // The hit check for 11 and 12 falls through into default, which does nothing.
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
                // rawData[1] sets the direction of the moving platform: 1 moves right and 0 moves
                // left, at 3 pixels per frame.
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
    private final void updateBossState(AnimatedSprite a) {
        updateVisibility(a, 60);
        if(isOutsideView(a)) {
            return;
        }

        if(a.spriteSet == 56) {
            a.cycleFrame();
        }

        if(a.spriteSet == 54 && a.sequence == 1) {
            a.advanceFrame();
            if(a.frameIndex == a.frameIndices.length - 1) {
                board.discard(11, a);
            }
        }

        switch(a.spriteSet) {
            case 53:
                if(cooldown2 <= 0) {
                    a.cycleFrame();
                    attackNearby(a, 1, 3, 1, false, (byte)0);
                }
                break;
            case 54:
                break;
            case 56:
                if(a.rawData[1] == 1) {
                    a.stepX = 3;
                    a.moveByStep();
                    // The player is carried along only while standing within 5 pixels of the
                    // platform top and within 40 horizontally.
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

                // Landing on the platform in sequence 3 or 5 while moving down or still resets the
                // player to action 0.
                if(!isOutsideView(a) && player != null && player.posY < a.posY + a.getMinY(2) + 5 && player.posY > a.posY + a.getMinY(2) - 5 && Math.abs(player.posX - a.posX) <= 40 && player.stepY >= 0 && (player.sequence == 3 || player.sequence == 5)) {
                    applyActions(player, 0, moveX, moveY);
                }

                attackNearby(a, 1, 0, 1, false, (byte)0);
                // Platforms return early and skip resolveCollision; only type 53 reaches it.
                return;
            default:
                return;
        }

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
    private final void updateShield() {
        if(!bossActive) {
            if(GameUtils.hasFlag(health, 2)) {
                // armor is used as the camera's moving target X and advances 8 pixels per frame
                // toward the player; coins is the target Y. The stage switch fires only once the
                // target has passed the player and the matching flag in ammo is set.
                camera.scrollTowards(armor += 8, coins, 25, 25);
                if(armor >= player.posX && GameUtils.hasFlag(ammo, 4)) {
                    gameOver = false;
                    selectStage();
                }
            }

            if(GameUtils.hasFlag(health, 4)) {
                // This mirrors the branch above, scrolling left 8 pixels per frame until the
                // target reaches the player.
                camera.scrollTowards(armor -= 8, coins, 25, 25);
                if(armor <= player.posX && GameUtils.hasFlag(ammo, 2)) {
                    gameOver = false;
                    selectStage();
                    return;
                }
            }
        } else {
            // A start point of (0, 0) means no start point was recorded, and the camera instead
            // scrolls back to the origin at the height of the death.
            if(startX == 0 && startY == 0) {
                camera.scrollTowards(originX, deathY, 10, 10);
                if(Camera.viewX <= originX) {
                    respawnPlayer(player.posX, player.posY);
                    return;
                }
            } else {
                camera.scrollTowards(startX, startY, 25, 25);
                // Respawn happens once the view centre has reached or passed startX from the side
                // the death occurred on. Comparing deathX with startX picks the direction, so both
                // leftward and rightward scrolls end here.
                if(deathX >= startX && Camera.viewX + (Camera.viewWidth >> 1) <= startX || deathX <= startX && Camera.viewX + (Camera.viewWidth >> 1) >= startX) {
                    respawnPlayer(startX, startY);
                }
            }
        }

    }

    /** 上下遮幅条高度的渐变 */
    private final void updateBossMovement() {
        if(gameOver) {
            // Both branches add 2 twice per frame, once in the compound assignment and once in the
            // ternary, so the bar grows by 4 per frame and is capped at 40; from 36 it becomes 40,
            // from 34 it becomes 38.
            shieldHeight = (shieldHeight += 2) >= 40?40:shieldHeight + 2;
        }

        if(!gameOver && shieldHeight > 0) {
            // Both branches subtract 2 twice per frame, so the bar shrinks by 4 per frame and is
            // floored at 0; from 6 it becomes 2, and from 2 or 4 it becomes 0.
            shieldHeight = (shieldHeight -= 2) <= 0?0:shieldHeight - 2;
        }

    }

    /** 绘制上下黑色遮幅条 */
    private final void drawShieldBars(Graphics graphics) {
        // NUM_ROWS equals screenWidth, so each bar spans the full screen width; the right and
        // bottom arguments are absolute coordinates, not sizes. The colour is opaque black in
        // ARGB.
        GameUtils.fillColorRect(graphics, originX, originY, originX + NUM_ROWS, originY + shieldHeight, -16777216);
        // The bottom bar mirrors the top bar from the lower screen edge, so both share
        // shieldHeight.
        GameUtils.fillColorRect(graphics, originX, originY + screenHeight - shieldHeight, originX + NUM_ROWS, originY + screenHeight, -16777216);
    }

    static {
        // NUM_ROWS is assigned here and not at its declaration; it is read by drawShieldBars as
        // the width of the bars.
        NUM_ROWS = screenWidth;
        scrollText = null;
    }
}
