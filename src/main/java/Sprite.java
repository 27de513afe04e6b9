/**
 * A live object: a level entry or a sprite made at run time, drawn through its type (view). Its
 * kind is its type index and picks the logic that update runs. Positions are 8.8 fixed point and
 * mark the sprite's feet.
 */
public final class Sprite {
   // How long the hero's hurt, item and attack states last, and how long a hit keeps it safe.
   private static final int ACTION_TICKS = 6;
   private static final int SAFE_TICKS = 20;
   private static final int GRAVITY = 128;
   private static final int MAX_FALL = 2048;
   public static int heroIndex;
   public static boolean cameraLock;
   public static int cameraWait;
   public static int lastItem;
   public static Sprite playerRef;
   public static Sprite dialogSprite;
   public static Sprite companion;
   public static int playerHp;
   public static int scoreDelta;
   public Slot view;
   public int kind = -1;
   public byte[] params;
   public int posX;
   public int posY;
   public int frame;
   public boolean flipX;
   public boolean flipY;
   public boolean lastFlipX;
   public int facing;
   public int state;
   public int radius;
   public boolean persistent;
   public short poolIndex;
   public int slotIndex = -1;
   public int depth;
   public int index;
   public int limit;
   public int phase;
   public boolean waiting;
   public boolean locked;
   public int itemCount;
   public int ammo;
   public int special;
   public Sprite weapon;
   public int lifeTicks;
   public int flags;
   public int[] frameBox = new int[4];
   public boolean animFinished;
   private int hp;
   private int speedY;
   private int animPos;
   private int safeTicks;
   private int safeX;
   private int safeY;

   public void setType(int type) {
      kind = type;
      view = GameCanvas.slots[type];
      // No stage loads a type record for the auto-scroll marker: it has no art and no params.
      if (view == null) {
         return;
      }

      params = view.params;
      hp = params[0];
      radius = params[3];
      depth = params[4];
      persistent = params[5] == 1;
      frameBox[0] = -params[7];
      frameBox[1] = -params[8];
      frameBox[2] = params[7];
      frameBox[3] = 0;
      setState(0, true);
   }

   public void loadFrom(byte[] data, int offset) {
      setType(data[offset + 2] & 255);
      index = data[offset + 3] & 255;
      flags = data[offset + 4] & 255;
      limit = data[offset + 5] & 255;
      posX = (short)GameCanvas.readInt(data, offset + 6, 2) << 8;
      posY = (short)GameCanvas.readInt(data, offset + 8, 2) << 8;
      facing = data[offset + 18] & 255;
      itemCount = data[offset + 19] & 255;
      // For a hero, facing is its palette; for the others, 1 means looking left.
      flipX = kind != 0 && facing == 1;
   }

   public void saveTo(byte[] data, int offset) {
      // done: the entry never spawns again
      data[offset + 4] = (byte)((data[offset + 4] | 16) & ~8);
   }

   public void start() {
      lastFlipX = flipX;
      switch(kind) {
      case 0:
         // only heroes fall back to safe ground; a hero given control later starts from here too
         safeX = posX;
         safeY = posY;
         if (playerRef == null) {
            playerRef = this;
            GameCanvas.focusSprite = this;
            if (playerHp == 0) {
               playerHp = params[0];
            }
         }
         break;
      case 22:
         dialogSprite = this;
         // States 3 to 9 of the interface type are free of HUD and portrait frames.
         setState(3, true);
         break;
      case 28:
         GameCanvas.autoPan = true;
         break;
      case 29:
         if (companion == null) {
            companion = this;
         }
         break;
      default:
         break;
      }

   }

   public void reset() {
      kind = -1;
      slotIndex = -1;
      state = 0;
      frame = 0;
      flipX = false;
      flipY = false;
      weapon = null;
      special = 0;
      ammo = 0;
      itemCount = 0;
      waiting = false;
      locked = false;
      lifeTicks = 0;
      flags = 0;
      phase = 0;
      speedY = 0;
      safeTicks = 0;
   }

   public void deactivate(boolean save) {
      GameCanvas.removeSprite(this, save);
   }

   public void freeze() {
      speedY = 0;
      lifeTicks = 0;
      setState(special == 19 ? 19 : 0, true);
      playerHp = params[0];
      safeTicks = SAFE_TICKS;
   }

   public void initialize() {
      speedY = 0;
      lifeTicks = 0;
      safeTicks = 0;
      GameCanvas.focusSprite = this;
   }

   public void draw(int ox, int oy) {
      if (kind == 0 && view.layer != null) {
         view.layer.setPalette(facing);
      }

      if (view.animations[state] != null) {
         view.draw(frame, (posX >> 8) - ox, (posY >> 8) - oy, flipX, flipY);
         if (kind == 0 && facing == 1) {
            GameCanvas.slots[1].draw(frame, (posX >> 8) - ox, (posY >> 8) - oy, flipX, flipY);
         }
      }

      animate();
   }

