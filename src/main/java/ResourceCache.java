/*
 * Keeps a lazily loaded table of PNG images indexed by position in IMAGE_NAMES, up to three
 * slot-grouped map image sets read from a packed resource file, and a deferred draw queue. The add
 * methods record one drawing command in parallel static arrays at the rotating nextSlot and append
 * that slot to drawOrder through enqueue. drawItem later replays one slot against a Graphics,
 * converting world coordinates with MapRenderer's camera. Image commands reach pixels through
 * drawSprite, which picks a regular image below index 400 and a map image from 400 up. The
 * remaining helpers parse packed data files whose header is a short 'A', an entry count,
 * length-prefixed UTF-8 names and an offset table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so the image tables and the draw queue are shared by all callers;
 * nothing here synchronizes access.
 */
public final class ResourceCache {

  /** 绘画缓存容量 */
  private static final int MAX_ITEM_NUM = 400;
  /** 屏幕尺寸 */
  private static final int SCREEN_WIDTH = 240;
  private static final int SCREEN_HEIGHT = 320;
  /** 图片数目，与IMAGE_NAMES长度一致 */
  private static final int NUM_IMAG = 218;

  /** 绘画类型 */
  private static final byte
    DRAW_ROUND_RECT   = 0,
    DRAW_RECT         = 1,
    DRAW_ARC          = 2,
    DRAW_LINE         = 3,
    DRAW_TEXT         = 4,
    DRAW_IMAGE        = 5,
    TYPE_RGB          = 6,
    DRAW_CLIPPED_TEXT = 7;

  /** 锚点 */
  private static final int
    ANCHOR_CENTER         = Graphics.HCENTER | Graphics.VCENTER,
    ANCHOR_TOP_HCENTER    = Graphics.TOP | Graphics.HCENTER,
    ANCHOR_TOP_LEFT       = Graphics.TOP | Graphics.LEFT,
    ANCHOR_TOP_RIGHT      = Graphics.TOP | Graphics.RIGHT,
    ANCHOR_BOTTOM_HCENTER = Graphics.BOTTOM | Graphics.HCENTER,
    ANCHOR_BOTTOM_LEFT    = Graphics.BOTTOM | Graphics.LEFT,
    ANCHOR_BOTTOM_RIGHT   = Graphics.BOTTOM | Graphics.RIGHT;

  /** 资源图片容器 */
  private static Image[] images = new Image[NUM_IMAG];
  /** 地图图片，按槽位分组 */
  private static Image[][] mapImages = new Image[3][];

  /** 图片文件名称 */
  //注意：顺序即图片ID，不能写反了
  public static final String[] IMAGE_NAMES = {
    "005",
    "01",
    "09",
    "10",
    "23",
    "24",
    "26",
    "27",
    "28",
    "32",
    "35",
    "36",
    "37",
    "arrow",
    "att1",
    "att2",
    "bbg1",
    "bFrame",
    "bomb",
    "bomb1",
    "bomb2",
    "bt_arrow1",
    "bt_head",
    "bt_line",
    "bt_menu1",
    "bt_num",
    "bt_num1",
    "bt_num2",
    "bt_num3",
    "button",
    "button2",
    "char1",
    "char2",
    "char3",
    "char4",
    "chNum",
    "cp",
    "critNum",
    "cursor",
    "d1",
    "d24",
    "d25",
    "d26",
    "d3",
    "d40",
    "d53",
    "d54",
    "d56",
    "d58",
    "d59",
    "d6",
    "def1",
    "def2",
    "dis",
    "disc",
    "down",
    "e1",
    "e15",
    "e22",
    "e23",
    "e38",
    "e5",
    "e58",
    "e59",
    "e61",
    "e62",
    "e7",
    "e8",
    "equip",
    "f0",
    "f1",
    "f10",
    "f11",
    "f12",
    "f13",
    "f14",
    "f15",
    "f16",
    "f17",
    "f18",
    "f19",
    "f2",
    "f20",
    "f21",
    "f22",
    "f23",
    "f24",
    "f25",
    "f26",
    "f27",
    "f28",
    "f3",
    "f30",
    "f31",
    "f4",
    "f5",
    "f6",
    "f7",
    "f8",
    "f9",
    "face",
    "fire",
    "flower",
    "fr0",
    "fr1",
    "fr13",
    "fr2",
    "fr3",
    "fr6",
    "fr7",
    "frame",
    "gift_0",
    "gift_1",
    "gift_2",
    "gift_3",
    "gift_4",
    "gift_5",
    "gift_6",
    "gift_7",
    "gift_8",
    "gift_9",
    "godshow",
    "head0",
    "head1",
    "head2",
    "hua",
    "iscon",
    "iscon1",
    "itemicon",
    "jian",
    "kj2",
    "kj3",
    "kj4",
    "ld",
    "lev",
    "lian",
    "line",
    "loading",
    "menu",
    "menuword",
    "miss",
    "money",
    "num0",
    "num1",
    "num2",
    "num3",
    "num5",
    "openimg",
    "p",
    "point",
    "pot",
    "prop",
    "rain",
    "round",
    "s0",
    "s1",
    "s10",
    "s11",
    "s14",
    "s16",
    "s17",
    "s18",
    "s19",
    "s2",
    "s20",
    "s21",
    "s22",
    "s23",
    "s24",
    "s25",
    "s26",
    "s27",
    "s28",
    "s29",
    "s3",
    "s30",
    "s31",
    "s34",
    "s36",
    "s37",
    "s38",
    "s39",
    "s4",
    "s40",
    "s41",
    "s42",
    "s43",
    "s44",
    "s45",
    "s46",
    "s47",
    "s48",
    "s5",
    "s6",
    "s7",
    "s8",
    "s9",
    "scroll",
    "scroll1",
    "skillIcon",
    "sp",
    "st0",
    "st1",
    "st2",
    "st4",
    "stand",
    "star",
    "talentIcon",
    "taskflag",
    "taskTile",
    "teach",
    "time",
    "title",
    "tmp",
    "ui_arrow2",
    "ui_bar1",
    "ui_name",
    "up"
  };

