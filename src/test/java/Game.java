import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game on MicroEmulator's headless device, as org.microemu.app.Headless sets it up.
 * Tests paint one frame per call, as the game's thread has them painted, and press keys between
 * frames.
 * Each test class runs in a JVM of its own, since the game keeps its state in statics.
 */
final class Game {
   static MainMidlet midlet;
   static GameCanvas canvas;
   static Image screen;
   private static boolean manual;
   private static final DisplayComponent display = new NoUiDisplayComponent() {
      public void repaintRequest(int x, int y, int width, int height) {
         // Tests that paint the frames themselves keep the emulator from painting beside them.
         if (!manual) {
            super.repaintRequest(x, y, width, height);
         }
      }
   };

   static void boot() {
      EmulatorContext context = new EmulatorContext() {
         private final InputMethod input = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return display;
         }

         public InputMethod getDeviceInputMethod() {
            return input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return fonts;
         }

         public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      midlet = new MainMidlet();
      MIDletBridge.setCurrentMIDlet(midlet);
   }

   /** The canvas as MainMidlet.startApp makes it, painted by the tests instead of its thread. */
   static void start() {
      manual = true;
      boot();
      canvas = new GameCanvas();
      screen = Image.createImage(240, 320);
      midlet.display.setCurrent(canvas);
      awaitShown(canvas);
   }

   /** setCurrent takes effect on the emulator's event thread. */
   static void awaitShown(Displayable displayable) {
      for(int i = 0; i < 5000 && !displayable.isShown(); ++i) {
         try {
            Thread.sleep(1);
         } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
         }
      }

      assertTrue(displayable.isShown());
   }

   /** The colour of a pixel on the screen, as 0xRRGGBB. */
   static int pixel(int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * Paints frames on the emulator's event thread, as the host does when the game's thread asks
    * for them, so that the show and hide events of setCurrent come between frames, never within.
    */
   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         final Throwable[] result = new Throwable[1];
         final boolean[] done = new boolean[1];
         midlet.display.callSerially(new Runnable() {
            public void run() {
               try {
                  // as on the host, a canvas that is not shown is not painted
                  if (canvas.isShown()) {
                     canvas.paint(screen.getGraphics());
                  }
               } catch (Throwable ex) {
                  result[0] = ex;
               }

               synchronized(done) {
                  done[0] = true;
                  done.notify();
               }
            }
         });

         synchronized(done) {
            while(!done[0]) {
               try {
                  done.wait();
               } catch (InterruptedException ex) {
                  throw new RuntimeException(ex);
               }
            }
         }

         if (result[0] != null) {
            throw new RuntimeException(result[0]);
         }
      }
   }

   /** A tap between two frames, then six frames, after which the same key counts again. */
   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      frames(1);
      canvas.keyReleased(keyCode);
      frames(6);
   }

   static void hold(int keyCode, int count) {
      canvas.keyPressed(keyCode);
      frames(count);
      canvas.keyReleased(keyCode);
   }

   static void until(int state, int maxFrames) {
      for(int i = 0; i < maxFrames && GameCanvas.screenState != state; ++i) {
         frames(1);
      }

      assertEquals(state, GameCanvas.screenState);
   }

   /** Boots to the main menu, answering the sound prompt with the given soft key. */
   static void toMenu(int soundKey) {
      start();
      menu(soundKey);
   }

   static void menu(int soundKey) {
      until(29, 100);
      press(soundKey);
      until(32, 20);

      while(canvas.animFrame <= 63) {
         frames(1);
      }

      press(-5);
      assertEquals(5, GameCanvas.screenState);
   }

   /** New game from the menu: the story, skipped, then stage 0 asks the billing stand-in. */
   static void newGame() {
      toMenu(-7);
      press(-5);
      assertEquals(3, GameCanvas.screenState);
      press(-7);
      assertEquals(33, GameCanvas.screenState);
      assertEquals(0, GameCanvas.stage);
   }

   /** Walks the hero right until it stands at x or the game leaves play (11). */
   static void walkTo(int x) {
      for(int i = 0; i < 1000 && GameCanvas.screenState == 11 && !GameCanvas.levelEnding && (Sprite.playerRef.posX >> 8) < x; ++i) {
         int at = Sprite.playerRef.posX >> 8;
         // over the pit and the wall
         if (at > 396 && at < 404 || at > 662 && at < 670) {
            press(-1);
         }

         // the device repeats a held key; entering play clears the keys held
         canvas.keyRepeated(-4);
         frames(1);
      }

      canvas.keyReleased(-4);
   }

   /** As walkTo, turning dialog pages, skipping scripts and waiting out pauses, as a player would. */
   static void cross(int x) {
      for(int i = 0; i < 50 && !GameCanvas.levelEnding && GameCanvas.screenState != 14 && (Sprite.playerRef.posX >> 8) < x; ++i) {
         walkTo(x);
         if (GameCanvas.screenState == 19) {
            press(-5);
         } else if (GameCanvas.screenState == 20) {
            press(-7);
         } else {
            frames(1);
         }
      }
   }

   /** Plays the stage to a game over, with no spare life and HP 10 at the pit, on to billing. */
   static void gameOver(int stage) {
      play(stage);
      cross(380);
      Sprite.playerRef.itemCount = 0;
      Sprite.playerHp = 10;
      hold(-4, 30);
      assertTrue(GameCanvas.levelEnding);
      assertEquals(5, Sprite.playerRef.state);
      until(33, 100);
      awaitShown(GameCanvas.smsView);
   }

   /** Into play of the stage, through the stage-select screen and the stand-in answering paid. */
   static void play(int stage) {
      toMenu(-7);
      SmsPlayer.paid = true;
      press(49);
      press(57);
      press(55);
      press(51);
      press(-2);
      press(-5);
      assertEquals(17, GameCanvas.screenState);

      for(int i = 0; i < stage; ++i) {
         press(-2);
      }

      press(-5);
      assertEquals(33, GameCanvas.screenState);
      awaitShown(GameCanvas.smsView);
      GameCanvas.smsView.keyPressed(-6);
      awaitShown(canvas);
      until(11, 20);
      assertEquals(stage, GameCanvas.stage);
      // the hero spawns on the first frame of play
      frames(1);
   }
}
