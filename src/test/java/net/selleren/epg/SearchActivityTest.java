/*
 * Runs searches in SearchActivity by setting the field's text and firing the keyboard's search
 * action. Before each test the server is started and ZDF, ARTE and RTL are saved as the channels.
 * Results are read from the recycler view and messages from the state panel. The tests check the
 * matches, the opened programme's extras, the empty message, and an error state whose retry
 * succeeds once the server is back.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity activity;
    private RecyclerView list;
    private ViewGroup state;

    @Before
    public void setUp() throws Exception {
        Api.start();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        MyPreference.getInstance(activity).saveSharedPreference(new ArrayList<>(Arrays.asList("ZDF", "ARTE", "RTL")));
        list = activity.findViewById(R.id.recycler_view);
        // Child 1 of the stateful view is the state panel; its child 2 holds the message and child
        // 3 is retry.
        state = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.stateful)).getChildAt(1);
    }

    private void search(String text) {
        EditText field = activity.findViewById(R.id.search_text);
        field.setText(text);
        // IME_ACTION_SEARCH is the action the keyboard's search key sends.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private String title(int position) {
        // Only laid-out rows have a holder; any other position throws NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.programme_title)).getText().toString();
    }

    private void waitForMessage(String message) throws Exception {
        TextView text = (TextView) state.getChildAt(2);
        // The panel must be visible too, so a message left in a hidden panel does not count.
        Api.waitUntil(() -> state.getVisibility() == View.VISIBLE && message.equals(text.getText().toString()));
    }

    @Test
    public void searchListsMatchesAndOpensOne() throws Exception {
        // "Mord an der Nordsee" (ZDF) and "Die Nordsee – Wildes Wattenmeer" (ARTE), on each day held.
        search("nordsee");
        // Waiting for row 1 ensures both results are bound.
        Api.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // Compared as sets because the order of the two titles is not fixed here.
        assertEquals(new HashSet<>(Arrays.asList("Mord an der Nordsee", "Die Nordsee – Wildes Wattenmeer")),
                new HashSet<>(Arrays.asList(title(0), title(1))));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // item_search rows show the day before the time, e.g. "Mo. 5 - 20:15".
        String time = ((TextView) row.findViewById(R.id.programme_heure)).getText().toString();
        // time is passed as the failure message, so a mismatch prints the actual text.
        assertTrue(time, time.matches(".+ \\d+ - \\d\\d:\\d\\d"));
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgrammeActivity.class.getName(), started.getComponent().getClassName());
        // The row's tag holds the showview sent as an extra.
        assertEquals(row.getTag(), started.getStringExtra("showview"));
        // The stub's uid ends with the start time.
        assertTrue(started.getStringExtra("uid").endsWith(time.substring(time.length() - 5).replace(":", "")));

        // A second search on the same screen with no match must switch to the empty message.
        search("Quantenschaum");
        waitForMessage(activity.getString(R.string.msg_search_empty));
    }

    @Test
    public void errorStateRetriesOnceTheServerIsBack() throws Exception {
        Api.stop();
        try {
            search("nordsee");
            waitForMessage("Ein Fehler ist aufgetreten.");
        } finally {
            Api.restart();
        }
        state.getChildAt(3).performClick();
        // A hidden panel together with a first row shows that retry loaded results.
        Api.waitUntil(() -> state.getVisibility() == View.GONE && list.findViewHolderForAdapterPosition(0) != null);
    }
}
