/*
 * Robolectric tests of the provider and channel choice screens, and of how MyPreference stores the
 * channel list. Each test runs against the local EPG API, which Api.start also resets to fresh
 * preferences. The helpers wait for a RecyclerView to hold and lay out a given number of rows,
 * read a row's tag (the tests expect "GREEN" for a chosen row and "WHITE" otherwise), and click a
 * row and then let the main looper run.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChoiceActivitiesTest {

    /**
     * Taken from the same application the activities use, so it sees what they save.
     */
    private MyPreference prefs;

    @Before
    public void setUp() throws Exception {
        // Must come first: it clears the MyPreference singleton, so the getInstance call below
        // builds a new one for this test's application.
        Api.start();
        prefs = MyPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    private static RecyclerView rows(Activity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Both checks are needed: the count can be right before the last row has a view holder,
        // and tag and tap read view holders directly.
        Api.waitUntil(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    private static Object tag(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.getTag();
    }

    private static void tap(RecyclerView list, int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // An always-true condition just runs the main looper once for 100 ms, so the work the
        // click posted gets to run.
        Api.waitUntil(() -> true);
    }

    @Test
    public void providerChoiceIsStoredWithItsChannelsOnlyOnSave() throws Exception {
        // Leaving with back keeps TNT.
        FAIActivity fai = Robolectric.buildActivity(FAIActivity.class).setup().get();
        // Row 1 is picked but never saved, so leaving with back keeps "tnt" stored.
        tap(rows(fai, 3), 1);
        fai.onBack(null);
        assertEquals("tnt", prefs.getCurrentFAI());

        // Opened from the main screen's drawer, as the user does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.activity_main_nav_view);
        // Going through the drawer item yields the very intent MainActivity starts, which is later
        // used to hand the result back to it.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.activity_main_drawer_fai));
        Intent opened = shadowOf(main).getNextStartedActivity();
        fai = Robolectric.buildActivity(FAIActivity.class, opened).setup().get();
        RecyclerView list = rows(fai, 3);
        // Only row 0, the stored provider, is marked.
        assertEquals(Arrays.asList("GREEN", "WHITE", "WHITE"), Arrays.asList(tag(list, 0), tag(list, 1), tag(list, 2)));
        // Satellit carries four of the six channels.
        tap(list, 2);
        assertEquals(Arrays.asList("WHITE", "GREEN"), Arrays.asList(tag(list, 0), tag(list, 2)));
        fai.onSaveChannel(null);
        final FAIActivity saving = fai;
        // Polled rather than asserted at once, because saving a provider also stores its channel
        // list before the screen finishes.
        Api.waitUntil(saving::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fai).getResultCode());
        assertEquals("sat", prefs.getCurrentFAI());
        assertEquals("Satellit", prefs.getCurrentFAIName());
        assertEquals(new HashSet<>(Arrays.asList("Das Erste", "ZDF", "RTL", "ARTE")),
                new HashSet<>(prefs.loadSharedPreference()));
        // The main screen restarts, its drawer naming the new provider.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        // A RESULT_OK from the provider screen makes the main screen finish and start itself
        // again.
        assertTrue(main.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        drawer = main.findViewById(R.id.activity_main_nav_view);
        // The drawer title puts the provider's name in brackets after two spaces.
        assertEquals("Mein Anbieter  (Satellit)", drawer.getMenu().findItem(R.id.activity_main_drawer_fai).getTitle().toString());
    }

    @Test
    public void channelChoiceTogglesRowsAndSavesTheList() throws Exception {
        // Loaded first, so the once-per-version reset to the defaults has already run and cannot
        // overwrite the list saved next.
        prefs.loadSharedPreference();
        prefs.saveSharedPreference(new ArrayList<>(Arrays.asList("ZDF", "ARTE")));
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // Das Erste, ZDF, RTL, SAT.1, ProSieben, ARTE with their TNT numbers.
        RecyclerView list = rows(channels, 6);
        TextView canal = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.channel_canal);
        // Row 1, ZDF, shows its TNT number as "Kanal 2".
        assertEquals("Kanal 2", canal.getText().toString());
        assertEquals(Arrays.asList("WHITE", "GREEN", "WHITE", "GREEN"),
                Arrays.asList(tag(list, 0), tag(list, 1), tag(list, 2), tag(list, 5)));
        // Tapping toggles each row: ZDF is unselected and RTL selected, and ARTE stays as saved.
        tap(list, 1);
        tap(list, 2);
        assertEquals(Arrays.asList("WHITE", "GREEN"), Arrays.asList(tag(list, 1), tag(list, 2)));
        channels.onSaveChannel(null);
        // Unlike the provider screen, saving the channel list finishes at once, without waiting on
        // the server.
        assertTrue(channels.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(channels).getResultCode());
        assertEquals(new HashSet<>(Arrays.asList("RTL", "ARTE")), new HashSet<>(prefs.loadSharedPreference()));
    }

    @Test
    public void storedListDropsDuplicatesInOrderAndIsResetToDefaultsOncePerVersion() {
        // A list stored by an earlier version gives way to the defaults on the first load of this
        // one, which returns them; later loads keep what is saved.
        prefs.saveSharedPreference(new ArrayList<>(Arrays.asList("ARTE")));
        assertTrue(prefs.loadSharedPreference().contains("Das Erste"));
        assertTrue(prefs.loadSharedPreference().contains("Das Erste"));
        prefs.saveSharedPreference(new ArrayList<>(Arrays.asList("ZDF", "RTL", "ZDF")));
        prefs.loadSharedPreference();
        // Duplicates are dropped and first-seen order is kept: ZDF, RTL, ZDF becomes ZDF, RTL.
        assertEquals(Arrays.asList("ZDF", "RTL"), prefs.loadSharedPreference());
    }
}
