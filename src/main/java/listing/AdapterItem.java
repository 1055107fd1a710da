/*
 * One list row for ItemAdapter, pairing ItemData with view code. createView builds the row view
 * and bindView fills it, while getViewType decides whether an old view can be reused.
 */
package listing;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public abstract class AdapterItem implements Serializable {
    protected ItemData data;

    public AdapterItem(ItemData data) {
        this.data = data;
    }

    public ItemData getData() {
        return data;
    }

    public abstract int getItemId();

    public int getViewType() {
        return 0;
    }

    public abstract View createView(Context context, ItemAdapter adapter);

    public abstract void bindView(Context context, View convertView, ItemAdapter adapter);
}
