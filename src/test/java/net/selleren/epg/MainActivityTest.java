/*
 * Robolectric tests of the main screen's day spinner, tab pagers, category filter and lists
 * against the local EPG API, with times compared as Berlin local time, as the server gives them.
 * The static helpers are: start, which waits for the seven days; page, which gets a pager's
 * fragment; rows, which waits for its list to fill; items, which reads the adapter's entries by
 * reflection; and state, which reads the StatefulLayout's message. One test holds every network
 * call in an OkHttp interceptor until the activity is destroyed, then runs the late answers on the
 * main looper, where none of them may throw.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.selleren.epg.models.Channel;
import net.selleren.epg.models.Programme;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Today and now are taken in this zone, because the server's times are Berlin local time.
     */
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    /**
     * The format of Programme.start; its fixed-width fields let these strings be compared as
     * times.
     */
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() throws Exception {
        // Resets the preferences and makes sure the server runs before the test's activity asks it
        // for data.
        Api.start();
    }

    @Test
    public void startShowsTodaysTabsOnTheEveningWithProgrammes() throws Exception {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Today's pager has five tabs and opens on position 2, the evening tab.
        assertEquals(5, tabs.getTabCount());
        assertEquals(2, pager.getCurrentItem());
        RecyclerView list = rows((FragmentB) page(activity, 2));
        assertTrue(list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void todaysOtherTabsShowNowLateEveningWholeDayAndChannels() throws Exception {
        // The list on page 1 is fetched between this reading and the one after start, so each of
        // its programmes must overlap that window.
        String before = LocalDateTime.now(BERLIN).format(DAY_TIME);
        MainActivity activity = start();
        assertOnAir(items(rows((FragmentA) page(activity, 1))), before, LocalDateTime.now(BERLIN).format(DAY_TIME));
        // The page at position 3 is checked against the single instant 22:35:01 today, used as
        // both bounds.
        String lateEvening = day(0) + " 22:35:01";
        assertOnAir(items(rows((FragmentC) page(activity, 3))), lateEvening, lateEvening);
        // whole-day rows (item_search) carry the day before the time
        RecyclerView wholeDay = rows((FragmentCategoryByDay) page(activity, 4));
        TextView time = wholeDay.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.programme_heure);
        // The pattern is a word, a space, a number, " - " and an HH:mm time.
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\S+ \\d+ - \\d\\d:\\d\\d"));
        Set<String> channels = new HashSet<>();
        // The explicit type argument lets items return Channel entries for the channels tab's
        // adapter.
        for (Channel channel : MainActivityTest.<Channel>items(rows((FragmentChannelsToDay) page(activity, 0)))) {
            channels.add(channel.id);
        }
        // The channels tab lists exactly these six channels.
        assertEquals(new HashSet<>(Arrays.asList("Das Erste", "ZDF", "RTL", "SAT.1", "ProSieben", "ARTE")), channels);
    }

    @Test
    public void laterDayShowsItsFourTabsOnItsEvening() throws Exception {
        MainActivity activity = start();
        // Day 1 is the day after today; chooseDay returns once the pager has switched to the
        // four-tab adapter.
        chooseDay(activity, 1);
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // A later day opens on position 1, which ViewPagerAdapterOtherDay maps to today's position
        // 2, the evening page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        for (Programme programme : MainActivityTest.<Programme>items(rows((FragmentB) page(activity, 1)))) {
            // Null entries are ad rows and carry no date.
            if (programme != null) {
                assertEquals(day(1), programme.date_start);
            }
        }
    }

    @Test
    public void categoryFilterReloadsTheListsWithItUntilAllClearsIt() throws Exception {
        MainActivity activity = start();
        SubMenu filter = filter(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < filter.size(); i++) {
            titles.add(filter.getItem(i).getTitle().toString());
        }
        // Entry 0 clears the filter, and the server's categories follow in alphabetical order.
        assertEquals(Arrays.asList("Alle Kategorien", "Dokumentation", "Film", "Kinder", "Magazin", "Nachrichten",
                "Serie", "Show", "Sport"), titles);
        // Item 2 is Film; choosing it reloads the pages, so the evening and whole-day lists hold
        // only films.
        activity.onNavigationItemSelected(filter.getItem(2));
        assertEquals(new HashSet<>(Arrays.asList("Film")), categories(page(activity, 2)));
        assertEquals(new HashSet<>(Arrays.asList("Film")), categories(page(activity, 4)));
        activity.onNavigationItemSelected(filter.getItem(0));
        // After "Alle Kategorien" is chosen, the whole-day list holds more than one category
        // again.
        assertTrue(categories(page(activity, 4)).size() > 1);
    }

    @Test
    public void answersArrivingAfterTheScreenIsLeftAreDropped() throws Exception {
        MyPreference prefs = MyPreference.getInstance(RuntimeEnvironment.getApplication());
        // Loaded first, so the once-per-version reset cannot replace the list saved next.
        prefs.loadSharedPreference();
        // A channel the server has nothing for: each list answers with its empty marker.
        prefs.saveSharedPreference(new ArrayList<>(Arrays.asList("VOX")));
        // The lists' requests are held until the user has left the main screen.
        Field client = OperatingApiClient.class.getDeclaredField("retrofit");
        client.setAccessible(true);
        // The real instance is kept so the blocking copy gets its base URL and converters, and so
        // it can be restored afterwards.
        Retrofit direct = OperatingApiClient.getClient();
        CountDownLatch left = new CountDownLatch(1);
        // The interceptor blocks each call on OkHttp's worker thread until the latch opens, so no
        // answer can arrive while the activity is alive.
        OkHttpClient held = new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                // Rethrown as IOException, the only checked exception an interceptor may throw, so
                // the call fails instead.
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
        // A static field, so null is passed as the target object.
        client.set(null, direct.newBuilder().client(held).build());
        try {
            // The activity runs through its whole lifecycle to destroyed while every request it
            // sent is still blocked.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            left.countDown();
            // Waits until every held call has come back, then runs the callbacks they posted; the
            // test passes as long as none of them throws against the destroyed screen.
            Api.waitUntil(() -> held.dispatcher().runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored even when the test fails, since any later read of the static field would
            // otherwise get the blocking client.
            client.set(null, direct);
        }
    }

    /** Starts the main screen and waits until the day spinner holds the server's days. */
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.select_day);
        // Seven entries are the days the server offers, with today at position 0.
        Api.waitUntil(() -> spinner.getCount() == 7);
        return activity;
    }

    static void chooseDay(MainActivity activity, int day) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.select_day)).setSelection(day);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Waiting for the four-tab adapter to appear shows that the selection has been handled.
        Api.waitUntil(() -> pager.getAdapter() instanceof ViewPagerAdapterOtherDay);
    }

    /** The drawer's filter sub-menu, once the server's categories are in. */
    static SubMenu filter(MainActivity activity) throws InterruptedException {
        NavigationView drawer = activity.findViewById(R.id.activity_main_nav_view);
        SubMenu filter = drawer.getMenu().findItem(R.id.menu_filter).getSubMenu();
        // More than one entry means the server's categories have been added to the sub-menu.
        Api.waitUntil(() -> filter.size() > 1);
        return filter;
    }

    static Fragment page(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // instantiateItem returns the fragment the pager already holds for that position, and
        // creates one only if none exists.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** Waits until the fragment's list has rows and is laid out. */
    static RecyclerView rows(Fragment fragment) throws InterruptedException {
        Api.waitUntil(() -> {
            View view = fragment.getView();
            RecyclerView list = view == null ? null : view.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // A further 100 ms of looper time lets the list lay out its rows, so callers find view
        // holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The entries the list's adapter shows (a null programme is an ad row). */
    @SuppressWarnings("unchecked")
    static <T> List<T> items(RecyclerView list) throws Exception {
        // Reads the adapter's private field named items, so any adapter passed in must declare
        // one.
        Field items = list.getAdapter().getClass().getDeclaredField("items");
        items.setAccessible(true);
        return (List<T>) items.get(list.getAdapter());
    }

    /** The message the fragment's StatefulLayout shows instead of its list, null while it shows the list. */
    static String state(Fragment fragment) {
        View view = fragment.getView();
        if (view == null) {
            return null;
        }
        // Child 1 of the StatefulLayout is taken as its state view, and child 2 of that as the
        // message text; both indexes follow that library's layout.
        LinearLayout state = (LinearLayout) ((ViewGroup) view.findViewById(R.id.stateful)).getChildAt(1);
        return state.getVisibility() == View.VISIBLE ? ((TextView) state.getChildAt(2)).getText().toString() : null;
    }

    static String day(int plus) {
        // ISO yyyy-MM-dd, the same shape as Programme.date_start, so the two compare as equal
        // strings.
        return LocalDate.now(BERLIN).plusDays(plus).toString();
    }

    private static Set<String> categories(Fragment page) throws Exception {
        Set<String> categories = new HashSet<>();
        for (Programme programme : MainActivityTest.<Programme>items(rows(page))) {
            if (programme != null) {
                categories.add(programme.category);
            }
        }
        return categories;
    }

    /** Each programme started by the latest time and ends after the earliest one. */
    private static void assertOnAir(List<Programme> programmes, String earliest, String latest) {
        for (Programme programme : programmes) {
            if (programme != null) {
                // Both sides have the yyyy-MM-dd HH:mm:ss shape, so string order is time order.
                assertTrue(programme.start.compareTo(latest) <= 0);
                // A stop of 00:00:00 always passes; otherwise the stop time is joined to the start
                // date and must come after earliest, so a programme from 20:15:00 to 21:45:00
                // passes an earliest of 21:00:00 on the same day.
                assertTrue(programme.heure_stop.equals("00:00:00")
                        || (programme.date_start + " " + programme.heure_stop).compareTo(earliest) > 0);
            }
        }
    }
}
