/*
 * Checks that level entries become sprites when the view reaches them and are dropped when it
 * leaves, while keeping their not-done flag so that they spawn again. getSprite takes a level
 * entry index: 0 is the hero and 3 is an enemy of kind 12.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SpawnTest {
   @Test
   public void entriesSpawnWhenTheirBoxesComeIntoViewAndGoWhenTheyLeaveIt() {
      Game.play(1);
      Game.frames(2);
      assertEquals(Sprite.playerRef, GameCanvas.getSprite(0));
      assertNotNull(GameCanvas.getSprite(1));
      // the enemy's box starts at x 290, beyond the view
      assertNull(GameCanvas.getSprite(3));
      Game.walkTo(200);
      Sprite enemy = GameCanvas.getSprite(3);
      assertEquals(12, enemy.kind);
      // Forty-five held left steps bring the camera back to 0, which takes entry 3 out of view.
      Game.hold(-3, 45);
      assertEquals(0, GameCanvas.cameraX);
      assertNull(GameCanvas.getSprite(3));
      assertNotEquals(enemy, Sprite.playerRef);
      // not done, so it can come back
      assertEquals(8, GameCanvas.levelData[GameCanvas.levelOffsets[3] + 4] & 24);
      Game.walkTo(200);
      assertNotNull(GameCanvas.getSprite(3));
   }
}