   public void animate() {
      // A state with no animation draws nothing and counts as finished.
      byte[] animation = view.animations[state];
      if (animation == null) {
         animFinished = true;
         return;
      }

      if (++animPos >= animation.length) {
         animPos = 0;
         animFinished = true;
      }

      frame = animation[animPos] & 255;
   }

   public void setState(int state, boolean restart) {
      if (restart || this.state != state) {
         this.state = state;
         resetAnim();
         if (state == 40 && kind == 22) {
            // opens this character's dialog
            phase = 0;
            GameCanvas.slideTimer = 0;
            dialogSprite = this;
         }
      }

   }

   public void resetAnim() {
      animPos = 0;
      animFinished = false;
      byte[] animation = view.animations[state];
      if (animation != null) {
         frame = animation[0] & 255;
      }

   }

   /**
    * Runs the kind's logic for one frame of play. Outside play (state 11) nothing moves: scripts
    * drive the sprites through setState.
    */
   public void update() {
      if (GameCanvas.screenState != 11) {
         return;
      }

      switch(kind) {
      case 0:
         if (this == playerRef) {
            updateHero();
         }
         break;
      case 2:
         if (animFinished) {
            deactivate(false);
         }
         break;
      case 7:
         if (playerRef.weapon != this) {
            deactivate(false);
            break;
         }

         posX = playerRef.posX;
         posY = playerRef.posY;
         flipX = playerRef.flipX;
         break;
      case 8:
         posX += (flipX ? -params[1] : params[1]) << 8;
         if (GameCanvas.tileAtPixel(posX, posY - 256) == 1) {
            deactivate(false);
            break;
         }

         for(int i = 0; i < GameCanvas.activeSpriteCount; ++i) {
            Sprite target = GameCanvas.spritePool[i];
            if (isEnemy(target.kind) && target.hp > 0 && touches(target)) {
               target.strike(params[2]);
               deactivate(false);
               break;
            }
         }
         break;
      case 9:
      case 11:
      case 23:
         if (touches(playerRef)) {
            take();
         }
         break;
      case 22:
         if (touches(playerRef)) {
            setState(40, true);
            GameCanvas.setScreenState(19);
         }
         break;
      case 26:
         // A trigger whose script has run is put away for good.
         if (locked) {
            deactivate(true);
         } else if (touches(playerRef)) {
            GameCanvas.scriptSprite = this;
            waiting = true;
            GameCanvas.setScreenState(20);
         }
         break;
      case 27:
         if (touches(playerRef)) {
            GameCanvas.setScreenState(14);
         }
         break;
      case 28:
         // Its work was done on start; it never spawns again.
         deactivate(true);
         break;
      default:
         if (isEnemy(kind)) {
            updateEnemy();
         }
         break;
      }

   }

   private static boolean isEnemy(int kind) {
      switch(kind) {
      case 4:
      case 5:
      case 6:
      case 10:
      case 12:
      case 13:
      case 14:
      case 16:
      case 18:
      case 20:
      case 21:
      case 24:
         return true;
      default:
         return false;
      }
   }

   private void updateHero() {
      if (cameraLock) {
         // The first frame the view jumps to the hero; after that it follows 8 pixels a frame.
         GameCanvas.cameraMargin = 4096;
         if (++cameraWait > 1) {
            cameraLock = false;
            GameCanvas.cameraMargin = 8;
            GameCanvas.showStoryLine = true;
         }
      }

      if (state == 5) {
         return;
      }

      lastFlipX = flipX;
      if (safeTicks > 0) {
         --safeTicks;
      }

      if (lifeTicks > 0) {
         --lifeTicks;
      }

      int step = 0;
      boolean control = state != 4 || lifeTicks == 0;
      if (control) {
         if (GameCanvas.isKeyHeld(4)) {
            step = -params[1];
            flipX = true;
         } else if (GameCanvas.isKeyHeld(8)) {
            step = params[1];
            flipX = false;
         }

         if (GameCanvas.isKeyPressed(1048576)) {
            attack();
         }
      }

      if (step != 0) {
         // the column just ahead, tested at the feet and at half height
         int ahead = posX + (step + (step > 0 ? frameBox[2] : frameBox[0]) << 8);
         if (GameCanvas.tileAtPixel(ahead, posY - 256) != 1 && GameCanvas.tileAtPixel(ahead, posY + (frameBox[1] << 7)) != 1) {
            posX += step << 8;
         }
      }

      if (GameCanvas.autoPan) {
         // the left edge of the scrolling view pushes the hero along
         if ((posX >> 8) + frameBox[0] < GameCanvas.cameraX) {
            posX = GameCanvas.cameraX - frameBox[0] << 8;
         }

         if (GameCanvas.cameraX >= GameCanvas.maxX) {
            GameCanvas.autoPan = false;
         }
      }

      // The feet rest on a solid cell when the pixel at them lies in one.
      boolean onGround = speedY >= 0 && GameCanvas.tileAtPixel(posX, posY) == 1;
      if (onGround && control && GameCanvas.isKeyPressed(1)) {
         speedY = -params[6] << 8;
         onGround = false;
      }

      if (onGround) {
         speedY = 0;
         safeX = posX;
         safeY = posY;
      } else {
         speedY = Math.min(speedY + GRAVITY, MAX_FALL);
         int y = posY + speedY;
         if (speedY < 0 && GameCanvas.scanColumn(posX, y + (frameBox[1] << 8), 0)[0] == 1) {
            // the head meets a ceiling
            speedY = 0;
         } else if (speedY > 0 && GameCanvas.tileAtPixel(posX, y) == 1) {
            // lands on the top of that cell
            posY = (y >> 8) / 18 * 18 << 8;
            speedY = 0;
         } else {
            posY = y;
         }
      }

      if (GameCanvas.tileAtPixel(posX, posY) == 2) {
         posX = safeX;
         posY = safeY;
         speedY = 0;
         playerHp -= 10;
         GameCanvas.dirty = true;
         if (!checkLife()) {
            GameCanvas.setScreenState(23);
         }
         return;
      }

      if (lifeTicks == 0) {
         int idle = special == 19 ? 19 : 0;
         setState(!onGround ? 2 : step != 0 ? 1 : idle, false);
      }

   }

