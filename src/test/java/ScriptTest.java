/*
 * Walks the stage 1 hero into the script trigger at entry 4 and checks the camera pan, the command
 * sent to entry 5, the skip key and that the trigger is done for good.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ScriptTest {
   @Test
   public void theTriggerRunsItsTrackUntilSkippedAndNeverFiresAgain() {
      Game.play(1);
      Game.cross(500);
      Game.walkTo(600);
      assertEquals(20, GameCanvas.screenState);
      Sprite trigger = GameCanvas.scriptSprite;
      assertEquals(26, trigger.kind);
      Sprite enemy = GameCanvas.getSprite(5);
      assertEquals(0, enemy.state);
      // the bars close for 5 frames, then the pan to x 496 runs in 10 steps beside the command
      // that puts entry 5 in state 1
      Game.frames(6);
      int x = GameCanvas.cameraX;
      // The step is a tenth of the distance left when the pan began: a camera at 396 gives (496 -
      // 396) / 10 = 10, and after one step x is 406, so (496 - 406 + 10) / 10 = 10 again.
      assertEquals((496 - x + GameCanvas.panStepX) / 10, GameCanvas.panStepX);
      Game.frames(1);
      assertEquals(x + GameCanvas.panStepX, GameCanvas.cameraX);
      assertEquals(1, enemy.state);
      Game.press(-7);
      assertEquals(11, GameCanvas.screenState);
      // -7 skips the rest of the track and play resumes at once; the trigger sprite goes on the
      // next frame, marked done with bit 16.
      assertNull(GameCanvas.scriptSprite);
      Game.frames(1);
      assertNull(GameCanvas.getSprite(4));
      assertEquals(16, GameCanvas.levelData[GameCanvas.levelOffsets[4] + 4] & 24);
      Game.walkTo(620);
      assertEquals(11, GameCanvas.screenState);
   }
}
