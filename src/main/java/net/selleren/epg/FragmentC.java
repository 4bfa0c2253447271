/*
 * Shows a day's programme listing in a grid inside a stateful layout, which switches between
 * loading, content, empty, error and offline views. onCreateView and onViewCreated bind the views
 * and start the first request. loadData queues a Retrofit call, and its callback builds list with
 * null ad slots, then installs a new adapter and grid. list and adapter are replaced on each
 * response and read later by the click handlers and by onConfigurationChanged, so those expect a
 * load to have finished first. A tap opens the programme's detail screen, and a long press opens a
 * dialog listing that channel's programmes for the item's day.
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

public class FragmentC extends Fragment implements ProgrammesRecyclerAdapter.ViewHolder.ClickListener {

    private RecyclerView recyclerView;
    /**
     * Number of days after today to request, read once when the view is created; 0 means today.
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
     * Minimum programme count for the single trailing ad slot when AD_DELTA produced none.
     */
    private final int AD_SHORT_DELTA = 6;
    /**
     * Grid column count; the span lookups read this field at layout time, so an ad row always
     * spans the current column count.
     */
    private int nb_column = 1;
    private ProgrammesRecyclerAdapter adapter;
    /**
     * Shown entries with null at ad positions; its indices equal the adapter positions, which the
     * click handlers rely on. Null until the first answer arrives.
     */
    private List<Programme> list = null;
    private boolean isLoaded = false;
    private boolean isAddAds = false;

    /**
     * A smallest width of 600dp or more gives 3 columns in landscape and 2 in portrait; narrower
     * screens give 2 and 1. A new GridLayoutManager with the full-width ad rule replaces the old
     * one, and the adapter is set again so the grid lays out with the new count.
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

    /**
     * The initial column count comes from a resource, and the host must be MainActivity or the
     * cast throws.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment, container, false);
        nb_column = getResources().getInteger(R.integer.nb_column);
        activity = (MainActivity) getActivity();
        // Day offset selected in the activity
        dateFromActivity = activity.getItemDate();
        swipeContainer = view.findViewById(R.id.swipeContainer);


        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared as soon as the request is queued, not when the
                // answer arrives; the stateful layout shows progress instead.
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

        // Shows the loading state and starts the first request as soon as the views exist.
        if (isAdded()) {
            stateful.showLoading();
            loadData();
        }

    }

    /**
     * Requests the listing for today plus dateFromActivity days. The date is sent as yyyy-MM-dd, a
     * space and MyProperties' heureFinDeSoiree, together with the stored preference string, the
     * category filter (empty when null) and the language. The result is handled only in the
     * callback.
     */
    private void loadData(){
        ApiService api = OperatingApiClient.getClient().create(ApiService.class);

        long ts = new Date().getTime();

        // Each day adds a fixed 24 hours to the current time; only the formatted date is sent, so
        // the time of day drops out.
        long dayMilis = TimeUnit.DAYS.toMillis(dateFromActivity);

        Date plusDays = new Date(ts + dayMilis);

        // The Spanish listing is requested one day later
        String lang = getString(R.string.lang);
        // Example: an offset of 0 with language es sends tomorrow's date, and an offset of 2 sends
        // the date three days ahead.
        if(lang.equals("es")) {
            dayMilis = TimeUnit.DAYS.toMillis(1);
            plusDays = new Date(plusDays.getTime() + dayMilis);
        }
        Call<Programmes> call = api.getProgrammesSoiree(new SimpleDateFormat("yyyy-MM-dd", MyProperties.getInstance().locale).format(plusDays) + " " + MyProperties.getInstance().heureFinDeSoiree, MyPreference.getInstance(getContext()).getStringSharedPreference(), activity.categoryFilter != null ? activity.categoryFilter : "", getString(R.string.lang));
        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, final Response<Programmes> response) {
                // A screen left before the answer has no context for getString() and the grid.
                if (!isAdded()) return;
                Programmes p = response.body();
                list = new ArrayList<>();
                if(p != null) {

                    // i counts programmes from 1, so 50 programmes get slots after the 24th and
                    // 48th, which gives 52 entries.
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

                    // After the loop, i is the programme count plus one. A list of 6 or more
                    // programmes that got no slot from the loop gets one null at the end. isAddAds
                    // is reset before the loop, so each load decides this afresh.
                    if(!isAddAds && i > AD_SHORT_DELTA) {
                        list.add(null);
                        isAddAds = true;
                    }

                    // The server returns a single marker programme with this title for an empty
                    // result; an empty programme array shows the same state. A first entry with a
                    // null title would throw.
                    if (list.isEmpty() || list.get(0).title.equals(MyProperties.getInstance().EMPTY_RESULT)) {
                        stateful.showCustom(new CustomStateOptions()
                                .image(R.drawable.search_empty)
                                .message(getString(R.string.msg_search_empty))
                        );
                    } else {
                        adapter = new ProgrammesRecyclerAdapter(list, FragmentC.this);

                        // Ad entries take all nb_column spans, so each one sits alone on its row.
                        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), nb_column);
                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                if (adapter.getItemViewType(position) == ProgrammesRecyclerAdapter.AD_TYPE) {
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

                } else {
                    // A null body, as Retrofit returns for a non-success status, shows the error
                    // state with the retry action.
                    stateful.showError(reload);
                }

            }

            // For a network or conversion failure, the connectivity check tells offline from other
            // errors while the fragment is attached. When detached, getContext() has no context to
            // give, so the plain error state is set without the check.
            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                if (isAdded()) {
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
     * Retry action handed to the error and offline states: it shows loading again, repeats the
     * request and has the activity reload its categories.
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
     * Starts ProgrammeActivity with the programme's showview and uid as extras.
     */
    private void openItem(String showview, String uid){
        Intent intent = new Intent(getContext(), ProgrammeActivity.class);
        intent.putExtra("showview", showview);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Override
    public void onItemClicked(String showview, int position) {
        // The showview argument is not used; both values come from the list entry at the clicked
        // adapter position.
        openItem(list.get(position).showview, list.get(position).uid);
    }

    @Override
    public boolean onItemLongClicked(String showview, int position) {
        open_programmes_day(position);
        return false;
    }

    /**
     * Opens the channel's dialog through the child fragment manager, tagged with the channel id.
     * It passes the channel name, the programme's day offset from today as text, and the programme
     * uid.
     */
    private void open_programmes_day(int position){
        Programme programme = list.get(position);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        DialogProgrammesByChannels df = DialogProgrammesByChannels.newInstance();

        Locale locale = MyProperties.getInstance().locale;
        int nb_days = 0;
        try {
            Date today = new Date();
            // Today is formatted and parsed back to get local midnight, so the difference is taken
            // between two day starts.
            String todayString = new SimpleDateFormat("yyyy-MM-dd", locale).format(today);

            // Only the leading yyyy-MM-dd of date_start has to parse; DateFormat.parse does not
            // require the rest of the text to match.
            Date programmeDate = new SimpleDateFormat("yyyy-MM-dd", locale).parse(programme.date_start);
            Date todayDate = new SimpleDateFormat("yyyy-MM-dd", locale).parse(todayString);

            long diffInMilis = programmeDate.getTime() - todayDate.getTime();

            // Rounded to whole days: across a daylight-saving change a one-day gap is 23 or 25
            // hours, which still counts as 1.
            nb_days = (int) Math.round(diffInMilis / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            // On a parse failure nb_days stays 0, and 0 is what the dialog receives.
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
