/*
 * Shows a grid of channels fetched from the API through Retrofit, wrapped in a StatefulLayout that
 * switches between loading, content, error and offline views. onCreateView reads the column count
 * and the list returned by MyPreference.loadSharedPreference(), and wires pull-to-refresh.
 * onViewCreated then builds the grid with an empty adapter and starts the first load. Each
 * successful response replaces the adapter with a new one built from the returned channels. A
 * failure shows a retry view whose click reloads both the channels and the host MainActivity's
 * category menu. Tapping a channel opens a DialogProgrammesByChannels as a child dialog, at most
 * once per second.
 */
package net.selleren.epg;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gturedi.views.StatefulLayout;

import java.util.ArrayList;

import net.selleren.epg.models.Channels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentChannelsToDay extends Fragment implements ChannelsRecyclerAdapter.ViewHolder.ClickListener {

    private StatefulLayout stateful;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerView;
    private ChannelsRecyclerAdapter adapter;
    /**
     * Handed unchanged to every adapter built here; it is read once in onCreateView and is not
     * reloaded by a refresh.
     */
    private ArrayList<String> list_channels;
    /**
     * Set by casting the host in onCreateView, so this fragment must be hosted by MainActivity or
     * the cast throws ClassCastException.
     */
    private MainActivity activity;
    /**
     * elapsedRealtime of the last accepted tap, in milliseconds; the initial 0 lets the first tap
     * through.
     */
    private long lastClickTime = 0;
    /**
     * The default of 3 only holds until onCreateView reads the integer resource.
     */
    private int nb_column = 3;
    /**
     * Set after the first load triggered by setUserVisibleHint, so later visibility changes do not
     * fetch again.
     */
    private boolean isLoaded = false;
    /**
     * Reload if an error occurs
     */
    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateful.showLoading();
            loadData();
            activity.loadCategories();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // isAdded() skips calls that arrive while the fragment is not attached to its
            // activity.
            if (!isLoaded && isAdded()) {
                stateful.showLoading();
                loadData();
                isLoaded = true;
            }
        }
    }

    /**
     * Instantiate object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        stateful = view.findViewById(R.id.stateful);
        // The value comes from the resource set matching the current configuration, so qualified
        // resources can give different widths different column counts.
        nb_column = getResources().getInteger(R.integer.nb_column_channels);
        list_channels = MyPreference.getInstance(getContext()).loadSharedPreference();
        activity = (MainActivity) getActivity();
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // initSpinner only reloads the day list when its first label is no longer today,
                // so a refresh after midnight also rebuilds the pager.
                activity.initSpinner();
                loadData();
                // The refresh indicator is stopped at once rather than when the asynchronous
                // request finishes; the old grid stays visible until the response replaces it.
                swipeContainer.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Instantiate object
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), nb_column));
        // Starts with a null item list so the grid has an adapter before any data arrives;
        // loadData swaps in a filled one.
        adapter = new ChannelsRecyclerAdapter(null, R.layout.item_channel_by_day, list_channels, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (isAdded()) {
            stateful.showLoading();
            loadData();
        }
    }

    /**
     * Set nb of column
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every branch reads the same integer resource, whose value is resolved against the
        // resource set for the new configuration.
        if (newConfig.smallestScreenWidthDp >= 720) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        } else if (newConfig.smallestScreenWidthDp >= 600) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            } else {
                nb_column = getResources().getInteger(R.integer.nb_column_channels);
            }
        }
        // Set the layout manager columns count
        GridLayoutManager manager = new GridLayoutManager(getContext(), nb_column);
        recyclerView.setLayoutManager(manager);
    }

    /**
     * Charge les chaînes depuis l'API avec retrofit
     */
    private void loadData() {
        ApiService api = OperatingApiClient.getClient().create(ApiService.class);
        MyPreference myPreference = MyPreference.getInstance(getContext());
        // Sends the string from MyPreference.getStringSharedPreference(), the current FAI and the
        // app's lang string resource.
        Call<Channels> call = api.getMyChannels(myPreference.getStringSharedPreference(), myPreference.getCurrentFAI(), getString(R.string.lang));
        call.enqueue(new Callback<Channels>() {
            @Override
            public void onResponse(Call<Channels> call, Response<Channels> response) {
                // Retrofit leaves body() null for non-2xx responses, so HTTP errors also end in
                // the error view with a retry.
                Channels channelsResponses = response.body();
                if (channelsResponses != null) {
                    // A new adapter is built from a copy of the returned channels rather than
                    // updating the old one, so every load rebuilds the grid.
                    ArrayList channels_bis = new ArrayList<>(channelsResponses.channel);
                    adapter = new ChannelsRecyclerAdapter(channels_bis, R.layout.item_channel_by_day, list_channels, FragmentChannelsToDay.this);
                    recyclerView.setAdapter(adapter);
                    stateful.showContent();
                } else {
                    stateful.showError(reload);
                }
            }

            @Override
            public void onFailure(Call<Channels> call, Throwable t) {
                // While attached, NoConnectivityException.isOnline() picks the generic error view
                // or the offline view; when detached there is no context for that check, so the
                // error view is used.
                if (isAdded()) {
                    NoConnectivityException noConnectivityException = new NoConnectivityException(getContext());
                    if (noConnectivityException.isOnline()) {
                        stateful.showError(reload);
                    } else {
                        stateful.showOffline(reload);
                    }
                }
                else {
                    stateful.showError(reload);
                }
            }
        });
    }

    /**
     * Object click
     *
     * @param color
     * @param idChannel
     * @param nameChannel
     * @param canal
     * @param position
     */
    @Override
    public void onItemClicked(String color, String idChannel, String nameChannel, String canal, int position) {
        // A tap is accepted only when more than 1000 ms have passed since the last accepted one;
        // taps at 5000 and 5600 ms open one dialog. elapsedRealtime is monotonic, so clock changes
        // do not affect this.
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            DialogProgrammesByChannels dialogProgrammesByChannels = DialogProgrammesByChannels.newInstance();
            Bundle bundle1 = new Bundle();
            // Only the channel name goes into the arguments; idChannel becomes the dialog's
            // fragment tag, and color, canal and position are not used here.
            bundle1.putString("name_channel", nameChannel);
            dialogProgrammesByChannels.setArguments(bundle1);
            // Uses the child fragment manager, so the dialog belongs to this fragment rather than
            // the activity.
            dialogProgrammesByChannels.show(ft, idChannel);
        }
    }
}
