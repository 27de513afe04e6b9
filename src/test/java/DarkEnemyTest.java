/*
 * In stage 0, an enemy's touch sends play to state 31, which blacks out pixel (5, 5); play (11)
 * returns within 12 frames.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DarkEnemyTest {
   @Test
   public void theDarkEnemysTouchBlacksTheScreenForAMoment() {
      Game.play(0);
      Game.cross(640);
      Game.walkTo(930);
      assertEquals(31, GameCanvas.screenState);
      Game.frames(2);
      assertEquals(0, Game.pixel(5, 5));
      Game.until(11, 12);
   }
}
