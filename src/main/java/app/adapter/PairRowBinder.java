/*
 * Shows a KeyValue pair in the shared key_value_row layout. createView only inflates the layout,
 * and bindView copies the pair's fields into the two text views.
 */
package app.adapter;

import com.obtalor.olimpia.R;

import model.KeyValue;

import listing.AdapterItem;
import listing.ItemAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PairRowBinder extends AdapterItem {

    public PairRowBinder(KeyValue label) {
        super(label);
    }

    @Override
    public View createView(Context context, ItemAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.key_value_row, null);
        return view;
    }

    @Override
    public void bindView(Context context, View view, ItemAdapter adapter) {
        TextView titleView = view.findViewById(R.id.text_name);
        TextView bodyView = view.findViewById(R.id.text_body);
        KeyValue label = (KeyValue) getData();
        // Reads the public key and value fields directly: key becomes the name text and value the
        // body text.
        titleView.setText(label.key);
        bodyView.setText(label.value);
    }

    @Override
    public int getItemId() {
        // Constant 0, identical for every row.
        return 0;
    }
}
