package app.bytes;

import model.KeyValue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingListFactory {

    /** The unit's settings (reply to 0x53) are text: one "name=value" line a setting. */
    public static final String LINE_END = "\n";
    public static final String SEPARATOR = "=";

    /**
     * Lines without a separator, such as the one of an empty reply, give no row.
     */
    public static List createSettingList(Context context, byte[] values) {

        List items = new ArrayList();
        for (String line : new String(values).split(LINE_END)) {
            String[] pair = line.split(SEPARATOR, 2);
            if (pair.length == 2) {
                items.add(new KeyValue(pair[0], pair[1]));
            }
        }
        return items;
    }
}
