/*
 * Steps through the pause list entry by entry: continue, sound, help, restart (dialog 28), leave
 * for the menu (dialog 29) and entry 5 (dialog 27). -6 confirms a dialog and -7 cancels it back to
 * the pause list. Hiding the canvas also pauses, and it records the state it left in pausedState.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {
   @Test
   public void thePauseMenuContinuesTogglesSoundHelpsRestartsAndLeaves() {
      Game.play(1);
      Game.frames(2);
      // -6 opens the pause list, state 12, and -5 on its first entry continues play.
      Game.press(-6);
      assertEquals(12, GameCanvas.screenState);
      Game.press(-5);
      assertEquals(11, GameCanvas.screenState);
      // the MIDlet hidden: the paused play is kept and continued as it was
      Game.walkTo(100);
      Game.canvas.hideNotify();
      assertEquals(12, GameCanvas.screenState);
      assertEquals(11, GameCanvas.pausedState);
      Game.press(-5);
      assertEquals(11, GameCanvas.screenState);
      assertEquals(100, Sprite.playerRef.posX >> 8);
      Game.press(-6);
      Game.press(-2);
      Game.press(-5);
      // Entry 1 toggles sound; entry 2 opens help, which -7 closes back to the pause list.
      assertTrue(GameCanvas.soundOn);
      Game.press(-2);
      Game.press(-5);
      assertEquals(15, GameCanvas.screenState);
      Game.press(-7);
      assertEquals(12, GameCanvas.screenState);
      Game.press(-2);
      Game.press(-5);
      assertEquals(28, GameCanvas.dialogId);
      Game.press(-6);
      // Confirming dialog 28 restarts the stage, and the hero is back at x 40.
      Game.until(11, 20);
      Game.frames(1);
      assertEquals(40, Sprite.playerRef.posX >> 8);
      Game.frames(1);
      Game.press(-6);
      Game.press(-2);
      Game.press(-5);
      assertEquals(29, GameCanvas.dialogId);
      Game.press(-7);
      assertEquals(12, GameCanvas.screenState);
      Game.press(-2);
      Game.press(-5);
      // After the restart one down press reaches dialog 29 and a second reaches dialog 27; up then
      // returns to 29, whose confirmation leaves for the main menu.
      assertEquals(27, GameCanvas.dialogId);
      Game.press(-7);
      Game.press(-1);
      Game.press(-5);
      Game.press(-6);
      assertEquals(5, GameCanvas.screenState);
   }
}
