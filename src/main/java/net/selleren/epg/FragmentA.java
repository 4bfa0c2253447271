/*
 * Shows a grid of programmes fetched from the web service, with null entries spliced into the list
 * where ad rows go. onCreateView reads the column count and wires pull-to-refresh. onViewCreated
 * finds the state layout and the grid and starts the first load. loadData's asynchronous callback
 * then either builds the list, adapter and grid, or switches the state layout to its empty, error
 * or offline view. The list field is shared with the click handlers, so a grid position indexes it
 * directly, ad slots included. A tap opens the programme screen, and a long press opens a dialog
 * of that channel's programmes along with how many days ahead the programme is.
 */
package net.selleren.epg;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gturedi.views.CustomStateOptions;
import com.gturedi.views.StatefulLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.selleren.epg.models.Programme;
import net.selleren.epg.models.Programmes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentA extends Fragment implements ProgrammesRecyclerAdapter.ViewHolder.ClickListener {

    /**
     * One ad slot goes after every 24th programme, so 50 programmes give ads after the 24th and
     * 48th, a list of 52 entries.
     */
    private final int AD_DELTA = 24;
    /**
     * Threshold for the trailing ad when the loop inserted none; the test is i > 6 with i one past
     * the count, so 5 programmes get no ad and 6 get one.
     */
    private final int AD_SHORT_DELTA = 6;
    /**
     * Grid column count, read by the span lookups at layout time so an ad row spans the full width
     * of the current manager.
     */
    private int nb_column = 1;
    /**
     * Programmes and null ad slots in display order; replaced on each load and handed to the
     * adapter, so adapter positions index it directly.
     */
    private List<Programme> list = null;

    private ProgrammesRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private StatefulLayout stateful;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Host activity, cast once in onCreateView; supplies the category filter, the spinner reset
     * and the category reload.
     */
    private MainActivity activity;
    private boolean isLoaded = false;
    /**
     * Set once the current load has placed an ad slot, either from the loop or from the trailing
     * rule.
     */
    private boolean isAddAds = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Widths of 600dp and up get 3 columns in landscape and 2 in portrait; smaller screens get
        // 2 and 1.
        if (newConfig.smallestScreenWidthDp >= 600) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = 3;
            } else {
                nb_column = 2;
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nb_column = 2;
            } else {
                nb_column = 1;
            }
        }
        // A new manager with the new span count is built and the existing adapter reattached, so
        // the current items are laid out in the new column count.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), nb_column);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An ad row takes the whole row, spanning all nb_column columns, while a programme
                // takes one cell.
                return adapter.getItemViewType(position) == ProgrammesRecyclerAdapter.AD_TYPE ? nb_column : 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        // The starting column count comes from a resource integer, which can vary with
        // configuration qualifiers.
        nb_column = getResources().getInteger(R.integer.nb_column);
        activity = (MainActivity) getActivity();

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh resets the activity's spinner and reloads, then hides the refresh
        // indicator at once rather than after the answer; the state layout is not switched to
        // loading.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                activity.initSpinner();
                loadData();
                swipeContainer.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here, before loadData, because its callback writes to stateful and
        // recyclerView.
        stateful = view.findViewById(R.id.stateful);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only an attached fragment starts a load, since loadData needs the context for
        // preferences and string resources.
        if (isAdded()) {
            stateful.showLoading();
            loadData();
        }
    }

    private void loadData(){
        // Request arguments are an empty first value, the saved preference string, the activity's
        // category filter (or an empty string when it is null) and the language resource; the
        // answer arrives in the Callback below.
        ApiService service = OperatingApiClient.getClient().create(ApiService.class);
        Call<Programmes> call = service.getProgrammes("",
                MyPreference.getInstance(getContext()).getStringSharedPreference(),
                activity.categoryFilter != null ? activity.categoryFilter : "",
                getString(R.string.lang));
        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                // A screen left before the answer has no context for getString() and the grid.
                if (!isAdded()) return;
                // Retrofit gives a null body for an unsuccessful HTTP status, which leads to the
                // error view with the reload button.
                Programmes programmes = response.body();
                // A fresh list is built on each load, so slots and programmes from an earlier load
                // don't carry over.
                list = new ArrayList<>();
                if (programmes != null) {
                    int i = 1;
                    isAddAds = false;
                    // null entries mark ad slots
                    for (Programme pr : programmes.programme) {
                        list.add(pr);
                        // i counts from 1, so a slot follows the 24th, 48th, 72nd programme and so
                        // on.
                        if (i % AD_DELTA == 0 ) {
                            list.add(null);
                            isAddAds = true;
                        }
                        i++;
                    }
                    // Short lists that reached no 24th item still get one trailing ad slot if
                    // there were at least 6 programmes (i ends at count + 1). isAddAds is reset
                    // before the loop, so each load decides this afresh.
                    if (!isAddAds && i > AD_SHORT_DELTA){
                        list.add(null);
                        isAddAds = true;
                    }
                    // The server marks an empty result with a first programme titled
                    // "epg.selleren.empty"; that case, like an empty list, shows the empty-search
                    // state instead of the grid.
                    if (list.isEmpty() || list.get(0).title.equals(MyProperties.getInstance().EMPTY_RESULT)){
                        stateful.showCustom(new CustomStateOptions()
                                .image(R.drawable.search_empty)
                                .message(getString(R.string.msg_search_empty)));
                    } else {
                        // A new adapter and grid manager are built on each load; the span lookup
                        // reads the adapter field, which now points at this adapter.
                        adapter = new ProgrammesRecyclerAdapter(list, FragmentA.this);
                        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), nb_column);
                        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                return adapter.getItemViewType(position) == ProgrammesRecyclerAdapter.AD_TYPE ? nb_column : 1;
                            }
                        });
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        stateful.showContent();
                    }

                } else {
                    stateful.showError(reload);
                }
            }
            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                // When the fragment is attached, connectivity decides the view: online shows the
                // error view, offline shows the offline view, and both offer reload.
                if (isAdded()) {
                    NoConnectivityException con = new NoConnectivityException(getContext());
                    if (con.isOnline()) {
                        stateful.showError(reload);
                    } else {
                        stateful.showOffline(reload);
                    }
                } else {
                    stateful.showError(reload);
                }
            }
        });
    }

    private void openItem(String showview, String uid) {
        Intent intent = new Intent(getContext(), ProgrammeActivity.class);
        intent.putExtra("showview",showview);
        intent.putExtra("uid",uid);
        startActivity(intent);
    }

    @Override
    public void onItemClicked(String showview, int position) {

        // position indexes the list including ad slots, and showview and uid are read from that
        // entry rather than from the showview argument.
        openItem(list.get(position).showview,list.get(position).uid);

    }

    @Override
    public boolean onItemLongClicked(String showview, int position) {
        open_programmes_day(position);
        return false;
    }
    private void open_programmes_day(int i){
        // The dialog receives the channel name, the number of days from today until the programme
        // starts, and the programme's uid.
        Programme item = list.get(i);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        DialogProgrammesByChannels programdialog = DialogProgrammesByChannels.newInstance();
        Locale currentLocale = MyProperties.getInstance().locale;
        int count = 0;
        try {
            Date current_date = new Date();
            final String current_date_string = new SimpleDateFormat("yyyy-MM-dd", currentLocale).format(current_date);
            // Parsing with the yyyy-MM-dd pattern reads only the leading date of date_start, and
            // today is formatted and reparsed the same way, so both are local midnights.
            Date progcurrent = new SimpleDateFormat("yyyy-MM-dd", currentLocale).parse(item.date_start);
            Date today = new SimpleDateFormat("yyyy-MM-dd", currentLocale).parse(current_date_string);
            long diff = progcurrent.getTime() - today.getTime();
            // Rounding rather than truncating absorbs a daylight-saving hour: tomorrow across a
            // shift is 82800000 ms, 0.958 days, which rounds to 1.
            count = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));

        } catch (ParseException e) {
            // On a parse failure count stays 0, so the dialog is told the programme is today.
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("name_channel",item.channel.name);
        bundle.putString("nb_days",String.valueOf(count));
        bundle.putString("current_uid", item.uid);
        programdialog.setArguments(bundle);
        // The dialog goes through the child fragment manager, with the channel id as its tag.
        programdialog.show(ft,item.channel.id);
    }

    /**
     * Shared by the error and offline views: shows loading, reloads programmes and asks the
     * activity to reload its categories.
     */
    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateful.showLoading();
            loadData();
            activity.loadCategories();
        }
    };

}
