package app.mirror;

import androidx.viewpager.widget.ViewPager;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/** The intro pager's page listener: the tab indicator follows the page and only its video plays. */
public final class ActivityRef implements ViewPager.OnPageChangeListener {
    public final DraveTixMainActivity activity;

    public ActivityRef(DraveTixMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        activity.selectTab(position);
        activity.syncVideoPlayback();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