  /** 画图顺序 */
  public static int[] drawOrder = new int[MAX_ITEM_NUM];       // 缓存对象
  /**
   * Grows by one per enqueue and is not reset in this class; drawOrder has MAX_ITEM_NUM entries,
   * so it must be brought back down before that many items are queued.
   */
  public static short orderCount = 0;                          // 缓存对象的数目

  /** 缓存一些数据 */
  private static short[] clipX = new short[MAX_ITEM_NUM];
  /**
   * The clip arrays hold the source rectangle inside the image for DRAW_IMAGE items, and the
   * world-space clip rectangle for DRAW_CLIPPED_TEXT items.
   */
  private static short[] clipY = new short[MAX_ITEM_NUM];
  private static short[] clipWidth = new short[MAX_ITEM_NUM];
  private static short[] clipHeight = new short[MAX_ITEM_NUM];
  private static short[] posX = new short[MAX_ITEM_NUM];
  private static short[] posY = new short[MAX_ITEM_NUM];
  /**
   * For DRAW_LINE items width and height hold the end point's world x and y rather than a size.
   */
  private static short[] width = new short[MAX_ITEM_NUM];
  private static short[] height = new short[MAX_ITEM_NUM];
  /**
   * For DRAW_ARC items arcWidth and arcHeight carry the start angle and arc angle passed to
   * addArc; round rectangles read them as corner sizes.
   */
  private static short[] arcWidth = new short[MAX_ITEM_NUM];
  private static short[] arcHeight = new short[MAX_ITEM_NUM];
  static short[] depth = new short[MAX_ITEM_NUM];
  private static short[] imageId = new short[MAX_ITEM_NUM];
  private static final int[] anchor = new int[MAX_ITEM_NUM];
  private static final byte[] transform = new byte[MAX_ITEM_NUM];
  private static final boolean[] fill = new boolean[MAX_ITEM_NUM];
  private static final int[] color = new int[MAX_ITEM_NUM];
  private static final String[] text= new String[MAX_ITEM_NUM];
  private static final byte[] type = new byte[MAX_ITEM_NUM];            // 描绘本缓存内容的模式

  /** 下一个可用的缓存槽位，循环使用 */
  private static int nextSlot = 0;

  //
  //渲染函数
  //


  /** 按百分比概率判定 */
  public static boolean chance(int threshold) {
    // True when GameWorld.randomUpTo(99) yields a value below threshold, so a larger threshold
    // passes more often; the exact odds depend on that method's range.
    return GameWorld.randomUpTo(99) < threshold;
  }

  /** 解析并绘制一帧的各个部件 */
  /** byte[][] frames      动画列表 */
  /** byte[][] clips       图片区域 */
  /** int startX,startY    基准坐标 */
  /** int frame            当前帧 */
  /** bool reverseX        X轴翻转 */
  /** int depth            图层深度 */
  public static void drawFrameParts(short imageIndex,
                                    byte[][] frames,
                                    byte[][] clips,
                                    int startX,
                                    int startY,
                                    int frame,
                                    boolean reverseX,
                                    int depth) {
    // Each frame is a flat byte array of 5-byte records: clip index at +0, x offset at +1, y
    // offset at +2, mirrored x offset at +3 and flip mode at +4, so its length must be a multiple
    // of 5.
    byte[] drawList = frames[frame];
    for (int curIdx = 0;curIdx < drawList.length;curIdx += 5) {
      // With reverseX the mirrored x offset is used, and XOR 1 toggles the flip mode between 0 and
      // 1 or between 2 and 3, which drawSprite maps to none/mirror and mirror-rot180/rot180. Parts
      // are anchored bottom-left and culled by canDraw, so off-screen parts are not queued.
      addImageBytesRegion(imageIndex,
                     startX + drawList[curIdx + ( reverseX ? 3 : 1)],
                     startY + drawList[curIdx + 2],
                     clips[drawList[curIdx]],
                     ANCHOR_BOTTOM_LEFT,
                     reverseX ? (byte)(drawList[curIdx + 4] ^ 1)
                         : drawList[curIdx + 4],
                     depth);
    }
  }

  private static Image loadImage(String name) {
    try {
      // Looks up /images/<name>.png on the classpath; any failure is printed with the name and
      // yields null.
      return Image.createImage("/images/" + name + ".png");
    } catch (Exception e) {
      System.out.println("imgName:" + name);
      e.printStackTrace();
      return null;
    }
  }

