/*
 * Changes the theme and the start page in SettingsActivity and leaves it with back. It then checks
 * that the MainActivity started from there uses night mode and opens on the chosen page.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        Api.start();
    }

    @After
    public void tearDown() {
        // The night mode is process-wide; don't hand it to the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void nightThemeAndStartPageApplyWhenLeavingSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment is the first fragment the activity holds.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ListPreference theme = fragment.findPreference("theme");
        ListPreference page = fragment.findPreference("page");
        // The defaults before any change: theme "1" and start page "2".
        assertEquals("1", theme.getValue());
        assertEquals("2", page.getValue());
        // Theme "2" is expected to give MODE_NIGHT_YES, and page "1" the pager's item 1.
        theme.setValue("2");
        page.setValue("1");

        settings.onBackPressed();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Spinner days = main.findViewById(R.id.select_day);
        // Seven entries in the day spinner show that the main screen has loaded before its state
        // is read.
        Api.waitUntil(() -> days.getCount() == 7);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
