import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Updatable, GameResources, Controllable {
   public Camera level;
   public AnimatedSprite player;
   private byte counter;
   public final static int originX = Game.originX;
   public final static int originY = Game.originY;
   public final static int screenWidth = Game.screenWidth;
   public final static int screenHeight = Game.screenHeight;
   private static byte gameState;
   private Grid gameUiImages;
   private Grid background;
   private Grid coinIcon;
   private AnimatedSprite cursorSprite;
   private boolean bombing;
   private ScrollText scrollText;
   public int[][][] layers;
   public int frameCount;
   private static short curHealth;
   private static short curEnergy;
   private static short coins;
   private short maxHealth;
   private short maxEnergy;
   private AnimatedSprite boss;
   private AnimatedSprite activeSound;
   private int menuTimer;
   public final static int SMALL_AREA = screenWidth / 3;
   public static int score;
   private byte difficulty;
   private int[] effectX;
   private int[] colScores;
   private short[] effectValue;
   private byte[] effectType;
   private byte[] colFlags;
   private Grid damageDigits;
   private Grid comboDigits;
   private String[] labels;
   private byte[] dataBuffer;
   private int[] indexA;
   private int[] indexB;
   public ScrollText currentScreen;
   public short dialogIndex;
   public Grid dialogImages;
   public final static int MAX_Y = screenWidth - 20;
   public static boolean[] enabled = new boolean[3];
   public static byte[] keyBuffer = new byte[3];
   private boolean hasFocus;
   private String message;
   private Grid overlay;
   private byte saveCursor;

    public final void paintScreen(Graphics graphics) {
       Game.fillScreen(graphics, 0xFF000000);
       int offset;
       int top;
       switch(Game.state) {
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
          // Anchors the background strip to the bottom of the map, moved by the camera's vertical
          // scroll.
          top = this.level.mapHeight - this.background.getHeight(0) - Camera.y;
          offset = this.background.getWidth(0);
          // Screens up to 240 pixels wide need two copies of the background tile side by side;
          // wider screens need a third.
          if(screenWidth <= 240) {
             this.background.draw(graphics, 0, 0, top);
             this.background.draw(graphics, 0, offset, top);
          } else {
             this.background.draw(graphics, 0, 0, top);
             this.background.draw(graphics, 0, offset, top);
             this.background.draw(graphics, 0, offset * 2, top);
          }

          if(this.player != null && (this.player.sequence == 17 || this.player.sequence == 18))
          {
             if(this.player.sequence == 17) {
                this.addPopupText((byte)4, 10);
             }

             // flash the screen red and white while either tracked sprite is in an active sequence
             if(this.activeSound != null && this.activeSound.sequence != 1 && this.activeSound.sequence != 5 || this.boss != null && this.boss.sequence != 1 && this.boss.sequence != 5) {
                // The colour alternates on even and odd frames, giving a flash at half the frame
                // rate.
                if(this.frameCount % 2 == 0) {
                   graphics.setColor(16711680);
                } else {
                   graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
             }
          }

          this.level.paintFront(graphics);
          this.drawMinimap(graphics);
          this.drawHud(graphics);
          this.drawEffects(graphics);
          this.drawPopupTexts(graphics);
          if(this.bombing) {
             // The cursor stays at a fixed offset of 110,110 from the camera, so it keeps the same
             // screen position.
             this.cursorSprite.posX = Camera.x + 110;
             this.cursorSprite.posY = Camera.y + 110;
             this.cursorSprite.draw(graphics);
             this.cursorSprite.cycleFrame();
          }

          if(8 == Game.state) {
             if(this.dialogImages != null) {
                GameUtils.drawImage(graphics, this.dialogImages.images[0], 0, screenHeight - 44 - 20, 0);
             }

             // The dialog text is painted only when there is at least one line to show.
             if(this.currentScreen != null && this.currentScreen.lines != null && this.currentScreen.lines.length > 0) {
                this.currentScreen.paintAt(graphics, 10, screenHeight - 44 - 10, MAX_Y + 20, 64, 20);
             }
          } else if(Game.state == 2) {
             this.drawResumeHint(graphics);
          } else if (Game.state == 12){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "是否保存游戏？", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("是否保存游戏？")) / 2, (screenHeight / 2) - 20, 20);
             MenuScreen.paintSureBackFrame(graphics);
             MenuScreen.paintSureBackOverlay(graphics);
          } else if (Game.state == 13){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "正在保存游戏！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("正在保存游戏！")) / 2, (screenHeight / 2) - 20, 20);
             // hasFocus makes the save run only once, because this paint branch repeats every
             // frame while state 13 lasts.
             if(!hasFocus){
                hasFocus = true;
                // Save slots are passed offset by two, so cursor 0..2 becomes 2..4.
                saveGame((byte)(saveCursor + 2));
             }
          }else if (Game.state == 14){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "保存游戏成功！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("保存游戏成功！")) / 2, (screenHeight / 2) - 20, 20);
          } else if (Game.state == 15){
             GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
             if (message != null){
                GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, message, 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth(message)) / 2, (screenHeight / 2) - 20, 20);
             }
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "保存游戏失败！", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("保存游戏失败！")) / 2, screenHeight / 2 + 10, 20);
          }
          this.drawShieldBars(graphics);
          break;
       case 6:
          if(this.scrollText != null) {
             this.scrollText.paintAt(graphics, originX, originY, screenWidth, screenHeight, 3);
          }
          break;
       case 7:
          GameUtils.drawStringAligned(graphics, "游  戏  结  束", -65536, -1, originX, originY - GameUtils.fontHeight, screenWidth, screenHeight, 0, 3);
          // Skipping every fourth tick makes the prompt blink.
          if(GameUtils.tick % 4 != 0) {
             GameUtils.drawStringAligned(graphics, "按  任  意  键  返  回", -1, -1, originX, originY, screenWidth, screenHeight - (GameUtils.fontHeight << 1), 0, 33);
          }
         break;
       case 16:
          GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF000000);
          this.scrollText.paint(graphics, 1, 0);
          GameUtils.drawStringAligned(graphics, "跳过", 1472742, 9633782, 0, 0, Game.screenWidth, Game.screenHeight, 0x1EF, 40);
          this.scrollText.paint(graphics, 0, 0);
          break;
       case 17:
          GameUtils.fillColorRect(graphics, 0, 0, screenWidth, screenHeight, -1442840576);
          // The save-slot images load lazily on the first paint of this state and stay cached in
          // overlay after that.
          if (this.overlay == null) {
             GameUtils.loadResourcePack("/gameSave.pak");
             this.overlay = new Grid();
             for (int index = 0; index < 7; index++) {
                this.overlay.add(GameUtils.getImage(index));
             }
             GameUtils.unloadResourcePack();
          }
          // Centres a block about 190 pixels tall vertically; on a 320-pixel screen top is 65.
          top = (screenHeight - 190) / 2;
          GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "请选择保存位置:", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("请选择保存位置:")) / 2, (top - 30), 20);

          // Half of the highlight image's height sets the slot spacing; the three slots sit at
          // top, top + 2*offset and top + 4*offset.
          offset = (this.overlay.images[6].getHeight() / 2);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + 1, 0);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + offset * 2 + 1, 0);
          graphics.drawImage(this.overlay.images[0], (Game.screenWidth - this.overlay.images[0].getWidth()) / 2, top + offset * 4 + 1, 0);
          // The highlight frame goes behind the slot that saveCursor selects; any value outside
          // 0..2 draws no highlight.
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
          // A filled slot shows its own image and level number from keyBuffer; an empty slot shows
          // the shared image 4.
          if (enabled[0]) {
             graphics.drawImage(this.overlay.images[1], (Game.screenWidth - this.overlay.images[1].getWidth()) / 2, top + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + keyBuffer[0] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + keyBuffer[0] + "关")) / 2, top + 20,
                   20);
          } else {
             graphics.drawImage(this.overlay.images[4], (Game.screenWidth - this.overlay.images[4].getWidth()) / 2, top + 3, 0);
          }
          if (enabled[1]) {
             graphics.drawImage(this.overlay.images[2], (Game.screenWidth - this.overlay.images[2].getWidth()) / 2, top + offset * 2 + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + keyBuffer[1] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + keyBuffer[1] + "关")) / 2, top + offset * 2 + 20,
                   20);
          } else {
             graphics.drawImage(this.overlay.images[4], (Game.screenWidth - this.overlay.images[4].getWidth()) / 2, top + offset * 2 + 3, 0);
          }
          if (enabled[2]) {
             graphics.drawImage(this.overlay.images[3], (Game.screenWidth - this.overlay.images[3].getWidth()) / 2, top + offset * 4 + 3, 0);
             GraphicsUtil.drawOutlinedString(graphics, GameUtils.font, "第" + keyBuffer[2] + "关", 1, 1472742, 9633782, (screenWidth - GameUtils.font.stringWidth("第" + keyBuffer[2] + "关")) / 2, top + offset * 4 + 20,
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

       // An active popup blanks the screen and is drawn over every state.
       if(Game.popup != null) {
          GameUtils.fillColorRect(graphics, originX, originY, screenWidth, screenHeight, 0xFF000000);
          Game.paintPopup(graphics);
       }
    }

    private final void drawHud(Graphics graphics) {
       if(this.gameUiImages != null && 8 != Game.state) {
          graphics.drawImage(this.gameUiImages.images[8], 0, screenHeight - 38, 0);
          int alpha;
          // Energy is split into six steps of maxEnergy / 6; with maxEnergy 60 and curEnergy 35
          // the step is 5, drawing images[6]. If maxEnergy is below 6 the divisor is zero and this
          // throws.
          if((alpha = curEnergy / (this.maxEnergy / 6)) > 0) {
             graphics.drawImage(this.gameUiImages.images[1 + alpha], screenWidth - 46, screenHeight - 28, 0);
          }

          int healthWidth = 0;
          if(curHealth > 0) {
             // The bar width scales with health: a 60-pixel image, curHealth 30 and maxHealth 120
             // give a 15-pixel clip. At zero or below the width stays 0, so nothing shows.
             healthWidth = this.gameUiImages.images[0].getWidth() * curHealth / this.maxHealth;
          }

          // The clip crops the full bar image to the current health width, so it must be set
          // before drawImage and reset afterwards.
          graphics.setClip(55, screenHeight - 19, healthWidth, 6);
          graphics.drawImage(this.gameUiImages.images[0], 55, screenHeight - 19, 0);
          int energyWidth = 0;
          if(curEnergy > 0) {
             energyWidth = this.gameUiImages.images[1].getWidth() * curEnergy / this.maxEnergy;
          }

          graphics.setClip(43, screenHeight - 10, energyWidth, 6);
          graphics.drawImage(this.gameUiImages.images[1], 43, screenHeight - 10, 0);
          // Restores the full-screen clip so the coin icon and text after it are not cropped by
          // the energy bar clip.
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawImage(this.coinIcon.images[0], screenWidth - 84, 2, 0);
          GameUtils.setFontSize(8);
          graphics.setFont(GameUtils.font);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(coins), screenWidth - 60, 5, 0);
       }
    }

    private final void drawResumeHint(Graphics graphics) {
       GameUtils.drawStringAligned(graphics, "按5继续游戏", -1, -16777216, originX, originY - 20, screenWidth, screenHeight, 495, 3);
       GameUtils.drawStringAligned(graphics, new StringBuffer(String.valueOf(Math.max(this.menuTimer, 0))).toString(), -65536, -1, originX, originY + 10, screenWidth, screenHeight, 495, 3);
    }

    private final void drawMinimap(Graphics graphics) {
       GameUtils.drawBorder(graphics, 10, 2, SMALL_AREA, 28, 1, -2130706433);

       // Tiles with value 0 are marked on the minimap; positions are scaled from map size to the
       // SMALL_AREA by 28 box. For example, with mapWidth 960 and SMALL_AREA 80, x 480 maps to 40
       // + 10.
       for(int row = 0; row < this.level.tiles.length; ++row) {
          for(int col = 0; col < this.level.tiles[row].length; ++col) {
             if(this.level.tiles[row][col] == 0) {
                int tileY = row * this.level.tileHeight;
                int tileX = col * this.level.tileWidth;
                int mapY = tileY * 28 / this.level.mapHeight + 2;
                GameUtils.fillColorRect(graphics, tileX * SMALL_AREA / this.level.mapWidth + 10, mapY, 4, 4, -6512997);
             }
          }
       }

       if(this.player != null) {
          // The marker position is shifted back by one tile, and by one and a half tiles
          // vertically, before scaling, with the same scaling as the tile dots.
          int markerX = (this.player.posX - this.level.tileWidth) * SMALL_AREA / this.level.mapWidth + 10;
          int markerY = (this.player.posY - this.level.tileHeight - (this.level.tileHeight >> 1)) * 28 / this.level.mapHeight + 2;
          GameUtils.fillColorRect(graphics, markerX, markerY, 4, 4, -65536);
       }

    }

    private static int getZeroValue() {
       return 0;
    }


    public static final boolean isPointerInside(int x, int y, int w, int h) {
       if(Game.pointerX >= x && Game.pointerX <= x + w && Game.pointerY >= y && Game.pointerY <= y + h) {
          return true;
       }

       return false;
    }

    /**
     * Each array is allocated only if null, so calling this again keeps existing state. The effect
     * arrays have a length of difficulty, which must be set first.
     */
    private void initResources() {
       if(this.effectX == null) {
          this.effectX = new int[this.difficulty];
       }

       if(this.colScores == null) {
          this.colScores = new int[this.difficulty];
       }

       if(this.effectValue == null) {
          this.effectValue = new short[this.difficulty];
       }

       if(this.effectType == null) {
          this.effectType = new byte[this.difficulty];
       }

       if(this.colFlags == null) {
          this.colFlags = new byte[this.difficulty];
       }

       if(this.damageDigits == null) {
          this.damageDigits = new Grid();
          int index;
          GameUtils.loadResourcePack("/number1.pak");
          // The second new Grid replaces the one made just above; the images are loaded into this
          // later instance.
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

    /**
     * Takes the first free slot, where effectType is 0. If all slots are in use the effect is
     * dropped. The lifetime is 6 frames.
     */
    private void addEffect(byte kind, short value, int locX, int locY) {
       for(int i = 0; i < this.difficulty; ++i) {
          if(this.effectType[i] == 0) {
             this.effectType[i] = kind;
             this.effectValue[i] = value;
             this.effectX[i] = locX;
             // colScores holds the effect's current y position, not a score.
             this.colScores[i] = locY;
             this.colFlags[i] = 6;
             return;
          }
       }

    }

    private void drawEffects(Graphics graphics) {
       for(int i = 0; i < this.difficulty; ++i) {
          if(this.effectType[i] != 0) {
             this.drawEffect(graphics, this.effectType[i], this.effectValue[i], this.effectX[i], this.colScores[i]);
             // Effects rise 12 pixels per frame; over their 6-frame life that is 72 pixels in all.
             this.colScores[i] -= 12;

             --this.colFlags[i];
             if(this.colFlags[i] == 0) {
                // Setting the type back to 0 frees the slot for addEffect.
                this.effectType[i] = 0;
             }
          }
       }

    }

    private void drawEffect(Graphics graphics, byte kind, int value, int locX, int locY) {
       switch(kind) {
       case 1:
          GraphicsUtil.drawNumber(graphics, this.comboDigits.images, value, locX, locY);
          break;
       case 2:
          GraphicsUtil.drawNumber(graphics, this.damageDigits.images, value, locX, locY);
       }
    }

    private void addPopupText(byte kind, int value) {
       // Each kind owns one fixed slot, kind - 1, so a repeat of a kind replaces its earlier text
       // and restarts its timer.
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
             // This slot starts at y 8 instead of 80, unlike the other slots.
             this.indexB[4] = 8;
             this.labels[4] = "移动速度加倍";
          default:
          }
       }
    }

    private void drawPopupTexts(Graphics graphics) {
       Font font = Font.getFont(0, 0, 0);
       int height = font.getHeight();

       for(int i = 0; i < this.labels.length; ++i) {
          if(this.labels[i] != null) {
             // dataBuffer counts down the frames left; each text lasts 10 frames and moves up 3
             // pixels per frame, 30 in all. A zero count clears the label.
             if(this.dataBuffer[i] > 0) {
                switch(i) {
                case 0:
                   // Each slot is also moved down by its index times the font height, so that
                   // texts showing together do not overlap.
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

    /**
     * Only drops references; initResources must run again before effects or popups are used, or
     * the draw loops will throw.
     */
    private void releaseResources() {
       this.effectX = null;
       this.colScores = null;
       this.effectValue = null;
       this.effectType = null;
       this.colFlags = null;
       this.damageDigits = null;
       this.comboDigits = null;
       this.labels = null;
       this.dataBuffer = null;
       this.indexA = null;
       this.indexB = null;
    }

    private static void applyKnockback(AnimatedSprite sprite) {
       sprite.toggleFlip(1);
    }

    private static void stopHorizontalMovement(AnimatedSprite sprite, AnimatedSprite sprite2, int strength) {
       // Pushes sprite away from sprite2: to the left when it is at or left of sprite2, otherwise
       // to the right.
       if(sprite.posX <= sprite2.posX) {
          sprite.stepX -= strength;
       } else {
          sprite.stepX += strength;
       }

    }

    /**
     * Keeps a 120-pixel margin on all sides around the view.
     */
    private static boolean isOutsideView(AnimatedSprite sprite) {
       return sprite.posX < Camera.x - 120 || sprite.posX > Camera.x + Camera.viewWidth + 120 || sprite.posY < Camera.y - 120 || sprite.posY > Camera.y + Camera.viewHeight + 120;
    }

    private static boolean isOutsideVerticalRange(AnimatedSprite sprite) {
       // Has no margin horizontally or at the bottom, but allows 120 pixels above the view.
       return sprite.posX < Camera.x || sprite.posX > Camera.x + Camera.viewWidth || sprite.posY < Camera.y - 120 || sprite.posY > Camera.y + Camera.viewHeight;
    }

    private static void resolveCollision(AnimatedSprite sprite, AnimatedSprite sprite2) {
       // Only a horizontally moving sprite is resolved, and only when the boxes overlap vertically
       // by more than 2 pixels.
       if(sprite.stepX != 0) {
          int start = sprite.posY + sprite.getMinY(1);
          int size = sprite.getBoxHeight(1);
          int otherStart = sprite2.posY + sprite2.getMinY(1);
          int otherSize = sprite2.getBoxHeight(1);
          if(start + size > otherStart + 2 && start - 2 < otherStart) {
             start = sprite.posX + sprite.getMinX(1);
             size = sprite.getBoxWidth(1);
             otherStart = sprite2.posX + sprite2.getMinX(1);
             otherSize = sprite2.getBoxWidth(1);
             if(sprite.posX < sprite2.posX) {
                if(start + size > otherStart) {
                   sprite.stepX = 0;
                   // Moves the sprite back by exactly the overlap and stops its horizontal
                   // movement; for example, a right edge at 105 against a left edge at 100 moves
                   // it back 5.
                   sprite.posX -= start + size - otherStart;
                }
             } else if(otherStart + otherSize > start) {
                sprite.stepX = 0;
                sprite.posX += otherStart + otherSize - start;
             }

          }
       }
    }

    private final void fireProjectile(int x, int y, int linkId) {
       AnimatedSprite sprite;
       (sprite = AnimatedSprite.create(26, x, y, (byte)0)).extra = linkId;
       // linkId is cut to short here; values outside the short range wrap.
       this.dialogIndex = (short)linkId;
       Board.addSprite(7, sprite);
    }
}
