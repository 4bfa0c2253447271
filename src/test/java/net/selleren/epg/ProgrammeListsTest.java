/*
 * Tests the main screen's programme lists through MainActivityTest's helpers, with the server
 * started before each test. A tap on a channel or a long press on a programme opens
 * DialogProgrammesByChannels as a child fragment tagged with the channel id, and its rows start
 * ProgrammeActivity. Ad rows are found by view type 1. An empty category, a stopped server and a
 * missing network each show their message in the state panel. Tests that stop the server restart
 * it in finally, so a failed assertion does not leave later tests without one.
 */
package net.selleren.epg;

import static net.selleren.epg.MainActivityTest.day;
import static net.selleren.epg.MainActivityTest.items;
import static net.selleren.epg.MainActivityTest.page;
import static net.selleren.epg.MainActivityTest.rows;
import static net.selleren.epg.MainActivityTest.start;
import static net.selleren.epg.MainActivityTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selleren.epg.models.Channel;
import net.selleren.epg.models.Programme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The programme lists of the main screen: the channel's day dialog, ad rows, empty, error and offline states. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeListsTest {

    @Before
    public void setUp() throws Exception {
        Api.start();
    }

    @Test
    public void channelTapOpensItsDayWhoseRowOpensTheProgramme() throws Exception {
        MainActivity activity = start();
        Fragment channels = page(activity, 0);
        RecyclerView grid = rows(channels);
        // Page 0 lists channels; the one at position 1 is tapped below.
        Channel channel = MainActivityTest.<Channel>items(grid).get(1);
        // a tap counts once elapsedRealtime is past 1 s; Robolectric's clock starts near 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // dialog() waits for the fragment tagged with this channel's id, which the tap is expected
        // to add.
        RecyclerView list = rows(dialog(channels, channel.id));
        List<Programme> day = items(list);
        for (Programme programme : day) {
            assertEquals(channel.id, programme.channel.id);
            assertEquals(day(0), programme.date_start);
        }
        // The dialog can open scrolled, so early positions have no holder; shown ends at the first
        // laid-out row.
        int shown = 0;
        while (list.findViewHolderForAdapterPosition(shown) == null) {
            shown++;
        }
        // a double tap opens the programme once
        list.findViewHolderForAdapterPosition(shown).itemView.performClick();
        list.findViewHolderForAdapterPosition(shown).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The first call took the one start, and a second must find none.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ProgrammeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(day.get(shown).showview, started.getStringExtra("showview"));
        assertEquals(day.get(shown).uid, started.getStringExtra("uid"));
    }

    @Test
    public void longPressOpensTheChannelsDayOnThePressedProgramme() throws Exception {
        MainActivity activity = start();
        MainActivityTest.chooseDay(activity, 1);
        Fragment evening = page(activity, 1);
        RecyclerView rows = rows(evening);
        Programme pressed = MainActivityTest.<Programme>items(rows).get(0);
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        RecyclerView list = rows(dialog(evening, pressed.channel.id));
        List<Programme> day = items(list);
        // at stays -1 if the pressed uid is missing, and the holder lookup for -1 then yields
        // null.
        int at = -1;
        for (int i = 0; i < day.size(); i++) {
            assertEquals(pressed.channel.id, day.get(i).channel.id);
            assertEquals(day(1), day.get(i).date_start);
            if (day.get(i).uid.equals(pressed.uid)) {
                at = i;
            }
        }
        // the pressed programme is scrolled into view and highlighted
        View row = list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.linearLayout);
        // The background must be a ColorDrawable; any other drawable type throws
        // ClassCastException here.
        assertEquals(activity.getColor(R.color.gradient_middle), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void adRowFollowsEvery24thProgrammeOrEndsAListOfSixOrMore() throws Exception {
        MainActivity activity = start();
        // the whole day holds 91 programmes, "now" one per channel: 6
        assertEquals(Arrays.asList(24, 49, 74), adRows(rows(page(activity, 4))));
        // The 6 programmes of page 1 fill 0–5, and the ad closes the list at 6.
        assertEquals(Arrays.asList(6), adRows(rows(page(activity, 1))));
    }

    @Test
    public void categoryWithoutProgrammeShowsTheEmptyState() throws Exception {
        MainActivity activity = start();
        SubMenu filter = MainActivityTest.filter(activity);
        // The title is checked after the selection to pin which category item 3 is.
        activity.onNavigationItemSelected(filter.getItem(3));
        assertEquals("Kinder", filter.getItem(3).getTitle().toString());
        Fragment evening = page(activity, 2);
        Api.waitUntil(() -> activity.getString(R.string.msg_search_empty).equals(state(evening)));
    }

    @Test
    public void stoppedServerShowsTheErrorStateWhoseRetryLoadsTheList() throws Exception {
        Fragment evening;
        Api.stop();
        try {
            evening = failedEvening(false, "Ein Fehler ist aufgetreten.");
        } finally {
            Api.restart();
        }
        // With the server back, retry must load the list: rows() returns, and state() must then
        // report no message.
        retry(evening).performClick();
        rows(evening);
        assertNull(state(evening));
    }

    @Test
    public void noNetworkShowsTheOfflineState() throws Exception {
        Api.stop();
        try {
            failedEvening(true, "Keine Internetverbindung.");
        } finally {
            Api.restart();
        }
    }

    /**
     * Starts the main screen while the server is down; the failed day count rebuilds the pager
     * once, whose evening then shows the state with this message.
     */
    private static Fragment failedEvening(boolean offline, String message) throws Exception {
        // Only create() runs here, so the offline network can be set before start and resume begin
        // the first loads.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        if (offline) {
            // A null active network makes the device look offline.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Captured before start, so the wait below can tell when the failed day count has replaced
        // the adapter.
        PagerAdapter first = pager.getAdapter();
        controller.start().postCreate(null).resume().visible();
        // The page is fetched again on each poll because the rebuilt pager holds new fragments.
        Api.waitUntil(() -> pager.getAdapter() != first && message.equals(state(page(activity, 2))));
        return page(activity, 2);
    }

    private static View retry(Fragment fragment) {
        // Child 1 of the stateful view is the state panel, and its child 3 is the retry button.
        LinearLayout state = (LinearLayout) ((ViewGroup) fragment.getView().findViewById(R.id.stateful)).getChildAt(1);
        return state.getChildAt(3);
    }

    private static DialogProgrammesByChannels dialog(Fragment host, String channel) throws InterruptedException {
        Api.waitUntil(() -> host.getChildFragmentManager().findFragmentByTag(channel) != null);
        return (DialogProgrammesByChannels) host.getChildFragmentManager().findFragmentByTag(channel);
    }

    private static List<Integer> adRows(RecyclerView list) {
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View type 1 marks an ad row.
            if (list.getAdapter().getItemViewType(i) == 1) {
                ads.add(i);
            }
        }
        return ads;
    }
}
