/*
 * Shows one day's programmes for the chosen category as a grid inside a stateful layout that
 * switches between loading, content, empty, error and offline views. A load starts when the views
 * are created and, once only, when the page first becomes visible while attached. loadData sends
 * only the date and builds list with null ad slots, then a new adapter with the item_search row
 * layout and a new grid. list and adapter are replaced on each answer and read by the click
 * handlers and by onConfigurationChanged. A tap opens the programme details, and a long press
 * opens the channel's dialog for the item's day.
 */
package net.selleren.epg;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class FragmentCategoryByDay extends Fragment implements ProgrammesRecyclerAdapter.ViewHolder.ClickListener {

    private RecyclerView recyclerView;
    /**
     * Days after today to request, read from the activity in onCreateView; 0 means today.
     */
    private int dateFromActivity;
    private SwipeRefreshLayout swipeContainer;
    private StatefulLayout stateful;
    private MainActivity activity;
    /**
     * After every 24th programme the loop inserts an ad slot.
     */
    private final int AD_DELTA = 24;
    /**
     * Minimum programme count for one trailing ad slot when the loop added none.
     */
    private final int AD_SHORT_DELTA = 6;
    private int nb_column = 1;
    private ProgrammesRecyclerAdapter adapter;
    /**
     * Shown entries, with null marking ad slots; positions match the adapter's, so clicks can
     * index it directly.
     */
    private List<Programme> list = null;
    private boolean isAddAds = false;
    /**
     * Set by the first visible-and-attached load so that later visibility changes do not request
     * again.
     */
    private boolean isLoaded = false;

    /**
     * The load here needs stateful to be bound, because it calls showLoading before requesting.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && !isLoaded && isAdded()){
            stateful.showLoading();
            loadData();
            isLoaded = true;
        }
    }

    /**
     * Screens 600dp or wider get 3 columns in landscape and 2 in portrait, and smaller ones 2 and
     * 1. The grid is replaced with a manager of that span count and the adapter is set again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), nb_column);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad rows span the full width
                if(adapter.getItemViewType(position) == ProgrammesRecyclerAdapter.AD_TYPE) {
                    return nb_column;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment, container, false);
        nb_column = getResources().getInteger(R.integer.nb_column);
        // The cast throws if the host is not MainActivity.
        activity = (MainActivity) getActivity();
        // Day offset selected in the activity
        dateFromActivity = activity.getItemDate();
        swipeContainer = view.findViewById(R.id.swipeContainer);


        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is cleared right after queuing, while the stateful layout
                // keeps showing the old content or state until the answer arrives.
                activity.initSpinner();
                loadData();
                swipeContainer.setRefreshing(false);
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateful = view.findViewById(R.id.stateful);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts the first request once the views exist, independently of isLoaded.
        if (isAdded()) {
            stateful.showLoading();
            loadData();
        }

    }

    /**
     * Requests the category listing for today plus dateFromActivity days, with the stored
     * preference string, the category filter (empty when null) and the language; the result is
     * only used in the callback.
     */
    private void loadData(){
        ApiService api = OperatingApiClient.getClient().create(ApiService.class);

        long ts = new Date().getTime();

        // Each day is a fixed 24 hours added to now; only the date part is formatted, so an offset
        // of 1 sends tomorrow's date.
        long dayMilis = TimeUnit.DAYS.toMillis(dateFromActivity);

        Date plusDays = new Date(ts + dayMilis);

        // Unlike the hour-qualified request elsewhere, this one sends the bare yyyy-MM-dd date.
        Call<Programmes> call = api.getProgrammesCategory(new SimpleDateFormat("yyyy-MM-dd", MyProperties.getInstance().locale).format(plusDays), MyPreference.getInstance(getContext()).getStringSharedPreference(), activity.categoryFilter!=null ? activity.categoryFilter : "", getString(R.string.lang));
        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, final Response<Programmes> response) {
                // A page removed before the answer has no context for getString() and the grid.
                if (!isAdded()) return;
                Programmes p = response.body();
                list = new ArrayList<>();
                // Retrofit gives a null body for a non-success status; the error state then offers
                // the retry action.
                if (p == null) {
                    stateful.showError(reload);
                    return;
                }

                // Example: 30 programmes get one slot after the 24th, giving 31 entries; 5
                // programmes get none.
                int i = 1;
                isAddAds = false;
                for (Programme prog : p.programme) {
                    list.add(prog);
                    if (i % AD_DELTA == 0) {
                        // A null entry marks an ad slot
                        list.add(null);
                        isAddAds = true;
                    }
                    i++;
                }

                // i is the programme count plus one. A list of 6 or more programmes that got no
                // slot gets one at the end. isAddAds is reset before the loop, so each load decides
                // this afresh.
                if(!isAddAds && i > AD_SHORT_DELTA) {
                    list.add(null);
                    isAddAds = true;
                }

                // A single marker programme with this title, or an empty array, means the result
                // is empty.
                if(list.isEmpty() || list.get(0).title.equals(MyProperties.getInstance().EMPTY_RESULT)) {
                    stateful.showCustom(new CustomStateOptions()
                            .image(R.drawable.search_empty)
                            .message(getString(R.string.msg_search_empty))
                    );
                } else {
                    adapter = new ProgrammesRecyclerAdapter(R.layout.item_search, list, FragmentCategoryByDay.this);

                    // Ad entries span all nb_column columns and so take a whole row.
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), nb_column);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if(adapter.getItemViewType(position) == ProgrammesRecyclerAdapter.AD_TYPE) {
                                return nb_column;
                            } else {
                                return 1;
                            }
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    stateful.showContent();
                }
            }

            // While attached, the connectivity check chooses between the offline and error states.
            // Once detached, getContext() has nothing to give, so the error state is set without
            // checking.
            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                if(isAdded()) {
                    NoConnectivityException e = new NoConnectivityException(getContext());
                    if (e.isOnline()) {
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

    /**
     * Retry action for the error and offline states: it shows loading, requests again and reloads
     * the activity's categories.
     */
    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateful.showLoading();
            loadData();
            activity.loadCategories();
        }
    };

    /**
     * Opens ProgrammeActivity with showview and uid as extras.
     */
    private void openItem(String showview, String uid){
        Intent intent = new Intent(getContext(), ProgrammeActivity.class);
        intent.putExtra("showview", showview);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Override
    public void onItemClicked(String showview, int position) {
        // The entry at the adapter position supplies both values; the showview argument goes
        // unused.
        Programme programme = list.get(position);
        openItem(programme.showview, programme.uid);
    }

    @Override
    public boolean onItemLongClicked(String showview, int position) {
        open_programmes_day(position);
        return false;
    }

    /**
     * Shows the channel's dialog through the child fragment manager, tagged with the channel id,
     * with the channel name, the programme's day offset as a string and its uid.
     */
    private void open_programmes_day(int position){
        Programme programme = list.get(position);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        DialogProgrammesByChannels df = DialogProgrammesByChannels.newInstance();

        Locale locale = MyProperties.getInstance().locale;
        int nb_days = 0;
        try {
            Date today = new Date();
            // Formatting and parsing today again drops the time of day, leaving local midnight.
            String todayString = new SimpleDateFormat("yyyy-MM-dd", locale).format(today);

            // Only the leading date of date_start must match the pattern; trailing text is not
            // required to parse.
            Date programmeDate = new SimpleDateFormat("yyyy-MM-dd", locale).parse(programme.date_start);
            Date todayDate = new SimpleDateFormat("yyyy-MM-dd", locale).parse(todayString);

            long diffInMilis = programmeDate.getTime() - todayDate.getTime();

            // Rounded, so a day made 23 or 25 hours long by a daylight-saving change still counts
            // as one.
            nb_days = (int) Math.round(diffInMilis / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            // If parsing fails, nb_days remains 0 and is passed as such.
            e.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putString("name_channel", programme.channel.name);
        args.putString("nb_days", String.valueOf(nb_days));
        args.putString("current_uid", programme.uid);
        df.setArguments(args);
        df.show(ft, programme.channel.id);
    }

}