   private void attack() {
      if (special == 19) {
         // one shot from the gun, refilled up to 10 from ammo; with both empty the gun goes away
         if (weapon.itemCount == 0) {
            weapon.itemCount = Math.min(10, ammo);
            ammo -= weapon.itemCount;
         }

         if (weapon.itemCount > 0) {
            --weapon.itemCount;
            Sprite bullet = GameCanvas.addSprite(8, false);
            if (bullet != null) {
               bullet.posX = posX;
               bullet.posY = posY;
               bullet.flipX = flipX;
            }
         }

         if (weapon.itemCount == 0 && ammo == 0) {
            special = 0;
            weapon = null;
         }
         return;
      }

      setState(24, true);
      lifeTicks = ACTION_TICKS;
      int x = posX >> 8;
      int y = posY >> 8;
      int reach = frameBox[2] + 24;

      for(int i = 0; i < GameCanvas.activeSpriteCount; ++i) {
         Sprite target = GameCanvas.spritePool[i];
         if (isEnemy(target.kind) && target.hp > 0 && target.overlaps(flipX ? x - reach : x, y + frameBox[1], flipX ? x : x + reach, y)) {
            target.strike(params[2]);
         }
      }

   }

   private void strike(int damage) {
      hp -= damage;
      Sprite spark = GameCanvas.addSprite(2, false);
      if (spark != null) {
         spark.posX = posX;
         spark.posY = posY;
      }

   }

   private void updateEnemy() {
      if (hp <= 0) {
         deactivate(true);
         return;
      }

      // walks its floor and turns at walls and ledges
      int step = flipX ? -params[1] : params[1];
      int ahead = posX + (step + (flipX ? frameBox[0] : frameBox[2]) << 8);
      if (GameCanvas.tileAtPixel(ahead, posY - 256) == 1 || GameCanvas.tileAtPixel(ahead, posY) != 1) {
         flipX = !flipX;
      } else {
         posX += step << 8;
      }

      if (touches(playerRef)) {
         playerRef.hurt(this);
      }

   }

   private void hurt(Sprite enemy) {
      if (safeTicks > 0 || state == 5) {
         return;
      }

      playerHp -= enemy.params[2];
      GameCanvas.dirty = true;
      setState(4, true);
      lifeTicks = ACTION_TICKS;
      safeTicks = SAFE_TICKS;
      if (!checkLife() && enemy.params[9] == 1) {
         GameCanvas.setScreenState(31);
      }

   }

   /**
    * At 0 HP a spare life is used up and HP is full again. With none left the hero falls (state
    * 5) and GameCanvas plays the game over, whose bars grow from loadProgress 0. Returns true then.
    */
   private boolean checkLife() {
      if (playerHp > 0) {
         return false;
      }

      if (itemCount > 0) {
         --itemCount;
         playerHp = params[0];
         return false;
      }

      playerHp = 0;
      setState(5, true);
      GameCanvas.loadProgress = 0;
      GameCanvas.levelEnding = true;
      return true;
   }

   private void take() {
      lastItem = kind;
      if (kind == 9) {
         playerRef.special = 19;
         playerRef.ammo += 20;
         playerRef.setState(19, true);
         if (playerRef.weapon == null) {
            playerRef.weapon = GameCanvas.addSprite(7, false);
         }
      } else {
         playerHp = Math.min(999, playerHp + params[0]);
         playerRef.setState(6, true);
         playerRef.lifeTicks = ACTION_TICKS;
      }

      GameCanvas.dirty = true;
      deactivate(true);
   }

   private boolean touches(Sprite other) {
      int x = posX >> 8;
      int y = posY >> 8;
      return other.overlaps(x + frameBox[0], y + frameBox[1], x + frameBox[2], y + frameBox[3]);
   }

   private boolean overlaps(int left, int top, int right, int bottom) {
      int x = posX >> 8;
      int y = posY >> 8;
      return left <= x + frameBox[2] && x + frameBox[0] <= right && top <= y + frameBox[3] && y + frameBox[1] <= bottom;
   }
}
