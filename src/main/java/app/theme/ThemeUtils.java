/*
 * Static helpers that read theme attributes through MaterialAttributes and blend colors with
 * ColorUtils. scaleColorAlpha lowers a color's alpha and then composites it over a background;
 * ThemedCheckBox uses it to build its tint states.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/** Utility class for resolving theme attributes at runtime. */
public abstract class ThemeUtils {

    /**
     * Returns the raw TypedValue data, such as a color or integer; falls back when the theme does
     * not define the attribute.
     */
    public static int resolveThemeInt(Context context, int attrResId, int fallbackValue) {
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value != null) {
            return value.data;
        }
        return fallbackValue;
    }

    public static int resolveThemeIdentifier (Context context, int attrResId, String field) {
        // Throws instead of falling back when the attribute is missing; field names the attribute
        // in that error.
        return MaterialAttributes.resolveOrThrow(context, attrResId, field);
    }

    public static int resolveViewThemeAttr(View view, int attributeResId) {
        return MaterialAttributes.resolveOrThrow(view, attributeResId);
    }

    public static int resolveViewThemeInt(View view, int attributeResId, int fallbackValue) {
        return resolveThemeInt(view.getContext(), attributeResId, fallbackValue);
    }

    public static int overlayColor(int background, int foreground) {
        // compositeColors takes the foreground first, so the result is foreground drawn over
        // background.
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * Only the alpha of foreground is scaled before overlaying. For example, alpha 255 × 0.38 =
     * 96.9, which rounds to 97.
     */
    public static int scaleColorAlpha(int background, int foreground, float alphaScale) {
        return overlayColor(background, ColorUtils.setAlphaComponent(foreground, Math.round(Color.alpha(foreground) * alphaScale)));
    }

}
