/*
 * Clears stages 5 and 6 at x 1300, where each exit gives state 14 with hero state 64. After stage
 * 5 the next stage loads through state 10; after stage 6 the game returns to the menu with the
 * stage counter at 7.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StageClearTest {
   @Test
   public void theExitEndsTheStageAndTheNextLoadsUntilTheMenuAfterStage6() {
      Game.play(5);
      Game.cross(1300);
      assertEquals(14, GameCanvas.screenState);
      assertEquals(64, Sprite.playerRef.state);
      Game.until(10, 40);
      Game.until(11, 20);
      Game.frames(1);
      assertEquals(6, GameCanvas.stage);
      Game.cross(1300);
      assertEquals(14, GameCanvas.screenState);
      Game.until(5, 40);
      assertEquals(7, GameCanvas.stage);
   }
}
