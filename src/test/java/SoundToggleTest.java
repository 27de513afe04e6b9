/*
 * Toggles sound from main menu entry 2 and checks the music player and the menu text. The helpers
 * compare script text by byte values: the text of entry 97 must end with word 102 while sound is
 * off and with word 101 while it is on.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SoundToggleTest {
   @Test
   public void theSoundEntryTurnsTheMusicOnAndOffAndShowsItsWord() {
      Game.toMenu(-7);
      Game.press(-2);
      assertEquals(2, GameCanvas.menuIndex);
      assertEquals(wordOf(102), tailOf(97, lengthOf(102)));
      Game.press(-5);
      assertTrue(GameCanvas.soundOn);
      assertEquals(5, GameCanvas.currentTrack);
      // 400 is the MMAPI Player STARTED state, so track 5 is playing.
      assertEquals(400, GameCanvas.musicPlayer.getState());
      assertEquals(wordOf(101), tailOf(97, lengthOf(101)));
      Game.press(-5);
      assertFalse(GameCanvas.soundOn);
      assertNotEquals(400, GameCanvas.musicPlayer.getState());
      assertEquals(2, GameCanvas.menuIndex);
   }

   /**
    * Entries lie end to end in scriptBytes and scriptOffsets[t] is where entry t ends, so its
    * length is the gap to the previous end; text must be at least 1.
    */
   private static int lengthOf(int text) {
      return GameCanvas.scriptOffsets[text] - GameCanvas.scriptOffsets[text - 1];
   }

   private static String wordOf(int text) {
      return tailOf(text, lengthOf(text));
   }

   /**
    * Lists the last length bytes before the end of entry text as numbers, each followed by a
    * space, so bytes 3 and 7 give "3 7 ".
    */
   private static String tailOf(int text, int length) {
      StringBuffer bytes = new StringBuffer();

      for(int i = GameCanvas.scriptOffsets[text] - length; i < GameCanvas.scriptOffsets[text]; ++i) {
         bytes.append(GameCanvas.scriptBytes[i]).append(' ');
      }

      return bytes.toString();
   }
}
