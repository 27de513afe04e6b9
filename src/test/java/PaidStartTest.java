/*
 * Starts a new game with paid set, answers the purchase screen with the left soft key, and checks
 * the activation flag, its saved record and that stage 0 loads.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PaidStartTest {
   @Test
   public void thePaidAnswerAtStage0SavesTheActivationAndLoadsStage0IntoPlay() throws Exception {
      SmsPlayer.paid = true;
      Game.newGame();
      Game.awaitShown(GameCanvas.smsView);
      GameCanvas.smsView.keyPressed(-6);
      Game.awaitShown(Game.canvas);
      assertEquals(1, GameCanvas.recordFlag);
      // Record 1 of store TS holds two bytes: the best stage, 0 here, then the activation flag.
      assertArrayEquals(new byte[]{0, 1}, RecordStore.openRecordStore("TS", false).getRecord(1));
      Game.until(11, 20);
      assertEquals(0, GameCanvas.stage);
   }
}
