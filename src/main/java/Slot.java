import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A sprite type read from one record of "/a". It draws either through an actor (layer) or
 * from frames cut out of one of GameCanvas's images (mainImage), and holds the params and the
 * animations, one frame list per state, that Sprite plays.
 */
public final class Slot {
   public Layer layer;
   public Image mainImage;
   private byte actor;
   private byte image;
   public byte[] params = new byte[12];
   private short[] frames;
   public byte[][] animations = new byte[256][];

   public void read(DataInputStream stream) throws IOException {
      actor = stream.readByte();
      image = stream.readByte();
      stream.readFully(params);
      frames = new short[stream.readUnsignedByte() * 6];

      for(int i = 0; i < frames.length; ++i) {
         frames[i] = stream.readShort();
      }

      for(int count = stream.readUnsignedByte(); count > 0; --count) {
         int state = stream.readUnsignedByte();
         animations[state] = new byte[stream.readUnsignedByte()];
         stream.readFully(animations[state]);
      }

   }

   public void load() {
      // The images are looked up again after every level load, since unloadLevel drops them.
      if (actor >= 0) {
         layer = GameCanvas.actors[actor];
         return;
      }

      switch(image) {
      case 0:
         mainImage = GameCanvas.itemImage;
         break;
      case 1:
         mainImage = GameCanvas.interfaceImage;
         break;
      case 2:
         mainImage = GameCanvas.shadowImage;
         break;
      case 3:
         mainImage = GameCanvas.coverImage;
         break;
      case 4:
         mainImage = GameCanvas.ringImage;
         break;
      case 5:
         mainImage = GameCanvas.helpImage;
         break;
      case 6:
         mainImage = GameCanvas.sandImage;
         break;
      case 7:
         mainImage = GameCanvas.shelfImage;
         break;
      case 8:
         mainImage = GameCanvas.miscImage;
         break;
      case 9:
         mainImage = GameCanvas.backActorImage;
         break;
      case 10:
         mainImage = GameCanvas.treeImage;
         break;
      case 11:
         mainImage = GameCanvas.snowImage;
         break;
      default:
         break;
      }

   }

   public void draw(int frame, int x, int y, boolean flipX, boolean flipY) {
      // The map view is 240 by 280. drawMap leaves the clip on the last piece of the wrapped
      // tile buffer it copied, and the HUD and message box are translated to their own top.
      GameCanvas.screenGraphics.setClip(0, 0, 240, 280);
      if (layer != null) {
         layer.drawTo(GameCanvas.screenGraphics, frame, x, y, flipX ? 2 : 0);
      } else {
         Layer.drawFrame(GameCanvas.screenGraphics, mainImage, frames, frame, x, y, flipX ? 2 : 0);
      }

   }
}
