package res;

import com.obtalor.olimpia.R;

/** Default style of the themed check boxes. */
public abstract class StyleRes {
    public static final int ThemedCheckBox = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    public static final int widgetCheckBox = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
}