  /** 真正的加载图片缓存 */
  public static Image getImage(int id) {
    // A null entry means not loaded yet; a failed load stores null again, so the next call retries
    // the file instead of caching the failure.
    if (images[id] == null) {
      images[id] = loadImage(IMAGE_NAMES[id]);
      return images[id];
    } else {
      return images[id];
    }
  }

  public static void releaseImage(int id) {
    // Dropping the reference lets the image be collected; a later getImage(id) reloads it from the
    // resource.
    images[id] = null;
  }

  public static void releaseImagesExcept(int[] ids) {
    // Keeps only images whose index appears in ids, with a linear scan of ids per image; an empty
    // ids array clears the whole table. Example: ids {3, 7} leaves just images[3] and images[7].
    for (int i = 0; i < images.length; ++i) {
      boolean release = true;
      for (int j = 0; j < ids.length; ++j) {
        if (ids[j] == i) {
          release = false;
          break;
        }
      }
      if (release)
        images[i] = null;
    }
  }

  public static void releaseMapImagesExcept(int[] grounds) {
    // Same scheme as releaseImagesExcept, but over the three map slots filled by loadMapImages;
    // grounds lists the slot numbers to keep.
    for (int i = 0; i < mapImages.length; ++i) {
      boolean release = true;
      for (int j = 0; j < grounds.length; ++j)
        if (grounds[j] == i) {
          release = false;
          break;
        }
      if (release)
        mapImages[i] = null;
    }
  }

  /** 加入绘画队列 */
  public static void addText(byte z,
                                  String t,
                                  int x,
                                  int y,
                                  int align,
                                  int textColor,
                                  int depth) {
    // Text is not culled by canDraw and the z argument is not stored; the string is held until
    // drawItem draws it and clears the slot's reference.
    text[nextSlot] = t;
    type[nextSlot] = DRAW_TEXT;

    ResourceCache.posX[nextSlot] = (short)x;
    ResourceCache.posY[nextSlot] = (short)y;
    anchor[nextSlot] = align;
    color[nextSlot] = textColor;
    ResourceCache.depth[nextSlot] = (short)depth;

    enqueue();
  }

  public static void addClippedText(byte z,
                                  String t,
                                  int x,
                                  int y,
                                  int clipX,
                                  int clipY,
                                  int clipWidth,
                                  int clipHeight,
                                  int align,
                                  int textColor,
                                  int depth) {
    // The clip rectangle is given in world coordinates; drawItem shifts it by the camera and
    // restores a full-screen clip afterwards.
    text[nextSlot] = t;
    type[nextSlot] = DRAW_CLIPPED_TEXT;

    ResourceCache.posX[nextSlot] = (short)x;
    ResourceCache.posY[nextSlot] = (short)y;
    anchor[nextSlot] = align;
    color[nextSlot] = textColor;
    ResourceCache.depth[nextSlot] = (short)depth;

    ResourceCache.clipX[nextSlot] = (short)clipX;
    ResourceCache.clipY[nextSlot] = (short)clipY;
    ResourceCache.clipWidth[nextSlot] = (short)clipWidth;
    ResourceCache.clipHeight[nextSlot] = (short)clipHeight;

    enqueue();
  }

  public static void addRect(byte z,
                               int x,
                               int y,
                               int width,
                               int height,
                               boolean fill,
                               int align,
                               int rectColor,
                               int depth) {
    // The caller's z becomes the item type, so this one method queues DRAW_ROUND_RECT, DRAW_RECT
    // or TYPE_RGB items; real culling happens only for top-left and bottom-left anchors (see
    // canDraw).
    if (canDraw(x, y, width, height, align)) {
      type[nextSlot] = z;

      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      ResourceCache.width[nextSlot] = (short)width;
      ResourceCache.height[nextSlot] = (short)height;
      anchor[nextSlot] = align;
      color[nextSlot] = rectColor;
      ResourceCache.fill[nextSlot] = fill;
      ResourceCache.depth[nextSlot] = (short)depth;

      enqueue();
    }
  }

  public static void addLine(byte z,
                               int x,
                               int y,
                               int endX,
                               int endY,
                               int lineColor,
                               int depth) {
    // Lines skip culling; the end point is stored in width and height, and drawItem subtracts the
    // camera from both ends.
    type[nextSlot] = DRAW_LINE;

    ResourceCache.posX[nextSlot] = (short)x;
    ResourceCache.posY[nextSlot] = (short)y;
    ResourceCache.width[nextSlot] = (short)endX;
    ResourceCache.height[nextSlot] = (short)endY;
    color[nextSlot] = lineColor;
    ResourceCache.depth[nextSlot] = (short)depth;

    enqueue();
  }

  public static void addArc(byte z,
                               int x,
                               int y,
                               int width,
                               int height,
                               int startAngle,
                               int arcAngle,
                               boolean fill,
                               int unused,
                               int arcColor,
                               int depth) {
    // Arcs are always culled and drawn as top-left boxes, whatever anchor the caller intends.
    if (canDraw(x, y, width, height, ANCHOR_TOP_LEFT)) {
      type[nextSlot] = z;

      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      ResourceCache.width[nextSlot] = (short)width;
      ResourceCache.height[nextSlot] = (short)height;
      ResourceCache.arcWidth[nextSlot] = (short)startAngle;
      ResourceCache.arcHeight[nextSlot] = (short)arcAngle;
      anchor[nextSlot] = ANCHOR_TOP_LEFT;
      color[nextSlot] = arcColor;
      ResourceCache.fill[nextSlot] = fill;
      ResourceCache.depth[nextSlot] = (short)depth;

      enqueue();
    }
  }

