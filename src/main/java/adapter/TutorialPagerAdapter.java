/*
 * Supplies a ViewPager with the tutorial pages added to it, each page's position being the order
 * in which it was added.
 */
package adapter;

import fragment.TutorialPage;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One tutorial page per added page, in the order they were added.
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

    private final List<TutorialPage> pages = new ArrayList<>();

    public TutorialPagerAdapter(FragmentManager fragmentManager) {
        // Pages that are off screen are held at STARTED, and only the current page is resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addPage(TutorialPage page) {
        pages.add(page);
    }

    @Override
    public Fragment getItem(int position) {
        // The stored instance is returned, never a new one.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
