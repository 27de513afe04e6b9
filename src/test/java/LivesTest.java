/*
 * Checks the HP ceiling, and that HP reaching zero takes a life instead of ending the game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LivesTest {
   @Test
   public void hpIsCappedAt999AndHpZeroUsesASpareLife() {
      Game.play(1);
      Sprite.playerHp = 985;
      // 985 plus the health item's 30 would be 1015, so HP stops at 999.
      Game.walkTo(150);
      assertEquals(999, Sprite.playerHp);
      Game.cross(380);
      Sprite.playerHp = 5;
      // Five HP cannot cover the pit's cost of 10, so a life is used: the count goes from 2 to 1,
      // HP refills to 100 and the stage does not end.
      Game.hold(-4, 40);
      assertEquals(23, GameCanvas.screenState);
      assertEquals(1, Sprite.playerRef.itemCount);
      assertEquals(100, Sprite.playerHp);
      assertFalse(GameCanvas.levelEnding);
   }
}
