/*
 * Shows a ProtocolCode in the shared key_value_row layout. createView only inflates the layout,
 * and bindView writes the code's label as the name and its level as a decimal number.
 */
package app.adapter;

import com.obtalor.olimpia.R;

import model.ProtocolCode;

import listing.AdapterItem;
import listing.ItemAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class CountRowBinder extends AdapterItem {

    public CountRowBinder(ProtocolCode code) {
        super(code);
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
        ProtocolCode code = (ProtocolCode) getData();
        titleView.setText(code.label);
        // Formats with the default locale, so the digits may follow that locale's numerals.
        bodyView.setText(String.format(Locale.getDefault(), "%d", code.getLevel()));
    }

    @Override
    public int getItemId() {
        // Constant 0, identical for every row.
        return 0;
    }
}
