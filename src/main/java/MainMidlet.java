import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the host calls. It makes the one GameCanvas on the first start and runs its
 * loop on a thread of its own.
 */
public final class MainMidlet extends MIDlet {
   public static MainMidlet app;
   public Display display;
   private GameCanvas canvas;

   public MainMidlet() {
      app = this;
      display = Display.getDisplay(this);
   }

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
         display.setCurrent(canvas);
         new Thread(canvas).start();
      }

   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
