/*
 * Touching stage 1's character (kind 22) opens the dialog in state 19. Key -5 turns its index from
 * 42 to 43 and at last returns to play.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DialogTest {
   @Test
   public void theCharacterOpensItsDialogWhosePagesEndBackInPlay() {
      Game.play(1);
      Game.walkTo(300);
      assertEquals(19, GameCanvas.screenState);
      Sprite character = Sprite.dialogSprite;
      assertEquals(22, character.kind);
      assertEquals(42, character.index);
      Game.frames(8);
      assertEquals(3, character.phase);

      for(int i = 0; i < 20 && character.index == 42; ++i) {
         Game.press(-5);
      }

      assertEquals(43, character.index);

      for(int i = 0; i < 20 && GameCanvas.screenState == 19; ++i) {
         Game.press(-5);
      }

      assertEquals(11, GameCanvas.screenState);
      assertNull(GameCanvas.getSprite(2));
      // saveTo sets bit 16 and clears bit 8 of the entry's flags byte, so masking with 24 leaves
      // 16.
      assertEquals(16, GameCanvas.levelData[GameCanvas.levelOffsets[2] + 4] & 24);
   }
}
