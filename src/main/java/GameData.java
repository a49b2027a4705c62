/**
 * 全局数据表：由 loadStep、loadFighters、loadTasks 填充，其余为固定表
 */
public final class GameData {
    // 任务列表（task.txt）
    static String[][] tasks;
    // 地图精灵与特效的动画表（datPackage.dat）
    static byte[][][] spriteClips, spriteFrames, effectClips, effectFrames;
    /**
     * The motion tables have one more array level than the clip and frame tables declared beside
     * them.
     */
    static byte[][][][] spriteMotions, effectMotions;
    // 战斗角色表（fighter.dat）
    static String[] fighterNames;
    /**
     * Stays null until a loader assigns it, since static array fields default to null; the same
     * holds for the stats and skills tables.
     */
    static int[] fighterMaxHp;
    static short[][] fighterStats;
    static byte[][] fighterSkills;

    // 每个主角的天赋编号（talent.dat 下标）
    static byte[][] heroTalents = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}};
    // 战斗形象 f0..f31 的头顶位置 {x偏移, 高度}
    static byte[][] headOffsets = {
        {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48},
        {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48},
        {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48},
        {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}, {0, 48}};
    // 战斗形象 f0..f31 的左边距 {正向, 翻转}
    static byte[][] leftMargins = {
        {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20},
        {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20},
        {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20},
        {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}, {20, 20}};
    // 边框的四个角 {x, y, w, h}：左上、右上、左下、右下
    static byte[][] boxCorners = {{0, 0, 4, 4}, {4, 0, 4, 4}, {0, 4, 4, 4}, {4, 4, 4, 4}};
    // 血条、灵力条边框（取自183号图片）
    static int[][] gaugeFrames = {{0, 0, 51, 8}, {0, 8, 51, 8}, {0, 16, 66, 8}, {0, 24, 66, 8}};
    // 花瓣粒子：两种各4帧（取自183号图片）
    static int[][] petalRects = {
        {0, 40, 6, 5}, {6, 40, 6, 5}, {12, 40, 6, 5}, {18, 40, 6, 5},
        {0, 45, 6, 5}, {6, 45, 6, 5}, {12, 45, 6, 5}, {18, 45, 6, 5}};
    // 地图物件 6/7/8（d6）与 53（d53）的区域、帧、偏移
    static byte[][] d6Clips = {{0, 0, 16, 16}};
    /**
     * Allocated zero-filled: 19 frame rows of 5 bytes for the d6 objects, all 0 until written.
     */
    static byte[][] d6Frames = new byte[19][5];
    /**
     * Also 19 rows, matching d6Frames, but 7 bytes wide; zero-filled like the frame table.
     */
    static byte[][] d6Motions = new byte[19][7];
    /**
     * Holds a single 16x16 clip at the image origin, so 0 is the only valid clip index.
     */
    static byte[][] d53Clips = {{0, 0, 16, 16}};
    /**
     * 10 frame rows of 5 bytes for d53, with the same width as d6Frames.
     */
    static byte[][] d53Frames = new byte[10][5];
    /**
     * 10 motion rows of 7 bytes, matching d53Frames row for row.
     */
    static byte[][] d53Motions = new byte[10][7];
}
