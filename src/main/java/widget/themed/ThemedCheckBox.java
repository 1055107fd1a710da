package widget.themed;

import com.obtalor.olimpia.R;

import app.theme.ThemeUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

/**
 * Check box that can tint its button with colors taken from the theme (primary, surface, on-surface).
 */
public class ThemedCheckBox extends AppCompatCheckBox {

    /**
     * Shared default style, passed both to createThemedContext and to obtainStyledAttributes.
     */
    private static final int DEFAULT_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Each row pairs with the entry at the same index in the colors array built below. The four
     * rows cover every enabled/checked combination, so the first matching row always decides.
     */
    private static final int[][] TINT_STATES = new int[][] {
            new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
            new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
            new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
            new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private boolean useMaterialThemeColors;
    private ColorStateList materialTintList;

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    /**
     * Built on first use and cached, so the theme colors are resolved once per view. Later theme
     * changes do not rebuild the list.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int colorPrimary = ThemeUtils.resolveViewThemeAttr(this, R.attr.colorPrimary);
            int colorOnSurface = ThemeUtils.resolveViewThemeAttr(this, R.attr.colorOnSurface);
            int colorSurface = ThemeUtils.resolveViewThemeAttr(this, R.attr.colorSurface);

            int[] colors = new int[TINT_STATES.length];
            // Alpha factors by row: checked and enabled uses primary at 1, unchecked and enabled
            // uses on-surface at .54, and both disabled rows use on-surface at .38.
            colors[0] = ThemeUtils.scaleColorAlpha(colorSurface, colorPrimary, 1f);
            colors[1] = ThemeUtils.scaleColorAlpha(colorSurface, colorOnSurface, .54f);
            colors[2] = ThemeUtils.scaleColorAlpha(colorSurface, colorOnSurface, .38f);
            colors[3] = ThemeUtils.scaleColorAlpha(colorSurface, colorOnSurface, .38f);

            materialTintList = new ColorStateList(TINT_STATES, colors);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs only when the flag read in the constructor is set and no button tint is set yet.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false clears the button tint. The cached list is kept for a later true.
     */
    public void setUseMaterialThemeColors(boolean value) {
        useMaterialThemeColors = value;
        CompoundButtonCompat.setButtonTintList(this, value ? getMaterialThemeColorsTintList() : null);
    }

    /**
     * The context given to super is the one createThemedContext returns, so the attributes below are read
     * through getContext() rather than the argument. The flag is only stored here; the tint is
     * applied on attach.
     */
    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(
                ThemeEnforcement.createThemedContext(context, attrs, defStyleAttr, DEFAULT_STYLE_RES),
                attrs,
                defStyleAttr);

        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(getContext(), attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEFAULT_STYLE_RES);
        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // A TypedArray must be recycled once its values are read.
        attributes.recycle();
    }
}
