/*
 * Manages a list of short-lived animated effect sprites that are queued, advanced one tick per
 * updateSprites call, and pushed to ResourceCache for drawing. Each sprite is an int[9] of {x, y,
 * frame, type, flip, depth, ticks left, loops left, owner}. Frame data is read from
 * GameData.effectMotions, where each frame is a packed byte record decoded by getMotionValue.
 * Sprite ids are folded by normalizeSpriteId so that variants share one image name and one set of
 * clip and frame tables.
 */
import java.util.Vector;

public final class EffectManager {
    static short[][][] motionData;
    static short[][][] collisionData;
    static short[][][][] animationData;
    private static boolean needsRefresh;
    /**
     * Holds the int[9] sprite records described above; entries are removed in place while
     * iterating.
     */
    public static Vector sprites = new Vector();
    /**
     * Types in this list are silently dropped by both add methods, so they never enter the sprite
     * list through them.
     */
    private static byte[] excludedTypes = new byte[]{9, 10, 11, 12, 14, 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 30, 31, 32, 33, 34, 35, 36, 37, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 55, 56, 57, 60};

    // Unpacks one field of a packed motion frame; fields 3-6 are signed 10-bit values.
    private static int getMotionValue(byte[] data, int index) {
        // Field 0 is the top six bits of byte 0, field 1 its low two bits, field 2 byte 1 as a
        // signed byte. Fields 3 to 6 come from bytes 2 to 6 read as one 40-bit big-endian number,
        // ten bits each, starting from the top (shift 30, 20, 10, 0). Each is sign-magnitude
        // rather than two's complement, e.g. raw 517 has bit 9 set and yields -(517 & 511) = -5.
        // Any other index prints an error and returns Integer.MAX_VALUE.
        switch (index) {
            case 0:
                return (data[0] >> 2) & 63;
            case 1:
                return data[0] & 3;
            case 2:
                return data[1];
            case 3:
            case 4:
            case 5:
            case 6:
                int tempValue;
                if (((tempValue = (int) ((((long) ResourceCache.unsignedByte(data[2]) << 32) | ((long) ResourceCache.unsignedByte(data[3]) << 24) | ((long) ResourceCache.unsignedByte(data[4]) << 16) | ((long) ResourceCache.unsignedByte(data[5]) << 8) | (long) ResourceCache.unsignedByte(data[6])) >> (30 - (index - 3) * 10) & 1023)) & 512) == 0) {
                    return tempValue & 511;
                } else {
                    return -(tempValue & 511);
                }
            default:
                System.out.println("getMotionValue error!");
                return Integer.MAX_VALUE;
        }
    }

