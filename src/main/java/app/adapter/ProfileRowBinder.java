/*
 * Shows a ClimaDevice in the profile_row layout. bindView writes the device name, its RSSI through
 * the signal_stregth_title format string, and its serial number through the address_title format
 * string.
 */
package app.adapter;

import com.obtalor.olimpia.R;

import app.model.ClimaDevice;
import listing.AdapterItem;
import listing.ItemAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProfileRowBinder extends AdapterItem {

    public ProfileRowBinder(ClimaDevice device) {
        super(device);
    }

    @Override
    public View createView(Context context, ItemAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null root with attachToRoot false returns the inflated view unattached, leaving
        // placement to the caller.
        View view = inflater.inflate(R.layout.profile_row, null, false);
        return view;
    }

    @Override
    public void bindView(Context context, View view, ItemAdapter adapter) {
        TextView deviceNameText = view.findViewById(R.id.device_name);
        TextView signalStrengthText = view.findViewById(R.id.signal_streng);
        TextView deviceAddressText = view.findViewById(R.id.address_device);
        ClimaDevice device = (ClimaDevice) getData();
        // An empty or null name falls back to "Senza nome"; equals is called on the literal, so a
        // null name does not throw before the null check runs.
        deviceNameText.setText(!"".equals(device.getName()) && device.getName() != null
                ? device.getName() :  "Senza nome");
        signalStrengthText.setText(context.getString(R.string.signal_stregth_title, device.getRssi()));
        deviceAddressText.setText(context.getString(R.string.address_title, device.getSerialNumber()));
    }

    @Override
    public int getItemId() {
        // Constant 0, identical for every row.
        return 0;
    }
}
