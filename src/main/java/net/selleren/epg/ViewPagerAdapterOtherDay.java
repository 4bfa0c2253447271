package net.selleren.epg;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Tabs of a later day: today's tabs without "now", so channels, evening, late evening and the
 * whole day by category.
 */
public class ViewPagerAdapterOtherDay extends ViewPagerAdapterToDay {

    public ViewPagerAdapterOtherDay(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Fragment getItem(int position) {
        return super.getItem(todayPosition(position));
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(todayPosition(position));
    }

    /**
     * Position of the same tab in today's pager, which has "now" at 1.
     */
    private static int todayPosition(int position) {
        return position == 0 ? 0 : position + 1;
    }
}
