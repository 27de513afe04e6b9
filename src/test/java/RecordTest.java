/*
 * Saves a record before the menu reads it, picks stage 3 from the stage list, and clears that
 * stage. It then checks that the best stage rises to 4 both in memory and in store TS.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RecordTest {
   @Test
   public void theBestStageIsReadAtStartAndSavedWhenAStageIsClearedInAPaidGame() throws Exception {
      Game.start();
      // The record is added after start but before the menu, so the menu reads best stage 3 and
      // flag 1 from it.
      RecordStore.openRecordStore("TS", true).addRecord(new byte[]{3, 1}, 0, 2);
      Game.menu(-7);
      assertEquals(3, GameCanvas.bestStage);
      assertEquals(1, GameCanvas.recordFlag);
      Game.press(-2);
      Game.press(-5);
      assertEquals(17, GameCanvas.screenState);
      Game.press(-1);
      // With best stage 3 the list holds stages 0 to 3, so up from 0 wraps to 3.
      assertEquals(3, GameCanvas.menuIndex);
      Game.press(-5);
      Game.until(11, 20);
      Game.frames(1);
      assertEquals(3, GameCanvas.stage);
      Game.cross(1300);
      Game.until(10, 40);
      assertEquals(4, GameCanvas.bestStage);
      assertArrayEquals(new byte[]{4, 1}, RecordStore.openRecordStore("TS", false).getRecord(1));
   }
}
