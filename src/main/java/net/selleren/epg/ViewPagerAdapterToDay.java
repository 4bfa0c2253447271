/*
 * Builds the five pages of today's pager by position: each getItem call makes a new fragment, and
 * getPageTitle gives the matching localized title through the stored Context. Positions 0 to 3
 * each map to one page, and every other position falls to FragmentCategoryByDay with the whole-day
 * title. ViewPagerAdapterOtherDay reuses both switches by shifting its own positions.
 */
package net.selleren.epg;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Tabs of today: channels, now, evening, late evening and the whole day by category.
 */
public class ViewPagerAdapterToDay extends FragmentStatePagerAdapter {

    /**
     * Used only to read the tab title strings.
     */
    private final Context context;

    public ViewPagerAdapterToDay(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FragmentChannelsToDay();
            case 1:
                return new FragmentA();
            case 2:
                return new FragmentB();
            case 3:
                return new FragmentC();
            default:
                return new FragmentCategoryByDay();
        }
    }

    @Override
    public int getCount() {
        // Must match the switches: positions 0 to 4, where 4 is taken by the default case.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.tab_channels);
            case 1:
                return context.getString(R.string.tab_now);
            case 2:
                return context.getString(R.string.tab_evening);
            case 3:
                return context.getString(R.string.tab_late_evening);
            default:
                return context.getString(R.string.tab_whole_day);
        }
    }
}
