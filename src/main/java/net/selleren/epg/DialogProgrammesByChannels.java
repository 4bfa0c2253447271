/*
 * Shows one channel's programmes for a single day in a dialog and opens a chosen programme in
 * ProgrammeActivity. onCreateView reads the arguments, computes the requested day as fDate and
 * prepares the list. onViewCreated then starts loadDataDay, whose callback fills listDay, picks
 * the scroll position and installs the adapter. The fragment tag is sent as the channel key of the
 * request. Item clicks index into listDay and go through openItem, whose isClickedItem flag stops
 * onPause from dismissing the dialog while the programme screen is in front.
 */
package net.selleren.epg;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gturedi.views.StatefulLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selleren.epg.models.Programme;
import net.selleren.epg.models.Programmes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A dialog presenting the programmes of one day for a channel
 */

public class DialogProgrammesByChannels extends DialogFragment implements ProgrammeDayRecyclerAdapter.ViewHolder.ClickListener {

    private RecyclerView recyclerViewDay;
    private LinearLayoutManager linearLayoutManager;
    private ProgrammeDayRecyclerAdapter adapterDay;
    private LinearLayout contentHeader;

    /**
     * Replaced by a fresh list on each response; the click handlers look positions up in it, so it
     * must be the same list the adapter shows.
     */
    private List<Programme> listDay = null;
    /**
     * showview is handed to the adapter and comes from the programme matching currentUID, if any.
     * fDate is the requested day as yyyy-MM-dd; it is fixed in onCreateView and reused by every
     * reload.
     */
    private String showview, fDate;
    private ApiService apiService;
    private StatefulLayout stateful;

    /**
     * Scroll-target counter that runs two behind the list index during the response loop.
     */
    private int cpt;
    private String currentUID;
    /**
     * Set by openItem and cleared in onResume, so only a pause caused by opening a programme
     * leaves the dialog up.
     */
    private boolean isClickedItem = false;
    /**
     * elapsedRealtime of the last accepted click, used by the one-second guard in openItem.
     */
    private long lastClickTime = 0;


    public static DialogProgrammesByChannels newInstance() {
        return new DialogProgrammesByChannels();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any other pause, such as leaving the app, closes the dialog.
        if (!isClickedItem) dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        isClickedItem = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the window gets its content, which is why
        // it is done here rather than in onCreateView.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, because the callback uses stateful,
        // linearLayoutManager, contentHeader and the recycler.
        loadDataDay();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_programme_by_channel, container);

        stateful = view.findViewById(R.id.stateful);
        // The loading state stays until the callback of loadDataDay shows content, an error or the
        // offline state.
        stateful.showLoading();

        String nameChannel = "none";
        if (getArguments() != null && getArguments().getString("name_channel") != null) {
            nameChannel = getArguments().getString("name_channel");
        }

        int nb_days = 0;
        if (getArguments() != null && getArguments().getString("nb_days") != null) {
            // nb_days is a day offset from today, passed as a string. Without that argument the
            // offset comes from MainActivity, so the host must be a MainActivity in that case.
            nb_days = Integer.parseInt(getArguments().getString("nb_days"));
        } else {
            nb_days = ((MainActivity) getActivity()).getItemDate(); // Fetch current date
        }

        if (getArguments() != null && getArguments().getString("current_uid") != null) {
            currentUID = getArguments().getString("current_uid");
        } else {
            currentUID = null;
        }

        apiService = OperatingApiClient.getClient().create(ApiService.class);

        Date date = new Date();
        // Example: with nb_days 2, the day is now plus 48 hours, formatted as the calendar date
        // two days ahead.
        Date plusDays = new Date(date.getTime() + TimeUnit.DAYS.toMillis(nb_days));
        SimpleDateFormat sdfComplete = new SimpleDateFormat("yyyy-MM-dd", MyProperties.getInstance().locale);
        fDate = sdfComplete.format(plusDays);

        // Get short day
        SimpleDateFormat sdfShort = new SimpleDateFormat("EE d MMM", MyProperties.getInstance().locale);
        String sDate = sdfShort.format(plusDays);
        // Only the first character is upper-cased and the rest is left as the locale formats it.
        sDate = sDate.substring(0, 1).toUpperCase() + sDate.substring(1);

        contentHeader = view.findViewById(R.id.content_header);

