/*
 * Lets the user pick which channels to keep. It shows a spinner, fetches the channel list for the
 * current provider value through ApiService.getChannels, and shows it in a grid whose column count
 * comes from an integer resource. The selected channel ids live in one ArrayList loaded from
 * MyPreference and handed to ChannelsRecyclerAdapter. Both the adapter's bind step and this
 * activity's click handler edit that same list. Save writes it back and finishes with RESULT_OK. A
 * failed load shows an error or offline state whose retry button calls loadData again.
 */
package net.selleren.epg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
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

public class ChannelsActivity extends AppCompatActivity implements ChannelsRecyclerAdapter.ViewHolder.ClickListener {

    private MyPreference myPreference;
    private StatefulLayout stateful;
    private ChannelsRecyclerAdapter adapter;
    /**
     * Always null. The first adapter therefore shows zero rows until loadData installs an adapter
     * over the fetched list.
     */
    private final List<Channel> list = null;
    /**
     * Static and passed by reference to the adapter, so edits made there and here land in the one
     * list that onSaveChannel stores.
     */
    private static ArrayList<String> list_channels;
    private RecyclerView recyclerView;
    private int nb_column = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        stateful = findViewById(R.id.stateful);
        stateful.showLoading();
        nb_column = getResources().getInteger(R.integer.nb_column_channels);
        myPreference = MyPreference.getInstance(this);
        list_channels = myPreference.loadSharedPreference();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager grid = new GridLayoutManager(this, nb_column);
        recyclerView.setLayoutManager(grid);
        adapter = new ChannelsRecyclerAdapter(list, R.layout.item_channel_for_selection, list_channels, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loadData();

    }

    public void onSaveChannel(View view) {
        myPreference.saveSharedPreference(list_channels);
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Every branch reads the same integer resource. The value returned depends on the resource
        // set that matches the new configuration, and a fresh GridLayoutManager then applies the
        // count.
        if (config.smallestScreenWidthDp >= 720) {
            //Table a grande resolution
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        } else if (config.smallestScreenWidthDp >= 600) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        } else {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        }
        GridLayoutManager grid = new GridLayoutManager(this, nb_column);
        recyclerView.setLayoutManager(grid);
    }

    @Override
    public void onItemClicked(String color, String id, String name, String canal, int position) {
        toggleSelection(color, id, name, canal, position);
    }

    /**
     * The tag shows the row's state before the click. WHITE means unselected, so its id is added;
     * any other tag removes it.
     */
    private void toggleSelection(String color, String id, String name, String canal, int position) {
        adapter.toggleSelection(position);
        if (color.equals("WHITE")) {
            list_channels.add(id);
        } else {
            list_channels.remove(id);
        }
    }

    public void onBack(View view) {
        finish();
        onBackPressed();
    }

    /**
     * Use the ApiService interface to call the getChannels method...
     * then on a Response put the list into the adapter for display
     * otherwise show the error or offline state
     */
    private void loadData() {
        // The provider value and the language string go into the query. On Android, Retrofit
        // delivers the callback on the main thread, so it may update views directly.
        OperatingApiClient.getClient().create(ApiService.class).getChannels(MyPreference.getInstance(this).getCurrentFAI(), getString(R.string.lang)).enqueue(new Callback<Channels>() {

            @Override
            public void onResponse(@NonNull Call<Channels> call, @NonNull Response<Channels> response) {
                Channels channels = response.body();
                if (channels != null) {
                    ArrayList<Channel> list = new ArrayList<>(channels.channel);
                    // Builds a new adapter over the fetched list with the same selection list,
                    // replacing the empty one from onCreate.
                    adapter = new ChannelsRecyclerAdapter(list, R.layout.item_channel_for_selection, list_channels, ChannelsActivity.this);
                    recyclerView.setAdapter(adapter);
                    stateful.showContent();
                } else {
                    // Retrofit gives a null body for non-2xx responses, so HTTP errors also end up
                    // here as an error state.
                    stateful.showError(reload);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Channels> call, @NonNull Throwable t) {

                // Splits failures by connectivity: when online, the error view is shown, otherwise
                // the offline view. Both retry through reload.
                NoConnectivityException noConnectivityException = new NoConnectivityException(getApplicationContext());

                if (noConnectivityException.isOnline()) {
                    stateful.showError(reload);
                } else {

                    stateful.showOffline(reload);
                }
            }
        });
    }

    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };
}