  /** 精灵绘画，整张图片 */
  public static void addImage(int id,
                               int x,
                               int y,
                               int align,
                               byte flip,
                               int depth) {
    // getImage may load the file here on first use; the full image size serves both for culling
    // and as the source region, so the whole image is drawn from (0,0).
    if (canDraw(x, y, getImage(id).getWidth(), getImage(id).getHeight(), align)) {
      ResourceCache.imageId[nextSlot] = (short)id;
      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      clipX[nextSlot] = 0;
      clipY[nextSlot] = 0;
      clipWidth[nextSlot] = (short)getImage(id).getWidth();
      clipHeight[nextSlot] = (short)getImage(id).getHeight();
      anchor[nextSlot] = align;
      transform[nextSlot] = flip;
      ResourceCache.depth[nextSlot] = (short)depth;
      type[nextSlot] = DRAW_IMAGE;

      enqueue();
    }
  }

  /** 精灵绘画，指定图片区域 */
  public static void addImageRegion(int id,
                               int x,
                               int y,
                               int regionX,
                               int regionY,
                               int regionWidth,
                               int regionHeight,
                               int align,
                               byte flip,
                               int depth) {
    // The source region stays in image pixels; drawSprite clamps it to the image bounds at draw
    // time.
    if (canDraw(x, y, regionWidth, regionHeight, align)) {
      ResourceCache.imageId[nextSlot] = (short)id;
      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      clipX[nextSlot] = (short)regionX;
      clipY[nextSlot] = (short)regionY;
      clipWidth[nextSlot] = (short)regionWidth;
      clipHeight[nextSlot] = (short)regionHeight;
      anchor[nextSlot] = align;
      transform[nextSlot] = flip;
      ResourceCache.depth[nextSlot] = (short)depth;
      type[nextSlot] = DRAW_IMAGE;

      enqueue();
    }
  }

  /** 精灵绘画，区域由byte数组给出 */
  public static void addImageBytesRegion(int id,
                               int x,
                               int y,
                               byte[] region,
                               int align,
                               byte flip,
                               int depth) {
    if (canDraw(x, y, region[2], region[3], align)) {
      ResourceCache.imageId[nextSlot] = (short)id;
      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      // Region bytes are widened as unsigned, so a stored byte of -56 becomes 200, allowing
      // coordinates and sizes from 0 to 255.
      clipX[nextSlot] = (short)unsignedByte(region[0]);
      clipY[nextSlot] = (short)unsignedByte(region[1]);
      clipWidth[nextSlot] = (short)unsignedByte(region[2]);
      clipHeight[nextSlot] = (short)unsignedByte(region[3]);
      anchor[nextSlot] = align;
      transform[nextSlot] = flip;
      ResourceCache.depth[nextSlot] = (short)depth;
      type[nextSlot] = DRAW_IMAGE;

      enqueue();
    }
  }

  /** 精灵绘画，区域由int数组给出，固定使用183号图片 */
  public static void addImageArrayRegion(int id,
                               int x,
                               int y,
                               int[] region,
                               int lineWidth,
                               byte lineHeight,
                               int depth) {
    if (canDraw(x, y, region[2], region[3], ANCHOR_TOP_LEFT)) {
      // The id argument is replaced by index 183, with a top-left anchor and no flip.
      ResourceCache.imageId[nextSlot] = 183;
      ResourceCache.posX[nextSlot] = (short)x;
      ResourceCache.posY[nextSlot] = (short)y;
      clipX[nextSlot] = (short)region[0];
      clipY[nextSlot] = (short)region[1];
      clipWidth[nextSlot] = (short)region[2];
      clipHeight[nextSlot] = (short)region[3];
      anchor[nextSlot] = ANCHOR_TOP_LEFT;
      transform[nextSlot] = 0;
      ResourceCache.depth[nextSlot] = (short)depth;
      type[nextSlot] = DRAW_IMAGE;

      enqueue();
    }
  }

  /** 按区域绘制图片 */
  public static void drawSprite(Graphics g,
                                int imageIndex,
                                int x,
                                int y,
                                int srcX,
                                int srcY,
                                int srcWidth,
                                int srcHeight,
                                int align,
                                int flipMode) {
    // Indices from 400 up address map images: slot = index / 400 and position = index % 400, so
    // 805 picks mapImages[2][5].
    Image img = (imageIndex < 400) ? getImage(imageIndex) : mapImages[imageIndex/400][imageIndex%400];
    int flip = 0;
    // Flip modes outside 0..3 fall back to no transform.
    switch (flipMode) {
      default:
      case 0: flip = Sprite.TRANS_NONE;           break;
      case 1: flip = Sprite.TRANS_MIRROR;         break;
      case 2: flip = Sprite.TRANS_MIRROR_ROT180;  break;
      case 3: flip = Sprite.TRANS_ROT180;         break;
    }
    // A region that is empty or starts at a negative coordinate draws nothing.
    if (srcWidth <= 0 || srcHeight <= 0 || srcX < 0 || srcY < 0) {
      return;
    }
    // Clamp the region so it never reads past the image edge; e.g. image width 100, srcX 90,
    // srcWidth 20 gives srcWidth 10.
    if (srcX + srcWidth  > img.getWidth()) {
      srcWidth  = img.getWidth()-srcX;
    }
    if (srcY + srcHeight > img.getHeight()) {
      srcHeight = img.getHeight()-srcY;
    }
    g.drawRegion(img, srcX, srcY, srcWidth, srcHeight, flip,
        x, y, align);
  }

