package app.ui;

import com.obtalor.olimpia.R;

/** Attributes of the app's own views. */
public abstract class StyleableAttrs {
    /** TemperatureWidget: index 0 is {@code active}, its start state. */
    public static final int[] attrSet86 = R.styleable.TemperatureWidget;
}
