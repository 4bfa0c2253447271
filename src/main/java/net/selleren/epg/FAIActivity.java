/*
 * Lets the user pick an FAI from a server list and stores that choice together with the FAI's
 * channel names. onCreate reads the saved choice into the static current_FAI fields, shows an
 * empty adapter and calls loadData. loadData rebuilds the adapter from the response and marks the
 * saved FAI. Clicking an unselected row moves the selection. onSaveChannel then saves the id and
 * name and calls saveChannelsFAI, which stores the channel names and finishes with RESULT_OK. Both
 * requests report failures through the shared stateful layout.
 */
package net.selleren.epg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gturedi.views.StatefulLayout;

import java.util.ArrayList;
import java.util.List;

import net.selleren.epg.models.Channel;
import net.selleren.epg.models.Channels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FAIActivity extends AppCompatActivity implements FAIRecyclerAdapter.ViewHolder.ClickListener {

    private RecyclerView recyclerView;
    private FAIRecyclerAdapter adapter;

    /**
     * Final and null, so the first adapter shows no rows until loadData replaces it.
     */
    private final List<Channel> list = null;

    /**
     * Static, so the pending selection is shared by all instances; onCreate resets it from
     * preferences.
     */
    private static String current_FAI;
    private MyPreference myPreference;
    private static String current_FAI_name;

    private StatefulLayout stateful;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fai);

        stateful = findViewById(R.id.stateful);
        stateful.showLoading();

        myPreference = MyPreference.getInstance(this);
        current_FAI = myPreference.getCurrentFAI();
        current_FAI_name = myPreference.getCurrentFAIName();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new FAIRecyclerAdapter(list, R.layout.item_fai, current_FAI, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Recuperate FAI from web
        loadData();
    }

    // Save selected FAI
    public void onSaveChannel(View view) {
        // The id and name go to preferences before the channel request, so they stay saved even if
        // that request fails.
        myPreference.saveFAI(current_FAI);
        myPreference.saveFAIName(current_FAI_name);
        saveChannelsFAI(current_FAI);
    }

    public void saveChannelsFAI(String id) {
        ApiService apiService = OperatingApiClient.getClient().create(ApiService.class);
        Call<Channels> call = apiService.getChannelsFAI(id, getString(R.string.lang));

        call.enqueue(new Callback<Channels>() {
            @Override
            public void onResponse(Call<Channels> call, Response<Channels> response) {
                final Channels channels = response.body();
                // A response without a body, as with an HTTP error, keeps the activity open in the
                // error state.
                if (channels == null) {
                    stateful.showError(reload);
                    return;
                }
                ArrayList<String> listSave = new ArrayList<>();

                // Only the channel names are stored, in the order the server sends them.
                for (Channel channel : channels.channel)
                    listSave.add(channel.name);

                myPreference.saveSharedPreference(listSave);

                // Retour à la page précédente
                Intent data = new Intent();
                // The caller receives RESULT_OK with an empty intent.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Call<Channels> call, Throwable t) {
                if (new NoConnectivityException(getApplicationContext()).isOnline()) {
                    // Retry here runs reload, which fetches the FAI list again rather than
                    // repeating the channel request.
                    stateful.showError(reload);
                } else {
                    stateful.showOffline(reload);
                }
            }
        });
    }

    @Override
    public void onItemClicked(String tag, String id, String name, int position) {
        toggleSelection(tag, id, name, position);
    }

    private void toggleSelection(String tag, String id, String name, int position) {
        // WHITE marks an unselected row, so clicking the row already tagged GREEN changes nothing.
        if (tag.equals("WHITE")) {
            current_FAI = id;
            current_FAI_name = name;

            // The old selection is cleared before the clicked row is toggled. Then every row is
            // rebound so that colours and tags follow.
            adapter.clearSelection();
            adapter.toggleSelection(position);
            adapter.notifyDataSetChanged();
        }
    }

    public void onBack(View view) {
        finish();
        onBackPressed();
    }

    // Load FAI
    private void loadData() {
        ApiService apiService = OperatingApiClient.getClient().create(ApiService.class);
        Call<Channels> call = apiService.getFAI(getString(R.string.lang));

        call.enqueue(new Callback<Channels>() {
            @Override
            public void onResponse(Call<Channels> call, Response<Channels> response) {
                Channels responseFAI = response.body();
                if (responseFAI != null) {
                    // Copied into a new list that the new adapter holds.
                    List<Channel> listFai = new ArrayList<>(responseFAI.channel);

                    adapter = new FAIRecyclerAdapter(listFai, R.layout.item_fai, current_FAI, FAIActivity.this);
                    recyclerView.setAdapter(adapter);

                    int cpt = 0;
                    // Marks each row whose id equals the saved FAI; if none matches, no row is
                    // selected.
                    for (Channel channel : listFai) {
                        if (channel.id.equals(current_FAI))
                            adapter.setSelectedItems(cpt);
                        cpt++;
                    }

                    stateful.showContent();

                } else {
                    stateful.showError(reload);
                }
            }

            @Override
            public void onFailure(Call<Channels> call, Throwable t) {
                if (new NoConnectivityException(getApplicationContext()).isOnline()) {
                    stateful.showError(reload);
                } else {
                    stateful.showOffline(reload);
                }
            }
        });
    }

    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData();
        }
    };
}
