import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoScrollTest {
   @Test
   public void stage4ScrollsByItselfPushingTheHero() {
      Game.play(4);
      Game.frames(3);
      assertTrue(GameCanvas.autoPan);
      int x = GameCanvas.cameraX;
      Game.frames(10);
      assertEquals(x + 80, GameCanvas.cameraX);
      // the hero moves before the view does, so it keeps to the view's left edge of a frame ago
      assertEquals(GameCanvas.cameraX - GameCanvas.scrollSpeed + 10, Sprite.playerRef.posX >> 8);
   }
}
