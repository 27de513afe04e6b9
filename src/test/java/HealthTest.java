/*
 * Walks the stage 1 hero onto the health item at entry 1 and checks HP 100 + 30 = 130, the item's
 * HUD icon and the entry's done flag.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HealthTest {
   @Test
   public void aHealthItemRaisesHpAndShowsItsHudIcon() {
      Game.play(1);
      Game.walkTo(150);
      assertEquals(130, Sprite.playerHp);
      assertEquals(11, Sprite.lastItem);
      assertEquals(6, Sprite.playerRef.state);
      Game.frames(1);
      assertEquals(8, GameCanvas.itemSprite.state);
      // the icon's item sheet, and HP 130 in the digits
      assertEquals(0x28c83c, Game.pixel(212, 300));
      // Bit 16 of the entry's flag byte marks it done, so it does not spawn again; 8 is the
      // not-done value that SpawnTest sees.
      assertEquals(16, GameCanvas.levelData[GameCanvas.levelOffsets[1] + 4] & 24);
   }
}
