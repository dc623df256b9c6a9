// Game screen / controller
public final class GameScreen implements Updatable, GameResources, Controllable {

	public Camera level;
	public Board board;
	public AnimatedSprite player;

	public static final int originY = Game.ORIGIN_Y;
	public static final int screenWidth = Game.SCREEN_WIDTH;
	public static final int screenHeight = Game.SCREEN_HEIGHT;

	public static  byte stage;
	private boolean paused;

	private Grid gameUiImages;

	public int[][][] layers;
	public final int[][][] frameTable;
	
	private int deathX;
	private int deathY;
	private int counter2;
	public static boolean debugFlag;
	// boss
	private boolean bossActive;
	private AnimatedSprite door;
	private AnimatedSprite boss;

	private boolean jumpLocked;
	private boolean fireLocked;
	private boolean dashLocked;
	private byte pauseTicks;
	private int counter;

	private boolean gameOver;

	public static int score;
	public static ScrollText audio;
	public static byte difficulty2 = 2;
	public static byte[] keyBuffer = new byte[3];
	public static boolean debugMode;

	// Applies gravity, optional movement, the tile check and the camera clamp.
	// Always returns true.
	private final boolean updatePhysics(AnimatedSprite sprite, int index, boolean applyAI, boolean checkTiles) {
		// gravity
		if (sprite.sequence != 5 && sprite.sequence != 16) {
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
		 // The tile check is skipped for every sprite while the player is in sequence 19, not only
		 // for the sprite being updated.
		 if (checkTiles && player.sequence != 19) {
			 level.checkCollision(sprite, new int[]{11});
		 }
		 if(Game.state == 1) {
			// clamp to camera view
			  if (sprite.posX + sprite.stepX <= Camera.x + 5) {
			   sprite.setPosition(Camera.x + 5, sprite.posY);
			  }
			  if (sprite.posX + sprite.stepX >= Camera.x + Camera.width - 5) {
			   sprite.setPosition(Camera.x + Camera.width - 5, sprite.posY);
			  }
			  if (sprite.posY + sprite.stepY < Camera.y + 10) { // ceiling
			    sprite.setPosition(sprite.posX, Camera.y + 10);
			  }  
		 }
		return true;
	}

	// Death/game-over flow
	private final void handleDeath(AnimatedSprite sprite, int index) {
		// counter2 counts down the death delay. When it runs out in state 1 the state switches to
		// 2. Until then each call records the death position and removes the sprite.
		if (--counter2 <= 0) {
			counter2 = 0;
			if (Game.state == 1) {
				Game.setState(2);
				return;
			}
		} else {
			debugFlag = false;
			deathX = player.posX;
			deathY = player.posY;
			new StringBuffer("死亡坐标remmenberPlayerDeadXPos ： ").append(deathX).toString();
			new StringBuffer("死亡坐标remmenberPlayerDeadYPos ： ").append(deathY).toString();
			board.remove(index, sprite);
			Game.setScene(9);
			gameOver = true;
			bossActive = true;
		}
	}

	// Player respawn
	private final void respawnPlayer(int x, int y) {
		createPlayer(3, x, y, (byte) 0, (byte) 3, 0);
		// rawData[1] is set after createPlayer, so this value overrides whatever creation set.
		player.rawData[1] = 40;
		gameOver = false;
		resetDialog();
		bossActive = false;
	}

	// Moves value toward zero by delta without crossing it; zero stays zero
	private static int approachZero(int value, int delta) {
		// Example: approachZero(5, 2) = 3 and approachZero(1, 2) = 0, because it would cross zero.
		// approachZero(-3, 2) = -1.
		int toward = (value > 0) ? -1 : 1;
		int next = value + delta * toward;
		return (value > 0 && next >= 0) || (value < 0 && next <= 0) ? next : 0;
	}

	// Spawn a sprite on layer 4
	private final AnimatedSprite spawnSprite(int spriteType, int x, int y, byte layer, int sequence, byte facing,
			int extra, int stepX, int stepY) {
		AnimatedSprite spawn = AnimatedSprite.create(spriteType, x, y, layer);
		spawn.extra = extra;
		spawn.stepX = stepX;
		spawn.stepY = stepY;
		spawn.setSequence(sequence, 0);
		if (facing == 1) {
			spawn.toggleFlip(1);
		}
		Board.insert(4, spawn);
		return spawn;
	}

	// Spawn a sprite on layer 4 without initial speed
	private final AnimatedSprite spawnSpriteDefault(int spriteType, int x, int y, byte layer, int sequence,
			byte facing, int extra) {
		return spawnSprite(spriteType, x, y, layer, sequence, facing, extra, 0, 0);
	}

	private final void updateSprite(AnimatedSprite sprite, int index) {
		switch (sprite.spriteSet) {
		case 5:
			switch (sprite.sequence) {
			case 0:
				if (boss == null) {
					door.advanceFrame();
					// The boss and the row of sequence-3 sprites appear once, when the door
					// reaches its fifth-from-last frame. Screens wider than 240 get a second
					// column at +315.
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
					if (door.advanceFrame()) { // 循环门的后半段区间
						// Once the boss exists, the door loops over its last four frames.
						// advanceFrame returning true resets it to length - 4.
						door.frameIndex = (door.frameIndices.length - 1) - 3;
					}
				}
				break;
			case 1:
				sprite.cycleFrame();
				// boss.extra counts down by one per tick from 10. The door and boss are removed
				// only after it has gone below zero.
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
					Board.schedule(4, index);
				}
				break;
			case 3:
				if (door == null) {
					Board.schedule(4, index);
				} else {
					sprite.cycleFrame();
				}
				break;
			case 4:
				// this.counter is shared by set 5 sequence 4 and set 8 sequence 0. Both cycle 6
				// frames, then act on the door and reset it.
				if (this.counter < 6) {
					sprite.cycleFrame();
					this.counter++;
				} else {
					door.setSequence(0, 0);
					this.counter = 0;
				}
				break;
			default:
				break;
			}
			attackNearby(sprite, 2, 5, 1, false, (byte) 2);
			return;
		case 6:
			// Shots leave once they are 20 or more beyond either camera edge. Speed grows by 2 per
			// tick in the facing direction.
			if ((sprite.posX <= (Camera.x - 20)) || (sprite.posX >= ((Camera.x + Camera.width) + 20))) {
				// 出屏
				Board.schedule(4, index);
				return;
			}
			sprite.stepX += sprite.flipBits == 0 ? 2 : (0 - 2);
			sprite.advanceFrame();
			sprite.moveByStep();
			if (this.attackNearby(sprite, 2, 5, 1, false, (byte) 0)) {
				Board.schedule(4, index);
				return;
			}
			break;
		case 8:
			switch (sprite.sequence) {
			case 0:
				if (this.counter < 6) {
					sprite.cycleFrame();
					this.counter++;
				} else {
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
					this.counter = 0;
				}
				break;
			case 1:
				if (sprite.extra-- > 0) {
					sprite.cycleFrame();
				} else {
					Board.schedule(4, index);
				}
				break;
			case 2:
				// Once extra has gone below zero, the sprite is scheduled for removal and a
				// sequence-3 finisher is spawned by the door. The finisher removes the door and
				// boss on its last frame.
				if (sprite.extra-- < 0) {
					Board.schedule(4, index);
					sprite.setSequence(3, 0);
					spawnSpriteDefault(8, door.posX + (door.flipBits == 0 ? 30 : -30), sprite.posY - 5,
							(byte) 4, 3, door.flipBits, 0);
				} else {
					// While the countdown runs, frames are kept to the last three by stepping back
					// to length - 3 whenever the index passes the end.
					if (sprite.frameIndex > sprite.frameIndices.length - 1) {
						sprite.frameIndex = (sprite.frameIndices.length - 1) - 2;
					}
					sprite.advanceFrame();
				}
				break;
			case 3:
				sprite.advanceFrame();
				if (sprite.frameIndex == sprite.frameIndices.length - 1) {
					Board.schedule(4, index);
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
				// The sprite shows only on ticks where extra is a multiple of spare and the global
				// tick is not a multiple of 3. spare must be nonzero, or the modulo throws and is
				// caught below.
				sprite.visible = sprite.extra % sprite.spare == 0 && GameUtils.tick % 3 != 0;
				sprite.extra--;
			} else {
				Board.schedule(13, index);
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
			// A one-byte rawData is given to effects, so rawData[0] reads on them stay in bounds.
			sprite.rawData = new byte[1];
			sprite.setSequence(seq, 0);
			sprite.stepX = stepX;
			sprite.stepY = stepY;
			Board.queue(4, sprite);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Enemy stat block scaled by difficulty; 5..7 are drop chances,
	// 8 keeps a copy of 0
	private static short[] getSpriteStats(int spriteType) {
		short[] stats = new short[9];
		switch (spriteType) {
		case 28:
			// Every stat is scaled as base * difficulty2 / 2 with integer division. With the
			// default difficulty2 of 2 the base values stand. With 3, stat 0 of type 28 becomes
			// 800*3/2 = 1200. With 1, stat 4 of 3 becomes 1.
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
		// Slot 8 keeps the scaled value of slot 0 as set at spawn. Unknown types return all zeros
		// through the early return, so slot 8 is not set for them.
		stats[8] = stats[0];
		return stats;
	}

	// Spawn an enemy sprite on layer 5
	private final void spawnEnemy(int spriteType, int x, int y, int flipped, byte grndLevel, byte kind) {
		AnimatedSprite enemy = AnimatedSprite.create(spriteType, x, y, grndLevel);
		if (flipped == 1) {
			enemy.toggleFlip(1);
		}
		enemy.kind = kind;
		// Slots 1..3 are set here. Slot 0 starts at 0, so the first hazard tick runs behavior at
		// once.
		enemy.rawData = new byte[5];
		enemy.rawData[1] = 10;
		enemy.rawData[2] = 0;
		enemy.rawData[3] = 0;
		enemy.shortData = getSpriteStats(enemy.spriteSet);
		enemy.setAnchor(10, 20);
		Board.queue(5, enemy);
	}

	private final void spawnEnemyAt(int spriteType, int x, int y, int flipped, byte kind) {
		spawnEnemy(spriteType, x, y, flipped, (byte) 2, kind);
	}

	// Hazard behavior (tile w/ enemy modifiers)
	private final void updateHazard(AnimatedSprite sprite, int slot) {
		// Sets 36, 37 and 38 keep updating even when outside the view.
		if (isOutsideView(sprite) && sprite.spriteSet != 36 && sprite.spriteSet != 37 && sprite.spriteSet != 38) {
			return; // offscreen
		}
		updateVisibility(sprite, 60); // 显示区域
		// rawData[0] is a per-tick countdown. Behavior runs only on the tick it reaches zero or
		// below, and it is clamped at 0 so it cannot wrap the byte.
		if (--sprite.rawData[0] <= 0) {		// Behavior tick countdown
			sprite.rawData[0] = 0;
		} else {
			return;
		}
		updateFrameState(sprite, 0, 0);
		applyStateFlags(sprite, slot);	// Enemy AI state machine (by sequence bit)
	}

	// 掉落物品
	private void dropLoot(AnimatedSprite sprite, int slot) {
		int dropRateMin = sprite.shortData[5];
		// Each drop roll succeeds when a 1..100 roll is at or below the stored chance. A chance of
		// 0 skips the roll. After difficulty scaling a chance can pass 100, and then it always
		// succeeds.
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
		// The enemy is scheduled off layer 5 whether or not anything dropped.
		Board.schedule(5, slot);
	}

	// Per-sequence enemy behavior, each sequence bit branches to a different handler
	private final void applyStateFlags(AnimatedSprite sprite, int index) {
		// The sequence is turned into a single bit, so only one of the exclusive branches below
		// can match. Sequence 6 (bit 64) and sequence 7 (bit 128) still fall through to the
		// independent checks at the end.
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
			if (sprite.kind == 2) {
				applyFrameFlags(sprite, 0, 0, 0);
			} else {
				setSpeedByType(sprite);				// Apply default move speed
				attackNearby(sprite, 1, 0, 1, false, (byte) 0);
                if (sprite.spriteSet != 36) {
                    updateEnemyAI(sprite);
                } else {
                    updateChaser(sprite);
                }
			}
		} else if (GameUtils.hasFlag(state, 4)) {
			if ((sprite.frameIndices.length - 1) == sprite.frameIndex) {
                if (sprite.spriteSet != 36) {
                    applyFrameFlags(sprite, 0, 0, 0);
                } else {
                    updateChaser(sprite);
                }
			}
			sprite.stepX = approachZero(sprite.stepX, 2);	// Decelerate to 0
		} else if (GameUtils.hasFlag(state, 4)) {
			if ((sprite.frameIndices.length - 1) == sprite.frameIndex) {
				applyFrameFlags(sprite, 0, 0, 0);
			}
			sprite.stepX = approachZero(sprite.stepX, 2);
        } else if (GameUtils.hasFlag(state, 16)) {  // dead
            // Sprite sets 36, 37 and 38 skip the debris burst and go through the pause path below.
            // Only set 38 sets paused when its death animation ends.
            if (sprite.spriteSet != 36 && sprite.spriteSet != 37 && sprite.spriteSet != 38) {
				if (sprite.frameIndex == sprite.frameIndices.length - 1) {
					if (sprite.parent != null) {
						Board.releaseParent(sprite);
					}
					if(sprite.spriteSet != 34 && sprite.spriteSet != 35) {
						int count = 1;
						// Five debris effects use sequences 9 through 13 of the enemy's own sprite
						// set.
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
							// The randint bounds are given high-to-low. Debris always starts
							// moving upward and is pushed away from the player's side.
							int stepY = GameUtils.randomInt(-25, -38);
							spawnEffect(spriteType, seq, x, y, flipped, (byte) 2, stepX, stepY);
							++count;
						}
					}
					dropLoot(sprite, index);
				}
            } else if (pauseTicks > 0) {
                sprite.frameIndex = 0;
                --pauseTicks;
			} else if (sprite.frameIndex == sprite.frameIndices.length - 1) {
				if (sprite.parent != null) {
					Board.releaseParent(sprite);
				}
				dropLoot(sprite, index);
				if(sprite.spriteSet == 38) {
					paused = true;
				}
            }
        }
        if (GameUtils.hasFlag(state, 64)) {
            triggerEvent(sprite);
        }
        if (GameUtils.hasFlag(state, 128)) {
            spawnFollowup(sprite);
        }
        advanceAnimation(sprite);
    }

	// Apply default move speed by sprite type
	private static void setSpeedByType(AnimatedSprite sprite) {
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
		// rawData[1] is the decision timer. spawnEnemy starts it at 10, and after each decision it
		// is reset to a random 10..15 ticks.
		if (--sprite.rawData[1] <= 0) {
			if(sprite.spriteSet == 28 || sprite.spriteSet == 29 || sprite.spriteSet == 30 || sprite.spriteSet == 37 || sprite.spriteSet == 38) {
				if (0 == sprite.sequence) {
					applyFrameFlags(sprite, GameUtils.randomInt(0, 1) == 0 ? 1 : 0, 0, 0);
				} else if (1 == sprite.sequence) {
					applyFrameFlags(sprite, GameUtils.randomInt(0, 2) <= 1 ? 0 : 1, 0, 0);
				}
			}
			sprite.rawData[1] = (byte) GameUtils.randomInt(10, 15);
			switch (sprite.spriteSet) {
			case 28:
			case 29:
			case 31:
			case 37:
			case 38:
				// Within 35 horizontally the enemy turns and takes sequence 6 with a 2-in-3
				// chance.
				if (Math.abs(player.posX - sprite.posX) <= 35) {
					faceAwayFromPlayer(sprite);
					applyFrameFlags(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 0, 0, 0);
				}
				if (sprite.spriteSet == 37 || sprite.spriteSet == 38) {
					if (GameUtils.randomInt(0, 1) > 0) {
						return;
					}
					if (Math.abs(player.posX - sprite.posX) < 60 || Math.abs(player.posY - sprite.posY) > 40) {
						// Sprite sets 37 and 38 also get a second roll each cycle. Half the time
						// they stop here. Otherwise they act only when the player is at least 60
						// away horizontally and within 40 vertically. On that path they turn and
						// take sequence 7 with a 2-in-3 chance.
						return;
					}
					faceAwayFromPlayer(sprite);
					applyFrameFlags(sprite, GameUtils.randomInt(0, 2) <= 1 ? 7 : 0, 0, 0);
				}
				break;
			case 30:
			case 32:
				// Sets 30 and 32 react when the player is within 20 vertically. Otherwise set 30
				// picks sequence 0 or 1 at random, and set 32 always takes 1.
				if (Math.abs(player.posY - sprite.posY) <= 20) {
					faceAwayFromPlayer(sprite);
					applyFrameFlags(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 1, 0, 0);
					return;
				}
				if (sprite.spriteSet == 30) {
					applyFrameFlags(sprite, GameUtils.randomInt(0, 1), 0, 0);
				} else {
					applyFrameFlags(sprite, 1, 0, 0);
				}
				break;
			case 34:
				// Sets 33, 34 and 35 act only while their x lies strictly inside the camera, and
				// only when the matching lock flag is clear.
				if ((!isOnScreen(sprite)) || this.fireLocked) {
					return;
				}
				triggerEvent(sprite);
				break;
			case 33:
				if ((!isOnScreen(sprite)) || this.jumpLocked) {
					return;
				}
				applyFrameFlags(sprite, GameUtils.randomInt(0, 2) <= 1 ? 6 : 0, 0, 0);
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
		// extra counts down and reloads to 40, so sequence 7 is forced about every 41 ticks.
		if (sprite.extra-- <= 0) {
			sprite.extra = 40;
			applyFrameFlags(sprite, 7, 0, 0);
		}
		// Contact damage of 100 applies within 30 horizontally, unless the cooldown is active.
		if (Math.abs(player.posX - sprite.posX) < 30 && !this.isCoolingDown()) {
			applyDamage(sprite, player, (short) 100);
		}
	}

	// Absolute distance between sprite and player
	private final int distanceToPlayer(AnimatedSprite sprite) {
		return Math.abs(player.posX - sprite.posX);
	}

	private static boolean isOnScreen(AnimatedSprite sprite) {
		return sprite.posX > Camera.x && sprite.posX < Camera.x + Camera.width;
	}

}
