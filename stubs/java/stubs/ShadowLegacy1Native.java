/*
 * Replaces Legacy1Native's static methods under Robolectric with game memory loaded once, lazily,
 * from a text file. Each keyword line fills fixed slots of a 224-value array, the 75 journal
 * entries or the 32 inventory names, and a map line reads a PNG into pixels behind a width, height
 * and world-size header. Readers get copies, while consuming an item category, equipping an attack
 * and the test helpers set, resize and reset change the shared state under the class lock. Consume
 * and equip also pass a description of the call to ShadowGbaNative.record, and after reset the
 * file is read again on the next call.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.ralvavia.legacygoku1.thor.Legacy1Native;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's game memory reader: not the engine. It serves the game's memory
 * from a plain text file (system property legacy1.state, default stubs/sample-state.txt; its
 * format is in README.md) and changes it as the game would show it: consuming lowers a count,
 * equipping sets the equipped attack.
 */
@Implements(value = Legacy1Native.class, isInAndroidSdk = false)
public class ShadowLegacy1Native {
    private static int[] memory;
    private static String[] journal;
    private static String[] inventoryNames;
    private static int[] map;

    private static synchronized void load() {
        if (memory != null) {
            return;
        }
        memory = new int[224];
        memory[0] = 1;
        journal = new String[75];
        inventoryNames = new String[32];
        Arrays.fill(journal, "");
        Arrays.fill(inventoryNames, "");
        File file = new File(System.getProperty("legacy1.state", "stubs/sample-state.txt"));
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String text = line.replaceAll("#.*", "").trim();
                String[] word = text.split("\\s+", 4);
                switch (word[0]) {
                    case "valid": memory[1] = Integer.parseInt(word[1]); break;
                    case "language": memory[2] = Integer.parseInt(word[1]); break;
                    case "level": memory[4] = Integer.parseInt(word[1]); break;
                    case "experience": memory[5] = Integer.parseInt(word[1]); break;
                    case "next_level": memory[6] = Integer.parseInt(word[1]); break;
                    case "hp": memory[7] = Integer.parseInt(word[1]); memory[8] = Integer.parseInt(word[2]); break;
                    case "ki": memory[9] = Integer.parseInt(word[1]); memory[10] = Integer.parseInt(word[2]); break;
                    case "time": memory[11] = Integer.parseInt(word[1]); break;
                    case "scene": memory[12] = memory[16] = Integer.parseInt(word[1]); memory[19] = 1; break;
                    case "position": memory[13] = Integer.parseInt(word[1]); memory[14] = Integer.parseInt(word[2]); break;
                    case "equipped": memory[115] = Integer.parseInt(word[1]); break;
                    case "set": memory[Integer.parseInt(word[1])] = Integer.parseInt(word[2]); break;
                    case "quest":
                        memory[128 + Integer.parseInt(word[1])] = Integer.parseInt(word[2]);
                        journal[Integer.parseInt(word[1])] = word[3];
                        break;
                    case "item": {
                        int category = Integer.parseInt(word[1]);
                        String[] names = word[3].split("\\|");
                        memory[203 + category] = Integer.parseInt(word[2]);
                        inventoryNames[category * 2] = names[0];
                        inventoryNames[category * 2 + 1] = names[names.length - 1];
                        break;
                    }
                    case "attack":
                        memory[215 + Integer.parseInt(word[1])] = 1;
                        inventoryNames[24 + Integer.parseInt(word[1])] = text.split("\\s+", 3)[2];
                        break;
                    case "map": map = readMap(new File(file.getParentFile(), word[1]),
                            Integer.parseInt(word[2]), Integer.parseInt(word[3])); break;
                    default: break;
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read the game's memory from " + file, error);
        }
    }

    private static int[] readMap(File png, int worldWidth, int worldHeight) throws IOException {
        BufferedImage image = ImageIO.read(png);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] out = new int[4 + width * height];
        out[0] = width;
        out[1] = height;
        out[2] = worldWidth;
        out[3] = worldHeight;
        image.getRGB(0, 0, width, height, out, 4, width);
        return out;
    }

    /** Writes one value into the game's memory, as the running game would. */
    public static synchronized void set(int index, int value) {
        load();
        memory[index] = value;
    }

    public static synchronized int get(int index) {
        load();
        return memory[index];
    }

    /** Keeps only the first length values, as a shorter snapshot from the engine. */
    public static synchronized void resize(int length) {
        load();
        memory = Arrays.copyOf(memory, length);
    }

    /** Forgets the memory, which is read again from the file on the next call. */
    public static synchronized void reset() {
        memory = null;
        map = null;
    }

    @Implementation
    protected static synchronized int[] readState() {
        load();
        return memory.clone();
    }

    @Implementation
    protected static synchronized String[] readInventoryNames() {
        load();
        return inventoryNames.clone();
    }

    @Implementation
    protected static synchronized String[] readJournal() {
        load();
        return journal.clone();
    }

    @Implementation
    protected static synchronized int[] readMap() {
        load();
        return map == null ? new int[0] : map.clone();
    }

    @Implementation
    protected static synchronized void consumeInventoryCategory(int kind) {
        load();
        ShadowGbaNative.record("consumeInventoryCategory " + kind);
        if (memory[203 + kind] > 0) {
            memory[203 + kind]--;
        }
    }

    @Implementation
    protected static synchronized void equipAttack(int category) {
        load();
        ShadowGbaNative.record("equipAttack " + category);
        memory[115] = category;
    }
}