  /** 可视判定 */
  private static boolean canDraw(int x, int y, int w, int h, int anchor) {
    // Only top-left and bottom-left anchors are tested against the 240x320 view offset by the
    // camera; the other five named anchors always pass, and any anchor not listed returns false,
    // so its item is never queued.
    switch (anchor) {
      case ANCHOR_CENTER:
          return true;
      case ANCHOR_TOP_HCENTER:
          return true;
      case ANCHOR_TOP_LEFT: {
        // Top-left: visible when the screen x lies in (-w, 240) and screen y in (-h, 320); e.g. w
        // = 50 and cameraX = 0 accept x from -49 to 239.
        if (x - MapRenderer.cameraX > - w && x - MapRenderer.cameraX < SCREEN_WIDTH &&
            y - MapRenderer.cameraY > - h && y - MapRenderer.cameraY < SCREEN_HEIGHT)
          return true;
        break;
      }
      case ANCHOR_TOP_RIGHT:
          return true;
      case ANCHOR_BOTTOM_HCENTER:
          return true;
      case ANCHOR_BOTTOM_LEFT: {
        // Bottom-left: y is the bottom edge, so the box shows when that edge is greater than 0 and
        // the top edge y - h is less than 320, i.e. screen y in (0, 320 + h).
        if (x - MapRenderer.cameraX > - w && x - MapRenderer.cameraX < SCREEN_WIDTH
            && y - MapRenderer.cameraY > 0 && y - MapRenderer.cameraY < SCREEN_HEIGHT + h)
          return true;
        break;
      }
      case ANCHOR_BOTTOM_RIGHT:
         return true;
    }
    return false;
  }

  /** 碰撞判定 */
  public static boolean overlaps(int x1, int y1, int w1, int h1,
      int x2, int y2, int w2, int h2) {
    // y1 and y2 are bottom edges; subtracting the heights turns them into top edges before a
    // standard box test.
    int y12 = y1-h1;
    int y22 = y2-h2;
    // Strict comparisons mean boxes that only share an edge do not overlap: x1 = 0, w1 = 10 and x2
    // = 10 gives 10 < 10, false.
    if (x1 < x2+w2 && x2 < x1+w1 && y12 < y22+h2 && y22 < y12+h1) {
      return true;
    }
    return false;
  }

  /** 入队 */
  private static void enqueue() {
    // Records the filled slot, then advances nextSlot and wraps it to 0 at 400, so slots are
    // reused in a ring and the slot written 400 enqueues ago is overwritten; drawOrder is indexed
    // by orderCount, which only grows here.
    drawOrder[orderCount++] = nextSlot;
    nextSlot++;
    if (nextSlot == MAX_ITEM_NUM) {
      nextSlot = 0;
    }
  }

