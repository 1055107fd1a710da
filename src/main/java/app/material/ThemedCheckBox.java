/*
 * A checkbox that can tint its button with colors taken from the theme. The constructor wraps the
 * context with the Material check box default style, applies any buttonTint attribute, and reads
 * the useMaterialThemeColors flag. When that flag is set and the button still has no tint at
 * attach time, onAttachedToWindow applies a tint list. That tint list is built once from
 * colorOnSurface, colorControlActivated and colorSurface, then cached. setUseMaterialThemeColors
 * turns this tint on or clears it at any later time.
 */
package app.material;

import com.obtalor.olimpia.R;

import app.theme.ThemeUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

public class ThemedCheckBox extends AppCompatCheckBox {

    private static final int defStyleRes;
    /**
     * Order is enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked;
     * colorStates uses the same indexes, and ColorStateList picks the first set the view's state
     * matches.
     */
    private static final int[][] checkedStateSets;

    /**
     * Built on first use and never cleared, so it keeps the colors resolved at that time.
     */
    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        // Falls back to the checkboxStyle theme attribute for default styling.
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeTintList == null) {
            int[] colorStates = new int[checkedStateSets.length];
            int colorControlNormal =
                    ThemeUtils.resolveViewThemeAttr(this, R.attr.colorOnSurface);
            int colorControlActivated =
                    ThemeUtils.resolveViewThemeAttr(this, R.attr.colorControlActivated);
            int colorSurface = ThemeUtils.resolveViewThemeAttr(this, R.attr.colorSurface);

            // Checked and enabled uses the activated color at full alpha; unchecked and enabled
            // uses onSurface at 54%; both disabled states use 38%. Each color is composited over
            // the surface color.
            colorStates[0] = ThemeUtils.scaleColorAlpha(colorSurface, colorControlActivated, 1f);
            colorStates[1] = ThemeUtils.scaleColorAlpha(colorSurface, colorControlNormal, 0.54f);
            colorStates[2] = ThemeUtils.scaleColorAlpha(colorSurface, colorControlNormal, 0.38f);
            colorStates[3] = ThemeUtils.scaleColorAlpha(colorSurface, colorControlNormal, 0.38f);
            themeTintList = new ColorStateList(checkedStateSets, colorStates);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies only if no tint is set yet, so a buttonTint applied in the constructor, or any
        // tint set before attach, is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets whether this {@code ThemedCheckBox} tints its button with colors resolved from the
     * theme. Passing {@code false} clears the button tint.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(
                this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The themed context must exist before super runs, so that getContext below returns the
        // wrapped context carrying defStyleRes.
        super(ThemeEnforcement.createThemedContext(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        Context themedContext = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must not be read after recycle.
        a.recycle();
    }

    static {
        defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
        checkedStateSets = new int[][] {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }
}
