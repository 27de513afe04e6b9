/*
 * Drops the stage 3 hero into the pit past x 380 and checks the 10 HP cost and pit state 23. It
 * also checks that the hero is set on a tile of type 1 and stands at y 234 once play resumes.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PitTest {
   @Test
   public void thePitCostsTenHpPausesAndPutsTheHeroBackOnSafeGround() {
      Game.play(3);
      Game.cross(380);
      int hp = Sprite.playerHp;
      Game.hold(-4, 40);
      assertEquals(23, GameCanvas.screenState);
      assertEquals(hp - 10, Sprite.playerHp);
      // tileAtPixel is given the fixed-point positions as they are, not shifted to pixels.
      assertEquals(1, GameCanvas.tileAtPixel(Sprite.playerRef.posX, Sprite.playerRef.posY));
      Game.until(11, 60);
      assertEquals(234, Sprite.playerRef.posY >> 8);
      // the first frame back in play draws the HUD's fixed part again
      Game.frames(1);
      assertEquals(0xff0099, Game.pixel(80, 315));
   }
}
