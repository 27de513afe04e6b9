/*
 * Checks main menu wrapping: down from 0 jumps to 2, past the locked stage select, and up from 0
 * wraps to the last entry, 5.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuNavigationTest {
   @Test
   public void upAndDownWrapAroundAndSkipStageSelectWhileNoStageIsWon() {
      Game.toMenu(-7);
      assertEquals(0, GameCanvas.menuIndex);
      Game.press(-2);
      assertEquals(2, GameCanvas.menuIndex);
      Game.press(-1);
      assertEquals(0, GameCanvas.menuIndex);
      Game.press(-1);
      assertEquals(5, GameCanvas.menuIndex);
      // 56 is the 8 key, which steps down like -2, wrapping 5 back to 0 without leaving the menu.
      Game.press(56);
      assertEquals(0, GameCanvas.menuIndex);
      assertEquals(5, GameCanvas.screenState);
   }
}
