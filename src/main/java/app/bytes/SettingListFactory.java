/*
 * Parses a settings reply into KeyValue pairs, kept in the order they appear.
 */
package app.bytes;

import model.KeyValue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class SettingListFactory {

    /**
     * The 0x53 reply is a run of settings, each a name and a value in UTF-8, each text led by its
     * length in one byte: [n][name][m][value]...
     */
    public static List createSettingList(Context context, byte[] values) {

        List items = new ArrayList();
        int index = 0;
        // Empty input gives an empty list. A length that runs past the end throws, so a truncated
        // reply yields no list at all.
        while (index < values.length) {
            // Lengths are read unsigned; e.g. 02 'a' 'b' 01 'x' gives name "ab" and value "x",
            // with index ending at 5.
            int nameLength = values[index] & 0xFF;
            String name = new String(values, index + 1, nameLength, StandardCharsets.UTF_8);
            index += 1 + nameLength;
            int valueLength = values[index] & 0xFF;
            String value = new String(values, index + 1, valueLength, StandardCharsets.UTF_8);
            index += 1 + valueLength;
            items.add(new KeyValue(name, value));
        }
        return items;
    }
}
