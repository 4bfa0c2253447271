/*
 * Shows a grid of programmes for one date, a set number of days from today, with null entries
 * spliced into the list where ad rows go. The request sends that date formatted as yyyy-MM-dd,
 * followed by a space and the heureSoiree value from MyProperties, together with the saved
 * preference, the category filter and the language. onCreateView reads the column count and the
 * day offset and wires pull-to-refresh. onViewCreated finds the views and starts the first load,
 * and the asynchronous callback builds the grid or switches the state layout. The list field backs
 * both the adapter and the click handlers, so positions match.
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

public class FragmentB extends Fragment implements ProgrammesRecyclerAdapter.ViewHolder.ClickListener {

    /**
     * One ad slot after every 24th programme: 30 programmes give one slot after the 24th, a list
     * of 31 entries.
     */
    private final int AD_DELTA = 24;
    /**
     * Threshold for the trailing ad; i ends one past the count, so 6 programmes pass the i > 6
     * test and 5 do not.
     */
    private final int AD_SHORT_DELTA = 6;
    /**
     * Grid column count, read by the span lookups at layout time so ad rows always match the
     * current manager's width.
     */
    private int nb_column = 1;

    /**
     * Programmes and null ad slots in display order, rebuilt on each load and shared with the
     * adapter and the click handlers.
     */
    private List<Programme> list = null;

    private ProgrammesRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private StatefulLayout stateful;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Host activity, cast once in onCreateView; supplies the day offset, the category filter, the
     * spinner reset and the category reload.
     */
    private MainActivity activity;

    /**
     * Day offset from today, read from the activity only in onCreateView, so a later change in the
     * activity reaches this fragment only when its view is created again.
     */
    private int dateFromActivity = 0 ;
    /**
     * Set once the current load has placed an ad slot.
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
        // A new manager with the new span count is built and the current adapter reattached, so
        // items are laid out in the new column count.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), nb_column);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The ad row spans every column.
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
        dateFromActivity = activity.getItemDate();
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh resets the activity's spinner and reloads, then hides the refresh
        // indicator at once; the reload uses the same day offset as before.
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

        // Views are looked up before loadData, because its callback writes to stateful and
        // recyclerView.
        stateful = view.findViewById(R.id.stateful);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only an attached fragment loads, since loadData needs the context for preferences, the
        // locale-formatted date and string resources.
        if (isAdded()) {
            stateful.showLoading();
            loadData();
        }
    }


    private void loadData() {
        ApiService service = OperatingApiClient.getClient().create(ApiService.class);
        // The offset is added to the current instant, not to midnight, so the formatted date is
        // today's date plus dateFromActivity days.
        Date date = new Date();
        // This is dateFromActivity days in milliseconds. For example, 2 gives
        // 172800000 ms, and the date two days ahead is formatted as yyyy-MM-dd.
        long daysInMillis = TimeUnit.DAYS.toMillis(dateFromActivity);
        Date plusDays = new Date(date.getTime() + daysInMillis);
        // The date is formatted with the app-wide locale from MyProperties, the same one used when
        // parsing programme dates below.
        SimpleDateFormat dateformat = new SimpleDateFormat ("yyyy-MM-dd", MyProperties.getInstance().locale);
        String date_string = dateformat.format(plusDays);
        // The first argument joins the date and heureSoiree with a space; the filter falls back to
        // an empty string when the activity has none.
        Call<Programmes> call = service.getProgrammesSoiree(date_string + " "
                + MyProperties.getInstance().heureSoiree,
                MyPreference.getInstance(getContext()).getStringSharedPreference(),
                activity.categoryFilter != null ? activity.categoryFilter : "",
                getString(R.string.lang));
        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                // A screen left before the answer has no context for getString() and the grid.
                if (!isAdded()) return;
                // A null body, as Retrofit gives for an unsuccessful HTTP status, leads to the
                // error view with reload.
                Programmes programmes = response.body();
                // A fresh list per load keeps slots from an earlier load out.
                list = new ArrayList<>();
                if (programmes != null) {
                    int i = 1;
                    isAddAds = false;
                    // null entries mark ad slots
                    for (Programme pr : programmes.programme) {
                        list.add(pr);
                        // i starts at 1, so a slot follows the 24th, 48th and later multiples.
                        if (i % AD_DELTA == 0 ) {
                            list.add(null);
                            isAddAds = true;
                        }
                        i++;
                    }
                    // At least 6 programmes and no ad inserted gives one ad at the end. isAddAds
                    // is reset before the loop, so each load decides this afresh.
                    if (!isAddAds && i > AD_SHORT_DELTA){
                        list.add(null);
                        isAddAds = true;
                    }
                    // A first title of "epg.selleren.empty" is the server's no-result marker and,
                    // like an empty list, shows the empty-search state.
                    if (list.isEmpty() || list.get(0).title.equals(MyProperties.getInstance().EMPTY_RESULT)){
                        stateful.showCustom(new CustomStateOptions()
                                .image(R.drawable.search_empty)
                                .message(getString(R.string.msg_search_empty)));
                    } else {
                        // A new adapter and manager are built on each load; the span lookup reads
                        // the adapter field, now this adapter.
                        adapter = new ProgrammesRecyclerAdapter(list, FragmentB.this);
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
                // When the fragment is attached, connectivity picks the view: online shows error,
                // offline shows offline, and both offer reload.
                if (isAdded()){
                    NoConnectivityException con = new NoConnectivityException(getContext());
                    if (con.isOnline()){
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
        // position counts ad slots too, and showview and uid come from that list entry rather than
        // from the showview argument.
        openItem(list.get(position).showview,list.get(position).uid);
    }

    @Override
    public boolean onItemLongClicked(String showview, int position) {
        open_programmes_day(position);
        return false;
    }
    private void open_programmes_day(int i){
        // Collects the channel name, the day distance from today and the programme's uid for the
        // dialog.
        Programme item = list.get(i);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        DialogProgrammesByChannels programdialog = DialogProgrammesByChannels.newInstance();
        Locale currentLocale = MyProperties.getInstance().locale;
        int count = 0;
        try {
            Date current_date = new Date();
            final String current_date_string = new SimpleDateFormat("yyyy-MM-dd", currentLocale).format(current_date);
            // The yyyy-MM-dd pattern reads only the leading date of date_start; today is reparsed
            // the same way, so both are local midnights.
            Date progcurrent = new SimpleDateFormat("yyyy-MM-dd", currentLocale).parse(item.date_start);
            Date today = new SimpleDateFormat("yyyy-MM-dd", currentLocale).parse(current_date_string);
            long diff = progcurrent.getTime() - today.getTime();
            // Rounding absorbs a daylight-saving hour: two days ahead across a shift is 169200000
            // ms, 1.958 days, which rounds to 2.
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
        // Shown through the child fragment manager, with the channel id as the tag.
        programdialog.show(ft,item.channel.id);
    }

    /**
     * Used by the error and offline views: shows loading, reloads with the same day offset, and
     * asks the activity to reload its categories.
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
