package res;

import com.obtalor.olimpia.R;

/** Theme attribute ids read by the themed check boxes. */
public abstract class AttrRes {
    public static final int defStyleAttr = R.attr.checkboxStyle;
    public static final int checkboxStyle = R.attr.checkboxStyle;
    public static final int checkedColorAttr = R.attr.colorControlActivated;
    public static final int uncheckedColorAttr = R.attr.colorOnSurface;
    public static final int disabledColorAttr = R.attr.colorSurface;
    public static final int colorPrimary = R.attr.colorPrimary;
    public static final int colorOnSurface = R.attr.colorOnSurface;
    public static final int colorSurface = R.attr.colorSurface;
}
