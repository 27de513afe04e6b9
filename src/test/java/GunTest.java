/*
 * Walks the stage 0 hero onto a gun and checks the pickup, a single shot and the shots that empty
 * it; positions are fixed point, so >> 8 turns them into pixels.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GunTest {
   @Test
   public void theGunArmsTheHeroWhoShootsUntilItIsEmpty() {
      Game.play(0);
      Game.walkTo(90);
      Sprite hero = Sprite.playerRef;
      Game.frames(1);
      assertEquals(19, hero.special);
      assertEquals(19, hero.state);
      assertEquals(9, Sprite.lastItem);
      assertEquals(7, hero.weapon.kind);
      assertEquals(20, hero.ammo);
      // One fire press uses a shot: ammo falls from 20 to 10, and the newest entry in the sprite
      // pool is the bullet, kind 8.
      Game.press(-5);
      assertEquals(9, hero.weapon.itemCount);
      assertEquals(10, hero.ammo);
      Sprite bullet = GameCanvas.spritePool[GameCanvas.activeSpriteCount - 1];
      assertEquals(8, bullet.kind);
      // it flew 8 pixels a frame for the 7 frames of the key press
      assertEquals((hero.posX >> 8) + 7 * 8, bullet.posX >> 8);

      // Nineteen more presses, twenty in all, leave special at 0 and no weapon, so the next fire
      // press gives the unarmed attack state 24 that HeroTest also sees.
      for(int i = 0; i < 19; ++i) {
         Game.press(-5);
      }

      assertEquals(0, hero.special);
      assertNull(hero.weapon);
      Game.canvas.keyPressed(-5);
      Game.frames(1);
      assertEquals(24, hero.state);
   }
}
