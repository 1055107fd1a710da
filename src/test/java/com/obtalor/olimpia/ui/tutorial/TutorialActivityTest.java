/*
 * Launches TutorialActivity under Robolectric and checks four things: its pager holds four pages,
 * the first fragment is a TutorialPage, the dot row has one dot per page, and the marked dot
 * follows the current page.
 */
package com.obtalor.olimpia.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.obtalor.olimpia.R;

import fragment.TutorialPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Returns the index of the last child whose drawable was created from the compared resource
     * id, or -1 if there is none; every child must be an ImageView, or the cast throws.
     */
    private static int activeDot(LinearLayout dots) {
        int active = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == 0x7f080111) {
                active = i;
            }
        }
        return active;
    }

    @Test
    public void showsFourPagesAndTheDotsFollowThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(0x7f0901f9);
        LinearLayout dots = activity.findViewById(R.id.dotViewsHolder);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof TutorialPage);
        assertEquals(4, dots.getChildCount());
        assertEquals(0, activeDot(dots));

        pager.setCurrentItem(2);
        // Page-change callbacks run on the main looper, so the looper is idled before the dots are
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activeDot(dots));
    }
}
