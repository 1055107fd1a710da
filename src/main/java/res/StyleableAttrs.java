package res;

import com.obtalor.olimpia.R;

/** Check box attributes: the button tint and the flag that tints from the theme. */
public abstract class StyleableAttrs {
    public static final int[] ThemedCheckBox = R.styleable.MaterialCheckBox;
    public static final int ThemedCheckBoxButtonTint = R.styleable.MaterialCheckBox_buttonTint;
    public static final int ThemedCheckBoxUseMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;
    public static final int ThemedCheckBox_useMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;
}
