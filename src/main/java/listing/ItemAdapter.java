/*
 * A list adapter that holds AdapterItems and lets each item build and fill its own row. addItem
 * and clearItems change the list without notifying, so callers follow them with refreshOnUi, which
 * notifies on the UI thread.
 */
package listing;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import app.ui2.ThreadUtils;

public class ItemAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * A raw list whose elements are cast to AdapterItem whenever they are read.
     */
    protected final ArrayList items;

    public ItemAdapter(Context context) {
        this.context = context;
        items = new ArrayList();
    }

    public void addItem(AdapterItem item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public ArrayList getDataList() {
        // Returns a new list, so changing it leaves the adapter's items as they are.
        ArrayList list = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            list.add(((AdapterItem) items.get(i)).getData());
        }
        return list;
    }

    public void refreshOnUi(Activity activity) {
        ThreadUtils.runOnMainThread(activity, new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return ((AdapterItem) items.get(i)).getItemId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AdapterItem item = (AdapterItem) items.get(position);
        // A recycled view is rebuilt only when its tag is an Integer that differs from the item's
        // view type; an untagged view, or one with another kind of tag, is reused as is.
        if (view == null || ((view.getTag() instanceof Integer) && (Integer) view.getTag() != item.getViewType())) {
            view = item.createView(context, this);
        }
        // Binding runs for new and reused views alike.
        item.bindView(context, view, this);
        return view;
    }
}
