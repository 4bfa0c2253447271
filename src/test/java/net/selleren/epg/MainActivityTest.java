package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Api.start();
    }

    @Test
    public void startShowsTodaysTabsOnTheEveningWithProgrammes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = activity.findViewById(R.id.select_day);
        Api.waitUntil(() -> spinner.getCount() == 7);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(2, pager.getCurrentItem());
        final FragmentB evening = (FragmentB) pager.getAdapter().instantiateItem(pager, 2);
        Api.waitUntil(() -> {
            RecyclerView list = evening.getView().findViewById(R.id.recycler_view);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = evening.getView().findViewById(R.id.recycler_view);
        assertTrue(list.getVisibility() == View.VISIBLE);
    }
}
