/*
 * Draws a tile map and its decorations on a fixed 240x320 screen, and moves a camera over it.
 * applyConfig stores the stage settings, and loadMap reads the map layers, tile names and object
 * table from resources. Each frame, paint copies the visible part of a ring-shaped off-screen
 * buffer to the screen. It then queues overlay tiles, animated map objects and a marker with
 * ResourceCache, using depth values. update moves the weather particles and the screen-wide effect
 * chosen by setEffect. followTarget scrolls the camera toward a point and fires a stored
 * EventScript callback once the camera settles.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
  // 取得螢幕的寬與高
  static int screenWidth;
  static int screenHeight;

  // 一個tile的寬與高
  static byte tileWidth;
  static byte tileHeight;

  /**
   * Map size in tiles: [0] is the column count and [1] the row count. Tiles are stored column by
   * column, so the cell at column c and row r is at index c * mapSize[1] + r. loadMap overwrites
   * this for every layer, so the last layer read decides it.
   */
  private static int[] mapSize = new int[2];
  /**
   * Pixel position of the screen's top-left corner on the map, kept inside the map by centerOn and
   * followTarget.
   */
  static int cameraX;
  static int cameraY;

  private static GameWorld host;

  short stageType;
  short nameId;

  private short mapIndex;
  short enemyPoolId;
  /**
   * Read from config[4] by applyConfig; loadSprites preloads image 16 only when it is 0 or 1.
   */
  static short effectLevel;
  private static short effectType;
  /**
   * Each row is {object id, image id, x offset, y offset, hit width, hit height, depth mode}.
   * Depth mode -1 puts the object at depth 20, 0 at its y plus 31, and 1 at 2000. A hit width or
   * height of 0 makes findObjectAt ignore the object.
   */
  private short[][] spriteTable =
      {{-1, 39, -32, 0, 48, 32, 0}, {1, 39, -16, 0, 48, 32, 0},
          {3, 43, 0, 0, 48, 32, 0}, {6, 50, 0, 0, 32, 16, 0}, {7, 50, 0, 0, 32, 16, 0},
          {8, 50, 0, 0, 32, 16, 0}, {24, 40, 0, 0, 0, 0, 0}, {25, 41, 0, 0, 32, 16, 0},
          {26, 42, 0, 0, 32, 16, 0}, {53, 45, 0, 0, 16, 7, 0}, {54, 46, 0, 0, 96, 80, -1},
          {56, 47, 4, -8, 0, 0, 0}, {58, 48, -16, 0, 32, 32, 0}, {59, 49, 0, 0, 0, 0, 0}};
  /**
   * Rows of {object id, x, y, flip} for the current stage, read in loadMap from a table whose name
   * is the stage type as two digits.
   */
  private static short[][] objects;
  /**
   * Shifts which of the two animation cycles each object of id 53 uses; paint picks a new value at
   * the end of every cycle.
   */
  private int frameOffset;
  /**
   * Counts paint calls that drew objects. Drawing an id 54 object outside battle mode sets it back
   * to 0, so the battle sprites only appear after 60 frames in battle.
   */
  private int idleTicks;

  // 為true時不繪製地圖
  static boolean paused;

  // 捲軸改變的單位量
  public static byte scrollSpeed = 10;

  // 螢幕的中心點位置
  private int viewCenterX;
  private int viewCenterY;

  // 捲軸停止後執行的事件
  static boolean callbackPending;

  /**
   * Script waiting for the camera to finish scrolling; runCallback completes it with callbackArg
   * and then drops it.
   */
  private static EventScript callback;

  private static int callbackArg;

  // 整張地圖的圖檔資料
  private static byte[][] tileData;

  // 圖檔上的圖型旗標標誌
  private static short[][] tileInfo;

  // 圖檔檔名
  private static String[][] tileNames;

  // 地圖層數
  private static int layerCount;

  // Canvas緩衝影像及繪圖物件
  private Image buffer;

  // 影像寬高
  private int bufferWidth;
  /**
   * Both buffer sizes are the screen rounded down to whole tiles plus two tiles. With 16-pixel
   * tiles on 240x320, that is 272x352, or exactly 17 columns by 22 rows: the tile span paint keeps
   * cached. The buffer wraps around, so tile column c is always drawn at pixel c * tileWidth %
   * bufferWidth.
   */
  private int bufferHeight;

  // 影像是否需要更新
  private boolean dirty;

  // 快取座標位置
  private int cachedLeft;

  /**
   * cachedLeft, cachedTop, cachedRight and cachedBottom give the inclusive tile range that the
   * ring buffer currently holds. paint compares them with the camera's range to redraw only the
   * new strips.
   */
  private int cachedTop;

  private int cachedRight;
  private int cachedBottom;

  private Graphics bufferGraphics;

  // 地圖標記位置
  static int markerId = -1;
  /**
   * markerId -1 hides the marker; otherwise it is drawn at (markerX, markerY), but only while
   * GameWorld.stageId equals markerId.
   */
  static int markerX;
  static int markerY;

  // 粒子座標
  private static short[][] particlePos;

  // 粒子移動量
  private static byte[][] particleVel;

  // 粒子參數
  private static byte[] particleParam;

  // 粒子生命
  private static short[] particleLife;

  // 粒子種類
  private static int particleType;

  // 粒子移動量
  private static int velocityBaseX;
  /**
   * Particle x speed is this base pushed further in the same direction by 0 to 2. Particle y speed
   * is the y base plus 0 to 2, except that a y base of 0 gives no vertical motion.
   */
  private static int velocityBaseY;

  // 粒子數目
  private static int particleCount;

  // 被啟動的時間, -1代表持續
  private static int particleTimer;

  /**
   * Frames since the current screen effect started; effects 1 and 2 build their state only on the
   * tick where this is 0, and only reset() sets it back.
   */
  private int effectTick;

  // 光點座標
  private short[][] sparkles;

  /**
   * Source rectangles {x, y, width, height} for effect 2: eight 6x5 frames side by side in image
   * 102.
   */
  private static byte[][] frameTable;

  // 效果物件座標
  private int[][] positions;

  // 效果物件的移動量
  private byte[][] velocities;

  /**
   * The screen size is set to 240x320 here, not taken from width and height. The camera starts at
   * the top-left corner.
   */
  public MapRenderer(GameWorld instance, int width, int height) {
    frameOffset = 4;

    screenWidth = 240;
    screenHeight = 320;
    resetCamera(0, 0);
    host = instance;
  }

  // 重設地圖資料
  public final void reset() {
    // Drops all map and particle data; paint returns at once while tileData is null, so nothing is
    // drawn until loadMap refills it.
    tileData = null;
    tileInfo = null;
    tileNames = null;
    layerCount = 0;
    particlePos = null;
    particleVel = null;
    particleParam = null;
    particleLife = null;
    particleTimer = 0;
    sparkles = null;
    effectTick = 0;
  }

  // 載入地圖設定值
  public final void applyConfig(short[] config) {
    // Config layout: [0] stage type, [1] name id, [2] map index, [3] effect type, [4] effect
    // level, [5] a value that is evaluated but not kept, [6] enemy pool. Entries 0, 3, 4 and 5 are
    // passed through EventScript.resolveValue. Call this before loadMap, which uses mapIndex and
    // stageType.
    stageType = (short) EventScript.resolveValue(config[0]);
    nameId = config[1];
    mapIndex = config[2];
    effectType = (short) EventScript.resolveValue(config[3]);
    effectLevel = (short) EventScript.resolveValue(config[4]);
    EventScript.resolveValue(config[5]);
    enemyPoolId = config[6];
  }

  // 重設攝影機
  public static void resetCamera(int x, int y) {
    // The x and y arguments are not used; both camera coordinates are set to zero.
    cameraX = cameraY = 0;
  }

  // 載入地圖
  public final void loadMap() {
    // Marks the buffer dirty so the next paint redraws it completely for the new map.
    byte[] data;
    reset();
    dirty = true;

    if (buffer == null) {
      tileWidth = 16;
      tileHeight = 16;

      // Example: 240 - 240 % 16 + 32 = 272. The two spare tile columns hold the partly visible
      // edge tiles while the camera is between tile boundaries.
      bufferWidth = screenWidth - screenWidth % tileWidth + (tileWidth << 1);
      bufferHeight = screenHeight - screenHeight % tileHeight + (tileHeight << 1);

      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
    }

    objects = null;

    viewCenterX = screenWidth / 2;
    // The camera keeps a followed point at the screen's horizontal middle, and 20 pixels below its
    // vertical middle.
    viewCenterY = screenHeight / 2 + 20;

    if ((data = ResourceCache.getMapEntry("/map.dat", EventScript.resolveText(mapIndex))) == null) {
      System.out.println("map file is null!");
    } else {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

      DataInputStream dataStream = new DataInputStream(byteStream);

      try {
        // Stream layout: an unsigned layer count, then for each layer the width and height in
        // tiles as unsigned bytes, the tile width and height as signed bytes, and width times
        // height cell bytes. After those come a short entry count and, for each entry, a
        // length-prefixed name and a short of flags.
        layerCount = unsignedByte(dataStream.readByte());

        tileData = new byte[layerCount][];
        tileInfo = new short[layerCount][];
        tileNames = new String[layerCount][];

        for (int layer = 0; layer < layerCount; layer++) {
          mapSize[0] = unsignedByte(dataStream.readByte());
          mapSize[1] = unsignedByte(dataStream.readByte());
          tileWidth = dataStream.readByte();
          tileHeight = dataStream.readByte();

          int cells = mapSize[0] * mapSize[1];
          tileData[layer] = new byte[cells];
          // Each cell byte keeps the tile image index in its low 6 bits and the flip mode in its
          // top 2 bits; -1 marks an empty cell.
          dataStream.read(tileData[layer]);

          short entryCount = dataStream.readShort();
          tileNames[layer] = new String[entryCount];
          tileInfo[layer] = new short[entryCount];

          for (int entry = 0; entry < entryCount; entry++) {
            byte[] nameBytes = new byte[dataStream.readByte()];
            dataStream.read(nameBytes);
            tileNames[layer][entry] = new String(nameBytes);
            tileInfo[layer][entry] = dataStream.readShort();
          }
        }

        dataStream.close();
        byteStream.close();
      } catch (IOException ex) {
        System.out.println("************* Read Map Error !!! ******************");
      }
    }
    for (int layer = 0; layer < layerCount; layer++) {
      // Layer n's tile images are loaded as group n + 1, which matches the image ids 400 * (layer
      // + 1) + tile used by renderRegion.
      ResourceCache.loadMapImages(tileNames[layer], layer + 1);
    }

    objects = null;

    // Example: stage type 7 reads table "07", and stage type 12 reads "12".
    objects =
        GameWorld.readShortTable(new StringBuffer().append(stageType < 10 ? "0" : "")
            .append(stageType).toString());
  }

  // 繪製地圖
  public final void paint(Graphics g) {
    // Paused maps show only the fade; stage types 13 and 14 draw a starfield instead of tiles but
    // still draw objects and the marker.
    if (tileData == null) {
      return;
    } else if (paused) {
      GameWorld.drawFade(0, 0);
      return;
    }

    switch (stageType) {
    case 13:
    case 14:
      GameScreen.drawStarfield(g, 0);
      break;
    default:
      // 計算攝影機目前的位置
      int camX = cameraX;
      int camY = cameraY;

      int tileLeft;
      // With 16-pixel tiles, the right edge is tileLeft + 16, so 17 columns are covered, matching
      // the 17-column buffer. The bottom edge likewise covers 22 rows.
      int tileRight = (tileLeft = camX / tileWidth) + screenWidth / tileWidth + 1;
      int tileTop;
      int tileBottom = (tileTop = camY / tileHeight) + screenHeight / tileHeight + 1;

      if (dirty) {
        dirty = false;
        renderRegion(bufferGraphics, tileLeft, tileTop, tileRight, tileBottom);
        cachedLeft = tileLeft;
        cachedTop = tileTop;
        cachedRight = tileRight;
        cachedBottom = tileBottom;

      }

      // When the camera moved one or more columns, only the new columns are drawn into the buffer.
      // To the right, these run from the old right edge + 1 to the new one; to the left, from the
      // new left edge to the old left edge - 1. Their ring slots are the ones that just left the
      // view.
      if (cachedLeft != tileLeft) {

        int from;
        int to;
        if (cachedLeft < tileLeft) {
          from = cachedRight + 1;
          to = tileRight;
        } else {
          from = tileLeft;
          to = cachedLeft - 1;
        }

        renderRegion(bufferGraphics, from, tileTop, to, tileBottom);
        cachedLeft = tileLeft;
        cachedRight = tileRight;
      }

      // Runs after the column update and uses the already updated column range, so a diagonal move
      // also fills the corner tiles.
      if (cachedTop != tileTop) {
        int from;
        int to;
        if (cachedTop < tileTop) {
          from = cachedBottom + 1;
          to = tileBottom;
        } else {
          from = tileTop;
          to = cachedTop - 1;
        }

        renderRegion(bufferGraphics, tileLeft, from, tileRight, to);
        cachedTop = tileTop;
        cachedBottom = tileBottom;
      }

      // 緩衝影像是環狀的, 視窗跨越邊界時要分塊繪製
      int pixelX = camX % bufferWidth;
      int pixelY = camY % bufferHeight;
      int pixelRight = (camX + screenWidth) % bufferWidth;
      int pixelBottom = (camY + screenHeight) % bufferHeight;

      if (pixelRight > pixelX) {

        if (pixelBottom > pixelY) {
          drawBufferRegion(g, pixelX, pixelY, screenWidth, screenHeight, 0, 0);
        } else {

          drawBufferRegion(g, pixelX, pixelY, screenWidth, screenHeight - pixelBottom, 0, 0);

          drawBufferRegion(g, pixelX, 0, screenWidth, pixelBottom, 0, screenHeight
              - pixelBottom);
        }
      } else if (pixelBottom > pixelY) {

        drawBufferRegion(g, pixelX, pixelY, screenWidth - pixelRight, screenHeight, 0, 0);
        drawBufferRegion(g, 0, pixelY, pixelRight, screenHeight, screenWidth - pixelRight, 0);
      } else {
        drawBufferRegion(g, pixelX, pixelY, screenWidth - pixelRight, screenHeight
            - pixelBottom, 0, 0);

        drawBufferRegion(g, pixelX, 0, screenWidth - pixelRight, pixelBottom, 0,
            screenHeight - pixelBottom);

        drawBufferRegion(g, 0, pixelY, pixelRight, screenHeight - pixelBottom, screenWidth
            - pixelRight, 0);

        drawBufferRegion(g, 0, 0, pixelRight, pixelBottom, screenWidth - pixelRight,
            screenHeight - pixelBottom);
      }

      // Layer 1 tiles whose flags have bit 14 set are queued again at depth 2000 so they cover
      // sprites. Tiles with bit 13 set are queued at their top + 63, so they sort against sprites
      // by height. Image ids tileId + 800 are the layer 1 images used by renderRegion.
      if (!GameWorld.effectActive) {
        int baseIndex = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        int cols = screenWidth / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;

        for (int col = 0; col < cols; col++) {
          int start;
          for (int idx = start = baseIndex + col * mapSize[1]; idx < start + rows; idx++) {
            // Skips indexes outside the layer array, which happens near the map edges.
            if (idx >= tileData[1].length || idx < 0)
              continue;
            int kind;
            int tileId = tileData[1][idx] & 63;

            if (tileData[1][idx] == -1) {
              kind = 0;
            } else {
              if (!ResourceCache.isBitClear(tileInfo[1][tileId], (byte) 14)) {
                kind = 1;
              } else if (!ResourceCache.isBitClear(tileInfo[1][tileId], (byte) 13)) {
                kind = 2;
              } else {
                kind = 0;
              }
            }
            if (kind == 0)
              continue;
            // The cell index is split back into a column (index / rows) and a row (index % rows)
            // to get pixel coordinates.
            int left = idx / mapSize[1] * tileHeight;
            int top = idx % mapSize[1] * tileWidth;
            ResourceCache.addImageRegion(tileId + 800, left, top, 0, 0, tileWidth, tileHeight, 20,
                (byte) (tileData[1][idx] >> 6 & 3), kind == 1 ? 2000 : top + 31 + 32);
          }
        }
      }

    }
    if (objects != null) {
      // 增加影格計數
      if (++idleTicks > Integer.MAX_VALUE) {
        idleTicks = Integer.MAX_VALUE;
      }

      int animTick = GameMIDlet.frameCount;

      for (int idx = 0; idx < objects.length; idx++) {
        short objId = objects[idx][0];
        byte objFlip;
        short objX;
        short objY = objects[idx][2];

        // A table object's depth is its y by default, then changed by the sprite's depth mode and
        // by the id-specific cases below; ResourceCache sorts queued images by this value.
        short depth = objY;

        int sprite;
        if ((sprite = indexOfSprite(objId)) == -1) {
          continue;
        }

        short offX = spriteTable[sprite][2];
        short offY = spriteTable[sprite][3];
        short imageId = spriteTable[sprite][1];
        objX = objects[idx][1];
        objFlip = (byte) objects[idx][3];
        short typeFlag = spriteTable[sprite][6];

        switch (typeFlag) {
        case -1:
          depth = 20;
          break;
        case 0:
          depth = (short) (objY + 31);
          break;
        case 1:
          depth = 2000;
          break;
        }

        if (spriteTable[sprite][0] == 23 || spriteTable[sprite][0] == 24) {
          depth = (short) (objY + 64);
        } else if (spriteTable[sprite][0] == 53) {
          depth = (short) (objY - 80);
        }

        switch (sprite = spriteTable[sprite][0]) {
        case 6:
          // Each frame number is repeated four times, so the 32-entry list plays 8 poses at one
          // per 4 ticks of GameMIDlet.frameCount.
          byte frames6[] = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 3, 3, 3, 3, 4,
              4, 4, 4, 3, 3, 3, 3};

          // Anchor 20 is Graphics TOP|LEFT and 36 is BOTTOM|LEFT, so most objects are placed by
          // their bottom-left corner at the table y.
          ResourceCache.drawFrameParts(imageId, GameData.d6Frames, GameData.d6Clips, objX, objY,
              frames6[animTick % frames6.length], objFlip == 1, depth);

          break;

        case 7:
          byte frames7[] = {5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10,
              10, 11, 11, 11, 11};
          if ((sprite = animTick % frames7.length) < frames7.length) {
            // The x adds 16 and subtracts column 3 of the frame's motion row, so frames of
            // different widths stay aligned on one point.
            ResourceCache.drawFrameParts(imageId, GameData.d6Frames, GameData.d6Clips, objX
                + 16 - GameData.d6Motions[frames7[sprite]][3], objY, frames7[sprite], objFlip == 1,
                depth);
          }

          break;

        case 8:
          byte frames8[] = {12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15, 16, 16,
              16, 16, 17, 17, 17, 17, 18, 18, 18, 18};
          if ((sprite = animTick % frames8.length) < frames8.length) {
            ResourceCache.drawFrameParts(imageId, GameData.d6Frames, GameData.d6Clips, objX
                + 16 - GameData.d6Motions[frames8[sprite]][3], objY, frames8[sprite], objFlip == 1,
                depth);
          }

          break;

        case 53:
          byte[] frames;
          // When (idx + frameOffset) % 3 is 0 or 2, the object plays the full 52-entry cycle; when
          // it is 1, it plays the cycle that uses only poses 0 to 2. Changing frameOffset moves
          // objects between the two.
          if ((idx + frameOffset) % 3 == 0) {
            byte frames53[] = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4,
                4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};

            frames = frames53;
          } else if ((idx + frameOffset) % 3 != 1 && (idx + frameOffset) % 3 == 2) {
            byte frames53[] = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4,
                4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};

            frames = frames53;
          } else {
            byte frames53[] = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0,
                0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0};

            frames = frames53;
          }
          if ((sprite = animTick % frames.length) < frames.length) {
            // This object is drawn without flip at depth 0, and its position is corrected by
            // columns 3 and 5 of the frame's motion row.
            ResourceCache.drawFrameParts(imageId, GameData.d53Frames, GameData.d53Clips, objX
                + offX - GameData.d53Motions[frames[sprite]][3], objY + offY
                - GameData.d53Motions[frames[sprite]][5], frames[sprite], false, 0);
          }
          // 動畫播完一輪後重新選擇下一輪的動作
          if (sprite == 51) {
            frameOffset = GameWorld.randomRange(1, 5);
          }

          break;

        case 24:
          byte frames24[] = {0, 0, 1, 1, 2, 2};

          // Frame n uses the 8x11 strip at source x = 8 * n, and each of the three frames lasts
          // two ticks.
          ResourceCache.addImageRegion(imageId, objX + offX, objY + offY + 2, frames24[animTick
              % frames24.length] << 3, 0, 8, 11, 36, objFlip, depth);

          break;

        case 25:
        case 26:
          ResourceCache.addImage(imageId, objX + offX, objY + offY, 36, objFlip, depth);
          // A second, mirrored copy is drawn right after the first image's width, so the pair
          // looks symmetric.
          ResourceCache.addImage(imageId, objX + offX + ResourceCache.getImage(imageId).getWidth(),
              objY + offY, 36, (byte) 1, depth);

          break;

        case 54:
          ResourceCache.addImage(imageId, objX + offX, objY + offY, 36, objFlip, depth);
          ResourceCache.addImage(imageId, objX + offX + 48, objY + offY, 36, (byte) 1, depth);

          if (GameWorld.battleMode) {
            // In battle, once idleTicks passes 60, six sprites are spawned every sixth animation
            // frame in mirrored left and right pairs, placed relative to the object.
            if (idleTicks > 60 && GameScreen.animFrame % 6 == 0) {
              EffectManager.addSprite((objX - 35) - 16, (objY - 46) + 16, 55, 0, depth);
              EffectManager.addSprite(165 + (objX - 35) + 16, (objY - 46) + 16, 55, 1, depth);
              EffectManager.addSprite((objX - 32) + 13 - 16, (objY - 91) - 1, 56, 0, depth);
              EffectManager.addSprite(132 + (objX - 32) + 13 + 16, (objY - 91) - 1, 56, 1, depth);
              EffectManager.addSprite(objX + 13, (objY - 123) + 15, 57, 0, depth);
              EffectManager.addSprite(32 + objX + 13 + 37, (objY - 123) + 15, 57, 1, depth);
            }
            break;
          }

          idleTicks = 0;

          break;

        case 58:
          byte frames58[] =
              {0, 0, 0, 0, 0, 1, 1, 1,
                  1, 1, 2, 2, 2, 2, 2, 1,
                  1, 1, 1, 1, -1, -1, -1,
                  -1, -1};

          ResourceCache.addImage(imageId, objX + offX + 5, objY + offY - 2, 36, objFlip, depth);
          ResourceCache.addImage(imageId,
              (objX + offX + ResourceCache.getImage(imageId).getWidth()) + 5, objY + offY - 2, 36,
              (byte) 1, depth);

          // The overlay from image 44 shows 9-pixel-high strips chosen by the frame; the five -1
          // entries hide it for 5 of every 25 ticks.
          if (frames58[animTick % frames58.length] != -1) {
            ResourceCache.addImageRegion(44, objX + offX +
                17 + 5, objY + offY - 64 - 2,

                0, 9 * frames58[animTick % frames58.length],

                20, 9, 36, objFlip, depth);
          }

          break;

        case 59:
          byte frames59[];
          // Even-indexed objects run four frames at one per tick; odd-indexed ones run them at
          // half speed and vanish for two ticks, so neighbours do not move in step.
          if (idx % 2 == 0) {
            byte evenFrames[] = {0, 1, 2, 3};

            frames59 = evenFrames;
          } else {
            byte oddFrames[] = {0, 0, 1, 1, 2, 2, 3, 3, -1, -1};

            frames59 = oddFrames;
          }

          if (frames59[animTick % frames59.length] != -1) {
            // Frame n is the 26x23 area at source x = 1 + 27n, drawn 300 depth units below its
            // sort position.
            ResourceCache.addImageRegion(imageId, objX + offX, objY + offY, 1 + frames59[animTick
                % frames59.length] * 27, 1, 26, 23, 36, objFlip, depth - 300);
          }

          break;

        case 56:
          byte clips56[][] = {{28, 7}, {17, 11}, {0, 17}};
          byte offsets56[][] = {{5, -3}, {3, -2}, {0, 0}};
          // animFrame % 9 / 3 gives 0, 1 or 2, each held for 3 frames. It picks the source x and
          // width from clips56 and the position nudge from offsets56.
          sprite = (byte) (GameScreen.animFrame % 9 / 3);
          ResourceCache.addImageRegion(imageId,
              objX + offX + offsets56[sprite][0],
              objY + offY + offsets56[sprite][1],
              clips56[sprite][0], 0, clips56[sprite][1], 21, 36, objFlip, depth);

          break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 52:
        default:
          ResourceCache.addImage(imageId, objX + offX, objY + offY, 36, objFlip, depth);
          break;
        }

      }

    }

    // The marker is shown only in the stage it belongs to, and not while GameScreen.state is 14.
    if (markerId == -1 || GameWorld.stageId != markerId) {
      return;
    }
    if (GameScreen.state == 14) {
      return;
    }

    // Both parts move down by frameCount % 4 pixels and are sorted at 200 + markerY, above nearby
    // objects.
    ResourceCache.addImageRegion(208, ((markerX + 1) - 30),
        markerY + GameMIDlet.frameCount % 4, 0, 0, 55, 60, 36, (byte) 0, 200 + markerY);
    ResourceCache.addImageRegion(208, ((markerX + 1 + 22) - 30),
        (markerY - 9) + GameMIDlet.frameCount % 4, 55, 0, 17, 36, 36, (byte) 0, 200 + markerY);
  }

  public final void centerOn(int x, int y) {
    // Places the target at the view center, clamped to the map. Example: a 30-column map allows x
    // up to 480 - 240 = 240, so x = 400 gives 400 - 120 = 280, clamped to 240. X applies the lower
    // bound first and y applies it last, so only y is sure to stay at or above 0.
    cameraX = Math.max(x - viewCenterX, 0);
    cameraX = Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
    cameraY = (short) Math.min((short) (y - viewCenterY), mapSize[1] * tileHeight - screenHeight);
    cameraY = (short) Math.max(cameraY, 0);
  }

  public final void followTarget(int targetX, int targetY) {
    // Moves the camera at most scrollSpeed pixels per call toward the point that centers the
    // target, and jumps exactly there once it is within that distance. Example: starting at x 0
    // with a target at 300, the goal is 180, reached after 18 calls at speed 10.
    if (Math.abs(targetX - cameraX - viewCenterX) > scrollSpeed) {
      if (targetX - cameraX - viewCenterX >= scrollSpeed) {
        cameraX += scrollSpeed;
      } else {
        cameraX -= scrollSpeed;
      }
    } else
      cameraX = (short) (targetX - viewCenterX);

    cameraX = (short) Math.max(cameraX, 0);

    cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);

    if (Math.abs(targetY - cameraY - viewCenterY) > scrollSpeed) {
      if (targetY - cameraY - viewCenterY >= scrollSpeed) {
        cameraY += scrollSpeed;
      } else {
        cameraY -= scrollSpeed;
      }
    } else
      cameraY = (short) (targetY - viewCenterY);

    cameraY = (short) Math.max(cameraY, 0);

    cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);

    if (callbackPending) {
      // The goal is clamped the same way as the camera, so the callback still fires when the
      // target sits near a map edge that the camera cannot pass.
      short boundedX =
          (short) Math.min((short) Math.max((short) (targetX - viewCenterX), 0), mapSize[0]
              * tileWidth - screenWidth);

      short boundedY =
          (short) Math.min((short) Math.max((short) (targetY - viewCenterY), 0), mapSize[1]
              * tileHeight - screenHeight);

      if (cameraX == boundedX && cameraY == boundedY) {
        callbackPending = false;
        runCallback();
      }
    }
  }

  public static void setCallback(EventScript newCallback, int arg) {
    // Completes any callback that is still waiting, so replacing it never leaves an earlier script
    // blocked.
    runCallback();
    callback = newCallback;
    callbackArg = arg;
  }

  private static void runCallback() {
    if (callback == null) {
      return;
    }
    // The callback is cleared after it runs, so each one completes at most once.
    callback.completeLabel(callbackArg);
    callback = null;
  }

  public final boolean isWalkable(int x, int y) {
    // Points outside the map area are never walkable. The range uses tileHeight for both axes, and
    // y must be at least tileHeight - 1.
    if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1
        || y > mapSize[1] * tileHeight) {
      return false;
    }
    // Checks layers from top to bottom, and the first non-empty tile decides: walkable only if bit
    // 15 of its flags is set. If every layer is empty, the point is blocked; if there are no
    // layers at all, the loop is skipped and the point counts as walkable.
    int layer = layerCount - 1;

    while (layer >= 0) {
      if (tileAt(x, y, layer) == -1) {
        if (layer == 0) {
          return false;
        }
        layer--;
      } else {
        if (tileAt(x, y, layer) == -1
            || ResourceCache.isBitClear(
                tileInfo[layer][tileAt(x, y, layer) & 63], (byte) 15)) {
          return false;
        }
        return true;
      }
    }
    return true;
  }

  private static byte tileAt(int x, int y, int layer) {
    int index;
    // Uses the column-major index; an index outside the layer array returns -1, the same value as
    // an empty cell.
    if ((index = x / tileWidth * mapSize[1] + y / tileHeight) < 0
        || index >= tileData[layer].length) {
      return -1;
    }
    return tileData[layer][index];
  }

  private static int unsignedByte(byte raw) {
    // Example: the byte -56 becomes 200, so sizes and counts up to 255 read correctly.
    int value = raw;
    if (raw < 0) {
      value += 256;
    }
    return value;
  }

  public static void loadSprites() {
    switch (effectLevel) {
    case 0:
    case 1:
      ResourceCache.getImage(16);
      break;
    }

    ResourceCache.getImage(17);
    ResourceCache.getImage(1);
    ResourceCache.getImage(7);
    ResourceCache.getImage(8);
  }

  private int indexOfSprite(int id) {
    // Linear search over spriteTable column 0; returns the first matching row or -1, and paint and
    // findObjectAt skip objects with no row.
    for (int index = 0; index < spriteTable.length; index++) {
      if (spriteTable[index][0] == id) {
        return index;
      }
    }

    return -1;
  }

  // 查找可否被點擊的物件
  public final int findObjectAt(int x, int y) {
    // Hit boxes sit on the object's bottom-left point: x from objX up to objX + width (excluded),
    // y strictly between objY - height and objY. The first matching table entry wins, and -1 means
    // none.
    if (objects == null) {
      return -1;
    }
    for (int idx = 0; idx < objects.length; idx++) {
      int spriteIndex;
      if ((spriteIndex = indexOfSprite(objects[idx][0])) == -1) {
        continue;
      }
      short spriteW = spriteTable[spriteIndex][4];
      short spriteH = spriteTable[spriteIndex][5];

      if (spriteW != 0 && spriteH != 0 && x >= objects[idx][1] && x < objects[idx][1] + spriteW
          && y < objects[idx][2] && y > objects[idx][2] - spriteH) {
        return idx;
      }
    }

    return -1;
  }

  // 繪製一塊緩衝區域
  private void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height,
      int dstX, int dstY) {
    // Clips to the target rectangle and draws the whole buffer shifted by (dstX - srcX, dstY -
    // srcY). Only the buffer part starting at (srcX, srcY) shows; the clip is then reset to the
    // full screen.
    graphics.setClip(dstX, dstY, width, height);
    graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  // 繪製一塊區域
  private void renderRegion(Graphics graphics, int left, int top, int right, int bottom) {
    // Row and column pixel positions start at their ring slots and wrap back by one buffer size
    // when they pass the edge, so any inclusive tile range can be drawn without further modulo
    // work.
    int py = top * tileHeight % bufferHeight;

    for (int row = top; row <= bottom; row++) {
      int px = left * tileWidth % bufferWidth;

      for (int col = left; col <= right; col++) {
        // Layers are drawn bottom first so upper tiles cover lower ones. Each tile is clipped to
        // its own cell so it cannot spill into the neighbouring ring slots.
        for (int layer = 0; layer < layerCount; layer++) {
          byte tile =
              tileAt(col * tileWidth, row * tileHeight, layer);

          int tileId = tile & 63;
          int flip = tile >> 6 & 3;

          if (tile != -1) {
            graphics.setClip(px, py, tileWidth, tileHeight);

            ResourceCache.drawSprite(graphics, 400 * (layer + 1) + tileId, px, py, 0, 0, tileWidth,
                tileHeight, 20, flip);
            graphics.setClip(0, 0, bufferWidth, bufferHeight);

          } else if (layer == 0) {
            graphics.setClip(px, py, tileWidth, tileHeight);
            graphics.setColor(0);
            graphics.fillRect(px, py, tileWidth, tileHeight);
            graphics.setClip(0, 0, bufferWidth, bufferHeight);

          }
        }

        if ((px += tileWidth) >= bufferWidth) {
          px -= bufferWidth;
        }
      }

      if ((py += tileHeight) >= bufferHeight) {
        py -= bufferHeight;
      }
    }
  }

  // 重設粒子
  private static void resetParticle(int index) {
    // Example with base x -2: the speed is -2, -3 or -4, since the random 0 to 2 is applied in the
    // base's direction.
    particleVel[index][0] = (byte) (velocityBaseX == 0 ? 0 : GameWorld.randomUpTo(10000) % 3
        * (velocityBaseX > 0 ? 1 : -1) + velocityBaseX);

    particleVel[index][1] = (byte) (velocityBaseY == 0 ? 0 : GameWorld.randomUpTo(10000) % 3
        + velocityBaseY);

    switch (particleType) {
    case 1:
      // Types 1 and 2 start at a random x across the map width and at the camera's top. Their life
      // is about the number of ticks needed to fall 320 pixels, which is 320 divided by the y
      // speed.
      particlePos[index][0] = (short) (GameWorld.randomUpTo(10000) % (mapSize[0] * tileHeight));

      particlePos[index][1] = (short) cameraY;

      particleParam[index] = (byte) GameWorld.randomUpTo(20);

      particleLife[index] =
          (short) (GameWorld.randomUpTo(320 / particleVel[index][1] - 2) + 2);

      break;
    case 2:
      particlePos[index][0] = (short) (GameWorld.randomUpTo(10000) % (mapSize[0] * tileHeight));

      particlePos[index][1] = (short) cameraY;

      particleParam[index] = (byte) GameWorld.randomUpTo(1);

      particleLife[index] =
          (short) (GameWorld.randomUpTo(320 / particleVel[index][1] - 2) + 2);

      break;
    case 3:
      // Type 3 starts at the screen's right edge. Its y is (0 to 319) * 2 - 160, so from -160 to
      // 478, and it has no life; update recycles it by position instead.
      particlePos[index][0] = (short) (cameraX + screenWidth);

      particlePos[index][1] = (short) ((GameWorld.randomUpTo(10000) % 320 << 1) - 160);

      particleParam[index] = (byte) GameWorld.randomUpTo(2);

      break;
    }
  }

  /**
   * Particles are moved, queued and counted down by particleTimer; a timer of -1 never runs out.
   * The screen effect chosen by effectType then runs. Call this once per frame after the camera
   * has moved, since positions are compared with cameraX and cameraY.
   */
  public final void update(int tick) {
    if (particleTimer != 0) {
      if (particleType == 3) {
        for (int index = 0; index < particleCount; index++) {
          // Type 3 particles move left and are recycled once they are more than 210 pixels left of
          // the camera.
          if (particlePos[index][0] < cameraX - 210) {
            resetParticle(index);
            continue;
          }

          particlePos[index][0] += particleVel[index][0];

          particlePos[index][1] += particleVel[index][1];
        }

      } else {
        for (int index = 0; index < particleCount; index++) {
          if (particleLife[index] <= 0) {
            resetParticle(index);
            continue;
          }

          particlePos[index][0] += particleVel[index][0];

          particlePos[index][1] += particleVel[index][1];

          particleLife[index]--;
        }
      }
    }

    int depth = 2000;

    if (particleTimer != 0) {
      for (int index = 0; index < particleCount; index++) {
        switch (particleType) {
        case 1:
          ResourceCache.addLine((byte) 3, particlePos[index][0], particlePos[index][1],
              particlePos[index][0] - 2, particlePos[index][1] + particleParam[index] +
              10, 0xffffff, depth);

          break;

        case 2:
          ResourceCache.addImageArrayRegion(125,
              particlePos[index][0], particlePos[index][1],
              GameData.petalRects[(particleParam[index] << 2) + particleLife[index] % 8 / 2], 20,
              (byte) 0, depth);

          break;

        case 3:
          ResourceCache.addLine((byte) 3, particlePos[index][0], particlePos[index][1],
              particlePos[index][0] + 10 * (particleParam[index] + 1), particlePos[index][1],
              0xffffff, depth);

          break;
        }
      }

      if (particleTimer > 0) {
        particleTimer--;
      }
    }

    switch (effectType) {
    case 0:
      return;

    case 1:
      if (effectTick == 0) {
        sparkles = new short[20][3];
        effectTick = 0;

        for (int s = 0; s < sparkles.length; s++) {
          sparkles[s][0] = (short) (cameraX + GameWorld.randomUpTo(screenWidth));
          sparkles[s][1] = (short) (cameraY + GameWorld.randomUpTo(screenHeight));
          sparkles[s][2] = (short) GameWorld.randomUpTo(2);
        }
      }

      for (int s = 0; s < sparkles.length; s++) {
        // The non-short-circuit | moves both coordinates on every tick, even when the x test is
        // already true. A sparkle that leaves the right or bottom margin goes back to a random
        // spot in view and spawns sprite 59 there.
        if ((sparkles[s][0] += 6) >= cameraX + screenWidth + 10
            | (sparkles[s][1] += 12) >= cameraY + screenHeight + 20) {
          sparkles[s][0] = (short) (cameraX + GameWorld.randomUpTo(screenWidth));

          sparkles[s][1] = (short) (cameraY + GameWorld.randomUpTo(screenHeight));

          sparkles[s][2] = (short) GameWorld.randomUpTo(2);

          EffectManager.addSprite(sparkles[s][0], sparkles[s][1], 59, 0, 4998);
        }

        ResourceCache.addImageRegion(152, sparkles[s][0], sparkles[s][1], 6 *
            sparkles[s][2], 0, 6, 12, 36, (byte) 1, 4998);
      }

      effectTick++;

      break;
    case 2:
      if (effectTick == 0) {
        positions = new int[12][2];
        velocities = new byte[12][2];

        for (int slot = 0; slot < 12; slot++) {
          velocities[slot][0] = 5;
          velocities[slot][1] = 2;

          respawnObject(slot);
          // After respawnObject, each object is pushed a random number of steps further along its
          // path, so the first frame does not show all 12 bunched at the view's edge.
          positions[slot][0] += 5 * GameWorld.randomRange(5, 20);
          positions[slot][1] += 2 * GameWorld.randomRange(5, 25);
        }

        frameTable =
            new byte[][] {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5},
                {30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};
      }

      for (int slot = 0; slot < 12; slot++) {
        // Each tick, an object moves forward by a random amount up to its stored x and y speeds
        // and is drawn with a random frame, so it flickers as it drifts right and down.
        positions[slot][0] += GameWorld.randomRange(0, velocities[slot][0]);

        positions[slot][1] += GameWorld.randomRange(1, velocities[slot][1]);

        ResourceCache.addImageBytesRegion(102, positions[slot][0], positions[slot][1],
            frameTable[GameWorld.randomUpTo(7)], 20, (byte) 0, 4998);

      }

      // Objects that leave past the right edge + 10 or the bottom edge are placed again by
      // respawnObject.
      for (int slot = 0; slot < 12; slot++)
        if (positions[slot][0] >= cameraX + screenWidth + 10
            || positions[slot][1] >= cameraY + screenHeight)
          respawnObject(slot);

      effectTick++;

      break;

    default:
    }
  }

  // 重置物件位置
  private void respawnObject(int index) {
    // Half the time the object starts up to 40 pixels above the view, within 120 pixels of its
    // left edge. Otherwise it starts up to 30 pixels left of the view, within 160 pixels of its
    // top.
    if (GameWorld.randomRange(0, 1) == 0) {
      positions[index][0] = cameraX + GameWorld.randomRange(0, 120);
      positions[index][1] = cameraY - GameWorld.randomRange(0, 40);
    } else {
      positions[index][0] = cameraX - GameWorld.randomRange(0, 30);
      positions[index][1] = cameraY + GameWorld.randomRange(0, 160);
    }
  }

  // 設定效果
  public static void setEffect(int effect) {
    // Effects 1 and 2 only store the type, and update builds their state on its next tick. Effect
    // 0 also stops the particles. Effect 3 sets up the particles at once.
    effectType = (short) effect;

    switch (effect) {
    case 0:
      particleTimer = 0;

      break;
    case 3:
      particleType = effect;
      velocityBaseX = -2;
      velocityBaseY = 0;
      particleCount = 20;
      particlePos = new short[particleCount][2];
      particleVel = new byte[particleCount][2];
      particleParam = new byte[particleCount];
      particleLife = new short[particleCount];

      for (int index = 0; index < particleCount; index++) {
        // The initial particles are scattered over the current screen rather than placed at the
        // right edge, so the effect shows fully on its first frame.
        particlePos[index][0] = (short) (GameWorld.randomUpTo(10000) % screenWidth + cameraX);
        particlePos[index][1] = (short) (GameWorld.randomUpTo(10000) % screenHeight + cameraY);

        particleVel[index][0] = (byte) (velocityBaseX == 0 ? 0 : GameWorld.randomUpTo(10000) % 3
            * (velocityBaseX > 0 ? 1 : -1) + velocityBaseX);

        particleVel[index][1] = (byte) (velocityBaseY == 0 ? 0 : GameWorld.randomUpTo(10000) % 3
            + velocityBaseY);

        switch (particleType) {
        case 1:
          particleParam[index] = (byte) GameWorld.randomUpTo(20);
          particleLife[index] =
              (short) (GameWorld.randomUpTo(320 / particleVel[index][1] - 2) + 2);
          break;
        case 2:
          particleParam[index] = (byte) GameWorld.randomUpTo(1);
          particleLife[index] =
              (short) (GameWorld.randomUpTo(320 / particleVel[index][1] - 2) + 2);
          break;
        case 3:
          particleParam[index] = (byte) GameWorld.randomUpTo(2);
          break;
        }
      }

      // -1 keeps the particles running until setEffect(0) sets the timer to 0.
      particleTimer = -1;

      break;
    case 1:
    case 2:
      break;
    }
  }
}
