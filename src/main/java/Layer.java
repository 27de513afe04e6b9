import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor: a table of frames cut from one sheet, with one sheet per palette. The sheets are
 * kept as PNG bytes and turned into Images only for the palettes that loadRange asks for.
 */
public final class Layer {
   // Added to every drawn y, for callers that move the Graphics translation away while drawing.
   public static int translateY;
   private short[] frames;
   private byte[][] sheets;
   private Image[] images;
   private int palette;

   public void loadFile(String path) {
      try {
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
         int count = stream.readUnsignedShort();
         frames = new short[count * 6];

         for(int i = 0; i < frames.length; ++i) {
            frames[i] = stream.readShort();
         }

         sheets = new byte[stream.readUnsignedByte()][];
         images = new Image[sheets.length];

         for(int i = 0; i < sheets.length; ++i) {
            sheets[i] = new byte[stream.readUnsignedShort()];
            stream.readFully(sheets[i]);
         }

         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public void loadRange(int first, int last) {
      for(int i = first; i <= last && i < sheets.length; ++i) {
         if (images[i] == null) {
            images[i] = Image.createImage(sheets[i], 0, sheets[i].length);
         }
      }

   }

   public void release() {
      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }

   }

   public void dispose() {
      frames = null;
      sheets = null;
      images = null;
   }

   public void setPalette(int palette) {
      this.palette = palette;
   }

   public void drawTo(Graphics graphics, int frame, int x, int y, int transform) {
      // A palette whose sheet is not loaded draws nothing.
      drawFrame(graphics, images[palette], frames, frame, x, y + translateY, transform);
   }

   /**
    * Frame f is the rectangle frames[f * 6 .. f * 6 + 3] of the sheet, and its top left lies at
    * (ox, oy) = frames[f * 6 + 4 .. f * 6 + 5] from the drawing point. Transform 2 mirrors it
    * about the drawing point, so its top left is then at x - ox - width.
    */
   static void drawFrame(Graphics graphics, Image sheet, short[] frames, int frame, int x, int y, int transform) {
      if (sheet == null) {
         return;
      }

      int i = frame * 6;
      int width = frames[i + 2];
      int left = (transform & 2) != 0 ? x - frames[i + 4] - width : x + frames[i + 4];
      graphics.drawRegion(sheet, frames[i], frames[i + 1], width, frames[i + 3], transform, left, y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
   }
}
