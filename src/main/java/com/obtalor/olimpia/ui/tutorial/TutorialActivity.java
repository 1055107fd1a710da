/*
 * Shows a tutorial as a swipeable pager of four pages, with a dot indicator under a toolbar.
 * onCreate builds the adapter, fills it through addTutorialPages and sizes the dot bar from the
 * adapter's count. A page-change listener then keeps the highlighted dot in step with the selected
 * page.
 */
package com.obtalor.olimpia.ui.tutorial;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import adapter.TutorialPagerAdapter;

import fragment.TutorialPage;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.obtalor.olimpia.widget.TutorialDotBar;

public class TutorialActivity extends AppCompatActivity {

    private TutorialPagerAdapter pagerAdapter;

    /**
     * Adds four TutorialPage instances. notifyDataSetChanged is needed because the adapter is
     * already attached to the pager when this runs, so the pager must recount its pages.
     */
    private void addTutorialPages() {
        pagerAdapter.addPage(new TutorialPage());
        pagerAdapter.addPage(new TutorialPage());
        pagerAdapter.addPage(new TutorialPage());
        pagerAdapter.addPage(new TutorialPage());
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity loads is looked up through the context returned by
        // ViewPumpContextWrapper.wrap, which gives its views the app font.
        super.attachBaseContext( ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(2131493011);
            Toolbar toolbar = (Toolbar) findViewById(2131296751);
            setSupportActionBar(toolbar);
            ViewPager pager = (ViewPager) findViewById(2131296761);
            final TutorialDotBar dotBar = (TutorialDotBar) findViewById(2131296425);
            pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            addTutorialPages();
            // Runs after addTutorialPages, so getCount returns 4 and the bar draws four dots;
            // called earlier, it would size the bar from an empty adapter.
            dotBar.setup(pagerAdapter.getCount(), 2131230992, 2131230993);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    dotBar.setCurrentDot(position);
                }
            });
    }
}