  /** 按照类型绘制一个缓存项 */
  public static void drawItem(Graphics g, int position) {
    // Stored coordinates are in world space; subtracting the camera gives screen coordinates.
    int x = posX[position] - MapRenderer.cameraX;
    int y = posY[position] - MapRenderer.cameraY;
    int top = 0;
    switch (type[position]) {
      case DRAW_ROUND_RECT:
      {
        // Reset the clip to the full screen in case an earlier draw left a smaller one.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        top = y;
        // Any anchor other than top-left treats y as the bottom edge, so the box is raised by its
        // height.
        if (anchor[position] != ANCHOR_TOP_LEFT) {
          top = y - height[position];
        }
        g.setColor(color[position]);
        if (fill[position]) {
          g.fillRoundRect(x, top, width[position], height[position], arcWidth[position], arcHeight[position]);
        } else {
          g.drawRoundRect(x, top, width[position], height[position], arcWidth[position], arcHeight[position]);
        }
        return;
      }
      case DRAW_RECT:
      {
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        top = y;
        if (anchor[position] != ANCHOR_TOP_LEFT) {
          top = y - height[position];
        }
        g.setColor(color[position]);
        if (fill[position]) {
          g.fillRect(x, top, width[position], height[position]);
        } else {
          g.drawRect(x, top, width[position], height[position]);
        }
        return;
      }
      case DRAW_ARC:
      {
        //圆弧
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        top = y;
        if (anchor[position] != ANCHOR_TOP_LEFT) {
          top = y - height[position];
        }
        g.setColor(color[position]);
        if (fill[position]) {
          g.fillArc(x, top, width[position], height[position], arcWidth[position], arcHeight[position]);
        } else {
          g.drawArc(x, top, width[position], height[position], arcWidth[position], arcHeight[position]);
        }
        return;
      }
      case DRAW_LINE: {
        g.setColor(color[position]);
        // Lines use the raw stored values rather than x and y, applying the camera to both
        // endpoints.
        g.drawLine(posX[position]-MapRenderer.cameraX, posY[position]-MapRenderer.cameraY,
            width[position]-MapRenderer.cameraX, height[position]-MapRenderer.cameraY);
        break;
      }
      case DRAW_TEXT: {
        String str = text[position];
        int textOffsetY = 0;

        // For bottom-centre text the drawn position moves down by half of GameScreen.fontHeight.
        if (anchor[position] == ANCHOR_BOTTOM_HCENTER) {
          textOffsetY = GameScreen.fontHeight / 2;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(color[position]);
        g.drawString(str, x, y + textOffsetY, anchor[position]);
        // Clearing the string releases it after drawing; the slot must be refilled by an add
        // method before it is drawn again.
        text[position] = null;
        return;
      }
      case DRAW_IMAGE:
      {
        drawSprite(g, imageId[position], x, y, clipX[position], clipY[position],
            clipWidth[position], clipHeight[position], anchor[position], transform[position]);
        return;
      }
      //纯色图
      case TYPE_RGB:
      {
        // One row of the colour is built and drawn with scan length 0, so the same row repeats for
        // all height rows; processAlpha true means the colour's top byte acts as transparency.
        int[] rgb = new int[width[position]];
        for (int i = 0; i < rgb.length; i++)
        {
          rgb[i] = color[position];
        }
        g.drawRGB(rgb, 0, 0, x, y, width[position], height[position], true);
        return;
      }
      case DRAW_CLIPPED_TEXT: {
        // The clip rectangle is converted from world to screen space with the same camera offset
        // as the text.
        g.setClip(clipX[position] - MapRenderer.cameraX, clipY[position] - MapRenderer.cameraY,
            clipWidth[position], clipHeight[position]);
        g.setColor(color[position]);
        g.drawString(text[position], x, y, anchor[position]);
        text[position] = null;
        // Restores the full-screen clip so later items are not cut by this item's clip.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        break;
      }
    }
  }
  //byte转为无符号整数
  public static int unsignedByte(byte b) {
    // Adds 256 to negatives, mapping -1 to 255 and -128 to 128; non-negative bytes are unchanged.
    int result = b;
    if (b < 0)
      result += 256;
    return result;
  }

  public static boolean isBitClear(short bits, byte bit) {
    // Shifts the chosen bit down to position 0; e.g. bits 5 (binary 101) with bit 1 gives 0, so
    // true.
    return (((bits >> bit) & 0x01) == 0);
  }

  public static void loadMapImages(String[] names, int id) {
    // The package header is a big-endian short that must equal 'A', a short entry count, then for
    // each entry a length byte followed by that many UTF-8 name bytes.
    InputStream fis = "".getClass().getResourceAsStream("/mapPackage.dat");
    String[] datNames = null;
    try {
      if ((char)readShort(fis) != 'A') {
        System.out.println("map file format error");
        return;
      }
      datNames = new String[readShort(fis)];
      for (int i = 0; i < datNames.length; i++) {
        byte[] nameBytes = new byte[fis.read()];
        fis.read(nameBytes);
        datNames[i] = new String(nameBytes, "UTF-8");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The slot's old images become unreachable before the new array and images are allocated.
    mapImages[id] = null;
    mapImages[id] = new Image[names.length];

    int[] sortedEntries = new int[names.length];
    int[] entryOfName = new int[names.length];

    // Map each requested name to its package entry; a name that is not present keeps index 0, the
    // first entry.
    for (int i = 0; i < names.length; i++)
    {
      for (int j = 0; j < datNames.length; j++)
      {
        if (names[i].equals(datNames[j]))
        {
          entryOfName[i] = j;
          sortedEntries[i] = j;
        }
      }
    }

    //fileStartEnds排序
    for (int i = 0; i < sortedEntries.length; i++)
    {
      for (int j = i + 1; j < sortedEntries.length; j++)
      {
        // Entries are sorted ascending with an XOR swap so the stream can be read forward only,
        // skipping the gaps between entries.
        if (sortedEntries[i] > sortedEntries[j])
        {
          sortedEntries[i] ^= sortedEntries[j];
          sortedEntries[j] = sortedEntries[i] ^ sortedEntries[j];
          sortedEntries[i] ^= sortedEntries[j];
        }
      }
    }

    //读取文件
    try
    {
      // The offset table holds a start and an end int for every entry in the package, not just the
      // requested ones, and must be read in full to reach the data.
      int[] allFilesStartEnds = new int[datNames.length << 1];
      for (int i = 0; i < allFilesStartEnds.length; i++)
      {
        allFilesStartEnds[i] = readInt(fis);
      }
      int currentPos = 0;
      int start = 0;
      for (int i = 0; i < sortedEntries.length; i++)
      {
        // Offsets count from the first byte after the table; currentPos tracks how far the stream
        // has advanced. Example: entries at [0,100) and [250,300) read 100 bytes, then skip 150
        // and read 50.
        start = allFilesStartEnds[sortedEntries[i] << 1];
        int len = allFilesStartEnds[(sortedEntries[i] << 1) + 1] - start;
        int skipBytes = start - currentPos;
        byte[] readData = new byte[len];
        fis.skip(skipBytes);
        fis.read(readData, 0, len);
        // The decoded image goes to the first requested position naming this entry, so
        // mapImages[id] keeps the caller's order of names.
        for (int j = 0; j < entryOfName.length; j++)
        {
          if (entryOfName[j] == sortedEntries[i])
          {
            mapImages[id][j] = Image.createImage(readData, 0, readData.length);
            break;
          }
        }
        currentPos = start + len;
      }
      fis.close();     
    }
    catch (Exception e) {
      System.out.println("地图数据出错");
    }
  }

  /** 描绘一个SPRITE字体，仅可正整数 */
  public static void drawNumberSprites(int number, int imageId, int row, int posX, int posY,
                                int imageWidth, int imageHeight, int spacing, int direction,
                               int depth) {
    // 1：从个位起向左逐位绘制；否则从最高位起向右绘制
    if (direction == 1) {
      // Draws the ones digit at posX, then recurses for the higher digits one glyph width plus
      // spacing to the left; 305 with width 8 and spacing 1 at x 100 puts 5 at 100, 0 at 91 and 3
      // at 82. Digit d comes from x = d * imageWidth in the given row, and 0 draws a single 0.
      int higherDigits = number / 10;
      addImageRegion(imageId, posX, posY, (number % 10) * imageWidth, row * imageHeight, imageWidth, imageHeight, ANCHOR_BOTTOM_LEFT, (byte)0, depth);
      //０不打印
      if(higherDigits > 0) {
        drawNumberSprites(higherDigits, imageId, row, posX - imageWidth - spacing, posY, imageWidth, imageHeight, spacing, 1, depth);
      }
    } else {
      int tmpX = 0;
      int tmpNum = number;
      // Otherwise digits go left to right from posX: dividing by 10^counter extracts the leading
      // digit and the remainder carries on; 305 yields 3, 0, 5 at posX, posX + w + s and posX +
      // 2(w + s).
      int counter = digitCount(number)-1;
      while (counter >= 0) {
        int digit = tmpNum / pow(10,counter);
        addImageRegion(imageId, posX+tmpX, posY, digit*imageWidth, row*imageHeight, imageWidth, imageHeight, ANCHOR_BOTTOM_LEFT, (byte)0, depth);
        tmpNum %= pow(10,counter);
        counter--;
        tmpX += imageWidth+spacing;
      }
    }
  }

  public static void drawNumberRow(int number,
                             int imageIndex,
                             int posX,
                             int posY,
                             int regionWidth,
                             int regionHeight,
                             int spacing,
                             boolean leftToRight,
                             int depth) {
    int i = 0;
    // Ten slots hold every digit of a non-negative int; the do-while makes 0 produce one digit.
    int[] digits = new int[10];

    do {
      digits[i] = number % 10;
      number /= 10;
      i++;
    } while (number > 0);
    int totalDigits = i;

    // Left-to-right draws the most significant digit first at posX, anchored bottom-left, moving
    // right.
    if (leftToRight) {
      for (i = totalDigits-1; i >= 0; i--) {
        addImageRegion(imageIndex, posX, posY, digits[i]*regionWidth, 0, regionWidth, regionHeight, ANCHOR_BOTTOM_LEFT, (byte)0, depth);
        posX += spacing+regionWidth;
      }
    } else {
      // Otherwise starts from the ones digit anchored bottom-right at posX and moves left, so the
      // number ends at posX; e.g. 42 with width 6 puts 2 in 94..100 and 4 in 88..94.
      for (i = 0; i <= totalDigits-1; i++) {
        addImageRegion(imageIndex, posX, posY, digits[i]*regionWidth, 0, regionWidth, regionHeight, ANCHOR_BOTTOM_RIGHT, (byte)0, depth);
        posX -= spacing+regionWidth;
      }
    }
  }

  public static void drawNumberCentered(int current,
                               int max,
                               int imageIndex,
                               int posX,
                               int posY,
                               int offset,
                               int depth) {
    // The strip holds 11 equal cells; cell 10 follows the ten digits and is drawn centred on posX
    // between the two numbers.
    int regionWidth = getImage(imageIndex).getWidth()/11;
    int regionHeight = getImage(imageIndex).getHeight();
    addImageRegion(imageIndex, posX-(regionWidth>>1), posY, 10*regionWidth, 0, regionWidth, regionHeight, ANCHOR_BOTTOM_LEFT, (byte)0, depth);
    // current ends at the separator's left edge and max starts at its right edge; e.g. a strip
    // width of 110 gives 10-pixel cells, and posX 120 puts the separator at 115..125.
    drawNumberRow(current,imageIndex, posX-(regionWidth>>1), posY, regionWidth, regionHeight, 0, false, depth);
    drawNumberRow(max,imageIndex, posX-(regionWidth>>1)+regionWidth, posY, regionWidth, regionHeight, 0, true, depth);
  }

  static int digitCount(int num) {
    // Counts divisions by 10 until the quotient is no longer positive, so 0 gives 1, 305 gives 3
    // and any negative gives 1.
    int count = 1;
    int tmpNum = num;
    while (tmpNum/10 > 0) {
      count++;
      tmpNum/=10;
    }
    return count;
  }

  private static int pow(int x, int y) {
    // Multiplies by 10 y times; every caller here passes 10 for x.
    int ans = 1;
    for (int i = 0; i < y; i++) {
      ans *= 10;
    }
    return ans;
  }

  private static int readInt(InputStream fis) throws IOException
  {
    int result = 0;
    // Big-endian: the first byte read lands in bits 24..31, so bytes 00 00 01 02 give 258.
    for (int i = 24; i >= 0; i -= 8)
    {
      result |= fis.read() << i;
    }
    return result;
  }

  private static short readShort(InputStream fis) throws IOException
  {
    // Two bytes, high byte first, combined into a signed short.
    return (short)((fis.read() << 8) | fis.read());
  }

  /** 获取file文件内部文件名数据，固定格式 */
  public static byte[] getDatEntry(String path, String datName)
  {
    // Reads through DataInputStream, whose readShort and readInt use the same big-endian order as
    // the local helpers.
    DataInputStream fis = new DataInputStream("".getClass().getResourceAsStream(path));
    String[] names = null;
    int entryIndex = -1;
    try
    {
      if ((char)fis.readShort() != 'A') {
        System.out.println("file format error");
        return null;
      }
      names = new String[fis.readShort()];
      for (int i = 0; i < names.length; i++) {
        byte[] nameBytes = new byte[fis.read()];
        fis.read(nameBytes);
        names[i] = new String(nameBytes, "UTF-8");
        if (names[i].equals(datName))
          entryIndex = i;
      }
      if(entryIndex == -1) {
        System.out.println("********************** getDat Error : " + datName);
        return null;
      }
      // Unlike the start/end pair format, this table has one end offset per entry: entry i spans
      // from the previous end (0 for the first) to its own end, counted from the first byte after
      // the table. Ends 40, 100, 130 give entry 1 a start of 40 and 60 bytes.
      int[] endOffsets = new int[names.length];
      for (int i = 0; i < endOffsets.length; i++) {
        endOffsets[i] = fis.readInt();
      }
      int start = (entryIndex == 0) ? 0 : endOffsets[entryIndex - 1];
      byte[] ret = new byte[endOffsets[entryIndex] - start];
      fis.skip(start);
      fis.read(ret, 0, ret.length);
      fis.close();
      return ret;
    }
    catch (Exception e)
    {
      // Any I/O or parse failure yields null, as does a bad header or a missing name.
      return null;
    }
  }

  public static byte[] getMapEntry(String path, String datName)
  {
    InputStream fis = "".getClass().getResourceAsStream(path);
    String[] names = null;
    int entryIndex = -1;
    try
    {
      if ((char)readShort(fis) != 'A') {
        System.out.println("map file format error");
        return null;
      }
      names = new String[readShort(fis)];
      for (int i = 0; i < names.length; i++) {
        byte[] nameBytes = new byte[fis.read()];
        fis.read(nameBytes);
        names[i] = new String(nameBytes, "UTF-8");
        if (names[i].equals(datName))
          entryIndex = i;
      }
      if(entryIndex == -1) {
        // A missing name returns null without printing anything, unlike getDatEntry.
        return null;
      }
      // Start/end pairs are turned into start and length; a pair (40, 100) becomes start 40,
      // length 60.
      int[] startLengths = new int[names.length << 1];
      for (int i = 0; i < names.length; i++) {
        startLengths[i << 1] = readInt(fis);
        startLengths[(i << 1) + 1] = readInt(fis)-startLengths[(i << 1)];
      }
      int start = startLengths[(entryIndex << 1)];
      byte[] ret = new byte[startLengths[(entryIndex << 1) + 1]];
      fis.skip(start);
      fis.read(ret, 0, ret.length);
      fis.close();
      return ret;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** 从deck.dat读取数据 */
  public static byte[] getDeckEntry(String name) {
    // deck.dat uses the start/end pair layout read by getMapEntry.
    return getMapEntry("/deck.dat",name);
  }

  /**
   * Maps entry name to its byte array; filled by loadCacheFile and read by getCached.
   */
  private static Hashtable dataCache = new Hashtable();
  public static void removeCached(String name) {
    // Removing a name drops its bytes from the cache; getCached then returns null for it until
    // loadCacheFile runs again.
    dataCache.remove(name);
  }
  /**加载数据文件*/
  public static void loadCacheFile(String path) {
    InputStream fis = "".getClass().getResourceAsStream(path);
    try {
      if ((char) readShort(fis) != 'A') {
        System.out.println("<getBuffDat> file format error");
        return;
      }
      int num = readShort(fis);
      String[] fileNames = new String[num];
      for (int i = 0; i < num; i++) {
        byte[] nameBytes = new byte[fis.read()];
        fis.read(nameBytes);
        fileNames[i] = new String(nameBytes, "UTF-8");
      }
      int[] startLengths = new int[num << 1];
      for (int i = 0; i < fileNames.length; i++) {
        startLengths[i << 1] = readInt(fis);
        startLengths[(i << 1) + 1] = readInt(fis) - startLengths[(i << 1)];
      }

      // Entries are read back to back in table order with no skipping, so this relies on the data
      // following the table contiguously in that order; the start offsets serve only to compute
      // lengths.
      for (int i = 0; i < fileNames.length; i++) {
        byte[] ret = new byte[startLengths[(i << 1) + 1]];
        fis.read(ret, 0, ret.length);
        // A name already in the cache is replaced by the newly read bytes.
        dataCache.put(new String(fileNames[i]), ret);
      }
      fis.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据名字获取缓存里的数据
   * @param name
   *            String 缓存名字
   * @return byte[] 缓存数据
   */
  public static byte[] getCached(String name) {
    // Hashtable.get returns null for a name never loaded or already removed.
    return (byte[]) dataCache.get(name);
  }

}
