/*
 * Runs a title search against the web API when the keyboard's search action fires, and shows the
 * answer as a list or as a state screen. onCreate wires the search field. loadData sends the typed
 * text, a string read from MyPreference and the language resource, and its callback picks the
 * empty, error, offline or content state of the StatefulLayout. The reload listener repeats the
 * same request from the error and offline screens. A tap or long tap on a row opens that
 * programme, looked up by position in list, which each non-null answer replaces.
 */
package net.selleren.epg;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gturedi.views.CustomStateOptions;
import com.gturedi.views.StatefulLayout;

import java.util.ArrayList;
import java.util.List;

import net.selleren.epg.models.Programme;
import net.selleren.epg.models.Programmes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Searches the stored channels' programmes whose title holds the typed text and opens the one
 * tapped.
 */
public class SearchActivity extends AppCompatActivity implements ProgrammesRecyclerAdapter.ViewHolder.ClickListener {

    /**
     * Switches between the loading, custom empty, error, offline and content views; each path of
     * the request callback ends in one of them.
     */
    private StatefulLayout stateful;
    private RecyclerView recyclerView;
    private EditText searchText;
    /**
     * Rows of the last non-null answer, and null until one arrives; row clicks index into it, so
     * it has to be the same list the current adapter was built with.
     */
    private List<Programme> list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        stateful = findViewById(R.id.stateful);
        recyclerView = findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter changes don't change its own size, so it can skip
        // remeasuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        searchText = findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a request; returning false hands every other
                // action back to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Loading is shown before the asynchronous call, and the callback later
                    // replaces it with another state.
                    stateful.showLoading();
                    loadData();
                    return true;
                }
                return false;
            }
        });
    }

    private void loadData() {
        // A new service proxy is made for each search from OperatingApiClient's shared Retrofit
        // instance.
        ApiService api = OperatingApiClient.getClient().create(ApiService.class);
        Call<Programmes> call = api.getSearch(searchText.getText().toString(),
                MyPreference.getInstance(this).getStringSharedPreference(), getString(R.string.lang));
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse or onFailure on the main thread, where views may be changed.
        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes programmes = response.body();
                // A null body, as Retrofit gives for a non-success HTTP status, shows the error
                // state with a retry button.
                if (programmes == null) {
                    stateful.showError(reload);
                    return;
                }
                // A copy of the parsed list, kept so that the adapter and the click handlers read
                // the same rows.
                list = new ArrayList<>(programmes.programme);
                // The server marks an empty result with one programme of this title.
                if (list.get(0).title.equals(MyProperties.getInstance().EMPTY_RESULT)) {
                    stateful.showCustom(new CustomStateOptions()
                            .image(R.drawable.search_empty)
                            .message(getString(R.string.msg_search_empty)));
                } else {
                    // A new adapter for each answer, with this activity as its click listener, so
                    // taps come back to onItemClicked with the row position.
                    recyclerView.setAdapter(new ProgrammesRecyclerAdapter(R.layout.item_search, list, SearchActivity.this));
                    stateful.showContent();
                }
            }

            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                // With a connected network the error state is shown, and without one the offline
                // state; both offer reload.
                if (new NoConnectivityException(getApplicationContext()).isOnline()) {
                    stateful.showError(reload);
                } else {
                    stateful.showOffline(reload);
                }
            }
        });
    }

    /**
     * Used by both the error and the offline state: it shows loading again and repeats the search
     * with the field's current text.
     */
    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateful.showLoading();
            loadData();
        }
    };

    /**
     * ProgrammeActivity receives the programme as its showview and uid extras.
     */
    private void openItem(String showview, String uid) {
        Intent intent = new Intent(this, ProgrammeActivity.class);
        intent.putExtra("showview", showview);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Override
    public void onItemClicked(String showview, int position) {
        // Both extras come from the row at that position in list.
        openItem(list.get(position).showview, list.get(position).uid);
    }

    @Override
    public boolean onItemLongClicked(String showview, int position) {
        // A long tap opens the same programme as a tap.
        openItem(list.get(position).showview, list.get(position).uid);
        return false;
    }

    public void onBack(View view) {
        finish();
    }
}
