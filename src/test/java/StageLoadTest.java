/*
 * Loads each of the seven stages in turn and checks the map, the hero's starting values and some
 * screen pixels. Stage 0 comes from Game.play; each later stage is reached by leaving through
 * pause entry 4 to the main menu and choosing it in the stage list.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StageLoadTest {
   @Test
   public void everyStageLoadsIntoPlayWithItsMapHeroAndHud() {
      Game.play(0);

      for(int stage = 0; stage < 7; ++stage) {
         if (stage > 0) {
            // pause menu, main menu, confirmed; then the stage list, now that the game is paid
            Game.press(-6);

            while(GameCanvas.menuIndex != 4) {
               Game.press(-2);
            }

            Game.press(-6);
            Game.press(-6);
            assertEquals(5, GameCanvas.screenState);
            // The menu comes back on entry 1, the stage list, whose index starts at stage 0.
            assertEquals(1, GameCanvas.menuIndex);
            Game.press(-5);

            for(int i = 0; i < stage; ++i) {
               Game.press(-2);
            }

            Game.press(-5);
            Game.until(11, 20);
         }

         Game.frames(3);
         assertEquals(stage, GameCanvas.stage);
         assertEquals(3, GameCanvas.tileMap.length);
         assertTrue(GameCanvas.mapWidth >= 14 && GameCanvas.mapHeight >= 16);
         assertNotNull(GameCanvas.tileImages[1]);
         assertEquals(0, Sprite.playerRef.kind);
         assertEquals(Sprite.playerRef, GameCanvas.focusSprite);
         assertEquals(100, Sprite.playerHp);
         // Each stage starts the hero with 100 HP and itemCount 2, the lives count that LivesTest
         // sees drop to 1.
         assertEquals(2, Sprite.playerRef.itemCount);
         // on screen: the hero's sheet, the lives pips and the HP digits
         assertEquals(0xdc3c3c, Game.pixel((Sprite.playerRef.posX >> 8) - GameCanvas.cameraX, (Sprite.playerRef.posY >> 8) - GameCanvas.cameraY - 20));
         assertEquals(0x1e285a, Game.pixel(97, 295));
         assertEquals(0x1e285a, Game.pixel(112, 295));
         assertEquals(0xffffff, Game.pixel(198, 302));
      }
   }
}
