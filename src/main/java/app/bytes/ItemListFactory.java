/*
 * Pairs each byte in values with a label from a string-array resource and a 1-based index,
 * producing a raw list of ProtocolCode.
 */
package app.bytes;

import model.ProtocolCode;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListFactory {

    public static List createItemList(Context context, byte[] values) {

        List items = new ArrayList();
        String[] names = context.getResources().getStringArray(2130903046);
        // The array must hold at least values.length names, or names[index] throws.
        for (int index = 0; index < values.length; index++) {
            items.add(new ProtocolCode(index + 1, names[index], values[index]));
        }
        return items;
    }
}
