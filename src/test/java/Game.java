import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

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

/**
 * Runs the game on MicroEmulator's headless device, as org.microemu.app.Headless sets it up.
 * Tests ask for one frame per call, as the game's thread does, and press keys between frames.
 * Each test class runs in a JVM of its own, since the game keeps its state in statics.
 */
final class Game {
   static MainMidlet midlet;
   static GameCanvas canvas;

   static void boot() {
      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent display = new NoUiDisplayComponent();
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

   /**
    * The canvas as MainMidlet.startApp makes it, driven by the tests instead of its thread. Its
    * frames are painted, as the thread asks for them, on the emulator's event thread.
    */
   static void start() {
      boot();
      canvas = new GameCanvas();
      midlet.display.setCurrent(canvas);
      awaitShown();
   }

   /** setCurrent takes effect on the emulator's event thread. */
   static void awaitShown() {
      while(!canvas.isShown()) {
         Thread.yield();
      }
   }

   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         canvas.repaint();
         canvas.serviceRepaints();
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
      until(29, 100);
      press(soundKey);
      until(32, 20);

      while(canvas.animFrame <= 63) {
         frames(1);
      }

      press(-5);
      assertEquals(5, GameCanvas.screenState);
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
      GameCanvas.smsView.keyPressed(-6);
      awaitShown();
      until(11, 20);
      assertEquals(stage, GameCanvas.stage);
   }
}
