public final class GameScreen implements Updatable, GameResources, Controllable {

    public Camera level;
    public Board board;
    public AnimatedSprite player;
    public static final int originY = Game.originY;
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;
    public static byte stage;
    public int[][][] layers;

    public final int[][][] frameTable;
    private static short budget;
    private short exitX;
    private short exitY;
    private short critChance;
    private short ammoMax;
    private boolean jumpLocked;
    private boolean fireLocked;
    private boolean dashLocked;
    private byte pauseTicks;
    public static int score;
    public static ScrollText audio;
    public static byte difficulty2 = 2;
    public short dialogLine;
    public String[] labels2;
    public static boolean[] enabled = new boolean[3];
    public static byte[] keyBuffer = new byte[3];
    private byte bonusLevel;
    private short cooldown2;
    public static boolean debugMode;

    // Resolves the contacts between an actor and the sprites of one layer; returns whether a visible sprite was touched.
    private final boolean attackNearby(final AnimatedSprite a_actor, final int a_x, final int a_sprites, final int a_x2, final boolean a_lock, final byte a_effect) {
        if (Game.mode != 1) {
            return false;
        }

        boolean v = false;
        final byte[] spriteIds = Board.findHits(a_actor, a_x, Board.actors[a_sprites], a_x2, a_lock);
        if (spriteIds.length > 0) {
            // Hits are walked from the last index down to zero, so the order of effects follows
            // the reverse of the order findHits returned.
            final int indexFrameSequence = spriteIds.length - 1;
            for (int j = indexFrameSequence; j >= 0; --j) {
                final AnimatedSprite target = Board.actors[a_sprites][spriteIds[j]];
                // Sprites outside the view are skipped entirely; only a visible hit sets the
                // return flag, and it stays set even when the case below acts on nothing.
                if (!isOutsideView(target)) {
                    v = true;
                    switch (target.spriteSet) {
                        case 54: {
                            // A sprite of set 54 reacts once: it must still be on sequence 0, and
                            // moving it to sequence 1 stops later hits from spawning again.
                            if (target.sequence != 0) {
                                continue;
                            }
                            target.setSequence(1, 0);
                            switch (target.shortData[1]) {
                                case 1: {
                                    // random(0, 3) gives two equal picks for 9 and 10 and the rest
                                    // fall to the last spawn, assuming the bounds are inclusive.
                                    final int rand = GameUtils.random(0, 3);
                                    if (rand == 0) {
                                        // The spawn is placed 20 units above the target's
                                        // position.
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
                                    final int rand = GameUtils.random(0, 3);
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
                                    final int rand = GameUtils.random(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(13, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(17, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 4: {
                                    final int rand = GameUtils.random(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 5: {
                                    final int rand = GameUtils.random(0, 1);
                                    if (rand == 0) {
                                        spawnProjectileDefault(9, target.posX, target.posY - 20, 1);
                                        continue;
                                    }
                                    spawnProjectileDefault(10, target.posX, target.posY - 20, 1);
                                    continue;
                                }
                                case 6: {
                                    spawnEnemyGroup(51, target.posX, target.posY, 1, (byte) 0);
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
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
                                    // Player sequences 9, 17 and 18 block all incoming contact
                                    // damage here, matching the same guard inside applyDamage.
                                    if (player.sequence == 9 || player.sequence == 17 || player.sequence == 18) {
                                        continue;
                                    }
                                    // A positive rawData[1] on the target acts as a cooldown after
                                    // a hit; applyDamage sets it to 20 on unbuffered damage.
                                    if (target.rawData[1] > 0) {
                                        continue;
                                    }
                                    // Damage is rolled between the attacker's shortData[1] and
                                    // shortData[2].
                                    applyDamage(a_actor, target, (short) GameUtils.random(a_actor.shortData[1], a_actor.shortData[2]));
                                    continue;
                                }
                                case 47: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.random(100, 200));
                                        continue;
                                    }
                                    continue;
                                }
                                case 48:
                                case 49: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.random(100, 200));
                                        continue;
                                    }
                                    continue;
                                }
                                case 50: {
                                    // Fixed damage scaled by difficulty2: with the default of 2,
                                    // 150 * 2 / 2 gives 150; at 1 it gives 75, and integer
                                    // division truncates.
                                    this.applyDamage(a_actor, target, (short) (150 * difficulty2 / 2));
                                    this.board.trigger(10, a_actor);
                                    continue;
                                }
                                case 51: {
                                    // Set 51 only hurts on the last frame of sequence 1, so a hit
                                    // lands once per swing.
                                    if (a_actor.sequence == 1 && a_actor.frameIndex == a_actor.frameIndices.length - 1) {
                                        this.applyDamage(a_actor, target, (short) (100 * difficulty2 / 2));
                                        continue;
                                    }
                                    continue;
                                }
                                case 52: {
                                    if (a_actor.sequence == 1 || a_actor.sequence == 3) {
                                        // Set 52 hurts only on frame 4 of sequences 1 or 3.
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
                                        applyDamage(a_actor, target, (short) GameUtils.random(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 41: {
                                    if (!isCoolingDown()) {
                                        applyDamage(a_actor, target, (short) GameUtils.random(50, 120));
                                        continue;
                                    }
                                    continue;
                                }
                                case 43: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.random(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 45: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.random(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 46: {
                                    if (!isCoolingDown()) {
                                        this.applyDamage(a_actor, target, (short) GameUtils.random(80, 100));
                                        continue;
                                    }
                                    continue;
                                }
                                case 53: {
                                    // While cooldown2 is positive, set 53 contacts are ignored,
                                    // including the bonus count.
                                    if (cooldown2 > 0) {
                                        continue;
                                    }
                                    // Only contacts closer than 20 units horizontally count toward
                                    // the bonus; the sixth such contact resets the count, fires
                                    // event 12 and starts a 100-tick cooldown.
                                    if (Math.abs(a_actor.posX - target.posX) < 20) {
                                        ++this.bonusLevel;
                                        if (this.bonusLevel > 5) {
                                            this.bonusLevel = 0;
                                            Game.triggerEvent(12);
                                            cooldown2 = 100;
                                        }
                                    }
                                    continue;
                                }
                                // Sets 9 to 17 are pickups: touching them grants score, health,
                                // energy, speed or weapon instead of damage.
                                case 9: {
                                    addScore(50);
                                    continue;
                                }
                                case 10: {
                                    addScore(10);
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
                                    addSpeed(100);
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
                                    addWeapon(5);
                                    continue;
                                }
                            }
                            // A set without a case here leaves the inner switch and breaks out of
                            // the outer one, which ends handling for this target only; the loop
                            // goes on.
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
                            // The player (set 3) hitting an enemy refreshes the view, turns the
                            // enemy to face away unless it is set 34, 35 or 36, and shows a hit
                            // spark during attack sequences 10 to 15.
                            if (a_actor.spriteSet == 3) {
                                refreshView((byte) 4, (byte) 10);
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
                            // Sets 6, 5 and 8 always spark and resolve the attack; any other actor
                            // set touching these enemies has no effect.
                            if (a_actor.spriteSet == 6 || a_actor.spriteSet == 5 || a_actor.spriteSet == 8) {
                                spawnEffect(21, 0, a_actor, target, (byte) 4, 0, 0);
                                resolveAttack(a_actor, target, a_effect);
                            }
                            continue;
                        }
                        case 1: {
                            if (a_actor.flipBits != target.flipBits) {
                                // Enemies of these sets turn around when they touch a layer-1
                                // sprite facing the other way.
                                if (a_actor.spriteSet == 28 || a_actor.spriteSet == 29 || a_actor.spriteSet == 30 || a_actor.spriteSet == 31 || a_actor.spriteSet == 32 || a_actor.spriteSet == 33 || a_actor.spriteSet == 37 || a_actor.spriteSet == 38) {
                                    a_actor.toggleFlip(1);
                                }
                            }
                            // Set 56 stores in rawData[1] the opposite of the target's facing: 1
                            // when the target's flipBits is 0, 0 when it is 1.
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
        return v;
    }


    private final boolean attackAt(AnimatedSprite actor, byte effect) {
        // Tests the actor against layer 3 with fixed arguments 2 and 1 and no lock.
        return attackNearby(actor, 2, 3, 1, false, effect);
    }

    private static void markEngaged(AnimatedSprite player, AnimatedSprite actor, byte effect) {
        // Stores the effect on both sprites only while the first one's rawData[0] is not positive,
        // so a running effect is not restarted.
        if (player.rawData[0] <= 0) {
            player.rawData[0] = effect;
            actor.rawData[0] = effect;
        }
    }

    // Spawns the effect at a random point inside the overlap of both sprites' boxes.
    private final void spawnEffect(final int a_effect, final int a_item, AnimatedSprite player, AnimatedSprite actor, byte effect, int n, int n2) {
        // Box 2 of the first sprite is overlapped with box 1 of the second; a3..min bounds the
        // overlap on x and max..min2 on y.
        final int a3 = Math.max(player.posX + player.getMinX(2), actor.posX + actor.getMinX(1));
        final int min = Math.min(player.posX + player.getMinX(2) + player.getBoxWidth(2), actor.posX + actor.getMinX(1) + actor.getBoxWidth(1));
        final int max = Math.max(player.posY + player.getMinY(2), actor.posY + actor.getMinY(1));
        final int min2 = Math.min(player.posY + player.getMinY(2) + player.getBoxHeight(2), actor.posY + actor.getMinY(1) + actor.getBoxHeight(1));
        // The min/max pair keeps the random bounds ordered even when the boxes do not overlap, so
        // the point then lies between the two edges instead of failing. Example: a3 = 10, min = 30
        // gives a range of 10 to 29.
        final int b2 = GameUtils.random(Math.min(a3, min - 1), Math.max(a3, min - 1));
        final int b3 = GameUtils.random(Math.min(max, min2 - 1), Math.max(max, min2 - 1));
        spawnEffectSprite(a_effect, a_item, b2, b3, actor.flipBits, effect, n, n2, null);
    }


    private final void refreshView(byte distance, byte effect) {
        level.refresh(false, true, distance, effect);
    }


    private final void applyDamage(AnimatedSprite target, AnimatedSprite actor, short damage) {
        // No damage is taken while the player is in sequence 9, 17 or 18.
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
                    // While buffed the player does not play the hurt action, but knockback still
                    // applies; sets 47, 50, 51 and 52 always play it.
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    applyKnockback(actor, target, 10);
                    break;
                }
                case 50:
                case 51:
                case 47: {
                    applyActions(player, 8, 0, 0);
                    applyKnockback(actor, target, 10);
                    break;
                }
                case 52: {
                    applyActions(player, 8, 0, 0);
                    applyKnockback(actor, target, 10);
                    break;
                }
                case 45: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    applyKnockback(actor, target, 10);
                    // Hits from sets 45, 46 and 43 also clear fireLocked, dashLocked and
                    // jumpLocked respectively.
                    this.board.trigger(6, target);
                    this.fireLocked = false;
                    break;
                }
                case 46: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    applyKnockback(actor, target, 10);
                    board.trigger(6, target);
                    dashLocked = false;
                    break;
                }
                case 48:
                case 49: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    applyKnockback(actor, target, 10);
                    board.trigger(6, target);
                    break;
                }
                case 43: {
                    if (!isBuffed()) {
                        applyActions(player, 8, 0, 0);
                    }
                    applyKnockback(actor, target, 10);
                    this.board.trigger(6, target);
                    this.jumpLocked = false;
                    break;
                }
            }
            if (isBuffed()) {
                // A buffed player reduces damage by ammoMax, floored at zero. Example: 120 damage
                // with ammoMax 50 leaves 70.
                damage = (short) Math.max(damage - this.ammoMax, 0);
            } else {
                damage = (short) Math.max(damage, 0);
                // Unbuffed damage starts a 20-tick guard in rawData[1], which isCoolingDown and
                // the check in attackNearby read.
                actor.rawData[1] = 20;
            }
            // budget is reduced by the full damage; the result of Math.max is discarded, so budget
            // can go below zero, and the test below uses <= 0.
            Math.max(budget -= damage, 0);
            if (budget <= 0) {
                applyActions(actor, 9, 0, 0);
            }
        }
    }

    private boolean isBuffed() {
        // Buffed means frames 3 or 4 of sequence 19.
        if (player.sequence == 19 && (player.frameIndex == 3 || player.frameIndex == 4)) {
            return true;
        }
        return false;
    }

    private boolean isCoolingDown() {
        if (player.rawData[1] > 0) {
            return true;
        }
        return false;
    }


    private final void resolveAttack(AnimatedSprite player, AnimatedSprite actor, byte effect) {
        // No hit is resolved while the player is in sequence 9 or the target is already in
        // sequence 4.
        if (this.player.sequence == 9 || actor.sequence == 4) {
            return;
        }
        short n = 0;
        if (player.spriteSet == 3) {
            if (10 == this.player.sequence || 11 == this.player.sequence || 12 == this.player.sequence || 13 == this.player.sequence || 14 == this.player.sequence || 15 == this.player.sequence) {
                // Player attack damage is rolled between exitX and exitY.
                n = (short) GameUtils.random(this.exitX, this.exitY);
                // About one hit in three, sets 28, 30, 32 and 38 block: damage is cut by their
                // shortData[3], floored at zero, and they play action 5.
                if (GameUtils.random(0, 2) == 0) {
                    if (actor.spriteSet == 28 || actor.spriteSet == 30 || actor.spriteSet == 32 || actor.spriteSet == 38) {
                        n = (short) Math.max(n - actor.shortData[3], 0);
                        applyActions(actor, 5, 0, 0);
                    } else {
                        n = (short) Math.max(n, 0);
                    }
                }
                // critChance is a percentage compared to a roll from 1 to 100; a crit doubles the
                // damage and shows effect type 2 instead of 1, 50 units above the target in screen
                // space.
                if (GameUtils.random(1, 100) <= this.critChance) {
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
            markEngaged(this.player, actor, effect);
        } else if (player.spriteSet == 6 || player.spriteSet == 5 || player.spriteSet == 8) {
            if (player.spriteSet == 6) {
                // Set 6 deals 1.5 times the roll, for example 100 becomes 150; sets 5 and 8 show a
                // number but their damage is zeroed below.
                n = (short) (GameUtils.random(75, 110) * 3 / 2);
            } else if (player.spriteSet == 5 || player.spriteSet == 8) {
                n = (short) GameUtils.random(75, 110);
            }
            addEffect((byte) 1, n, actor.posX - Camera.x, actor.posY - 50 - Camera.y);
            if (player.spriteSet != 6) {
                n = 0;
            }
        }
        // Health in shortData[8] is reduced by n; the Math.max result is discarded, so health may
        // go negative, and the check below uses <= 0.
        Math.max(actor.shortData[8] -= n, 0);
        if (actor.shortData[8] <= 0) {
            applyActions(actor, 4, 0, 0);
            if (actor.spriteSet == 36 || actor.spriteSet == 37 || actor.spriteSet == 38) {
                // Killing sets 36, 37 or 38 starts a 20-tick pause.
                pauseTicks = 20;
                return;
            }
        } else if (13 == this.player.sequence || 14 == this.player.sequence || 15 == this.player.sequence) {
            if (actor.spriteSet == 28 || actor.spriteSet == 29 || actor.spriteSet == 30) {
                applyActions(actor, 3, 0, 0);
                applyKnockback(actor, player, 6);
                return;
            }
            if (actor.spriteSet == 31 || actor.spriteSet == 32 || actor.spriteSet == 33 || actor.spriteSet == 37 || actor.spriteSet == 38) {
                applyKnockback(actor, player, 12);
                return;
            }
        } else if (actor.spriteSet != 36 && actor.spriteSet != 37 && actor.spriteSet != 38 && actor.sequence != 5) {
            applyActions(actor, 2, 0, 0);
        }
    }

    private final void updateLayer0() {
        // Each layer is walked from the last index down, so removals at the current index do not
        // skip remaining actors.
        for (int length = Board.actors[0].length, n = length - 1, i = n; i >= 0; --i) {
            updateActor(Board.actors[0][i]);
        }
    }

    private final void updateLayer3() {
        for (int length = Board.actors[3].length, n = length - 1, i = n; i >= 0; --i) {
            updateDamage(Board.actors[3][i], i);
        }
    }

    private final void updateLayer4() {
        for (int length = Board.actors[4].length, n = length - 1, i = n; i >= 0; --i) {
            updateSprite(Board.actors[4][i], i);
        }
    }

    private final void updateLayer5() {
        for (int length = Board.actors[5].length, n = length - 1, i = n; i >= 0; --i) {
            updateHazard(Board.actors[5][i], i);
        }
    }

    private final void updateLayer10() {
        for (int length = Board.actors[10].length, n = length - 1, i = n; i >= 0; --i) {
            updateWalker(Board.actors[10][i]);
        }
    }

    private final void updateLayer6() {
        for (int length = Board.actors[6].length, n = length - 1, i = n; i >= 0; --i) {
            updateMovingState(Board.actors[6][i], i);
        }
    }

    private final void updateLayer2() {
        for (int length = Board.actors[2].length, n = length - 1, i = n; i >= 0; --i) {
            updateHostileState(Board.actors[2][i], i);
        }
    }

    private final void updateLayer9() {
        for (int length = Board.actors[9].length, n = length - 1, i = n; i >= 0; --i) {
            updateSpawnerState(Board.actors[9][i], i);
        }
    }

    private final void updateLayer13() {
        for (int length = Board.actors[13].length, n = length - 1, i = n; i >= 0; --i) {
            updateBlink(Board.actors[13][i], i);
        }
    }

    private final void updateLayer11() {
        for (int length = Board.actors[11].length, n = length - 1, i = n; i >= 0; --i) {
            updateBossState(Board.actors[11][i]);
        }
    }

    // Visible while the sprite lies within the camera span widened by the margin on both sides.
    private static void updateVisibility(AnimatedSprite a_sprite, int a_offset) {
        // Both bounds are strict, so a sprite exactly on a widened edge is hidden. Example:
        // Camera.x 100, width 240, offset 16 keeps posX from 85 to 355.
        a_sprite.visible = (a_sprite.posX < Camera.x + Camera.width + a_offset && a_sprite.posX > Camera.x - a_offset);
    }

}
