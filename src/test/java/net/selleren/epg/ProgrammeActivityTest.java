/*
 * Checks ProgrammeActivity under Robolectric against the programmes that the same API gives to a
 * direct client. Before each test the server is started through Api, the channel preference is
 * initialised, and film is chosen from tomorrow's whole-day list. The tests open the activity with
 * film's showview and uid, then compare the card with film's fields and with further API calls.
 * The helpers read views only inside the card's scroll view and poll through Api.waitUntil,
 * because each screen fills in only after an asynchronous load.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

import net.selleren.epg.models.Programme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeActivityTest {

    /**
     * Client of the API the activity uses, so each test can fetch its expected values on its own.
     */
    private ApiService api;
    /**
     * Reference programme the tests open; setUp picks it, and one test replaces it before opening.
     */
    private Programme film;

    @Before
    public void setUp() throws Exception {
        // The server must run before any request below or from the activity.
        Api.start();
        // The stored channel list becomes the channels argument of the day request, so film comes
        // from the channels the app shows.
        MyPreference channels = MyPreference.getInstance(RuntimeEnvironment.getApplication());
        channels.initSharedPreference();
        api = OperatingApiClient.getClient().create(ApiService.class);
        // tomorrow's first programme with cast, critique, rating and age rating, from the whole-day list
        String tomorrow = LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(1).toString();
        // The film == null check keeps the first match while the loop runs to the end; if nothing
        // matches, film stays null and each test fails in open().
        for (Programme p : api.getProgrammesCategory(tomorrow, channels.getStringSharedPreference(), "", "de").execute().body().programme) {
            // The first test asserts that the rating bar is shown with film's rating, and that the
            // sub-title and presenter views are hidden, so setUp requires a programme that fits
            // all of those checks.
            if (film == null && p.actor != null && p.critique != null && !p.rating.equals("0") && !p.csa.equals("Tous publics")
                    && p.sub_title == null && p.presenter == null) film = p;
        }
    }

    private ProgrammeActivity open(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, and the programme is still
        // loading when it returns.
        ProgrammeActivity activity = Robolectric.buildActivity(ProgrammeActivity.class, intent).setup().get();
        // Returning only once the card shows film's title means callers read loaded data, not the
        // layout's initial text.
        Api.waitUntil(() -> text(activity, R.id.programme_title).equals(film.title));
        return activity;
    }

    private ProgrammeActivity open() throws Exception {
        // These are the two extras that a programme row of the main screen sends, as
        // ProgrammeListsTest checks.
        return open(new Intent(RuntimeEnvironment.getApplication(), ProgrammeActivity.class)
                .putExtra("showview", film.showview).putExtra("uid", film.uid));
    }

    /** A view of the programme card (the rows of the side pane use the same ids). */
    private static View card(Activity activity, int id) {
        // findViewById returns the first match in the subtree, so starting at nestedScrollView
        // keeps a side-pane row with the same id from being read.
        return activity.findViewById(R.id.nestedScrollView).findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) card(activity, id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only this view's own flag is tested, so a visible view inside a hidden parent still
        // counts, unlike isShown().
        return card(activity, id).getVisibility() == View.VISIBLE;
    }

    private String link() throws Exception {
        // URLEncoder form-encodes, so spaces become '+': the title "Mord an der Nordsee" with
        // showview 100001 gives the path app/Mord+an+der+Nordsee/100001/ followed by the uid.
        return "https://epg-guide.example/app/" + URLEncoder.encode(film.title, "UTF-8") + "/" + film.showview + "/" + film.uid;
    }

    /** Taps the first row of the list whose title is not the one shown: that programme shows in place. */
    private static void tapRow(ProgrammeActivity activity, int listId) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // Rows are bound only after the data arrives, so the adapter and row 0 are awaited first.
        Api.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        // The loop has no bound: only laid-out rows have holders, so if every visible row shows
        // the current title, the lookup yields null and itemView throws NullPointerException.
        for (int i = 0; ; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String title = ((TextView) row.findViewById(R.id.programme_title)).getText().toString();
            if (!title.equals(text(activity, R.id.programme_title))) {
                row.performClick();
                // title was read before the click, so this waits for the card to switch to the
                // tapped programme inside the same activity.
                Api.waitUntil(() -> text(activity, R.id.programme_title).equals(title));
                return;
            }
        }
    }

    @Test
    public void showsTheProgrammeWithItsDayNextAndSuggestionsEachOpeningInPlace() throws Exception {
        ProgrammeActivity activity = open();
        // Channel number of film's channel with provider "tnt"; the card must show it as "Kanal "
        // plus that number.
        String canal = api.getMyChannels(film.channel.id, "tnt", "de").execute().body().channel.get(0).canal;
        // ids and values are paired by index and must keep the same order and length.
        int[] ids = {R.id.programme_category, R.id.programme_date, R.id.programme_country, R.id.programme_duration,
                R.id.programme_desc, R.id.programme_critique, R.id.castings_actor, R.id.programme_heure_start,
                R.id.programme_heure_stop, R.id.programme_csa, R.id.programme_canal};
        // substring(0, 5) keeps the hours and minutes, so "20:15:00" gives "20:15"; the age rating
        // is shown with a trailing space.
        String[] values = {film.category, film.date, film.country, film.length, film.desc, film.critique, film.actor,
                film.heure_start.substring(0, 5), film.heure_stop.substring(0, 5), film.csa + " ", "Kanal " + canal};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(activity, ids[i]));
        assertEquals(Float.parseFloat(film.rating), ((RatingBar) card(activity, R.id.ratingBar)).getRating(), 0f);
        assertTrue(shown(activity, R.id.ratingBar) && shown(activity, R.id.title_critique) && shown(activity, R.id.title_castings));
        assertTrue(!shown(activity, R.id.programme_sub_title) && !shown(activity, R.id.castings_title_presenter)
                && !shown(activity, R.id.programme_saison));
        // A direct request for film's channel and start day gives the count that the side pane
        // must match row for row.
        int day = api.getProgrammesByChannel(film.channel.id, film.date_start, "de").execute().body().programme.size();
        RecyclerView pane = activity.findViewById(R.id.recycler_view_programmes_day);
        RecyclerView suggest = activity.findViewById(R.id.recycler_suggest);
        // The suggestions load separately, and a non-empty adapter is awaited so tapRow below has
        // rows to tap.
        Api.waitUntil(() -> pane.getAdapter() != null && suggest.getAdapter() != null && suggest.getAdapter().getItemCount() > 0);
        assertEquals(day, pane.getAdapter().getItemCount());
        assertTrue(shown(activity, R.id.title_next) && shown(activity, R.id.title_suggest));
        tapRow(activity, R.id.recycler_view_programmes_day);
        tapRow(activity, R.id.recycler_next);
        tapRow(activity, R.id.recycler_suggest);
        // getNextStartedActivity removes starts from a queue, so null means none of the three taps
        // started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lastProgrammeHeldShowsItsSuggestionsWithoutNext() throws Exception {
        // The day six days after today by the Berlin calendar; its last programme is expected to
        // have no next one, so title_next must stay hidden.
        String lastDay = LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(6).toString();
        List<Programme> day = api.getProgrammesByChannel(film.channel.id, lastDay, "de").execute().body().programme;
        // film is replaced before open(), which reads its showview, uid and title.
        film = day.get(day.size() - 1);
        ProgrammeActivity activity = open();
        RecyclerView suggest = activity.findViewById(R.id.recycler_suggest);
        Api.waitUntil(() -> suggest.getAdapter() != null && suggest.getAdapter().getItemCount() > 0);
        // isShown() also checks the parents, so the suggestion list must really be on screen.
        assertTrue(!shown(activity, R.id.title_next) && shown(activity, R.id.title_suggest) && suggest.isShown());
    }

    @Test
    public void agendaAndShareSendTheProgrammeWithItsLink() throws Exception {
        // MainActivity, from which a programme is opened, sets the app's zone at start.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ProgrammeActivity activity = open();
        activity.onAgenda(null);
        Intent event = shadowOf(activity).getNextStartedActivity();
        // film.start is Berlin wall time; converting it to epoch milliseconds gives the beginTime
        // the calendar intent must carry.
        long begin = LocalDateTime.parse(film.start, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(film.title, event.getStringExtra("title"));
        assertEquals(begin, event.getLongExtra("beginTime", 0));
        // length is in minutes, so a length of "90" gives endTime = begin + 5 400 000.
        assertEquals(begin + Long.parseLong(film.length) * 60000, event.getLongExtra("endTime", 0));
        String description = event.getStringExtra("description");
        assertTrue(description.contains("\"" + film.title + "\"") && description.contains(link()));
        activity.onShared(null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(film.title) && text.contains(link()));
    }

    @Test
    public void sharedLinkOpensTheProgrammeAndBackGoesToTheMainScreen() throws Exception {
        // ACTION_VIEW with CATEGORY_BROWSABLE is what a browser sends for a tapped link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link())).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY returns only activities whose filter also lists CATEGORY_DEFAULT, so
        // this checks that the manifest routes the link to ProgrammeActivity.
        assertEquals(ProgrammeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // This intent has no extras, so the title wait in open() shows that showview and uid are
        // read from the link's path.
        ProgrammeActivity activity = open(view);
        activity.onBack(null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownProgrammeShowsTheErrorAndRetryReloads() throws Exception {
        // Built directly, not through open(), because no title arrives for uid "0000".
        ProgrammeActivity activity = Robolectric.buildActivity(ProgrammeActivity.class,
                new Intent().putExtra("showview", film.showview).putExtra("uid", "0000")).setup().get();
        // The stateful view's second child is the state panel; inside it, child 2 holds the
        // message and child 3 is the retry button.
        ViewGroup state = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.stateful)).getChildAt(1);
        TextView message = (TextView) state.getChildAt(2);
        View retry = state.getChildAt(3);
        Api.waitUntil(() -> message.getText().toString().equals("Ein Fehler ist aufgetreten."));
        // the error panel shows in place of the programme card
        assertTrue(state.isShown() && retry.isShown() && !activity.findViewById(R.id.nestedScrollView).isShown());
        retry.performClick();
        // Checked right after the click, before the reload answers: child 0 shows and retry is
        // gone while the request runs.
        assertTrue(state.getChildAt(0).getVisibility() == View.VISIBLE && retry.getVisibility() == View.GONE);
        Api.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        // The uid is still unknown, so the reload ends in the same error.
        assertEquals("Ein Fehler ist aufgetreten.", message.getText().toString());
    }
}
