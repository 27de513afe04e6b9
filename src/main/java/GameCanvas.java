/*
 * Runs a full-screen game whose paint method is a per-frame state machine: run repaints and sleeps
 * in a loop, and each paint turns key events into edge masks, handles screenState, then advances
 * stateTimer if the state stayed the same. setScreenState makes most transitions, zeroing
 * stateTimer and loading or freeing what the new state needs. A level loads one step per frame in
 * state 10. State 11 then scrolls a tile map through a wrapping offscreen buffer, spawns pooled
 * sprites from level records and draws them by depth above a HUD. Nearly all state is static and
 * shared with Sprite, Layer and Slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so a thread can drive the frame loop in run. The constructor stores itself
 * in instance so that static code in setScreenState can hand it to SmsPlayer.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Back (index 0) and front (index 1) tile sheets of 18-pixel tiles for the current stage.
    * loadTiles fills them and releaseTiles drops them together with the map.
    */
   public static Image[] tileImages;
   /**
    * Tiles per row in each sheet, the sheet width divided by 18. drawTiles uses it to turn a tile
    * number into a source column and row.
    */
   public static byte[] tilesPerRow = new byte[2];
   /**
    * Three layers of mapWidth * mapHeight bytes in row-major order. Layers 0 and 1 are drawn, and
    * layer 2 is the one tileAt, scanColumn and markTiles read and write.
    */
   public static byte[][] tileMap;
   /**
    * Map size in tiles. loadMap reads a size for each layer and keeps the last one, so all three
    * layers are indexed with that size.
    */
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Level index. It picks the map file p<stage>.bin, the entry of /c that loadLevel reads, the
    * tile sheets, the monster slots and the music.
    */
   public static int stage;
   /**
    * The stage's entry from /c: a two-byte record count, then records that each begin with a
    * two-byte length. Byte 4 of each record holds its spawn flags, and removeSprite can save a
    * sprite's state back into its record.
    */
   public static byte[] levelData;
   /**
    * A second copy of levelData, made only when stage is 7.
    */
   public static byte[] levelCopy;
   /**
    * Start offset of each record in levelData, indexed by record number, which is also the sprite
    * slot number.
    */
   public static int[] levelOffsets;
   public static boolean soundOn;
   /**
    * menuIndex is the highlighted item in whichever menu is shown. lastMenuIndex keeps the main
    * menu's choice and savedMenuIndex the pause menu's, and each is restored when that menu is
    * entered again.
    */
   public static int menuIndex;
   public static int lastMenuIndex;
   public static int savedMenuIndex;
   private static int smsIndex;
   /**
    * Shared counter with several uses: the percent shown by the loading bar, the height in
    * 13-pixel steps of the black bands at level end and during scripts, and the portrait frame
    * picked by drawMessage.
    */
   public static int loadProgress;
   /**
    * Progress kept in record store TS as two bytes. bestStage limits the stage-select list, and
    * pause sets recordFlag to 1 when it returns to state 10.
    */
   public static int bestStage;
   public static int recordFlag;
   /**
    * How many entries of keyMasks have been pressed in order on the main menu; any other key sets
    * it back to 0.
    */
   public static int cheatIndex;
   /**
    * Masks of the keys 1, 9, 7 and 3 as keyToMask maps them. Pressing them in that order on the
    * main menu sets bestStage to 7.
    */
   public static final int[] keyMasks = new int[]{32, 8192, 2048, 128};
   /**
    * Ring buffer of drawn map tiles that drawMap copies from, wrapping at its edges.
    */
   public static Image offscreenImage;
   public static int bufferWidth;
   public static int bufferHeight;
   public static Graphics offscreenGraphics;
   public static Image[] uiImages = new Image[5];
   public static Image[][] tileGrid = new Image[26][2];
   public static Sprite playerSprite;
   public static Sprite hudSprite;
   /**
    * Pool indices of the live sprites, sorted by depth before each draw pass.
    */
   public static byte[] drawOrder;
   /**
    * The SmsPlayer started for the opening and at level end; each start replaces the earlier one
    * and passes this canvas to it.
    */
   public static SmsPlayer smsView;
   /**
    * screenState selects what paint does each frame. prevScreenState is the state that help,
    * dialogs and the pause menu return to.
    */
   public static int screenState;
   public static int prevScreenState;
   /**
    * stateTimer counts frames since the last setScreenState, which sets it to 0. savedTimer holds
    * it while the game sits in the pause menu.
    */
   public static int stateTimer;
   public static int savedTimer;
   public static Graphics screenGraphics;
   /**
    * When true, state 20 calls runScript again and again within one frame until the script ends.
    */
   public static boolean scriptRunning;
   public int animFrame = 0;
   /**
    * Copied into Sprite.heroIndex when a level loads. drawMessage also uses it to choose
    * portraits.
    */
   public static byte difficulty;
   /**
    * Text shown by state 29. The same id decides what the confirm key does there.
    */
   public static int dialogId;
   /**
    * Small system font set at the start of each paint. Its height plus 2 spaces the story lines.
    */
   private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static boolean levelEnding;
   public static Image logoImage;
   /**
    * The 103 strings that loadStrings reads in order from /st. drawText indexes it by text id.
    */
   public static String[] stringTable = new String[103];
   /**
    * Dialog paging in state 19: textPos is where the current line starts and textEnd is where the
    * last drawn line stopped.
    */
   private static int textPos;
   private static int textEnd;
   /**
    * Resource paths for actors 0 to 8. loadActor uses the id as the index into both this array and
    * actors.
    */
   public static final String[] actorPaths = new String[]{"/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider", "/font_s", "/font_b"};
   /**
    * Actors 0-2 stay loaded between levels and 3-6 are disposed by unloadLevel. Actor 7 draws the
    * HUD digits and carries the palette that selectPalette sets.
    */
   public static Layer[] actors = new Layer[11];
   /**
    * Records from /a. loadSprites fills indices 0, 1, 3, 7, 8, 9, 17, 22, 25, 26, 27 and 29, which
    * unloadLevel keeps, and loadMonsters adds the stage-specific ones.
    */
   public static Slot[] slots;
   /**
    * scriptOffsets[i] is the end offset of text i in scriptBytes, so text i spans from
    * scriptOffsets[i - 1] to scriptOffsets[i].
    */
   public static short[] scriptOffsets;
   public static byte[] scriptBytes;
   public static Image miscImage;
   public static Image itemImage;
   public static Image interfaceImage;
   public static Image shadowImage;
   public static Image treeImage;
   public static Image coverImage;
   public static Image sandImage;
   public static Image snowImage;
   public static Image ringImage;
   public static Image helpImage;
   public static Image backActorImage;
   public static Image spareImage;
   public static Image shelfImage;
   /**
    * Frame loop flag. Once it is false, run leaves its loop and destroys the MIDlet.
    */
   public static boolean running = true;
   public static long frameStartTime;
   public static String[] storyLines;
   public static Image storyImage;
   /**
    * Input masks: keyHeld follows the key callbacks, keyPrev is keyHeld as of the last paint, and
    * keyPressedNow holds the bits newly pressed for this paint. keyPressedFrame and keyReleasedNow
    * latch the last press and release between paints.
    */
   public static int keyHeld;
   public static int keyPrev;
   public static int keyPressedNow;
   public static int keyPressedFrame;
   public static int keyReleasedNow;
   private static int lastInputMask;
   private static int inputRepeatCounter;
   /**
    * Index read by openLevelStream: resourceCount entries of four big-endian bytes, each the end
    * offset of an entry in the data that follows. closeStream clears it.
    */
   public static byte[] resourceIndex;
   public static int resourceCount;
   private static GameCanvas instance;
   /**
    * Main menu art. It is loaded on entering state 5 and dropped by the states the menu opens.
    */
   public static Image[] menuImages = new Image[3];
   public static Image menuBackground;
   public static Image arrowImage;
   public static Sprite messageSprite;
   public static Sprite itemSprite;
   /**
    * Set when the HUD must be fully redrawn; drawHud clears it.
    */
   public static boolean dirty;
   /**
    * One-shot request for drawHud to show portrait 34 + heroIndex.
    */
   public static boolean showStoryLine;
   /**
    * Drives the dialog panel: it counts up while Sprite.dialogSprite.phase is 2 or less and counts
    * down in phase 4.
    */
   public static int slideTimer;
   /**
    * In the dialog, -1 means the next text and -2 the next page of the same text. Other screens
    * set both to 0.
    */
   public static int scrollPos;
   public static int scrollTarget;
   /**
    * Forces drawMessage to redraw the scene and the panel. setScreenState and showNotify set it.
    */
   public static boolean textDirty;
   public static Image loadingFrame1;
   public static Image loadingFrame2;
   /**
    * Top-left of the view in map pixels. The view is 240 x 280 because the bottom 40 rows of the
    * 320-pixel screen hold the HUD.
    */
   public static int cameraX;
   public static int cameraY;
   public static int spareX;
   public static int spareY;
   /**
    * Sprite the camera follows. With null the camera aims at the map's top-left, and canSpawn then
    * spawns only records whose bit 4 is set.
    */
   public static Sprite focusSprite;
   /**
    * Largest camera position: the map size in pixels minus the view size.
    */
   public static int maxX;
   public static int maxY;
   /**
    * autoPan moves the camera right by scrollSpeed each frame instead of following the focus
    * sprite. cameraFrozen stops camera updates, and lockCameraX centres the focus sprite
    * horizontally.
    */
   public static boolean autoPan;
   public static boolean cameraFrozen;
   public static boolean lockCameraX;
   public static int scrollSpeed;
   public static int baseScrollSpeed;
   /**
    * Largest distance the camera may move on each axis in one frame.
    */
   public static int cameraMargin;
   /**
    * Four shorts per level record (left, top, right and bottom in map pixels), read from record
    * bytes 10 to 17. canSpawn tests them against the view.
    */
   public static short[] hitBoxes;
   /**
    * Fixed pool of 50 sprites. The first activeSpriteCount are live, and a removal swaps the last
    * live one into the gap.
    */
   public static Sprite[] spritePool;
   /**
    * Number of records in levelData, read from its first two bytes.
    */
   public static int levelCount;
   public static short[] spriteSlots;
   public static short activeSpriteCount;
   /**
    * Set by removeSprite when it moved another sprite into the pool index it just freed.
    */
   public static boolean spriteRemoved;
   /**
    * Shared result buffer of scanColumn. The height passed there must be at most 9, and each call
    * overwrites the last result.
    */
   public static byte[] scanBuffer;
   /**
    * Progress of wrapStoryLines through storyText.
    */
   public int wrapStart = 0;
   public int wrapEnd = 0;
   public Vector wrappedLines = new Vector();
   public static String storyText;
   public static boolean storyWrapped;
   /**
    * Two bytes stored as record 1: bestStage, then recordFlag.
    */
   public static byte[] recordBuffer;
   /**
    * At most one Player exists at a time. currentTrack is the track it was made for, or -1 when
    * there is none.
    */
   public static Player musicPlayer;
   /**
    * Tracks 0 to 10 buffered from /sound.bin, so each can be rewound with reset and handed to a
    * new Player.
    */
   public static ByteArrayInputStream[] musicStreams;
   public static int currentTrack;
   public static int lastMidiTrack;
   public static int lastWavTrack;
   /**
    * State and previous state saved by hideNotify, so the pause menu can return to them.
    */
   public static int pausedState;
   public static int pausedPrevState;
   /**
    * Sprite whose index selects the track that runScript plays, scriptTracks[index - 1].
    */
   public static Sprite scriptSprite;
   private static short scriptTrackCount;
   private static byte[][] scriptTracks;
   private static byte[] currentScript;
   /**
    * Number of 8-byte commands at the start of the current track that are already finished.
    */
   private static int scriptIndex;
   /**
    * Camera pan set by a script command: the target in pixels, the per-frame step and the frames
    * left.
    */
   public static int panTargetX;
   public static int panTargetY;
   public static int panStepX;
   public static int panStepY;
   public static int panSteps;
   /**
    * Tile range, inclusive, currently held in the offscreen buffer, so drawMap only draws tiles
    * that newly come into view.
    */
   private static int drawX0;
   private static int drawY0;
   private static int drawX1;
   private static int drawY1;
   /**
    * Forces drawMap to redraw the whole visible range, as on the first frame after a level load.
    */
   public static boolean needRedraw;

   /**
    * Builds the sprite pool and the offscreen buffer, then loads the title images. initTileTable
    * must follow loadImages because it copies uiImages entries. The string table is read last.
    */
   public GameCanvas() {
      System.out.println("game构造方法");
      this.setFullScreenMode(true);
      spriteSlots = new short[280];
      instance = this;
      spritePool = new Sprite[50];
      drawOrder = new byte[50];

      for(int i = 0; i < 50; ++i) {
         spritePool[i] = new Sprite();
      }

      messageSprite = new Sprite();
      itemSprite = new Sprite();
      playerSprite = new Sprite();
      hudSprite = new Sprite();
      // 270 = 15 * 18 and 306 = 17 * 18. A 240-pixel view can touch at most 15 tile columns and a
      // 280-pixel view at most 17 rows, so each visible tile has its own place in the buffer.
      bufferWidth = 270;
      bufferHeight = 306;
      offscreenImage = Image.createImage(bufferWidth, bufferHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      loadImages();
      initTileTable();
      this.loadStrings();
   }

   /**
    * Row r is used for frames r and r + 26 of drawTitle. Entry [0] is drawn at the top left and
    * [1] is bottom-centred, with a null [1] meaning a white screen. This must run after
    * loadImages.
    */
   private static void initTileTable() {
      tileGrid[0][0] = null;
      tileGrid[0][1] = uiImages[3];
      tileGrid[1][0] = null;
      tileGrid[1][1] = uiImages[3];
      tileGrid[2][0] = null;
      tileGrid[2][1] = uiImages[3];
      tileGrid[3][0] = null;
      tileGrid[3][1] = uiImages[3];
      tileGrid[4][0] = null;
      tileGrid[4][1] = uiImages[3];
      tileGrid[5][0] = uiImages[1];
      tileGrid[5][1] = uiImages[2];
      tileGrid[6][0] = null;
      tileGrid[6][1] = null;
      tileGrid[7][0] = uiImages[1];
      tileGrid[7][1] = uiImages[2];
      tileGrid[8][0] = null;
      tileGrid[8][1] = uiImages[2];
      tileGrid[9][0] = null;
      tileGrid[9][1] = uiImages[3];
      tileGrid[10][0] = null;
      tileGrid[10][1] = uiImages[3];
      tileGrid[11][0] = null;
      tileGrid[11][1] = uiImages[3];
      tileGrid[12][0] = null;
      tileGrid[12][1] = uiImages[3];
      tileGrid[13][0] = uiImages[1];
      tileGrid[13][1] = uiImages[2];
      tileGrid[14][0] = null;
      tileGrid[14][1] = uiImages[2];
      tileGrid[15][0] = null;
      tileGrid[15][1] = null;
      tileGrid[16][0] = uiImages[1];
      tileGrid[16][1] = uiImages[2];
      tileGrid[17][0] = null;
      tileGrid[17][1] = uiImages[2];
      tileGrid[18][0] = uiImages[1];
      tileGrid[18][1] = uiImages[2];
      tileGrid[19][0] = null;
      tileGrid[19][1] = uiImages[2];
      tileGrid[20][0] = uiImages[1];
      tileGrid[20][1] = uiImages[2];
      tileGrid[21][0] = null;
      tileGrid[21][1] = uiImages[2];
      tileGrid[22][0] = uiImages[1];
      tileGrid[22][1] = uiImages[2];
      tileGrid[23][0] = null;
      tileGrid[23][1] = uiImages[2];
      tileGrid[24][0] = null;
      tileGrid[24][1] = uiImages[2];
      tileGrid[25][0] = null;
      tileGrid[25][1] = uiImages[2];
   }

   /**
    * Loads 1.png to 5.png into uiImages[0] to [4]; a missing file leaves null in its place.
    */
   private static void loadImages() {
      for(int i = 0; i < uiImages.length; ++i) {
         uiImages[i] = loadImage(i + 1 + ".png");
      }

   }

   /**
    * Names are taken from the resource root. On IOException it prints the name and returns null,
    * so callers get null for an image that failed to load.
    */
   private static Image loadImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (IOException ex) {
         System.out.println(name + "读取失败");
         return null;
      }
   }

   /**
    * Reads exactly stringTable.length strings with readUTF, each a two-byte length followed by
    * modified UTF-8. If the stream ends early, the exception is printed and the later entries stay
    * null. The finally block closes the stream in both cases.
    */
   private void loadStrings() {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/st"));

      try {
         try {
            for(int i = 0; i < stringTable.length; ++i) {
               stringTable[i] = stream.readUTF();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      } finally {
         try {
            stream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Draws text id with the clip reset to the full 240 x 320 screen. The ids listed in the cases
    * get fixed layouts. Any other id goes through the '^' splitter below, with the color set to
    * white.
    */
   private static void drawText(int id, int x, int y, int anchor) {
      String text = stringTable[id];
      screenGraphics.setClip(0, 0, 240, 320);
      switch(id) {
      case 4:
         // For id 4 the x argument is a stage index, not a position. drawMenuItem passes item 2,
         // and the line then reads the text followed by 3, centred at x 120.
         screenGraphics.drawString(text + " " + (x + 1), 120, y, anchor);
         break;
      case 17:
      case 19:
      case 20:
      case 21:
      case 22:
      case 95:
      case 96:
      case 97:
      case 98:
      case 99:
      case 100:
         screenGraphics.drawString(text, x, y, anchor);
         break;
      case 33:
         screenGraphics.drawString(text, x, y, anchor);
         // Id 33 also draws texts 32, 31 and 30 at fixed x 172, 117 and 62 on row 170.
         screenGraphics.drawString(stringTable[id - 1], 172, 170, anchor);
         screenGraphics.drawString(stringTable[id - 2], 117, 170, anchor);
         screenGraphics.drawString(stringTable[id - 3], 62, 170, anchor);
         break;
      case 92:
         screenGraphics.setColor(16777215);
         // Texts 92 and 93 slide in from opposite edges at 6 pixels per frame and meet at x 120.
         // At stateTimer 10 they sit at 60 and 180, and from frame 20 on both are centred.
         screenGraphics.drawString(text, Math.min(120, stateTimer * 6), 137, anchor);
         screenGraphics.drawString(stringTable[93], Math.max(120, 240 - stateTimer * 6), 166, anchor);
         break;
      case 94:
         screenGraphics.setColor(16777215);
         // Only characters 0-1 and 4-5 of text 94 are drawn, one pair per row, so the text needs
         // at least six characters.
         screenGraphics.drawString(text.substring(0, 2), 120, 125, Graphics.TOP | Graphics.HCENTER);
         screenGraphics.drawString(text.substring(4, 6), 120, 150, Graphics.TOP | Graphics.HCENTER);
         break;
      case 101:
      case 102:
         // Ids 101 and 102 are drawn with text 97 in front of them.
         screenGraphics.drawString(stringTable[97] + text, x, y, anchor);
         break;
      // Example: "AB^CD" at y 100 draws AB at row 100 with the given anchor, then CD at row 118.
      default:
         // '^' marks a line break inside the text
         screenGraphics.setColor(16777215);
         // The default case reads charAt(0) before it tests the length, so the text must not be
         // empty. Each '^' starts a new line 18 pixels lower. The last line always uses TOP |
         // HCENTER.
         int length = text.length();
         int index = 0;
         int lineStart = 0;

         do {
            if (text.charAt(index) == '^') {
               screenGraphics.drawString(text.substring(lineStart, index), x, y, anchor);
               y += 18;
               lineStart = index + 1;
            }

            if (index == length - 1) {
               screenGraphics.drawString(text.substring(lineStart, index + 1), x, y, Graphics.TOP | Graphics.HCENTER);
            }
         } while(++index < length);
      }

   }

   /**
    * Shows text id on the confirm screen, state 29. In paint the same id decides what accepting
    * does.
    */
   private static void showDialog(int id) {
      dialogId = id;
      setScreenState(29);
   }

   /**
    * Frees the current level before the next one or the menu. Actors 0-2 are only released, and
    * actors 7 and 8 are left alone because the loop stops at 6. Every slot loses its images and
    * layer. Only the slots that loadSprites reads survive as objects; the rest become null, so
    * loadMonsters can fill them for the next stage.
    */
   private static void unloadLevel() {
      hitBoxes = null;
      levelOffsets = null;
      focusSprite = null;
      scriptRunning = false;
      Sprite.lastItem = 0;
      Sprite.playerRef = null;
      scriptSprite = null;
      currentScript = null;

      for(int i = 0; i < 7; ++i) {
         if (actors[i] != null) {
            if (i > 2) {
               actors[i].dispose();
               actors[i] = null;
            } else {
               actors[i].release();
            }
         }
      }

      sandImage = null;
      shelfImage = null;
      miscImage = null;
      snowImage = null;
      backActorImage = null;
      spareImage = null;
      treeImage = null;
      levelData = null;
      levelCopy = null;
      System.gc();

      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] != null) {
            slots[i].mainImage = null;
            slots[i].layer = null;
         }

         if (i != 0 && i != 1 && i != 3 && i != 7 && i != 8 && i != 9 && i != 29 && i != 17 && i != 22 && i != 25 && i != 26 && i != 27) {
            slots[i] = null;
         }
      }

      releaseTiles();
      System.gc();
   }

   private static void updateLoading() {
      System.gc();
      // Level loading does one step per frame in a fixed order. unloadLevel runs before anything
      // loads, and loadMap runs before loadTiles and initGame because initScroll uses the map
      // size. loadLevel must come before loadEntries, and loadMonsters after loadSprites has filled
      // the kept slots.
      if (stateTimer == 0) {
         clearSprites();
         unloadLevel();
         loadProgress = 5;
      }

      if (stateTimer == 1) {
         loadMap();
         loadProgress = 20;
      }

      if (stateTimer == 2) {
         loadMonsters();
         loadBackground();
         loadProgress = 50;
      }

      if (stateTimer == 3) {
         loadTiles();
         loadProgress = 60;
      }

      if (stateTimer == 4) {
         loadLevel();
         loadProgress = 75;
      }

      if (stateTimer == 5) {
         loadEntries();
         loadProgress = 85;
      }

      if (stateTimer == 6) {
         initGame();
         loadScriptTracks();
         loadProgress = 100;
         // Music by stage: stages 0-2 play track 7, stages 3-5 track 8, and 6 and above track 9.
         if (stage < 3) {
            playMusic(7);
         } else if (stage < 6) {
            playMusic(8);
         } else {
            playMusic(9);
         }

         // setScreenState zeroes stateTimer, and paint skips its own increment because the state
         // changed, so state 11 starts at 0.
         setScreenState(11);
      }

      drawBackdrop();
      drawLoadingBar();
      // One title text per stage, starting at id 83: stage 2 shows text 85.
      drawText(83 + stage, 120, 80, Graphics.TOP | Graphics.HCENTER);
      System.gc();
   }

   /**
    * Creates and loads actor id only once; later calls keep the existing layer. unloadLevel has to
    * set an entry to null for it to be loaded again.
    */
   private static void loadActor(byte id) {
      if (actors[id] == null) {
         actors[id] = new Layer();
         actors[id].loadFile(actorPaths[id]);
      }

   }

   /**
    * Reads p<stage>.bin: one skipped byte, then for each of three layers a width and height as
    * unsigned shorts, two skipped bytes and width * height tile bytes. Any exception is swallowed,
    * leaving tileMap partly filled.
    */
   private static void loadMap() {
      try {
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/p" + stage + ".bin"));
         stream.readByte();
         tileMap = new byte[3][];

         for(int layer = 0; layer < 3; ++layer) {
            mapWidth = stream.readUnsignedShort();
            mapHeight = stream.readUnsignedShort();
            stream.readByte();
            stream.readByte();
            tileMap[layer] = new byte[mapWidth * mapHeight];
            stream.readFully(tileMap[layer], 0, mapWidth * mapHeight);
         }

         stream.close();
      } catch (Exception ex) {
      }

   }

   /**
    * /a starts with an unsigned short record count, and each record has an unsigned short size
    * followed by its bytes. Records outside the kept set are skipped by size, so Slot.read has to
    * consume exactly size bytes for the later records to line up.
    */
   private static void loadSprites() {
      try {
         DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
         int count = stream.readUnsignedShort();
         slots = new Slot[count];

         for(int i = 0; i < count; ++i) {
            int size = stream.readUnsignedShort();
            if (i != 0 && i != 1 && i != 3 && i != 7 && i != 8 && i != 9 && i != 29 && i != 17 && i != 22 && i != 25 && i != 26 && i != 27) {
               stream.skip(size);
            } else {
               Slot slot = new Slot();
               slots[i] = slot;
               slot.read(stream);
            }
         }

         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Reads /a again and fills only the slots that are still null, from a set that depends on the
    * stage: 11 indices for stages below 4, four for stages 4 to 6, and 5 and 16 after that. It
    * relies on loadSprites having already sized slots in state 1.
    */
   private static void loadMonsters() {
      try {
         DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
         int count = stream.readUnsignedShort();

         for(int i = 0; i < count; ++i) {
            int size = stream.readUnsignedShort();
            if (stage < 4) {
               if (slots[i] != null || i != 6 && i != 20 && i != 13 && i != 23 && i != 12 && i != 2 && i != 21 && i != 10 && i != 11 && i != 18 && i != 24) {
                  stream.skip(size);
               } else {
                  Slot slot = new Slot();
                  slots[i] = slot;
                  slot.read(stream);
               }
            } else if (stage < 7) {
               if (slots[i] != null || i != 4 && i != 14 && i != 6 && i != 2) {
                  stream.skip(size);
               } else {
                  Slot slot = new Slot();
                  slots[i] = slot;
                  slot.read(stream);
               }
            } else if (slots[i] == null && (i == 5 || i == 16)) {
               Slot slot = new Slot();
               slots[i] = slot;
               slot.read(stream);
            } else {
               stream.skip(size);
            }
         }

         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * /s layout: two skipped bytes, one more skipped byte, an unsigned count byte, count big-endian
    * shorts of end offsets, then scriptOffsets[count - 1] text bytes. Exceptions are swallowed,
    * which can leave scriptBytes null or partly read.
    */
   private static void loadScript() {
      try {
         DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
         stream.skip(2L);
         stream.readByte();
         int count = stream.readByte() & 255;
         scriptOffsets = new short[count];

         for(int i = 0; i < count; ++i) {
            scriptOffsets[i] = stream.readShort();
         }

         scriptBytes = new byte[scriptOffsets[count - 1]];
         stream.readFully(scriptBytes);
         stream.close();
         short firstEnd = scriptOffsets[0];

         // a -3 marker is replaced by the MIDlet version digits written just before it
         for(int i = 0; i < firstEnd; ++i) {
            if (scriptBytes[i] == -3) {
               String version = MainMidlet.app.getAppProperty("MIDlet-Version");

               // Only the first -3 inside text 0 is patched. Characters are written from the end
               // of the version backward into the bytes before the marker: a digit as its value 0
               // to 9, a '.' as the byte 49. For version "1.2", pos 2 writes 2 at i - 1, pos 1
               // writes 49 at i - 2, and pos 0 writes 1 at i - 3.
               for(int pos = version.length() - 1; pos >= 0; --pos) {
                  if (version.charAt(pos) == '.') {
                     scriptBytes[i - (version.length() - pos)] = 49;
                  } else {
                     scriptBytes[i - (version.length() - pos)] = (byte)(version.charAt(pos) - 48);
                  }
               }

               return;
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * The first two bytes give the record count, and each record starts with a two-byte length that
    * does not count those two bytes. For a record at offset 2 with length 30, the next record
    * starts at 34. The box of record i goes to hitBoxes[4i] to [4i + 3].
    */
   private static void loadEntries() {
      levelCount = readInt(levelData, 0, 2);
      levelOffsets = new int[levelCount];
      int offset = 2;
      hitBoxes = new short[levelCount * 4];

      for(int i = 0; i < levelCount; ++i) {
         levelOffsets[i] = offset;
         hitBoxes[i * 4] = (short)readInt(levelData, offset + 10, 2);
         hitBoxes[i * 4 + 1] = (short)readInt(levelData, offset + 12, 2);
         hitBoxes[i * 4 + 2] = (short)readInt(levelData, offset + 14, 2);
         hitBoxes[i * 4 + 3] = (short)readInt(levelData, offset + 16, 2);
         offset += 2 + readInt(levelData, offset, 2);
      }

   }

   /**
    * Actor 0 gets loadRange from Sprite.heroIndex. Each other loaded actor from 1 to 10, except 7
    * and 8, gets loadRange(0, 11), or (0, 0) for actor 6 on stage 7. Every loaded slot is then
    * loaded, and the camera and flags are reset. Stages 4 and 7 set scrollSpeed, other stages keep
    * the value it already had, and baseScrollSpeed copies it. An exception is printed and skips
    * all remaining steps.
    */
   private static void initGame() {
      try {
         actors[0].loadRange(Sprite.heroIndex, 11);

         for(int i = 1; i < 11; ++i) {
            if (i != 7 && i != 8 && actors[i] != null) {
               if (stage == 7 && i == 6) {
                  actors[i].loadRange(0, 0);
               } else {
                  actors[i].loadRange(0, 11);
               }
            }
         }

         for(int i = 0; i < slots.length; ++i) {
            if (slots[i] != null) {
               slots[i].load();
            }
         }

         initScroll();
         dirty = true;
         autoPan = false;
         cameraFrozen = false;
         lockCameraX = false;
         if (stage == 4) {
            scrollSpeed = 8;
         }

         if (stage == 7) {
            scrollSpeed = 10;
         }

         baseScrollSpeed = scrollSpeed;
         needRedraw = true;
         Sprite.cameraLock = true;
         Sprite.cameraWait = 0;
         levelEnding = false;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Loads actors 0-2 and the HUD and item images once, during start-up in state 2; unloadLevel
    * keeps them.
    */
   private static void loadItems() {
      try {
         for(byte id = 0; id < 3; ++id) {
            loadActor(id);
         }

         itemImage = Image.createImage("/item.png");
         interfaceImage = Image.createImage("/interface.png");
         shadowImage = Image.createImage("/shadow.png");
         coverImage = Image.createImage("/cover.png");
         ringImage = Image.createImage("/ring.png");
         helpImage = Image.createImage("/help.png");
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Loads actors 3-6 and the background images on every level load, whatever the stage;
    * unloadLevel frees them again.
    */
   private static void loadBackground() {
      try {
         loadActor((byte)4);
         loadActor((byte)3);
         sandImage = Image.createImage("/sand.png");
         shelfImage = Image.createImage("/shelf.png");
         miscImage = Image.createImage("/misc.png");
         backActorImage = Image.createImage("/backactor.png");
         treeImage = Image.createImage("/tree.png");
         loadActor((byte)5);
         snowImage = Image.createImage("/snow.png");
         loadActor((byte)6);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Drops the three map layers and both tile sheets. tileImages is cleared only when tileMap was
    * set, and loadTiles allocates it again on the next load.
    */
   private static void releaseTiles() {
      if (tileMap != null) {
         for(int i = 0; i < 3; ++i) {
            tileMap[i] = null;
         }

         tileMap = null;

         for(int i = 0; i < 2; ++i) {
            tileImages[i] = null;
         }

         tileImages = null;
      }

   }

   /**
    * Stages 0-1 use kit 1, stages 2-3 kit 2, stage 4 kit 5 and stages 5-6 kit 3. tilesPerRow is
    * the width divided by 18: a 180-pixel sheet holds 10 tiles per row.
    */
   private static void loadTiles() {
      try {
         if (tileImages == null) {
            tileImages = new Image[2];
         }

         if (tileImages[0] == null) {
            switch(stage) {
            case 0:
            case 1:
               tileImages[0] = Image.createImage("/tilekit1_b.png");
               tileImages[1] = Image.createImage("/tilekit1_f.png");
               break;
            case 2:
            case 3:
               tileImages[0] = Image.createImage("/tilekit2_b.png");
               tileImages[1] = Image.createImage("/tilekit2_f.png");
               break;
            case 4:
               tileImages[0] = Image.createImage("/tilekit5_b.png");
               tileImages[1] = Image.createImage("/tilekit5_f.png");
               break;
            case 5:
            case 6:
               tileImages[0] = Image.createImage("/tilekit3_b.png");
               tileImages[1] = Image.createImage("/tilekit3_f.png");
            }
         }

         tilesPerRow[0] = (byte)(tileImages[0].getWidth() / 18);
         tilesPerRow[1] = (byte)(tileImages[1].getWidth() / 18);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Reads entry stage of /c into levelData, using the index that openLevelStream loaded.
    * levelSize must run before closeStream clears that index. Exceptions are swallowed.
    */
   private static void loadLevel() {
      try {
         DataInputStream stream = openLevelStream("/c", stage);
         int size = levelSize(stage);
         levelData = new byte[size];
         stream.readFully(levelData, 0, size);
         closeStream(stream);
         if (stage == 7) {
            levelCopy = new byte[size];
            System.arraycopy(levelData, 0, levelCopy, 0, size);
         }
      } catch (Exception ex) {
      }

   }

   /**
    * After each frame the thread sleeps 50 ms if painting took under 50 ms, and 10 ms otherwise,
    * which includes a clock that went backward. The period is therefore paint time plus the sleep,
    * not a fixed 50 ms. Once running is false the MIDlet is destroyed.
    */
   public final void run() {
      while(running) {
         frameStartTime = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         if (System.currentTimeMillis() < frameStartTime + 50L && System.currentTimeMillis() >= frameStartTime) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }
         } else {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }
         }
      }

      MainMidlet.app.destroyApp(true);
   }

   /**
    * The first Graphics given to paint is kept in screenGraphics and used by all the static
    * drawing helpers. Input edges are worked out before the state runs, so every check in this
    * frame sees the same masks.
    */
   public final void paint(Graphics graphics) {
      if (screenGraphics == null) {
         screenGraphics = graphics;
      }

      screenGraphics.setFont(smallFont);
      updateInput();
      int startState = screenState;
      switch(screenState) {
      // drawLogo advances stateTimer itself, and this case returns before the common increment, so
      // the logo stays up for 31 frames.
      case 0:
         if (drawLogo()) {
            logoImage = null;
            setScreenState(1);
         }
         return;
      // Entering state 1 loaded the texts, actors 7 and 8 and the kept slots. After 9 frames this
      // state asks whether to turn sound on (text 25).
      case 1:
         drawBackdrop();
         drawText(1, 120, 140, Graphics.TOP | Graphics.HCENTER);
         if (stateTimer >= 9) {
            showDialog(25);
         }
         break;
      // Start-up loading, one step per frame: the sounds and the saved progress, then actors 0-2
      // and the item images, then the HUD sprites and their slots. After that comes the title in
      // state 32.
      case 2:
         drawBackdrop();
         System.gc();
         if (stateTimer == 0) {
            loadProgress = 0;
         }

         if (stateTimer == 1) {
            loadProgress = 15;
         }

         if (stateTimer == 2) {
            loadSoundBank(0);
            loadRecordScore();
            loadProgress = 25;
         }

         if (stateTimer == 3) {
            loadItems();
            loadProgress = 80;
         }

         if (stateTimer == 4) {
            messageSprite.setType(22);
            itemSprite.setType(17);
            playerSprite.setType(3);
            hudSprite.setType(25);
            loadProgress = 100;
         }

         if (stateTimer == 5) {
            slots[22].load();
            slots[17].load();
            slots[3].load();
            setScreenState(32);
         }

         drawLoadingBar();
         break;
      // Opening story. The key mapped to 65536 skips straight to level loading. storyLines is
      // wrapped once, and the story image is drawn only for stage 0.
      case 3:
         if (isKeyPressed(65536)) {
            setScreenState(10);
            animFrame = 0;
            break;
         }

         if (!storyWrapped) {
            storyLines = this.wrapStoryLines();
         }

         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, 240, 320);
         if (stage == 0) {
            this.drawStory();
         }

         // The intro ends once the last story line scrolls above y 190. Lines move up 3 pixels a
         // frame from frame 25, so 10 lines in a 14-pixel font end at frame 107.
         if (290 - (animFrame - 25) * 3 + (storyLines.length - 1) * (smallFont.getHeight() + 2) < 190) {
            setScreenState(10);
            storyImage = null;
            animFrame = 0;
            break;
         }

         drawStatusText();
         ++animFrame;
         break;
      // Main menu. 1179648 is 1048576 | 131072, so either the select key or the key mapped to
      // 131072 confirms. Items: 0 starts over, asking first (text 26) when progress exists; 1
      // stage select; 2 sound toggle; 3 help; 4 state 6; 5 quit (text 27).
      case 5:
         drawMenu(36, 6, 95, 80);
         if (isKeyPressed(keyMasks[cheatIndex])) {
            ++cheatIndex;
            if (cheatIndex >= 4) {
               cheatIndex = 0;
               bestStage = 7;
            }
         } else if (anyKeyPressed()) {
            cheatIndex = 0;
         }

         if (isKeyPressed(1179648)) {
            stopSound(lastMidiTrack, false);
            switch(menuIndex) {
            case 0:
               if (bestStage > 0) {
                  showDialog(26);
               } else {
                  setScreenState(3);
               }
               break;
            case 1:
               setScreenState(17);
               break;
            case 2:
               soundOn = !soundOn;
               stopSound(lastMidiTrack, false);
               break;
            case 3:
               setScreenState(15);
               break;
            case 4:
               setScreenState(6);
               loadProgress = 0;
               break;
            case 5:
               showDialog(27);
            }

            // Any choice except sound resets the highlight to item 0 and plays track 6. Toggling
            // sound plays track 5 and keeps the cursor where it is.
            if (menuIndex != 2) {
               playMusic(6);
               menuIndex = 0;
            } else {
               playMusic(5);
            }
         } else {
            handleMenuNav(6);
            lastMenuIndex = menuIndex;
         }
         break;
      case 6:
         if (loadProgress == 0 && savedTimer == 0) {
            playMusic(5);
         }

         drawBackdrop();
         drawText(0, 120, 50, Graphics.TOP | Graphics.HCENTER);
         if (isKeyPressed(65536)) {
            setScreenState(5);
            scrollTarget = 0;
            scrollPos = 0;
            savedTimer = 0;
         }
         break;
      // Level loading. heroIndex takes difficulty before updateLoading runs, so initGame loads
      // actor 0 from it.
      case 10:
         selectPalette(0);
         Sprite.heroIndex = difficulty;
         updateLoading();
         break;
      // Game frame order: spawn and update sprites, move the camera, draw the map, then draw
      // sprites by depth and the HUD. The pause key is ignored for the first two frames.
      case 11:
         if (stateTimer > 1 && isKeyPressed(131072)) {
            setScreenState(12);
         }

         updateSpriteList();
         updateCamera();
         drawMap(screenGraphics, cameraX, cameraY);
         updateSprites();
         drawHud();
         // Level end: the bands grow 13 pixels per frame from top and bottom until loadProgress 5
         // makes them 65 pixels. After that, both this code and the end of paint add one to
         // stateTimer, so it rises by two per frame. Text 94 appears after about 20 frames, and
         // the SMS sequence with index 1 starts after about 35.
         if (levelEnding) {
            Sprite.playerRef.ammo = 0;
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 13 * loadProgress);
            screenGraphics.fillRect(0, 320 - 13 * loadProgress, 240, 13 * loadProgress);
            if (13 * loadProgress < 53) {
               ++loadProgress;
               stateTimer = 0;
            } else {
               ++stateTimer;
               if (stateTimer > 20) {
                  ++loadProgress;
                  if (stateTimer > 38) {
                     drawText(94, 120, 140, Graphics.TOP | Graphics.HCENTER);
                  }

                  if (stateTimer > 68) {
                     levelEnding = false;
                     Sprite.playerRef.freeze();
                     smsIndex = 1;
                     if (smsView != null) {
                        smsView = null;
                     }

                     smsView = new SmsPlayer(MainMidlet.app, this, -6, -7, 240, 320);
                     smsView.play("/1.sms", smsIndex);
                     setScreenState(33);
                  }
               }
            }
         }
         break;
      // Pause menu. The key mapped to 65536 moves to item 0 and puts the select bit into
      // keyPressedNow, so the check below resumes in the same frame. Resuming restores the state,
      // previous state and timer that hideNotify saved, or otherwise goes to state 11.
      case 12:
         drawMenu(120, 6, 17, 240);
         if (isKeyPressed(65536)) {
            menuIndex = 0;
            savedMenuIndex = 0;
            keyPressedNow = 1048576;
         }

         if (isKeyPressed(1179648)) {
            if (menuIndex == 0) {
               if (pausedState != 0) {
                  stateTimer = savedTimer;
                  prevScreenState = pausedPrevState;
                  screenState = pausedState;
                  pausedState = 0;
               } else {
                  setScreenState(11);
               }

               dirty = true;
            } else if (menuIndex == 1) {
               soundOn = !soundOn;
            } else if (menuIndex == 2) {
               setScreenState(15);
            } else if (menuIndex == 3) {
               prevScreenState = screenState;
               showDialog(28);
            } else if (menuIndex == 4) {
               showDialog(29);
            } else if (menuIndex == 5) {
               showDialog(27);
            }

            playMusic(6);
         } else {
            handleMenuNav(6);
            savedMenuIndex = menuIndex;
         }
         break;
      // Stage clear: texts 92 and 93 slide in, and after 27 frames the level is freed. Then either
      // the next stage loads or, after stage 6, the main menu opens.
      case 14: {
         drawMap(screenGraphics, cameraX, cameraY);
         updateSprites();
         drawHud();
         screenGraphics.setClip(0, 0, 240, 320);
         screenGraphics.setColor(15654635);
         screenGraphics.fillRect(0, 110, 240, 100);
         screenGraphics.setColor(84, 142, 175);
         screenGraphics.fillRect(0, 112, 240, 96);
         int slide = stateTimer * 12 - 100;
         if (slide >= 0) {
            ++loadProgress;
         }

         drawText(92, 120, 160, Graphics.TOP | Graphics.HCENTER);
         if (stateTimer > 26) {
            unloadLevel();
            ++stage;
            if (stage >= 7) {
               setScreenState(5);
               menuIndex = 0;
            } else {
               setScreenState(10);
               ++menuIndex;
            }
         }
         break;
      }
      // Help returns to whichever state opened it, the main menu or the pause menu.
      case 15:
         drawBackdrop();
         selectPalette(0);
         screenGraphics.setClip(0, 100, 240, 198);
         drawText(2, 120, 32, Graphics.TOP | Graphics.HCENTER);
         if (isKeyPressed(65536)) {
            setScreenState(prevScreenState);
         }
         break;
      // Stage select lists bestStage + 1 stages, capped at 7: with bestStage 3 it shows stages
      // 0-3, and with 7 it shows 0-6. Choosing an item sets stage to it, and the loading frames
      // that follow use that stage.
      case 17:
         drawMenu(120, bestStage + (bestStage < 7 ? 1 : 0), 4, 240);
         if (isKeyPressed(65536)) {
            setScreenState(5);
         } else if (isKeyPressed(1179648)) {
            setScreenState(10);
            stage = menuIndex;
            playMusic(6);
            drawBackdrop();
         } else {
            handleMenuNav(bestStage + (bestStage < 7 ? 1 : 0));
         }
         break;
      // Dialog. The key mapped to 65536 closes it. Once the panel is open (phase 3), any key turns
      // the page. When the end of the text was already shown, the key moves on to the next text,
      // and the dialog closes once the text index passes dialogSprite.limit.
      case 19: {
         selectPalette(3);
         if (isKeyPressed(65536)) {
            loadProgress = 4;
            setScreenState(prevScreenState);
            Sprite.dialogSprite.deactivate(true);
            Sprite.dialogSprite = null;
            dirty = true;
            break;
         }

         if (Sprite.dialogSprite.phase == 3 && anyKeyPressed()) {
            textPos = textEnd;
            if (textPos >= stringTable[Sprite.dialogSprite.index].length()) {
               scrollTarget = -1;
            } else {
               scrollTarget = -2;
            }

            if (scrollTarget == -1) {
               ++Sprite.dialogSprite.index;
               scrollTarget = 0;
               scrollPos = 0;
               textEnd = 0;
               textPos = 0;
            }

            textDirty = true;
            scrollPos = scrollTarget;
         }

         if (Sprite.dialogSprite.index > Sprite.dialogSprite.limit) {
            loadProgress = 4;
            setScreenState(prevScreenState);
            Sprite.dialogSprite.deactivate(true);
            Sprite.dialogSprite = null;
            dirty = true;
            break;
         }

         drawMessage();
         // A line is fitted by adding default-font character widths until the total passes 164
         // pixels. The line stops before the character that overflowed, and textEnd records that
         // point, so the next page starts there. With 12-pixel characters, 14 make 168, so 13 are
         // drawn.
         int lineWidth = 0;
         String message = stringTable[Sprite.dialogSprite.index];
         screenGraphics.setColor(65535);
         screenGraphics.setClip(0, 0, 240, 320);
         int lineStart = textPos;

         // draws one line of the message starting at textPos and remembers where it stopped
         for(int pos = textPos; pos < message.length(); ++pos) {
            if (pos == message.length() - 1) {
               screenGraphics.drawString(message.substring(lineStart, pos + 1), 60, 265, Graphics.TOP | Graphics.LEFT);
               textEnd = message.length();
               break;
            }

            lineWidth += Font.getDefaultFont().charWidth(message.charAt(pos));
            if (lineWidth > 164) {
               screenGraphics.drawString(message.substring(lineStart, pos), 60, 265, Graphics.TOP | Graphics.LEFT);
               textEnd = pos;
               break;
            }
         }
         break;
      }
      // Script playback. The key mapped to 65536 sets scriptRunning, and the loop then runs
      // runScript until the script ends, all within this one frame. Otherwise one script step runs
      // per frame.
      case 20:
         if (isKeyPressed(65536)) {
            scriptRunning = true;
         }

         do {
            runScript();
         } while(scriptRunning);

         dirty = true;
         break;
      // Blacks out the bottom strip from row 270, then returns to play once animFrame passes 50.
      case 23:
         clearBottom();
         ++animFrame;
         if (animFrame > 50) {
            animFrame = 0;
            setScreenState(11);
            dirty = true;
         }
         break;
      // Confirm screen. Either soft key answers (196608 is 65536 | 131072), and only 131072 counts
      // as yes. Text 25 sets soundOn from the answer and goes to start-up loading. For other
      // texts, no returns to the previous state. Yes zeroes Sprite.playerHp, then starts over
      // (26), reloads the stage (28), opens the main menu (29) or ends the loop (27).
      case 29:
         drawBackdrop();
         selectPalette(0);
         drawText(dialogId, 120, 140, Graphics.TOP | Graphics.HCENTER);
         if (isKeyPressed(196608)) {
            boolean accepted = isKeyPressed(131072);
            if (dialogId == 25) {
               drawBackdrop();
               setScreenState(2);
               soundOn = accepted;
            } else if (!accepted) {
               setScreenState(prevScreenState);
               dirty = true;
            } else {
               Sprite.playerHp = 0;
               if (dialogId == 26) {
                  stage = 0;
                  bestStage = 0;
                  recordFlag = 0;
                  setScreenState(3);
               } else if (dialogId == 28) {
                  setScreenState(10);
               } else if (dialogId == 29) {
                  setScreenState(5);
               } else if (dialogId == 27) {
                  running = false;
               }
            }
         }
         break;
      // Black screen that shows chosen sprites, drawn directly through their views, and then the
      // player overlay.
      case 31:
         screenGraphics.setClip(0, 0, 240, 320);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 320);

         for(byte i = 0; i < activeSpriteCount; ++i) {
            drawOrder[i] = i;
         }

         sortByDepth(0, activeSpriteCount - 1, drawOrder);

         for(int i = 0; i < activeSpriteCount; ++i) {
            Sprite sprite = spritePool[drawOrder[i]];
            // Only kind-0 sprites, and kinds 4 to 6 whose params[9] is 1, are drawn on black.
            // Play resumes once stateTimer passes 8.
            if (sprite.kind == 0 || (sprite.kind == 6 || sprite.kind == 4 || sprite.kind == 5) && sprite.params[9] == 1) {
               sprite.view.draw(sprite.frame, (sprite.posX >> 8) - cameraX, (sprite.posY >> 8) - cameraY, sprite.flipX, sprite.flipY);
            }
         }

         if (Sprite.playerRef.facing == 1) {
            slots[1].draw(Sprite.playerRef.frame, (Sprite.playerRef.posX >> 8) - cameraX, (Sprite.playerRef.posY >> 8) - cameraY, Sprite.playerRef.flipX, Sprite.playerRef.flipY);
         }

         playerSprite.posX = Sprite.playerRef.posX;
         playerSprite.posY = Sprite.playerRef.posY;
         playerSprite.setState(0, false);
         playerSprite.draw(cameraX, cameraY);
         if (stateTimer > 8) {
            setScreenState(11);
         }

         dirty = true;
         drawHud();
         break;
      // Title animation. keyPressed leaves it for the main menu once animFrame is past 63.
      case 32:
         ++animFrame;
         this.drawTitle();
         break;
      default:
         break;
      }

      // A state that changed during this frame keeps stateTimer at 0, so each state's first frame
      // sees 0. A state that stayed the same counts up and redraws the soft-key labels.
      if (startState == screenState) {
         ++stateTimer;
         selectPalette(0);
         drawStatusText();
      }

   }

   /**
    * The first 52 frames play the 26 rows of tileGrid twice. After that a still screen shows a
    * prompt that is visible 4 frames out of every 12.
    */
   private void drawTitle() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      screenGraphics.drawImage(uiImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      if (animFrame < 52) {
         if (tileGrid[animFrame % 26][0] != null) {
            screenGraphics.drawImage(tileGrid[animFrame % 26][0], 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         if (tileGrid[animFrame % 26][1] == null) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         } else {
            screenGraphics.drawImage(tileGrid[animFrame % 26][1], this.getWidth() >> 1, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
         }
      } else {
         screenGraphics.drawImage(uiImages[2], this.getWidth() >> 1, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
         screenGraphics.drawImage(uiImages[4], this.getWidth() >> 1, this.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
         screenGraphics.setColor(65535);
         if ((animFrame >> 2) % 3 == 0) {
            screenGraphics.drawString("按任意鍵繼續", 120, 280, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   private static void clearBottom() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 270, 240, 60);
   }

   /**
    * For 25 frames two black bars open from the middle at 4 pixels per frame. From frame 26 the
    * story lines scroll up 3 pixels per frame inside a 200 x 80 window at y 210.
    */
   private void drawStory() {
      screenGraphics.drawImage(storyImage, 0, 32, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 35);
      screenGraphics.fillRect(0, 200, 240, 120);
      if (animFrame > 25) {
         screenGraphics.setClip(20, 210, 200, 80);
         screenGraphics.setColor(16777215);

         for(int i = 0; i < storyLines.length; ++i) {
            screenGraphics.drawString(storyLines[i], 120, 290 - (animFrame - 25) * 3 + i * (smallFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         screenGraphics.fillRect(0, 35 - animFrame * 4, 240, 80);
         screenGraphics.fillRect(0, 120 + animFrame * 4, 240, 80);
      }

      screenGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * A bit counts as pressed this frame if it was not held at the last paint and is held now, or
    * if both a press and a release arrived since the last paint, so a tap shorter than one frame
    * is not lost.
    */
   private static void updateInput() {
      keyPressedNow = ~keyPrev & keyHeld | keyPressedFrame & keyReleasedNow;
      keyPrev = keyHeld;
      keyReleasedNow = 0;
      keyPressedFrame = 0;
      ++inputRepeatCounter;
      if (keyPressedNow != 0) {
         if (lastInputMask == 0 || inputRepeatCounter >= 6 || lastInputMask != keyPressedNow) {
            inputRepeatCounter = 0;
            lastInputMask = keyPressedNow;
            return;
         }

         lastInputMask = 0;
      }

   }

   /**
    * On the title, once animFrame is past 63, any key opens the main menu without being recorded
    * as input. Otherwise the press replaces keyPressedFrame, so only the last press between two
    * paints is kept for the tap check in updateInput.
    */
   public final void keyPressed(int keyCode) {
      if (screenState == 32 && animFrame > 63) {
         animFrame = 0;
         setScreenState(5);
      } else {
         keyPressedFrame = keyToMask(keyCode);
         keyHeld |= keyPressedFrame;
      }
   }

   /**
    * A repeat only keeps the held bit set; it makes no new press edge.
    */
   public final void keyRepeated(int keyCode) {
      keyHeld |= keyToMask(keyCode);
   }

   public final void keyReleased(int keyCode) {
      keyReleasedNow = keyToMask(keyCode);
      keyHeld &= ~keyReleasedNow;
   }

   private static boolean anyKeyPressed() {
      return keyPressedNow != 0;
   }

   /**
    * Tests keyPrev, which updateInput sets to keyHeld at the start of each paint, so it reflects
    * the keys held when this frame began.
    */
   public static boolean isKeyHeld(int mask) {
      return (keyPrev & mask) != 0;
   }

   /**
    * True only in the paint in which the bit was newly pressed.
    */
   public static boolean isKeyPressed(int mask) {
      return (keyPressedNow & mask) != 0;
   }

   /**
    * Clears held and edge state so that keys held across a screen change or a hide do not fire.
    * The press and release latches are left as they are.
    */
   private static void resetInput() {
      inputRepeatCounter = 0;
      lastInputMask = 0;
      keyPressedNow = 0;
      keyHeld = 0;
      keyPrev = 0;
   }

   /**
    * NUM2, NUM8, NUM4 and NUM6, with codes -1 to -4 and 1 to 4, give bits 1, 2, 4 and 8: up, down,
    * left and right on the keypad. NUM5 and codes -5 and 5 give 1048576; -6, 6 and * give 131072;
    * -7, 7 and # give 65536; code 23 gives 262144. Keys 0, 1, 3, 7 and 9 have bits of their own,
    * and any other code gives 0.
    */
   private static int keyToMask(int keyCode) {
      switch(keyCode) {
      case -7:
      case 7:
         return 65536;
      case -6:
      case 6:
         return 131072;
      case -5:
      case 5:
      case KEY_NUM5:
         return 1048576;
      case -4:
      case 4:
      case KEY_NUM6:
         return 8;
      case -3:
      case 3:
      case KEY_NUM4:
         return 4;
      case -2:
      case 2:
      case KEY_NUM8:
         return 2;
      case -1:
      case 1:
      case KEY_NUM2:
         return 1;
      case 23:
         return 262144;
      case KEY_POUND:
         return 65536;
      case KEY_STAR:
         return 131072;
      case KEY_NUM0:
         return 16;
      case KEY_NUM1:
         return 32;
      case KEY_NUM3:
         return 128;
      case KEY_NUM7:
         return 2048;
      case KEY_NUM9:
         return 8192;
      default:
         return 0;
      }
   }

   /**
    * Mask 5 (1 | 4) moves up and mask 10 (2 | 8) moves down. On the main menu with no progress,
    * item 1 is skipped in the direction of travel. Adding count before the modulo turns -1 into
    * the last item. With count 6, up from 0 gives 5; with bestStage 0, down from 0 gives 2 and up
    * from 2 gives 0.
    */
   private static void handleMenuNav(int count) {
      int step = -1;
      if (isKeyPressed(5)) {
         --menuIndex;
      } else if (isKeyPressed(10)) {
         ++menuIndex;
         step = 1;
      }

      if (screenState == 5 && bestStage == 0 && menuIndex == 1) {
         menuIndex += step;
      }

      menuIndex += count;
      menuIndex %= count;
   }

   /**
    * Reads the index at the head of a packed resource and skips to the start of entry. Entry 0
    * starts right after the index, and entry n starts at the end offset of entry n - 1. End
    * offsets 100 and 250 make entry 1 start 100 bytes in and run for 150 bytes.
    */
   private static DataInputStream openLevelStream(String path, int entry) throws Exception {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      resourceCount = stream.readUnsignedShort();
      resourceIndex = new byte[resourceCount * 4];
      stream.readFully(resourceIndex, 0, resourceCount * 4);
      int skip = 0;
      if (entry > 0) {
         skip = readInt(resourceIndex, (entry - 1) * 4, 4);
      }

      stream.skip(skip);
      return stream;
   }

   /**
    * Length of an entry: its end offset minus the previous entry's end, using the index left by
    * the last openLevelStream.
    */
   private static int levelSize(int entry) {
      int start = 0;
      if (entry > 0) {
         start = readInt(resourceIndex, (entry - 1) * 4, 4);
      }

      return readInt(resourceIndex, entry * 4, 4) - start;
   }

   /**
    * Closing also drops resourceIndex, so any sizes must be read before this call.
    */
   private static void closeStream(DataInputStream stream) throws Exception {
      stream.close();
      resourceIndex = null;
      System.gc();
   }

   /**
    * Big-endian, with each byte taken unsigned: the bytes 0x01 0x2C with length 2 give 300. Four
    * bytes with the top bit set come out negative.
    */
   public static int readInt(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value = value << 8 | data[offset + i] & 255;
      }

      return value;
   }

   /**
    * Records the previous state, sets smsIndex to -1, zeroes stateTimer and marks the text dirty
    * before the per-state entry work. When called from inside paint, it returns to the old case's
    * code, which finishes that paint.
    */
   public static void setScreenState(int state) {
      smsIndex = -1;
      prevScreenState = screenState;
      screenState = state;
      Sprite.scoreDelta = stateTimer - Sprite.scoreDelta;
      stateTimer = 0;
      textDirty = true;
      switch(screenState) {
      // State 1 loads the text bytes, actors 7 and 8 and the slots kept across levels; start-up in
      // state 2 then loads slots 22, 17 and 3 from these.
      case 1:
         loadScript();
         loadActor((byte)7);
         actors[7].loadRange(0, 11);
         loadActor((byte)8);
         actors[8].loadRange(0, 11);
         loadSprites();
         return;
      case 3:
         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
         }

         menuBackground = null;
         arrowImage = null;
         storyImage = loadImage("story.png");
         Sprite.heroIndex = 0;
         return;
      // Entering the main menu frees any level, restarts track 5 from the beginning and loads the
      // menu art. uiImages and tileGrid are emptied here.
      case 5:
         unloadLevel();
         stopSound(currentTrack, false);
         musicStreams[5].reset();
         playMusic(5);
         menuIndex = lastMenuIndex;
         slots[22].load();
         menuImages[0] = loadImage("1.png");
         menuImages[1] = loadImage("3.png");
         menuImages[2] = loadImage("5.png");
         menuBackground = loadImage("menubg.png");
         arrowImage = loadImage("arrow.png");

         for(int i = 0; i < uiImages.length; ++i) {
            uiImages[i] = null;
         }

         for(int i = 0; i < tileGrid.length; ++i) {
            for(int j = 0; j < tileGrid[i].length; ++j) {
               tileGrid[i][j] = null;
            }
         }
         return;
      case 6:
         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
         }

         menuBackground = null;
         arrowImage = null;
         loadProgress = 0;
         savedTimer = 0;
         scrollTarget = 0;
         scrollPos = 0;
         return;
      // On stage 0 while recordFlag is not 1, the opening SMS sequence starts at once. The nested
      // setScreenState(33) leaves prevScreenState at 10, which pause uses to come back here.
      // Reaching a stage beyond bestStage while recordFlag is 1 saves the new best.
      case 10:
         storyLines = null;
         storyWrapped = false;
         System.out.println(recordFlag);
         if (stage == 0 && recordFlag != 1) {
            smsIndex = 0;
            if (smsView != null) {
               smsView = null;
            }

            smsView = new SmsPlayer(MainMidlet.app, instance, -6, -7, 240, 320);
            smsView.play("/1.sms", smsIndex);
            setScreenState(33);
         }

         if (bestStage < stage && recordFlag == 1) {
            bestStage = stage;
            saveRecordScore();
            return;
         }
         break;
      // Clears input so keys held through loading do not act in the first game frame.
      case 11:
         resetInput();
         break;
      case 12:
         menuIndex = savedMenuIndex;
         return;
      // Stage clear puts the player in state 64, sets loadProgress back to 0 and plays track 10.
      case 14:
         Sprite.playerRef.setState(64, false);
         loadProgress = 0;
         playMusic(10);
         return;
      case 15:
         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
         }

         menuBackground = null;
         arrowImage = null;
         return;
      case 17:
         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
         }

         menuBackground = null;
         arrowImage = null;
         return;
      case 19:
         Sprite.dialogSprite.waiting = true;
         scrollTarget = -1;
         scrollPos = -1;
         return;
      default:
         break;
      }

   }

   /**
    * Draws every live sprite in ascending depth, so sprites with higher depth are drawn later and
    * appear on top.
    */
   private static void updateSprites() {
      for(int i = 0; i < activeSpriteCount; ++i) {
         drawOrder[i] = (byte)i;
      }

      sortByDepth(0, activeSpriteCount - 1, drawOrder);

      for(int i = 0; i < activeSpriteCount; ++i) {
         spritePool[drawOrder[i]].draw(cameraX, cameraY);
      }

   }

   // quicksort of pool indices by sprite depth
   private static void sortByDepth(int low, int high, byte[] order) {
      // Quicksort over pool indices with the last element as pivot. The left scan stops at a depth
      // not below the pivot, and the right scan stops at a depth not above it or at low. The pivot
      // then moves to its final place and both sides are sorted. Equal depths end up in no fixed
      // order.
      if (high <= low) {
         return;
      }

      int left = low - 1;
      int right = high;
      int pivot = spritePool[order[high]].depth;

      while(true) {
         ++left;
         if (spritePool[order[left]].depth < pivot) {
            continue;
         }

         do {
            --right;
         } while(pivot < spritePool[order[right]].depth && right != low);

         if (left >= right) {
            byte swap = order[left];
            order[left] = order[high];
            order[high] = swap;
            sortByDepth(low, left - 1, order);
            sortByDepth(left + 1, high, order);
            return;
         }

         byte swap = order[left];
         order[left] = order[right];
         order[right] = swap;
      }
   }

   /**
    * On the main menu (state 5) one item is shown at a time between two arrows that bob every two
    * frames; the sound item shows text 101 or 102. Other menus list count items starting at text
    * firstText, with the highlighted one in red and palette 0.
    */
   private static void drawMenu(int x, int count, int firstText, int width) {
      if (screenState == 5) {
         screenGraphics.drawImage(menuImages[0], 0, 0, 0);
         screenGraphics.drawImage(menuImages[1], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
         screenGraphics.drawImage(menuImages[2], 120, 160, Graphics.TOP | Graphics.HCENTER);
         selectPalette(0);
         screenGraphics.drawImage(menuBackground, 120, 240, Graphics.TOP | Graphics.HCENTER);
         screenGraphics.setClip(65, 255, 12, 13);
         if ((stateTimer >> 1) % 2 == 0) {
            screenGraphics.drawImage(arrowImage, 65, 255, Graphics.TOP | Graphics.LEFT);
         } else {
            screenGraphics.drawImage(arrowImage, 65, 242, Graphics.TOP | Graphics.LEFT);
         }

         screenGraphics.setClip(165, 255, 12, 13);
         if ((stateTimer >> 1) % 2 == 0) {
            screenGraphics.drawImage(arrowImage, 154, 242, Graphics.TOP | Graphics.LEFT);
         } else {
            screenGraphics.drawImage(arrowImage, 154, 255, Graphics.TOP | Graphics.LEFT);
         }

         int onLength = scriptOffsets[firstText + 6] - scriptOffsets[firstText + 5];
         int offLength = scriptOffsets[firstText + 7] - scriptOffsets[firstText + 6];
         int shownLength = soundOn ? onLength : offLength;
         // copies the sound on/off word into the sound menu entry
         if (menuIndex == 2) {
            // Example: a 2-byte on word and a 3-byte off word give longest 3. The last three bytes
            // of text firstText + 2 become -2, and with sound on the last two of them take the
            // final bytes of the on word.
            int longest = onLength > offLength ? onLength : offLength;

            for(int i = longest - 1; i >= 0; --i) {
               scriptBytes[scriptOffsets[firstText + menuIndex] - (longest - i)] = -2;
            }

            for(int i = shownLength - 1; i >= 0; --i) {
               scriptBytes[scriptOffsets[firstText + menuIndex] - i - 1] = scriptBytes[scriptOffsets[firstText + (soundOn ? 6 : 7)] - i - 1];
            }
         }

         screenGraphics.setColor(16711680);
         if (menuIndex == 2) {
            if (soundOn) {
               drawText(101, 123, 255, Graphics.TOP | Graphics.HCENTER);
            } else {
               drawText(102, 123, 255, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            drawText(menuIndex + 95, 123, 255, Graphics.TOP | Graphics.HCENTER);
         }
         return;
      }

      drawBackdrop();

      for(int item = 0; item < count; ++item) {
         if (item == menuIndex) {
            selectPalette(0);
            screenGraphics.setColor(243, 48, 27);
            drawMenuItem(firstText, item);
         } else {
            selectPalette(3);
            screenGraphics.setColor(16777215);
            drawMenuItem(firstText, item);
         }
      }

   }

   /**
    * In stage select, item i is drawn as text 4 with stage number i + 1 at y 320 * (i + 1) / 10,
    * so item 2 sits at 96. Elsewhere item i is text firstText + i at y 40 * (i + 1), except that
    * item 1 is drawn as text 101 or 102. Returns 0.
    */
   private static int drawMenuItem(int firstText, int item) {
      if (screenState == 17) {
         drawText(4, item, 320 * (item + 1) / 10, Graphics.TOP | Graphics.HCENTER);
         return 0;
      }

      int textId = item + firstText;
      // copies the sound on/off word into the sound menu entry
      if (screenState == 12 && item == 1) {
         int onLength = scriptOffsets[5] - scriptOffsets[4];
         int offLength = scriptOffsets[6] - scriptOffsets[5];
         int shownLength = soundOn ? onLength : offLength;
         int source = soundOn ? 5 : 6;
         // This works as in drawMenu, but the two words come from texts 5 and 6.
         int longest = onLength > offLength ? onLength : offLength;

         for(int i = longest - 1; i >= 0; --i) {
            scriptBytes[scriptOffsets[textId] - (longest - i)] = -2;
         }

         for(int i = shownLength - 1; i >= 0; --i) {
            scriptBytes[scriptOffsets[textId] - i - 1] = scriptBytes[scriptOffsets[source] - i - 1];
         }
      }

      screenGraphics.setClip(0, 0, 240, 320);
      if (item == 1) {
         drawText(soundOn ? 101 : 102, 120, 80, Graphics.TOP | Graphics.HCENTER);
      } else {
         drawText(textId, 120, 40 * (item + 1), Graphics.TOP | Graphics.HCENTER);
      }

      return 0;
   }

   /**
    * Palette changes go through actor 7, which draws the HUD digits.
    */
   private static void selectPalette(int palette) {
      actors[7].setPalette(palette);
   }

   /**
    * Only sets the clip to the bottom 20-pixel strip.
    */
   private static void clipSoftKeys(int leftLabel, int rightLabel) {
      screenGraphics.setClip(0, 300, 240, 20);
   }

   /**
    * The soft-key labels go in the bottom corners.
    */
   private static void drawStatusText() {
      // Labels come from texts 9 to 14, chosen by state; states 5 and 11 draw none.
      screenGraphics.setColor(16777215);
      switch(screenState) {
      case 3:
         screenGraphics.drawString(stringTable[14], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 5:
         return;
      case 6:
      case 15:
         screenGraphics.drawString(stringTable[10], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 9:
      case 29:
         screenGraphics.drawString(stringTable[11], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
         screenGraphics.drawString(stringTable[12], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 11:
         return;
      case 12:
      case 17:
         screenGraphics.drawString(stringTable[9], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
         screenGraphics.drawString(stringTable[10], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 13:
         clipSoftKeys(16, 15);
         return;
      case 19:
         screenGraphics.drawString(stringTable[13], 0, 322, Graphics.BOTTOM | Graphics.LEFT);
         screenGraphics.drawString(stringTable[14], 240, 322, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 20:
         screenGraphics.drawString(stringTable[14], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         break;
      default:
         break;
      }

   }

   /**
    * Loads the logo on first use and returns true once it has been drawn for 31 frames.
    */
   private static boolean drawLogo() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 240, 320);
      if (logoImage == null) {
         try {
            logoImage = Image.createImage("/logo.png");
         } catch (Exception ex) {
         }
      }

      screenGraphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      ++stateTimer;
      return stateTimer > 30;
   }

   /**
    * Draws in the 40-pixel strip under the view by translating to y 280. The strip background,
    * health digits, item icons and last-item icon are redrawn only when dirty; the portrait is
    * updated on every call. Health prints as three digits at x 195, 203 and 211, so 57 shows 0, 5
    * and 7.
    */
   private static void drawHud() {
      screenGraphics.translate(0, 280);
      screenGraphics.setClip(0, 0, 240, 40);
      if (dirty) {
         screenGraphics.setColor(16711833);
         screenGraphics.fillRect(0, 0, 240, 40);
         messageSprite.setState(0, true);
         messageSprite.draw(-120, -37);
         messageSprite.setState(41, false);
         messageSprite.draw(-150, -14);
         screenGraphics.setClip(0, 0, 240, 280);
         selectPalette(0);
         Layer.translateY = screenGraphics.getTranslateY();
         screenGraphics.translate(0, -280);
         actors[7].drawTo(screenGraphics, Sprite.playerHp / 100, 195, 18, 0);
         actors[7].drawTo(screenGraphics, Sprite.playerHp % 100 / 10, 203, 18, 0);
         actors[7].drawTo(screenGraphics, Sprite.playerHp % 100 % 10, 211, 18, 0);
         Layer.translateY = 0;
         screenGraphics.translate(0, 280);
         if (Sprite.playerRef.itemCount > 0) {
            messageSprite.setState(37, false);

            // Icons run leftward from -93 in 15-pixel steps, one per item.
            for(int i = 0; i < Sprite.playerRef.itemCount; ++i) {
               messageSprite.draw(-93 - i * 15, -15);
            }
         }

         if (Sprite.lastItem != 0) {
            switch(Sprite.lastItem) {
            case 9:
               itemSprite.setState(10, false);
               break;
            case 11:
            case 23:
               itemSprite.setState(8, false);
               break;
            case 15:
               itemSprite.setState(6, false);
               break;
            default:
               break;
            }

            itemSprite.draw(-208, -32);
         }
      }

      // The portrait frame is a base picked from the player's state, plus heroIndex, and it
      // changes only after the previous animation has finished: state 5 with heroIndex 1 gives 32.
      // showStoryLine overrides this choice once.
      if (showStoryLine) {
         messageSprite.setState(34 + Sprite.heroIndex, true);
         showStoryLine = false;
      } else if (messageSprite.animFinished) {
         switch(Sprite.playerRef.state) {
         case 4:
            messageSprite.setState(19 + Sprite.heroIndex, true);
            break;
         case 5:
            messageSprite.setState(31 + Sprite.heroIndex, true);
            break;
         case 6:
            messageSprite.setState(28 + Sprite.heroIndex, true);
            break;
         case 8:
            if (Sprite.playerRef.limit > 0) {
               messageSprite.setState(19 + Sprite.heroIndex, true);
               break;
            }

            messageSprite.setState(10 + Sprite.heroIndex, true);
            break;
         default:
            messageSprite.setState(10 + Sprite.heroIndex, true);
            break;
         }
      }

      messageSprite.draw(-11, -40);
      screenGraphics.translate(0, -280);
      dirty = false;
   }

   /**
    * When coming from play or a script, the scene behind the panel is redrawn whenever the text
    * changes. The panel sits at y 246. The portrait frame stays in loadProgress between calls and
    * is recomputed only when textDirty is set and scrollPos equals scrollTarget.
    */
   private static void drawMessage() {
      if ((prevScreenState == 20 || prevScreenState == 11) && textDirty) {
         drawMap(screenGraphics, cameraX, cameraY);

         for(byte i = 0; i < activeSpriteCount; ++i) {
            drawOrder[i] = i;
         }

         sortByDepth(0, activeSpriteCount - 1, drawOrder);

         for(int i = 0; i < activeSpriteCount; ++i) {
            Sprite sprite = spritePool[drawOrder[i]];
            if (sprite.view.layer != null && sprite.kind == 0) {
               sprite.view.layer.setPalette(sprite.facing);
            }

            sprite.view.draw(sprite.frame, (sprite.posX >> 8) - cameraX, (sprite.posY >> 8) - cameraY, sprite.flipX, sprite.flipY);
         }

         if (Sprite.playerRef.facing == 1) {
            slots[1].draw(Sprite.playerRef.frame, (Sprite.playerRef.posX >> 8) - cameraX, (Sprite.playerRef.posY >> 8) - cameraY, Sprite.playerRef.flipX, Sprite.playerRef.flipY);
         }
      }

      screenGraphics.translate(0, 246);
      if (textDirty) {
         textDirty = false;
         messageSprite.setState(39, true);
         messageSprite.draw(-120, -52);
         // the first two bytes of the previous text pick the speaker portrait
         if (scrollPos == scrollTarget) {
            if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 19) {
               loadProgress = 38;
            } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 12) {
               loadProgress = 0;
            } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 28) {
               loadProgress = 1;
            } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 10) {
               loadProgress = 2;
            } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 23) {
               loadProgress = difficulty;
            } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1]] == 27) {
               if (difficulty != 2) {
                  loadProgress = difficulty + 1;
               } else {
                  loadProgress = 0;
               }
            }

            // A base chosen from the first byte gets an offset from the second byte unless the
            // base is 38: bytes 28 and 17 give 1 + 13 = 14.
            if (loadProgress != 38) {
               if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 17) {
                  loadProgress += 13;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 28) {
                  loadProgress += 16;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 29) {
                  loadProgress += 22;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 14) {
                  loadProgress += 25;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 21) {
                  loadProgress += 28;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 10) {
                  loadProgress += 31;
               } else if (scriptBytes[scriptOffsets[Sprite.dialogSprite.index - 1] + 1] == 15) {
                  loadProgress += 42;
               }
            }
         }

         screenGraphics.setClip(0, 0, 240, 74);
         Layer.translateY = screenGraphics.getTranslateY();
         screenGraphics.translate(0, -246);
         Layer.translateY = 0;
         screenGraphics.translate(0, 246);
      }

      messageSprite.setState(loadProgress, false);
      messageSprite.draw(-10, -52);
      screenGraphics.translate(0, -246);
      // Panel slide: in phases up to 2 slideTimer counts up, and phase 3 begins when it reaches 5.
      // In phase 4 it counts down, and the sprite stops waiting at 0.
      if (Sprite.dialogSprite.phase <= 2) {
         if (slideTimer == 5) {
            Sprite.dialogSprite.phase = 3;
         }

         ++slideTimer;
      }

      if (Sprite.dialogSprite.phase == 4) {
         if (slideTimer == 0) {
            Sprite.dialogSprite.waiting = false;
         }

         --slideTimer;
      }

      screenGraphics.setClip(0, 299, 240, 21);
      screenGraphics.setColor(5915292);
      screenGraphics.fillRect(0, 299, 240, 21);
   }

   /**
    * Each channel rises by 108/256 per row going up: 0 at row 319 and (319 * 108) >> 8 = 134 at
    * row 0, a grey that lightens toward the top.
    */
   private static void drawBackdrop() {
      screenGraphics.setClip(0, 0, 240, 320);
      int green = 0;
      int blue = 0;
      int red = 0;

      // vertical gradient drawn from the bottom row up
      for(int row = 319; row >= 0; --row) {
         screenGraphics.setColor(red >> 8, green >> 8, blue >> 8);
         screenGraphics.fillRect(0, row, 240, 1);
         red += 108;
         green += 108;
         blue += 108;
      }

   }

   /**
    * The bar fills loadProgress * 136 / 100 pixels from x 56, so 50 fills 68, and the knob image
    * is centred at the bar's end. At 100 the frame images are dropped, and the next call loads
    * them again.
    */
   private static void drawLoadingBar() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      if (loadingFrame2 == null) {
         try {
            loadingFrame1 = Image.createImage("/loading_1.png");
            loadingFrame2 = Image.createImage("/loading_2.png");
         } catch (Exception ex) {
         }
      }

      Image image = loadImage("story.png");
      screenGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      screenGraphics.drawImage(loadingFrame2, 52, 290, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(16765696);
      screenGraphics.fillRect(56, 293, loadProgress * 136 / 100, 3);
      screenGraphics.drawImage(loadingFrame1, 52 + loadProgress * 136 / 100, 290, Graphics.HCENTER | Graphics.VCENTER);
      if (loadProgress == 100) {
         loadingFrame1 = null;
         loadingFrame2 = null;
      }

   }

   /**
    * Example: a 40 x 20 tile map is 720 x 360 pixels, which gives maxX 480 and maxY 80.
    */
   private static void initScroll() {
      maxX = mapWidth * 18 - 240;
      maxY = mapHeight * 18 - 280;
      cameraX = 0;
      cameraY = 0;
   }

   /**
    * Aims at the focus sprite. A kind-0 sprite gets 80 pixels of lead on one side or 160 on the
    * other, depending on flipX, and X holds while it turns. It sits 192 pixels below the view's
    * top, or 228 from stage 6 on; state 2 puts it at the bottom edge and state 11 centres it. The
    * aim is then limited to cameraMargin pixels from the current camera, and then to the map.
    */
   private static void updateCamera() {
      if (cameraFrozen) {
         return;
      }

      int rightLimit = cameraX + cameraMargin;
      int leftLimit = cameraX - cameraMargin;
      int bottomLimit = cameraY + cameraMargin;
      int topLimit = cameraY - cameraMargin;
      int targetX;
      int targetY;
      if (focusSprite == null) {
         targetX = 0;
         targetY = 0;
      } else if (focusSprite.kind == 0) {
         if (focusSprite.state == 11) {
            targetX = (focusSprite.posX >> 8) - 120;
            targetY = (focusSprite.posY >> 8) - 186;
         } else {
            if (lockCameraX) {
               targetX = (focusSprite.posX >> 8) - 120;
            } else if (focusSprite.lastFlipX == focusSprite.flipX) {
               if (focusSprite.flipX) {
                  targetX = (focusSprite.posX >> 8) - 160;
               } else {
                  targetX = (focusSprite.posX >> 8) - 80;
               }
            } else {
               targetX = cameraX;
            }

            if (focusSprite.state == 2) {
               targetY = (focusSprite.posY >> 8) - 280;
            } else if (stage >= 6) {
               targetY = (focusSprite.posY >> 8) - 210 - 18;
            } else {
               targetY = (focusSprite.posY >> 8) - 210 + 18;
            }
         }

         if (focusSprite.state == 24) {
            targetX += focusSprite.flipX ? -30 : 30;
         }
      } else {
         targetX = (focusSprite.posX >> 8) - 80;
         targetY = (focusSprite.posY >> 8) - 210 - 18;
      }

      // Example: with cameraMargin 6 and cameraX 100, an aim of 130 moves the camera to 106 this
      // frame.
      if (targetX > rightLimit) {
         targetX = rightLimit;
      } else if (targetX < leftLimit) {
         targetX = leftLimit;
      }

      if (targetY > bottomLimit) {
         targetY = bottomLimit;
      } else if (targetY < topLimit) {
         targetY = topLimit;
      }

      if (targetX < 0) {
         targetX = 0;
      } else if (targetX > maxX) {
         targetX = maxX;
      }

      if (targetY < 0) {
         targetY = 0;
      } else if (targetY > maxY) {
         targetY = maxY;
      }

      // With autoPan, X ignores the aim and advances scrollSpeed each frame, without the map
      // limit, and it stops while the level is ending.
      if (autoPan) {
         if (!levelEnding) {
            cameraX += scrollSpeed;
         }
      } else {
         cameraX = targetX;
      }

      cameraY = targetY;
   }

   /**
    * Spawns every level record whose slot is free and whose flags and box allow it. It then
    * updates the live sprites and deactivates those that left the view, unless they are
    * persistent.
    */
   private static void updateSpriteList() {
      for(int i = 0; i < levelCount; ++i) {
         if (spriteSlots[i] == -1 && canSpawn(levelData[levelOffsets[i] + 4], i << 2)) {
            addSprite(i, true);
         }
      }

      for(int i = 0; i < activeSpriteCount; ++i) {
         Sprite sprite = spritePool[i];
         if (!sprite.persistent && !isOnScreen(sprite)) {
            sprite.deactivate(false);
         } else {
            sprite.update();
         }

         // a removal moved the last sprite into this slot, so visit it again
         if (spriteRemoved) {
            --i;
            spriteRemoved = false;
         }
      }

   }

   /**
    * flags is byte 4 of the record. Bit 8 is required, and bit 4 spawns the record wherever the
    * camera is. Otherwise there must be a focus sprite, and the record's box must overlap the 240
    * x 280 view. With the camera at x 100, a box from 330 to 360 overlaps because 100 + 240 >= 330
    * and 100 <= 360.
    */
   private static boolean canSpawn(int flags, int boxIndex) {
      if ((flags & 8) != 0 && (flags & 16) != 1) {
         if ((flags & 4) != 0) {
            return true;
         }

         if (focusSprite == null) {
            return false;
         }

         short left = hitBoxes[boxIndex++];
         short top = hitBoxes[boxIndex++];
         if (cameraX + 240 >= left && cameraY + 280 >= top) {
            short right = hitBoxes[boxIndex++];
            short bottom = hitBoxes[boxIndex];
            return cameraX <= right && cameraY <= bottom;
         }

         return false;
      }

      return false;
   }

   /**
    * Positions are fixed point with 8 fraction bits, so posX 25600 is pixel 100. A sprite counts
    * as on screen up to radius pixels outside the view on every side.
    */
   public static boolean isOnScreen(Sprite sprite) {
      int x = sprite.posX >> 8;
      int y = sprite.posY >> 8;
      int radius = sprite.radius;
      return y < cameraY + 280 + radius && y >= cameraY - radius && x < cameraX + 240 + radius && x >= cameraX - radius;
   }

   /**
    * spriteSlots 0 to 249 map level entries to pool indices, and 250 to 279 hold sprites created
    * at run time; -1 marks a free slot. This returns null when all 50 pool sprites are in use.
    * Spawning a level entry sets bit 8 of its flag byte, which canSpawn requires before that
    * entry can be spawned again.
    */
   public static Sprite addSprite(int type, boolean fromLevel) {
      // Live sprites occupy pool indices 0 to activeSpriteCount - 1, so the next free pool entry
      // is at activeSpriteCount. A level sprite takes its record number as its slot and loads from
      // that record.
      if (activeSpriteCount >= 50) {
         return null;
      } else {
         Sprite sprite = spritePool[activeSpriteCount];
         sprite.poolIndex = activeSpriteCount;
         if (!fromLevel) {
            for(int slot = 250; slot < 280; ++slot) {
               if (spriteSlots[slot] == -1) {
                  sprite.slotIndex = slot;
                  spriteSlots[slot] = activeSpriteCount;
                  break;
               }
            }

            sprite.setType(type);
         } else {
            sprite.slotIndex = type;
            spriteSlots[type] = activeSpriteCount;
            sprite.loadFrom(levelData, levelOffsets[type]);
            levelData[levelOffsets[type] + 4] |= 8;
         }

         ++activeSpriteCount;
         sprite.start();
         return sprite;
      }
   }

   /**
    * Swap-remove: the last live sprite moves into the freed pool index, and its slot entry and
    * scriptSprite follow it. The removed object is parked at the old last index, so no pool object
    * is lost. With 5 live, removing index 1 moves index 4 to 1 and the count becomes 4. With save,
    * a level sprite writes its state back into its record.
    */
   public static void removeSprite(Sprite sprite, boolean save) {
      int slot = sprite.slotIndex;
      spriteSlots[slot] = -1;
      if (save && slot < 250) {
         sprite.saveTo(levelData, levelOffsets[slot]);
      }

      --activeSpriteCount;
      if (sprite.poolIndex != activeSpriteCount) {
         spriteRemoved = true;
         short index = sprite.poolIndex;
         if (spritePool[activeSpriteCount].slotIndex >= 0) {
            spriteSlots[spritePool[activeSpriteCount].slotIndex] = index;
         }

         if (scriptSprite == sprite) {
            scriptSprite = spritePool[activeSpriteCount];
         }

         spritePool[index] = spritePool[activeSpriteCount];
         spritePool[index].poolIndex = index;
         spritePool[activeSpriteCount] = sprite;
      }

      sprite.reset();
   }

   /**
    * Resets all 50 pool sprites and frees all 280 slots.
    */
   private static void clearSprites() {
      for(int i = 0; i < 50; ++i) {
         spritePool[i].reset();
      }

      for(int i = 0; i < 280; ++i) {
         spriteSlots[i] = -1;
      }

      activeSpriteCount = 0;
   }

   /**
    * Null for a negative slot or a free one.
    */
   public static Sprite getSprite(int slot) {
      return slot >= 0 && spriteSlots[slot] >= 0 ? spritePool[spriteSlots[slot]] : null;
   }

   /**
    * Tests bit 16 of the flag byte of record slot.
    */
   public static boolean isFlagged(int slot) {
      return (levelData[levelOffsets[slot] + 4] & 16) != 0;
   }

   /**
    * Reads the collision layer; a cell outside the map reads as 1.
    */
   public static int tileAt(int column, int row) {
      int index = tileIndex(column, row);
      if (index < 0) {
         return 1;
      } else {
         return tileMap[2][index];
      }
   }

   /**
    * Writes value into layer 2 for every tile under the sprite's frame box. Pixel x 100 with a box
    * from 0 to 20 covers columns 5 and 6, since 100 / 18 = 5 and 120 / 18 = 6.
    */
   public static void markTiles(Sprite sprite, int value) {
      int left = ((sprite.posX >> 8) + sprite.frameBox[0]) / 18;
      int right = ((sprite.posX >> 8) + sprite.frameBox[2]) / 18;
      int top = ((sprite.posY >> 8) + sprite.frameBox[1]) / 18;
      int bottom = ((sprite.posY >> 8) + sprite.frameBox[3]) / 18;

      for(int column = left; column <= right; ++column) {
         for(int row = top; row <= bottom; ++row) {
            int index = tileIndex(column, row);
            if (index >= 0) {
               tileMap[2][index] = (byte)value;
            }
         }
      }

   }

   /**
    * Fills scanBuffer[0] to [height] with collision tiles from the given row upward. Negative
    * coordinates and cells outside the map read as 1.
    */
   public static byte[] scanColumn(int x, int y, int height) {
      int column = x < 0 ? -1 : (x >> 8) / 18;
      int row = y < 0 ? -1 : (y >> 8) / 18;

      for(int i = 0; i <= height; ++i) {
         int index = tileIndex(column, row - i);
         if (index >= 0) {
            scanBuffer[i] = tileMap[2][index];
         } else {
            scanBuffer[i] = 1;
         }
      }

      return scanBuffer;
   }

   /**
    * Converts a fixed-point position to a tile: x 25600 is pixel 100, which is column 5.
    */
   public static int tileAtPixel(int x, int y) {
      return tileAt((x >> 8) / 18, (y >> 8) / 18);
   }

   /**
    * Wraps greedily by pixel width: a line grows until it reaches 160 pixels and is then emitted,
    * so each line is the first prefix at least that wide. With 12-pixel characters, 13 make 156
    * and 14 make 168, so lines hold 14. The last piece is added when it fits in 200 pixels.
    */
   private String[] wrapStoryLines() {
      // This runs once per intro, guarded by storyWrapped. wrapStart, wrapEnd and wrappedLines are
      // instance fields that keep their values between calls.
      while(this.wrapEnd < storyText.length()) {
         if (smallFont.stringWidth(storyText.substring(this.wrapStart, this.wrapEnd)) < 160) {
            ++this.wrapEnd;
         } else {
            this.wrappedLines.addElement(storyText.substring(this.wrapStart, this.wrapEnd));
            this.wrapStart = this.wrapEnd;
         }

         if (this.wrapEnd == storyText.length() - 1 && smallFont.stringWidth(storyText.substring(this.wrapStart, this.wrapEnd)) < 200) {
            this.wrappedLines.addElement(storyText.substring(this.wrapStart, this.wrapEnd + 1));
         }
      }

      String[] lines = new String[this.wrappedLines.size()];

      for(int i = 0; i < this.wrappedLines.size(); ++i) {
         lines[i] = this.wrappedLines.elementAt(i).toString();
      }

      storyWrapped = true;
      return lines;
   }

   /**
    * Row-major: with mapWidth 40, column 3 of row 2 is index 83. Returns -1 outside the map.
    */
   private static int tileIndex(int column, int row) {
      return column >= 0 && column < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + column : -1;
   }

   /**
    * Record 1 holds bestStage and recordFlag. An empty store leaves both as they were.
    */
   private static void loadRecordScore() {
      try {
         RecordStore store = RecordStore.openRecordStore("TS", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         store.getRecord(1, recordBuffer, 0);
         bestStage = recordBuffer[0];
         recordFlag = recordBuffer[1];
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Adds the record the first time, and otherwise overwrites record 1.
    */
   private static void saveRecordScore() {
      try {
         RecordStore store = RecordStore.openRecordStore("TS", true);
         recordBuffer[0] = (byte)bestStage;
         recordBuffer[1] = (byte)recordFlag;
         if (store.getNumRecords() == 0) {
            store.addRecord(recordBuffer, 0, 2);
         } else {
            store.setRecord(1, recordBuffer, 0, 2);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Reads tracks 0 to 10 of /sound.bin one after another. Sizes come from the index, so the data
    * must be laid out in track order; entry only sets where reading starts.
    */
   private static void loadSoundBank(int entry) {
      try {
         DataInputStream stream = openLevelStream("/sound.bin", entry);
         if (musicStreams == null) {
            musicStreams = new ByteArrayInputStream[11];
         }

         int track = 0;

         do {
            byte[] data = new byte[levelSize(track)];
            stream.readFully(data);
            musicStreams[track] = new ByteArrayInputStream(data);
            ++track;
         } while(track <= 10);

         closeStream(stream);
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * If a player exists for another track, it is closed and the requested stream is rewound. A new
    * player is made whenever the track differs from currentTrack; otherwise the existing player is
    * started again.
    */
   public static void playMusic(int track) {
      if (!soundOn) {
         return;
      }

      // Asking for the track already playing does nothing.
      // Negative tracks play as WAV and the others as MIDI.
      if (track <= -1 && track == lastWavTrack && musicPlayer.getState() == Player.STARTED || track > -1 && track == lastMidiTrack && musicPlayer.getState() == Player.STARTED) {
         return;
      }

      try {
         if (musicPlayer != null && currentTrack != track) {
            stopMusic(false);
            musicStreams[track].reset();
         }

         if (currentTrack != track) {
            if (track > -1) {
               musicPlayer = Manager.createPlayer(musicStreams[track], "audio/midi");
            } else {
               musicPlayer = Manager.createPlayer(musicStreams[track], "audio/x-wav");
            }

            musicPlayer.realize();
         }

         musicPlayer.start();
         currentTrack = track;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * pauseOnly stops the player but keeps it for a later start.
    */
   private static void stopMusic(boolean pauseOnly) {
      try {
         if (pauseOnly) {
            musicPlayer.stop();
         } else {
            // The player is stopped and deallocated as needed before close. Setting currentTrack
            // to -1 forces a new player next time.
            if (musicPlayer.getState() == Player.STARTED) {
               musicPlayer.stop();
            }

            if (musicPlayer.getState() == Player.PREFETCHED) {
               musicPlayer.deallocate();
            }

            musicPlayer.close();
            currentTrack = -1;
            musicPlayer = null;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * For a non-negative track, pauseOnly stops the player; otherwise the player is closed and
    * dropped and that track's stream is rewound. A negative track only deallocates the player.
    * Exceptions are ignored.
    */
   private static void stopSound(int track, boolean pauseOnly) {
      try {
         if (track > -1) {
            if (pauseOnly) {
               if (musicPlayer != null) {
                  musicPlayer.stop();
               }
            } else {
               if (musicPlayer != null) {
                  musicPlayer.close();
               }

               musicPlayer = null;
               musicStreams[track].reset();
               currentTrack = -1;
            }
         } else {
            musicPlayer.deallocate();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * On returning to the screen, the HUD and text are redrawn, input is cleared, and the pause
    * menu cursor goes back to the first item.
    */
   public final void showNotify() {
      resetInput();
      if (screenState == 12) {
         menuIndex = 0;
      }

      textDirty = true;
      dirty = true;
   }

   /**
    * Losing the screen stops sound. During play, dialog or a script, it also saves the state and
    * timer and opens the pause menu, whose resume item restores them.
    */
   public final void hideNotify() {
      resetInput();
      stopSound(lastMidiTrack, false);
      if (screenState == 11 || screenState == 31 || screenState == 20 || screenState == 19) {
         savedTimer = stateTimer;
         pausedPrevState = prevScreenState;
         pausedState = screenState;
         setScreenState(12);
      }

   }

   /**
    * Entry 7 of /c holds a short track count, then each track as a short length followed by its
    * bytes. Each level load replaces the tracks.
    */
   private static void loadScriptTracks() {
      try {
         DataInputStream stream = openLevelStream("/c", 7);
         scriptTrackCount = stream.readShort();
         scriptTracks = new byte[scriptTrackCount][];

         for(int i = 0; i < scriptTrackCount; ++i) {
            short length = stream.readShort();
            scriptTracks[i] = new byte[length];
            stream.readFully(scriptTracks[i], 0, length);
         }

         closeStream(stream);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * One script frame. Each command is 8 bytes: byte 0 picks the type (0 pans the camera, anything
    * else changes a sprite), byte 1 groups commands, byte 2 counts the frames left, and bytes 3 to
    * 5 are arguments. Input is cleared so keys do not reach the game while a script plays.
    */
   private static void runScript() {
      resetInput();
      if (currentScript == null) {
         if (scriptTracks == null || scriptSprite == null) {
            return;
         }

         currentScript = scriptTracks[scriptSprite.index - 1];
         scriptIndex = 0;
         loadProgress = 0;
      }

      // script commands are 8 bytes each; byte 2 counts the frames left
      int pos;
      // Skips finished commands at the head of the track.
      for(pos = scriptIndex * 8; pos < currentScript.length && currentScript[pos + 2] == 0; pos += 8) {
         ++scriptIndex;
      }

      if (pos >= currentScript.length) {
         scriptRunning = false;
         currentScript = null;
         // If the script sprite is flipped, control passes to the first other kind-0 sprite and
         // the old player is deactivated. After that, the first kind-29 sprite other than
         // Sprite.companion is deactivated.
         if (scriptSprite.flipX) {
            int i = 0;

            while(i < activeSpriteCount) {
               Sprite sprite = spritePool[i];
               if (sprite.kind != 0 || sprite == Sprite.playerRef) {
                  ++i;
                  continue;
               }

               Sprite.playerRef.deactivate(true);
               Sprite.playerRef = sprite;
               focusSprite = sprite;
               Sprite.playerRef.depth = 60;
               Sprite.playerRef.itemCount = 4;
               spriteRemoved = false;
               Sprite.heroIndex = sprite.facing;
               break;
            }

            for(i = 0; i < activeSpriteCount; ++i) {
               Sprite sprite = spritePool[i];
               if (sprite.kind == 29 && sprite != Sprite.companion) {
                  sprite.deactivate(true);
                  break;
               }
            }
         }

         screenState = 11;
         Sprite.playerRef.initialize();
         if (Sprite.playerRef.special == 19) {
            Sprite.playerRef.weapon.setState(8, false);
            Sprite.playerRef.weapon.itemCount = 10;
            Sprite.playerRef.state = 19;
         } else {
            Sprite.playerRef.state = 0;
         }

         needRedraw = true;
         focusSprite.lastFlipX = focusSprite.flipX;
         scriptSprite.waiting = false;
         scriptSprite.locked = true;
         scriptSprite = null;
         return;
      }

      // Commands run only once the black bands are 65 pixels high. The first pending command runs
      // if its byte 1 is 0 or negative, and each later command runs only while its byte 1 is
      // negative. A later command with byte 1 of 0 ends the group for this frame.
      for(int step = 0; pos < currentScript.length && (currentScript[pos + 1] == step || currentScript[pos + 1] <= -1) && 13 * loadProgress >= 53; step = -1, pos += 8) {
         if (currentScript[pos] == 0) {
            if (currentScript[pos + 3] == -1) {
               panStepX = 0;
               panStepY = 0;
            } else {
               // Pan targets are in 16-pixel units, and the step spreads the move over byte 2
               // frames. From camera x 400 to a target byte of 40 (640 pixels) over 12 frames, the
               // step is 20 pixels per frame. A byte 3 of -1 stops the pan instead.
               panTargetX = (currentScript[pos + 3] & 255) * 16;
               panTargetY = (currentScript[pos + 4] & 255) * 16;
               if (currentScript[pos + 2] != 0) {
                  panStepX = (panTargetX - cameraX) / currentScript[pos + 2];
                  panStepY = (panTargetY - cameraY) / currentScript[pos + 2];
               } else {
                  panStepX = panTargetX - cameraX;
                  panStepY = panTargetY - cameraY;
               }

               panSteps = currentScript[pos + 2];
            }
         } else {
            // A sprite command acts only on its first frame (byte 1 above -2) and only if the slot
            // holds a live sprite. Byte 5 of 1 flips the sprite and byte 4 is its new state. A
            // kind-22 sprite also opens the dialog state and is forced to state 40.
            byte slot = currentScript[pos + 3];
            if (currentScript[pos + 1] > -2 && spriteSlots[slot] != -1) {
               if (currentScript[pos + 5] == 1) {
                  spritePool[spriteSlots[slot]].flipX = true;
                  if (spritePool[spriteSlots[slot]].kind == 22) {
                     setScreenState(19);
                  }
               } else {
                  spritePool[spriteSlots[slot]].flipX = false;
               }

               spritePool[spriteSlots[slot]].setState(currentScript[pos + 4], true);
               if (spritePool[spriteSlots[slot]].kind == 22) {
                  spritePool[spriteSlots[slot]].setState(40, true);
               }

               if ((spritePool[spriteSlots[slot]].flags & 6) != 0) {
                  spritePool[spriteSlots[slot]].resetAnim();
               }

               --spritePool[spriteSlots[slot]].lifeTicks;
            }
         }

         // Byte 1 becomes -2 after the first run. On later frames the command only counts down,
         // and the > -2 test skips its sprite state change. currentScript is the same array held
         // in scriptTracks, so these writes use up the track; loadScriptTracks reads it again on
         // each level load.
         --currentScript[pos + 2];
         currentScript[pos + 1] = -2;
      }

      // Sprites update every frame, and the pan moves the camera by its step until panSteps
      // reaches 0. While fast-forwarding (scriptRunning) sprites only animate, and neither the map
      // nor the sprites are drawn.
      updateSpriteList();
      if ((panStepX != 0 || panStepY != 0) && panSteps > 0) {
         cameraX += panStepX;
         cameraY += panStepY;
         --panSteps;
      } else if (panSteps <= 0) {
         panStepX = 0;
         panStepY = 0;
      }

      if (!scriptRunning) {
         drawMap(screenGraphics, cameraX, cameraY);
         updateSprites();
      } else {
         for(int i = 0; i < activeSpriteCount; ++i) {
            spritePool[i].animate();
         }
      }

      drawHud();
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 240, 320);
      // The bands grow 13 pixels a frame up to 65. While they grow, scriptIndex is reset, so the
      // head scan starts over.
      screenGraphics.fillRect(0, 0, 240, 13 * loadProgress);
      screenGraphics.fillRect(0, 320 - 13 * loadProgress, 240, 13 * loadProgress);
      drawStatusText();
      if (13 * loadProgress < 53) {
         ++loadProgress;
         scriptIndex = 0;
      }

   }

   /**
    * x and y are the camera position. A map pixel's place in the buffer is its coordinate modulo
    * the buffer size.
    */
   private static void drawMap(Graphics graphics, int x, int y) {
      int left = x / 18;
      int right = (x + 240) / 18;
      int top = y / 18;
      int bottom = (y + 280) / 18;
      if (needRedraw) {
         needRedraw = false;
         drawTiles(left, top, right, bottom);
         drawX0 = left;
         drawY0 = top;
         drawX1 = right;
         drawY1 = bottom;
      }

      // only the newly exposed columns and rows are drawn into the wrapping buffer
      if (left != drawX0 || right != drawX1) {
         if (right > drawX1) {
            drawTiles(drawX1 + 1, top, right, bottom);
         } else if (left < drawX0) {
            drawTiles(left, top, drawX0 - 1, bottom);
         }

         drawX0 = left;
         drawX1 = right;
      }

      if (top != drawY0 || bottom != drawY1) {
         if (bottom > drawY1) {
            drawTiles(left, drawY1 + 1, right, bottom);
         } else if (top < drawY0) {
            drawTiles(left, top, right, drawY0 - 1);
         }

         drawY0 = top;
         drawY1 = bottom;
      }

      int srcX = x % bufferWidth;
      int srcY = y % bufferHeight;
      int wrapX = (x + 240) % bufferWidth;
      int wrapY = (y + 280) % bufferHeight;
      // The 240 x 280 window is copied in one, two or four pieces, depending on whether it wraps
      // past the buffer's right or bottom edge. For x 500, srcX is 230 and wrapX is 200: 40
      // columns come from buffer x 230, and 200 come from buffer x 0 and land at screen x 40.
      if (wrapX > srcX) {
         if (wrapY > srcY) {
            drawClipped(graphics, srcX, srcY, 240, 280, 0, 0);
         } else {
            drawClipped(graphics, srcX, srcY, 240, 280 - wrapY, 0, 0);
            drawClipped(graphics, srcX, 0, 240, wrapY, 0, 280 - wrapY);
         }
      } else if (wrapY > srcY) {
         drawClipped(graphics, srcX, srcY, 240 - wrapX, 280, 0, 0);
         drawClipped(graphics, 0, srcY, wrapX, 280, 240 - wrapX, 0);
      } else {
         drawClipped(graphics, srcX, srcY, 240 - wrapX, 280 - wrapY, 0, 0);
         drawClipped(graphics, srcX, 0, 240 - wrapX, wrapY, 0, 280 - wrapY);
         drawClipped(graphics, 0, srcY, wrapX, 280 - wrapY, 240 - wrapX, 0);
         drawClipped(graphics, 0, 0, wrapX, wrapY, 240 - wrapX, 280 - wrapY);
      }

   }

   /**
    * In a tile byte, 255 is empty, bits 0-6 pick the frame, and bit 7 selects transform 2, which
    * is TRANS_MIRROR. Frame 23 on a 10-wide sheet comes from column 3, row 2, at pixels (54, 36).
    * In each cell layer 1 is drawn after layer 0, and positions wrap at the buffer edges.
    */
   private static void drawTiles(int left, int top, int right, int bottom) {
      int startX = left * 18 % bufferWidth;
      int drawY = top * 18 % bufferHeight;

      for(int row = top; row <= bottom; ++row) {
         int drawX = startX;

         for(int column = left; column <= right; ++column) {
            for(int layer = 0; layer < 2; ++layer) {
               int index = tileIndex(column, row);
               if (index >= 0) {
                  int tile = tileMap[layer][index] & 255;
                  if (tile != 255) {
                     int frame = tile & 127;
                     byte perRow = tilesPerRow[layer];
                     int srcY = frame / perRow * 18;
                     int srcX = frame % perRow * 18;
                     int transform = 0;
                     if ((tileMap[layer][index] & 128) != 0) {
                        transform = 2;
                     }

                     offscreenGraphics.drawRegion(tileImages[layer], srcX, srcY, 18, 18, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            drawX += 18;
            if (drawX >= bufferWidth) {
               drawX -= bufferWidth;
            }
         }

         drawY += 18;
         if (drawY >= bufferHeight) {
            drawY -= bufferHeight;
         }
      }

   }

   /**
    * Shifts the whole buffer so that buffer point (srcX, srcY) lands on (destX, destY), and clips
    * to width x height there.
    */
   private static void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      graphics.setClip(destX, destY, width, height);
      graphics.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the frame four times, one pixel left, right, up and down, in outlinePalette, then once
    * on top in palette. Actor 7 takes its palette through selectPalette, and any other actor sets
    * actor 8's palette, so actor should be 7 or 8.
    */
   public static void drawActorOutline(int actor, int frame, int x, int y, int palette, int outlinePalette) {
      if (actor == 7) {
         selectPalette(outlinePalette);
      } else {
         actors[8].setPalette(outlinePalette);
      }

      actors[actor].drawTo(screenGraphics, frame, x + 1, y, 0);
      actors[actor].drawTo(screenGraphics, frame, x - 1, y, 0);
      actors[actor].drawTo(screenGraphics, frame, x, y - 1, 0);
      actors[actor].drawTo(screenGraphics, frame, x, y + 1, 0);
      if (actor == 7) {
         selectPalette(palette);
      } else {
         actors[8].setPalette(palette);
      }

      actors[actor].drawTo(screenGraphics, frame, x, y, 0);
   }

   /**
    * Sets running again. When the state before the current one was play (11) or stage clear (14),
    * it shows this canvas and returns to the main menu with stage 0.
    */
   public final void resume() {
      running = true;
      switch(prevScreenState) {
      case 11:
         MainMidlet.app.display.setCurrent(this);
         stage = 0;
         setScreenState(5);
         break;
      case 14:
         MainMidlet.app.display.setCurrent(this);
         stage = 0;
         setScreenState(5);
         return;
      default:
         break;
      }

   }

   /**
    * When the previous state was level loading (10), it sets recordFlag to 1, saves it and loads
    * the level again. When the previous state was play (11), it freezes the player and returns to
    * play.
    */
   public final void pause() {
      running = true;
      switch(prevScreenState) {
      case 10:
         recordFlag = 1;
         saveRecordScore();
         MainMidlet.app.display.setCurrent(this);
         setScreenState(10);
         return;
      case 11:
         Sprite.playerRef.freeze();
         MainMidlet.app.display.setCurrent(this);
         setScreenState(11);
         break;
      default:
         break;
      }

   }

   static {
      // currentTrack, lastMidiTrack and lastWavTrack start at -1; currentTrack also holds -1
      // whenever no player exists. needRedraw starts true so the first map draw fills the buffer.
      dirty = false;
      showStoryLine = false;
      cameraX = -1;
      cameraY = -1;
      scanBuffer = new byte[10];
      storyText = "公元2341年，世界人口爆炸，环境危机四伏。无助的地球已经不适合人类的居住，世界各国开始准备人类迁徙计划。当时的小国罗帕国想借助这次契机，通过卑鄙手段，妄图称霸世界。为此，罗帕国聘请了以库班博士为首的科学家团队，让他们抢先一步取得研究突破。由于科研经费紧张，库班博士将目标瞄准了世界各大银行，企图用非法手段抢劫现金。他的犯罪组织由半机械人组成，被称为机械战士。危机关头，维护和平、匡扶正义的熊猫侠出现在世界金融中心。他将机械战士打得仓惶逃窜，但是逃跑时劫匪带走了大量的储备黄金并且劫持了美丽的银行职员罗斯小姐。为了挽回巨大的经济损失并且解救人质，熊猫侠义无反顾地对劫匪展开追击。";
      storyWrapped = false;
      recordBuffer = new byte[2];
      musicPlayer = null;
      musicStreams = null;
      currentTrack = -1;
      lastMidiTrack = -1;
      lastWavTrack = -1;
      needRedraw = true;
   }
}
