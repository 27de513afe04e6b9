/*
 * Checks that a game over on stage 1 shows the purchase screen, and that answering it unpaid
 * reaches the main menu, screen state 5, with the stage counter set back to 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {
   @Test
   public void withNoLivesLeftHpZeroEndsTheGameAndTheUnpaidAnswerReturnsToTheMenu() {
      Game.gameOver(1);
      assertEquals(GameCanvas.smsView, Game.midlet.display.getCurrent());
      SmsPlayer.paid = false;
      GameCanvas.smsView.keyPressed(-7);
      Game.awaitShown(Game.canvas);
      assertEquals(5, GameCanvas.screenState);
      assertEquals(0, GameCanvas.stage);
   }
}
