/*
 * Loads a scene's event scripts and data from an entry of the scene package and runs them each
 * frame. loadScene reads one DataInputStream in a fixed order: map config, NPC data, scripts,
 * string pool, int pool and record table. It then hands the NPCs to GameWorld and parses every
 * script header. Scripts whose resolved header value is 0 become the entry script checked by
 * isFinished; those with value 1 are kept as pending scripts that update drives.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceLoader {
    /**
     * Holds 400 byte-sized flags indexed by event number.
     */
    static byte[] eventFlags = new byte[400];
    static int tempValue;
    private static EventScript[] scripts;
    private static int entryIndex = -1;
    /**
     * Holds the indices of scripts whose first header value resolved to 1, in load order; it stays
     * null when there are none.
     */
    private static byte[] pendingIndices;
    static boolean controlEnabled = true;
    /**
     * Holds the index of the script chosen in the latest update, or -1 when none was triggered.
     */
    static int activeIndex = -1;

    /**
     * Drops the loaded scripts, so loadScene must run again before update or isFinished is used.
     */
    public static void unload() {
        pendingIndices = null;
        scripts = null;
    }

    public static void update() {
        // While the shared wait counter is positive, a call only counts it down by one and runs no
        // script.
        if (EventScript.waitFrames > 0) {
            --EventScript.waitFrames;
        } else {
            activeIndex = -1;

            int i;
            // The first triggered pending script in list order takes over, and only it is updated
            // this frame. With none triggered, every pending script is updated.
            for (i = 0; i < pendingIndices.length; ++i) {
                if (scripts[pendingIndices[i]].triggered) {
                    activeIndex = pendingIndices[i];
                    break;
                }
            }

            if (activeIndex == -1) {
                for (i = 0; i < pendingIndices.length; ++i) {
                    scripts[pendingIndices[i]].update();
                }
            } else {
                scripts[activeIndex].update();
            }

        }
    }

    public static boolean isFinished() {
        // Reports finished when the scene has no entry script.
        return entryIndex == -1 ? true : scripts[entryIndex].isFinished();
    }

    public static void loadScene(int sceneIndex) throws IOException {
        controlEnabled = true;
        pendingIndices = null;
        entryIndex = -1;
        EventScript.reset();
        // The scene index is turned into the entry key as its decimal string, e.g. 3 becomes "3".
        ByteArrayInputStream bs = new ByteArrayInputStream(ResourceCache.getDatEntry("/scene/sPackage.dat", sceneIndex+""));

        DataInputStream ds = new DataInputStream(bs);
        // Every section is length-prefixed by a short, so the reads below must stay in this exact
        // order to keep the stream aligned.
        short[] config = new short[ds.readShort()];

        short configCount;
        for (configCount = 0; configCount < config.length; ++configCount) {
            config[configCount] = ds.readShort();
        }

        GameWorld.map.applyConfig(config);
        short[][] npcData = new short[ds.readShort()][];
        int j;
        int j2;

        for (j = 0; j < npcData.length; ++j) {
            npcData[j] = new short[ds.readShort()];

            for (j2 = 0; j2 < npcData[j].length; ++j2) {
                npcData[j][j2] = ds.readShort();
            }
        }

        Vector vector = new Vector();
        scripts = new EventScript[ds.readShort()];

        for (j = 0; j < scripts.length; ++j) {
            scripts[j] = new EventScript();
            short headerLength = ds.readShort();
            scripts[j].header = new short[headerLength];

            int k;
            for (k = 0; k < headerLength; ++k) {
                scripts[j].header[k] = ds.readShort();
            }

            short[][] macroBlocks = new short[ds.readShort()][];

            for (k = 0; k < macroBlocks.length; ++k) {
                short[] block = new short[ds.readShort()];

                for (int m = 0; m < block.length; ++m) {
                    block[m] = ds.readShort();
                }

                macroBlocks[k] = block;
            }

            scripts[j].load(macroBlocks);
            // If several scripts resolve to 0, the last one read becomes the entry script.
            switch (EventScript.resolveValue(scripts[j].header[0])) {
                case 0:
                    entryIndex = j;
                    break;
                case 1:
                    // Indices are gathered as strings and later parsed back with Byte.parseByte to
                    // fill the byte array.
                    vector.addElement(new StringBuffer().append("").append(j).toString());
            }
        }

        if (!vector.isEmpty()) {
            pendingIndices = new byte[vector.size()];

            for (j2 = 0; j2 < pendingIndices.length; ++j2) {
                pendingIndices[j2] = Byte.parseByte(vector.elementAt(j2).toString());
            }
        }

        EventScript.stringPool = new String[ds.readShort()];

        short len;
        byte[] byteArray;
        // Each string is a short byte length followed by that many UTF-8 bytes.
        for (j2 = 0; j2 < EventScript.stringPool.length; ++j2) {
            len = ds.readShort();
            byteArray = new byte[len];
            ds.read(byteArray);
            EventScript.stringPool[j2] = new String(byteArray, "UTF-8");
        }

        EventScript.intPool = new int[ds.readShort()];

        for (j2 = 0; j2 < EventScript.intPool.length; ++j2) {
            EventScript.intPool[j2] = ds.readInt();
        }

        EventScript.recordTable = new short[ds.readShort()][];

        for (j = 0; j < EventScript.recordTable.length; ++j) {
            short[] recordData = new short[ds.readShort()];
            EventScript.recordTable[j] = recordData;

            for (j2 = 0; j2 < recordData.length; ++j2) {
                recordData[j2] = ds.readShort();
            }
        }

        // NPCs are loaded and headers parsed only after the pools and record table are read, so
        // those tables are filled before any header is parsed.
        GameWorld.loadNpcs(npcData);

        for (j2 = 0; j2 < scripts.length; ++j2) {
            scripts[j2].parseHeader();
        }

        ds.close();
        bs.close();
    }

    static String readResource(String path) {
        // Reads a classpath resource in 2048-byte chunks and decodes it as UTF-8. Any exception,
        // including a null stream for a missing resource, is printed and leads to a null return.
        InputStream is = "".getClass().getResourceAsStream(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        byte[] buff = new byte[2048];
        String realValue = null;

        try {
            int len;
            while ((len = is.read(buff)) > 0) {
                os.write(buff, 0, len);
            }

            realValue = new String(bos.toByteArray(), "UTF-8");
            is.close();
            os.close();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return realValue;
    }
}
