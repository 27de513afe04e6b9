import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BootTest {
   @Test
   public void startsThroughLogoTitlePromptLoadingAndOpeningToTheMenu() throws Exception {
      Game.boot();
      Game.midlet.startApp();
      // setCurrent takes effect on the emulator's event thread
      for(int i = 0; i < 200 && Game.midlet.display.getCurrent() == null; ++i) {
         Thread.sleep(10);
      }

      GameCanvas canvas = (GameCanvas)Game.midlet.display.getCurrent();
      assertNotNull(canvas);
      Game.canvas = canvas;
      waitFor(29);
      assertEquals(25, GameCanvas.dialogId);
      assertEquals(1, GameCanvas.prevScreenState);
      key(-6);
      waitFor(32);
      assertTrue(GameCanvas.soundOn);
      assertEquals(2, GameCanvas.prevScreenState);
      assertNotNull(GameCanvas.actors[0]);
      assertNotNull(GameCanvas.interfaceImage);

      for(int i = 0; i < 500 && canvas.animFrame <= 63; ++i) {
         Thread.sleep(20);
      }

      key(-5);
      waitFor(5);
      assertNotNull(GameCanvas.menuBackground);
      assertNotNull(GameCanvas.arrowImage);
      assertEquals(5, GameCanvas.currentTrack);
   }

   /** A key as the emulator's device delivers it, on the event thread that also paints. */
   private static void key(int keyCode) {
      DisplayAccess access = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
      access.keyPressed(keyCode);
      access.keyReleased(keyCode);
   }

   private static void waitFor(int state) throws InterruptedException {
      for(int i = 0; i < 400 && GameCanvas.screenState != state; ++i) {
         Thread.sleep(25);
      }

      assertEquals(state, GameCanvas.screenState);

      // the state's entry actions are done once one of its frames has been painted
      for(int i = 0; i < 500 && GameCanvas.stateTimer == 0; ++i) {
         Thread.sleep(10);
      }
   }
}
