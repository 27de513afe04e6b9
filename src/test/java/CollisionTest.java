import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CollisionTest {
   @Test
   public void aWallStopsTheHeroAndAJumpClearsIt() {
      Game.play(1);
      Game.cross(640);
      Game.hold(-4, 30);
      // the wall's cells start at x 720; the hero is 10 pixels either side of its feet
      assertEquals(708, Sprite.playerRef.posX >> 8);
      assertEquals(234, Sprite.playerRef.posY >> 8);
      Game.canvas.keyPressed(-4);
      Game.press(-1);
      Game.frames(30);
      assertEquals(234, Sprite.playerRef.posY >> 8);
      assertEquals(1, Sprite.playerRef.state);
      assertTrue((Sprite.playerRef.posX >> 8) > 756 + 10);
   }
}