    public static void updateSprites() {
        for (int idx = 0; idx < sprites.size(); idx++) {
            int[] sprite;
            byte type = (byte) (sprite = (int[]) sprites.elementAt(idx))[3];
            short nameId;
            // The image name is "e" plus the normalized id, so type 52 looks up "e1"; a sprite
            // whose name is not registered is dropped, and idx steps back so the next entry is not
            // skipped.
            if ((nameId = GameWorld.indexOfName(new StringBuffer().append("e").append(normalizeSpriteId((short) sprite[3])).toString())) == -1) {
                sprites.removeElementAt(idx);
                idx--;
            } else {
                int depth = sprite[5];
                if (type == 24 || type == 38) {
                    depth = 30;
                }
                byte imageIndex = (byte) getMotionValue(GameData.effectMotions[type][0][sprite[2]], 0);
                byte flipBits = (byte) getMotionValue(GameData.effectMotions[type][0][sprite[2]], 1);
                // A sprite flip of 1 toggles bit 0 of the frame's own flip bits, so an already
                // flipped frame turns back.
                byte flip = (byte) (sprite[4] == 1 ? flipBits ^ 1 : flipBits);
                // Field 3 is the x offset for unmirrored sprites and field 4 for mirrored ones;
                // both, and the y offset, are negated before being added to the sprite position.
                short offsetX = (short) -getMotionValue(GameData.effectMotions[type][0][sprite[2]], 3);
                short mirroredOffsetX = (short) -getMotionValue(GameData.effectMotions[type][0][sprite[2]], 4);
                short offsetY = (short) -getMotionValue(GameData.effectMotions[type][0][sprite[2]], 5);
                // Draws the whole image when the id has no clip table, a clip region when it has
                // clips but no frame table, and composed frame parts otherwise, except for type 10
                // at frame 3, which draws nothing.
                if (GameData.effectClips[normalizeSpriteId((short) sprite[3])] == null) {
                    ResourceCache.addImage(nameId, sprite[0] + (sprite[4] == 0 ? offsetX : mirroredOffsetX), sprite[1] + offsetY, 36, flip, depth + 40);
                } else if (GameData.effectFrames[normalizeSpriteId((short) sprite[3])] == null) {
                    ResourceCache.addImageBytesRegion(nameId, sprite[0] + (sprite[4] == 0 ? offsetX : mirroredOffsetX), sprite[1] + offsetY, GameData.effectClips[normalizeSpriteId((short) sprite[3])][imageIndex], 36, flip, depth + 40);
                } else if (type != 10 || sprite[2] != 3) {
                    ResourceCache.drawFrameParts(nameId, GameData.effectFrames[normalizeSpriteId((short) sprite[3])], GameData.effectClips[normalizeSpriteId((short) sprite[3])], sprite[0] + (sprite[4] == 0 ? offsetX : mirroredOffsetX), sprite[1] + offsetY, imageIndex, flip != 0, depth + 40);
                }
                // A tick count of zero or less means the current frame has just started, so its
                // duration is loaded from field 2.
                if (sprite[6] <= 0) {
                    sprite[6] = getMotionValue(GameData.effectMotions[type][0][sprite[2]], 2);
                }

                // When the ticks run out the frame advances. Past the last frame the loop count
                // decides: -1 repeats forever, otherwise it is decremented and the sprite is
                // removed at zero. With loops of 1, the sprite plays once and is then removed.
                if (--sprite[6] <= 0 && ++sprite[2] >= GameData.effectMotions[type][0].length) {
                    if (sprite[7] != -1 && --sprite[7] == 0) {
                        sprites.removeElementAt(idx);
                        idx--;
                    } else {
                        sprite[2] = 0;
                    }
                }

                needsRefresh = false;
            }
        }

    }

    public static void removeSpritesByOwner(int owner) {
        // Walks backwards so that removing an entry does not shift entries still to be visited.
        for (int idx = sprites.size() - 1; idx >= 0; --idx) {
            if (((int[]) sprites.elementAt(idx))[8] == owner) {
                sprites.removeElementAt(idx);
            }
        }

    }

    public static void addSprite(int x, int y, int type, int flip, int depth) {
        for (int idx = 0; idx < excludedTypes.length; idx++) {
            if (type == excludedTypes[idx]) {
                return;
            }
        }
        // Adds a one-pass sprite with owner -1, so removeSpritesByOwner only reaches it when
        // called with -1.
        addSpriteWithOwner(x, y, type, flip, depth, 1, -1);
    }

    public static void addSpriteWithOwner(int x, int y, int type, int flip, int depth, int loops, int owner) {
        for (int idx = 0; idx < excludedTypes.length; idx++) {
            if (type == excludedTypes[idx]) {
                return;
            }
        }
        // New sprites start at frame 0 with 0 ticks, so the first update loads that frame's
        // duration.
        sprites.addElement(new int[]{x, y, 0, type, flip, depth, 0, loops, owner});
    }

    /**
     * Maps variant ids onto a shared base id, such as 1 to 4 and 51 to 54 onto 1, or 38 to 43 onto
     * 38; any id not listed is returned unchanged.
     */
    private static short normalizeSpriteId(short spriteId) {
        switch (spriteId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 51:
            case 52:
            case 53:
            case 54:
                return 1;
            case 5:
            case 6:
                return 5;
            case 10:
                return 10;
            case 28:
            case 29:
                return 28;
            case 31:
            case 32:
            case 33:
                return 31;
            case 34:
            case 35:
                return 34;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                return 38;
            case 45:
            case 46:
            case 47:
            case 48:
                return 45;
            default:
                return spriteId;
        }
    }
}
