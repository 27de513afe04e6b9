/*
 * Moves the stage 2 hero right, left, up and attack, and checks position, facing, state (0 stand,
 * 1 walk, 2 jump, 24 attack) and the camera.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeroTest {
   @Test
   public void theHeroWalksJumpsAndAttacksAndTheViewFollowsIt() {
      Game.play(2);
      Sprite hero = Sprite.playerRef;
      Game.frames(3);
      Game.canvas.keyPressed(-4);
      Game.frames(10);
      assertEquals(80, hero.posX >> 8);
      assertEquals(1, hero.state);
      assertFalse(hero.flipX);
      Game.canvas.keyReleased(-4);
      // Five held left steps take the hero back 20 pixels, from 80 to 60, and flip the sprite.
      Game.hold(-3, 5);
      assertEquals(60, hero.posX >> 8);
      assertTrue(hero.flipX);
      Game.frames(1);
      assertEquals(0, hero.state);
      Game.press(-1);
      assertTrue((hero.posY >> 8) < 234);
      assertEquals(2, hero.state);
      Game.frames(40);
      // Forty frames are enough for the jump to land on the ground line again, y 234.
      assertEquals(234, hero.posY >> 8);
      Game.canvas.keyPressed(-5);
      Game.frames(1);
      assertEquals(24, hero.state);
      Game.canvas.keyReleased(-5);
      assertEquals(0, GameCanvas.cameraX);
      Game.walkTo(200);
      // The camera keeps the hero 80 pixels from the view's left edge once that is past 0: at x 60
      // it stays at 0, and at x 200 it is 120.
      assertEquals(200 - 80, GameCanvas.cameraX);
   }
}
