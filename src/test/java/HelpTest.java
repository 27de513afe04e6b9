/*
 * Opens help from the main menu and checks that it stays up until -7 is pressed, which returns to
 * the same entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest {
   @Test
   public void helpShowsItsTextAndTheRightSoftKeyReturnsToTheMenu() {
      Game.toMenu(-7);
      // Down from 0 skips entry 1, stage select, while no stage is won, so two presses reach help
      // at 3.
      Game.press(-2);
      Game.press(-2);
      Game.press(-5);
      assertEquals(15, GameCanvas.screenState);
      Game.frames(3);
      assertEquals(15, GameCanvas.screenState);
      Game.press(-7);
      assertEquals(5, GameCanvas.screenState);
      assertEquals(3, GameCanvas.menuIndex);
   }
}
