/*
 * Shows a set-point temperature with plus and minus buttons when active, and a mode icon in place
 * of the value when inactive. The buttons do not change the shown value: they pass the stored
 * temperature plus or minus one to the listener. The shown value changes only when updateView is
 * called while the widget is active. activate, deactivate and setMode each post a redraw of the
 * stored temperature, so the views must already exist, which the constructor ensures by calling
 * initViews. Both buttons react only when buttonsEnabled is true, the widget is active and a
 * listener is set.
 */
package com.obtalor.olimpia.widget;

import app.model.ClimaDevice;

import app.bytes.TimeFormats;
import app.bytes.LevelTable;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TemperatureWidget extends LinearLayout {
    private ImageView modeIcon;
    private LinearLayout temperatureLayout;
    private LinearLayout inactiveLayout;
    private LinearLayout activeLayout;

    /**
     * Holds the last value accepted by updateView while active; the buttons compute their requests
     * from it.
     */
    protected  double temperature;
    public interface OnTemperatureChangeListener {
        void onTemperatureChanged(double temperature);
    }

    private TextView unitText;
    private TextView labelText;
    private TextView valueText;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;

    protected OnTemperatureChangeListener buttonListener;
    /**
     * Changing this flag does not redraw anything; the half-transparent look of disabled buttons
     * appears on the next updateView.
     */
    protected boolean buttonsEnabled = true;

    public void disableButtons() {
        buttonsEnabled = false;
    }

    public void enableButtons() {
        buttonsEnabled = true;
    }

    private boolean active = false;

    public void deactivate() {
        active = false;
        refresh();
    }

    public void activate() {
        active = true;
        refresh();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.widget_temperature, this, false);
        addView(rootView);

        temperatureLayout = rootView.findViewById(R.id.temperatureLayout);
        activeLayout = rootView.findViewById(R.id.layoutActive);
        inactiveLayout = rootView.findViewById(R.id.layoutInactive);

        // Looked up from the widget itself rather than from rootView. This works because rootView
        // was added just above, so these ids are already in the widget's view tree.
        valueText = TemperatureWidget.this.findViewById(R.id.temperatureText);
        labelText = TemperatureWidget.this.findViewById(R.id.temperatureLabel);
        unitText = TemperatureWidget.this.findViewById(R.id.centigradeDegreesText);
        modeIcon = TemperatureWidget.this.findViewById(R.id.modeIcon);

        decreaseButton = rootView.findViewById(R.id.temperatureDecrease);
        decreaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled && active && buttonListener != null)
                    buttonListener.onTemperatureChanged(temperature - 1.0);
            }
        });

        increaseButton = rootView.findViewById(R.id.temperatureIncrease);
        increaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled && active && buttonListener != null)
                    buttonListener.onTemperatureChanged(temperature + 1.0);
            }
        });
    }

    private ClimaDevice.Mode mode;

    /**
     * Posting defers updateView to the UI thread's message queue, and the redraw uses the stored
     * temperature, not a new one.
     */
    private void refresh() {
        post(new Runnable() {
            @Override
            public void run() {
                updateView(temperature);
            }
        });
    }

    public void setMode(ClimaDevice.Mode mode) {
        this.mode = mode;
        refresh();
    }

    /**
     * Entry point for new readings. While the widget is inactive, the passed value is not stored,
     * so it is lost and a later activate shows the previously stored value.
     */
    public void updateView(double temperature) {
        temperatureLayout.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        decreaseButton.setAlpha(buttonsEnabled ? 1.0f : 0.5f);
        increaseButton.setAlpha(buttonsEnabled ? 1.0f : 0.5f);

        if (active) {
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);

            this.temperature = temperature;

            // Rounds up before the lookup, so 21.2 and 21.9 both resolve as 22.0, while the stored
            // temperature keeps the unrounded value.
            double temperatureLevel = LevelTable.resolveLevel(getContext(), Math.ceil(temperature));

            valueText.setText(TimeFormats.formatTemperature(temperatureLevel));
            // The unit label is chosen from the repository setting on every call, so a change to
            // that setting appears on the next update.
            labelText.setText(DeviceRepository.getInstance().isUofsEnabled(getContext()) ? R.string.centigrades : R.string.fahrenheit);
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);

            // With no mode set, the icon keeps whatever it showed before; a mode without its own
            // case clears the icon with resource 0.
            if (mode != null) {
                switch (mode) {
                    case AUTO:
                        modeIcon.setImageResource(R.drawable.icn_svg_cooling);
                        break;
                    case DEHUMY:
                        modeIcon.setImageResource(R.drawable.icn_svg_dehumidifier);
                        break;
                    case FAN:
                        modeIcon.setImageResource(R.drawable.icn_svg_fan);
                        break;
                    default:
                        modeIcon.setImageResource(0);
                        break;
                }
            }
        }
    }

    public TemperatureWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the active flag from XML before the views exist, defaulting to false. Calling
        // recycle in finally frees the TypedArray even if reading throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TemperatureWidget, 0, 0);
        try {
            active = attributes.getBoolean(R.styleable.TemperatureWidget_active, false);
        } finally {
            attributes.recycle();
        }
        initViews();
    }

    public double getTemperature() {
        return temperature;
    }

    public void setButtonListener(OnTemperatureChangeListener listener) {
        this.buttonListener = listener;
    }

    public void setFontSize(int size) {
        TextView value = TemperatureWidget.this.findViewById(R.id.temperatureText);
        TextView label = TemperatureWidget.this.findViewById(R.id.temperatureLabel);
        TextView unit = TemperatureWidget.this.findViewById(R.id.centigradeDegreesText);

        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        // The label gets two thirds of the given size, so 30 gives 20 dp, while the value and unit
        // both take the full size.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size/1.5f);
    }
}
