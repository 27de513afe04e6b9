/*
 * Starts a new game and answers the purchase screen with both soft keys, without setting paid. It
 * checks that nothing is activated or loaded: flag 0, state 33, no level data, and the purchase
 * screen still shown.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UnpaidStartTest {
   @Test
   public void theUnpaidAnswerAtStage0LeavesTheGameUnactivatedAndLoadsNothing() {
      Game.newGame();
      Game.awaitShown(GameCanvas.smsView);
      GameCanvas.smsView.keyPressed(-6);
      GameCanvas.smsView.keyPressed(-7);
      Game.frames(5);
      assertEquals(0, GameCanvas.recordFlag);
      assertEquals(33, GameCanvas.screenState);
      assertNull(GameCanvas.levelData);
      assertEquals(GameCanvas.smsView, Game.midlet.display.getCurrent());
   }
}
