/*
 * Key -5 opens confirm dialog 27 in state 29. -7 answers no and keeps the game running in the
 * menu, while -6 answers yes and clears running.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ExitTest {
   @Test
   public void exitAsksAndNoKeepsTheGameWhileYesEndsTheMidlet() {
      Game.toMenu(-7);
      Game.press(-1);
      Game.press(-5);
      assertEquals(29, GameCanvas.screenState);
      assertEquals(27, GameCanvas.dialogId);
      Game.press(-7);
      assertEquals(5, GameCanvas.screenState);
      assertTrue(GameCanvas.running);
      // -5 opens the same dialog again, so that -6 answers it.
      Game.press(-5);
      Game.press(-6);
      assertFalse(GameCanvas.running);
      // the game's loop ends and destroys the MIDlet
      Game.canvas.run();
      assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