        TextView title_channel = view.findViewById(R.id.title_channel);
        TextView title_date = view.findViewById(R.id.title_date);

        nameChannel = MyProperties.getInstance().getCorrectChannelName(nameChannel);
        title_channel.setText(nameChannel);
        title_date.setText(" (" + sDate + ")");

        //***** ACTION CONTROL
        ImageView onBack = view.findViewById(R.id.onBack);
        onBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // catch event back button
                dismiss();
            }
        });


        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewDay = view.findViewById(R.id.recycler_view);
        // Lets the recycler skip relayouting itself when item contents change.
        recyclerViewDay.setHasFixedSize(true);
        recyclerViewDay.setLayoutManager(linearLayoutManager);
        recyclerViewDay.setItemAnimator(new DefaultItemAnimator());

        return view;
    }


    private void loadDataDay() {
        // getTag() is the tag the dialog was shown with, used as the channel key together with the
        // day and the language resource.
        Call<Programmes> call = apiService.getProgrammesByChannel(getTag(), fDate, getString(R.string.lang));

        call.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes allList = response.body();
                listDay = new ArrayList<>();
                // An HTTP error leaves no body: the error state with its retry, as on failure.
                if (allList == null) {
                    stateful.showError(reload);
                    return;
                }

                boolean scroll = true;
                // Starting at -2 makes each programme's scroll target its list index minus two.
                // For example, the programme at index 5 targets position 3.
                cpt = -2;
                Date curDate;
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s", MyProperties.getInstance().locale);

                try {
                    // Now is formatted and parsed again with the same pattern, so it has the same
                    // second precision as the programme starts it is compared with.
                    curDate = dateFormat.parse(dateFormat.format(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    curDate = null;
                }

                // Keeps the last parsed start when a date cannot be parsed
                Date programStart = null;
                for (Programme progr : allList.programme) {
                    listDay.add(progr);

                    String start = progr.date_start + " " + progr.heure_start;
                    try {
                        programStart = dateFormat.parse(start);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Only the first programme that starts after now sets a target; after that,
                    // scroll is false.
                    if (programStart != null && curDate.compareTo(programStart) < 0 && scroll) {
                        linearLayoutManager.scrollToPosition(cpt);
                        scroll = false;
                    }

                    // Scroll to current programme if present
                    if (currentUID != null && currentUID.equals(progr.uid)) {
                        linearLayoutManager.scrollToPosition(cpt);
                        scroll = false;
                        showview = progr.showview;
                    }

                    cpt++;
                }

                // This runs when there is no upcoming programme and no uid match. After n
                // programmes cpt is n-2, so this targets n-1; with 5 programmes it targets index
                // 4.
                if (scroll)
                    linearLayoutManager.scrollToPosition(cpt + 1); // One more because view of header

                contentHeader.setVisibility(View.VISIBLE);

                // Passes the showview found for currentUID, which is null when there was no match.
                adapterDay = new ProgrammeDayRecyclerAdapter(listDay, showview, DialogProgrammesByChannels.this);
                recyclerViewDay.setAdapter(adapterDay);

                stateful.showContent();
            }

            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                // getContext() is only usable while the fragment is attached; a detached fragment
                // just gets the generic error.
                if (isAdded()) {
                    if (new NoConnectivityException(getContext()).isOnline()) {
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
     * Retry handler for every error state. It repeats the request for the same tag and fDate.
     */
    private final View.OnClickListener reload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadDataDay();
        }
    };



    @Override
    public void onItemDayClicked(String tag, int position) {
        // The position comes from the adapter, whose list is listDay.
        Programme programme = listDay.get(position);
        openItem(programme.showview, programme.uid);
    }

    @Override
    public boolean onItemLongDayClicked(String tag, int position) {
        Programme programme = listDay.get(position);
        // A long click opens the same screen as a short one.
        openItem(programme.showview, programme.uid);
        return false;
    }



    private void openItem(String showview, String uid) {
        // Clicks within one second of the last accepted one are ignored, so a double tap does not
        // start ProgrammeActivity twice.
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            // Set before startActivity so the onPause that follows leaves the dialog open.
            isClickedItem = true;
            this.showview = showview;

            Intent intent = new Intent(getContext(), ProgrammeActivity.class);
            intent.putExtra("showview", this.showview);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }
}
