/*
 * Crosses stage 0 to the hand-over trigger at x 960 and skips its script with -7. It then checks
 * that level entry 9 becomes the controlled and followed hero, with heroIndex 1 and itemCount 4,
 * that entry 0 is gone, and that the first hero's kind is -1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HandOverTest {
   @Test
   public void theHandOverTriggerGivesControlToTheOtherHero() {
      Game.play(0);
      Game.cross(900);
      Sprite first = Sprite.playerRef;
      Sprite second = GameCanvas.getSprite(9);
      assertEquals(0, second.kind);
      Game.walkTo(960);
      assertEquals(20, GameCanvas.screenState);
      Game.press(-7);
      Game.until(11, 20);
      assertEquals(second, Sprite.playerRef);
      assertEquals(second, GameCanvas.focusSprite);
      assertEquals(1, Sprite.heroIndex);
      assertEquals(4, second.itemCount);
      assertNull(GameCanvas.getSprite(0));
      int x = second.posX;
      // Five held steps move the new hero 20 pixels, which is 20 << 8 in fixed point.
      Game.hold(-4, 5);
      assertEquals(x + (20 << 8), second.posX);
      assertEquals(-1, first.kind);
   }
}
