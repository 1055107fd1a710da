/*
 * Attaches themed check boxes to a real Robolectric activity under a Material Components theme. It
 * compares their button tint, state by state, with colors resolved from each view's theme. Two
 * widget classes share the name ThemedCheckBox, in app.material and in widget.themed, and they
 * expect different attributes and alpha for their checked and unchecked tints. A tint set in the
 * layout attributes must survive attaching. TintResources is checked to load a drawable and a
 * color state list from the same themed context.
 */
package app.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import app.theme.ThemeUtils;

import com.obtalor.olimpia.R;

import compat.resources.TintResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemedCheckBoxTest {
    private static final int ENABLED = android.R.attr.state_enabled;
    private static final int CHECKED = android.R.attr.state_checked;

    /**
     * The views resolve colorControlActivated, colorSurface and the other attributes from this
     * wrapper's theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);

    private static void attach(View... views) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        for (View view : views) root.addView(view);
        activity.setContentView(root);
        // Runs queued main-thread work so the attach-time work has finished before any assertion
        // reads a tint.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int tint(CompoundButton box, int... state) {
        // Returns 0 for a state the list does not cover. If the box has no tint list at all, this
        // throws a NullPointerException.
        return CompoundButtonCompat.getButtonTintList(box).getColorForState(state, 0);
    }

    private static int color(View view, int attr) {
        return ThemeUtils.resolveViewThemeAttr(view, attr);
    }

    @Test
    public void checkBoxesTakeTheirTintFromTheThemeOnAttach() {
        ThemedCheckBox material = new ThemedCheckBox(context, null);
        widget.themed.ThemedCheckBox themed = new widget.themed.ThemedCheckBox(context, null);

        attach(material, themed);

        assertEquals(color(material, R.attr.colorControlActivated), tint(material, ENABLED, CHECKED));
        // In the unchecked enabled state, the app.material box expects colorSurface and
        // colorOnSurface combined by scaleColorAlpha at 0.54. The widget.themed box below instead
        // uses colorPrimary when checked and 0.38 in this combination.
        assertEquals(ThemeUtils.scaleColorAlpha(color(material, R.attr.colorSurface), color(material, R.attr.colorOnSurface), 0.54f),
                tint(material, ENABLED));
        assertEquals(color(themed, R.attr.colorPrimary), tint(themed, ENABLED, CHECKED));
        // Only CHECKED is passed, without ENABLED, so this reads the tint of a disabled checked
        // box.
        assertEquals(ThemeUtils.scaleColorAlpha(color(themed, R.attr.colorSurface), color(themed, R.attr.colorOnSurface), 0.38f),
                tint(themed, CHECKED));
        // Turning the option off must remove the tint list entirely, not merely change its colors.
        themed.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(themed));
    }

    @Test
    public void buttonTintFromTheLayoutIsKept() {
        // #ffff0000 is opaque red in ARGB. So the checked tint must equal 0xffff0000 and not the
        // theme's activated color.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.buttonTint, "#ffff0000").build();
        ThemedCheckBox box = new ThemedCheckBox(context, attrs);

        attach(box);

        assertEquals(0xffff0000, tint(box, ENABLED, CHECKED));
    }

    @Test
    public void tintResourcesLoadDrawablesAndColors() {
        assertNotNull(TintResources.getDrawable(context, R.drawable.abc_btn_check_material));
        assertEquals(context.getColor(R.color.design_default_color_primary),
                TintResources.getColorStateList(context, R.color.design_default_color_primary).getDefaultColor());
    }
}
