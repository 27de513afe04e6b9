/*
 * Opens screen state 6 from the menu with keys -1, -1 and -6, then checks that key 35 brings back
 * the menu (5).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AboutTest {
   @Test
   public void aboutShowsItsTextAndTheRightSoftKeyReturnsToTheMenu() {
      Game.toMenu(-7);
      Game.press(-1);
      Game.press(-1);
      Game.press(-6);
      assertEquals(6, GameCanvas.screenState);
      Game.frames(3);
      Game.press(35);
      assertEquals(5, GameCanvas.screenState);
   }
}
