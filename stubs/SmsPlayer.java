import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the game's SMS billing component, which is not part of this build. It sends no
 * SMS and reads no file: it shows that no purchase is made and answers unpaid on either soft key
 * (canvas.resume()). The paid answer, canvas.pause(), is given only when test code sets paid.
 */
public final class SmsPlayer extends Canvas {
   // Set by tests alone.
   static boolean paid;
   private final MIDlet midlet;
   private final GameCanvas canvas;
   private final int leftSoftKey;
   private final int rightSoftKey;

   public SmsPlayer(MIDlet midlet, GameCanvas canvas, int leftSoftKey, int rightSoftKey, int width, int height) {
      this.midlet = midlet;
      this.canvas = canvas;
      this.leftSoftKey = leftSoftKey;
      this.rightSoftKey = rightSoftKey;
      this.setFullScreenMode(true);
   }

   public void play(String file, int index) {
      Display.getDisplay(midlet).setCurrent(this);
   }

   protected void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(16777215);
      graphics.drawString("此版本不发送短信", getWidth() / 2, 120, 17);
      graphics.drawString("未购买", getWidth() / 2, 145, 17);
      graphics.drawString("返回", getWidth(), getHeight(), 40);
   }

   protected void keyPressed(int keyCode) {
      if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
         if (paid) {
            canvas.pause();
         } else {
            canvas.resume();
         }
      }

   }
}
