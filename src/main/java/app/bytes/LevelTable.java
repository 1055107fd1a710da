/*
 * Converts a level value through a fixed table before it is used, but only when the device
 * repository reports isUofsEnabled as false for the given context. The double and float variants
 * follow the same path.
 */
package app.bytes;

import android.content.Context;
import android.util.SparseIntArray;

import com.obtalor.olimpia.service.DeviceRepository;

public abstract class LevelTable {

    /**
     * Keys 15 to 30 map to 60 to 86. SparseIntArray.get returns 0 for a missing key, so any level
     * outside that range becomes 0.
     */
    private static SparseIntArray levelMap = new SparseIntArray();

    static {
        levelMap.put(15, 60);
        levelMap.put(16, 61);
        levelMap.put(17, 63);
        levelMap.put(18, 64);
        levelMap.put(19, 66);
        levelMap.put(20, 68);
        levelMap.put(21, 70);
        levelMap.put(22, 72);
        levelMap.put(23, 73);
        levelMap.put(24, 75);
        levelMap.put(25, 77);
        levelMap.put(26, 79);
        levelMap.put(27, 81);
        levelMap.put(28, 83);
        levelMap.put(29, 84);
        levelMap.put(30, 86);
    }

    public static double resolveLevel(final Context context, double level) {
        if (!DeviceRepository.getInstance().isUofsEnabled(context)) {
            // The cast truncates before the lookup. For example, 22.7 becomes key 22 and returns
            // 72.0.
            level = levelMap.get((int) level);
        }
        return level;
    }

    public static float resolveLevelF(final Context context, float level) {
        if (!DeviceRepository.getInstance().isUofsEnabled(context)) {
            level = levelMap.get((int) level);
        }
        return level;
    }
}
