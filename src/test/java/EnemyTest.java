/*
 * Checks that an enemy walks, that touching it costs the hero HP and sets state 4, and that two
 * blows remove it and mark its level entry done.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EnemyTest {
   @Test
   public void enemiesWalkHurtTheHeroOnTouchAndDieOfTwoBlows() {
      Game.play(1);
      Game.cross(300);
      Sprite enemy = GameCanvas.getSprite(3);
      int hp = Sprite.playerHp;
      int x = enemy.posX;
      Game.frames(5);
      // Five frames at 2 pixels a frame, with no turn, give 10 pixels, which is 10 << 8 in 8.8
      // fixed point.
      assertEquals(10 << 8, Math.abs(enemy.posX - x));

      for(int i = 0; i < 200 && Sprite.playerHp == hp; ++i) {
         Game.canvas.keyRepeated(-4);
         Game.frames(1);
      }

      Game.canvas.keyReleased(-4);

      assertEquals(hp - 10, Sprite.playerHp);
      assertEquals(4, Sprite.playerRef.state);
      // Waits out the hurt state's six ticks, after which state 4 gives control back and an attack
      // key counts.
      Game.frames(6);
      Game.press(-5);
      assertTrue(GameCanvas.getSprite(3) != null);
      Game.press(-5);
      // The enemy at 0 HP is only removed by its next update, so one more frame is needed before
      // the check.
      Game.frames(1);
      assertNull(GameCanvas.getSprite(3));
      // done: it never spawns again
      assertEquals(16, GameCanvas.levelData[GameCanvas.levelOffsets[3] + 4] & 24);
   }
}
