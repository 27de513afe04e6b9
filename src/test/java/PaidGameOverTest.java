/*
 * After a game over on stage 2, the left soft key answer on the purchase screen returns the hero
 * to play, state 11, with 100 HP and standing state 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PaidGameOverTest {
   @Test
   public void thePaidAnswerAfterAGameOverRevivesTheHeroInPlay() {
      Game.gameOver(2);
      GameCanvas.smsView.keyPressed(-6);
      Game.awaitShown(Game.canvas);
      assertEquals(11, GameCanvas.screenState);
      assertEquals(100, Sprite.playerHp);
      assertEquals(0, Sprite.playerRef.state);
      // Play carries on, and five held steps to the right do not end it again.
      Game.hold(-4, 5);
      assertEquals(11, GameCanvas.screenState);
   }
}
