/*
 * Types 1, 9, 7, 3 on the main menu (key codes 49, 57, 55, 51) and checks that this sets best
 * stage 7 and opens a stage list of stages 0 to 6.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StageSelectTest {
   @Test
   public void typing1973UnlocksTheStageSelectScreenWithSevenStages() {
      Game.toMenu(-7);
      Game.press(-2);
      Game.press(-1);
      assertEquals(0, GameCanvas.menuIndex);
      Game.press(49);
      Game.press(57);
      Game.press(55);
      Game.press(51);
      assertEquals(7, GameCanvas.bestStage);
      // With a stage now won, down from 0 stops at entry 1 instead of skipping it.
      Game.press(-2);
      assertEquals(1, GameCanvas.menuIndex);
      Game.press(-5);
      assertEquals(17, GameCanvas.screenState);
      Game.press(-1);
      assertEquals(6, GameCanvas.menuIndex);
      Game.press(-2);
      assertEquals(0, GameCanvas.menuIndex);
      Game.press(-7);
      assertEquals(5, GameCanvas.screenState);
   }
}
