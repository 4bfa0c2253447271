/*
 * Shows the detail screen for one TV programme, which is identified by a showview and uid pair
 * taken from a deep link path or from intent extras. loadData fetches the programme and, when it
 * has a title, setData fills the views and loadDataNext is called. loadDataNext fetches what
 * follows on the same channel, and its callback passes those programmes on to loadDataSuggest,
 * which fetches suggestions. loadDataDay fills a side pane with the day's schedule, and onResume
 * starts it each time the screen comes back. The callbacks set currentItem, the three lists and
 * the shared listProgrammes field. Any programme picked from a list goes through openItem, which
 * reloads the screen in place, and the share and calendar buttons read currentItem, so they rely
 * on loadData having succeeded.
 */
package net.selleren.epg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gturedi.views.StatefulLayout;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.selleren.epg.models.Programme;
import net.selleren.epg.models.Programmes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks from the day, suggestion and next adapters, and every handler forwards the
 * picked programme to openItem.
 */
public class ProgrammeActivity extends AppCompatActivity implements
        ProgrammeDayRecyclerAdapter.ViewHolder.ClickListener,
        ProgrammesRecyclerAdapter.ViewHolder.ClickListener,
        ProgrammeNextRecyclerAdapter.ViewHolder.ClickListener {
    /**
     * showview and uid are sent to getProgramme and getProgrammesDay, and openItem replaces them.
     * referer is the string "true" when the screen was opened from a link or the sender flagged
     * it, and every check compares it with "true", so null and "false" behave the same.
     */
    private String showview,uid,referer;
    /**
     * Retry action passed to the error and offline states. It reloads both the programme and the
     * day list.
     */
    private View.OnClickListener reload;
    private ImageView channel_icon,img;
    private TextView programme_title;
    private TextView programme_sub_title;
    private TextView programme_saison;
    private TextView programme_date;
    private TextView programme_country;
    private ProgrammeNextRecyclerAdapter adapterNext;
    private ProgrammeDayRecyclerAdapter adapterDay;
    private TextView programme_duration;
    private TextView programme_desc;
    private TextView programme_critique;
    private TextView programme_desc_title;
    private TextView programme_critique_title;
    private TextView programme_castings_title;
    private TextView programme_presenter;
    private TextView programme_director;
    private TextView programme_actor;
    private TextView programme_composer;
    private TextView castings_title_director;
    private TextView castings_title_actor;
    private TextView castings_title_composer,castings_title_presenter;
    private TextView programme_category;
    private TextView programme_sub_category;
    private TextView programme_date_start;
    private TextView programme_heure_start;
    private TextView programme_heure_stop;
    private ProgressBar programme_length;
    private TextView programme_separator,programme_separator2,programme_separator3;
    private TextView programme_csa,programme_canal;
    private RatingBar programme_rating_bar;
    /**
     * Joins programme uids into the single string sent by loadDataSuggest.
     */
    private static final String SEPARATOR = ",";
    private StatefulLayout stateful,statefulDay,statefulNext,statefulSuggest;
    private AdView adViewSmall,adView;
    /**
     * These lists stay null until their first response arrives. Click positions index into the
     * list that the matching adapter was built from.
     */
    private List<Programme> listDay=null;
    private List<Programme> listNext=null;
    private List<Programme> listSuggest=null;
    private ProgrammesRecyclerAdapter adapter;
    private RecyclerView recyclerViewDay,recyclerViewNext,recyclerViewSuggest;
    /**
     * Holds the first programme returned by loadData and stays null until then. loadDataNext,
     * loadDataSuggest, sharing and the calendar all read it.
     */
    private Programme currentItem=null;
    private LinearLayoutManager linearLayoutManager;
    private SlidrInterface slidrInterface;
    private SlidingPaneLayout mSlidingPaneLayout;
    /**
     * Scratch counter shared by loadDataDay and loadDataNext, and each of them resets it before
     * use.
     */
    private int cpt;
    /**
     * Holds only the most recently created request, and every load overwrites it.
     */
    private Call<Programmes> listProgrammes;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programme);
        stateful = findViewById(R.id.stateful);
        // The loading state stays up until loadData's callback shows content, an error or the
        // offline view.
        stateful.showLoading();
        adViewSmall = findViewById(R.id.adViewSmall);
        adView = findViewById(R.id.adView);
        channel_icon = findViewById(R.id.channel_icon);
        programme_title = findViewById(R.id.programme_title);
        programme_sub_title = findViewById(R.id.programme_sub_title);
        programme_saison = findViewById(R.id.programme_saison);
        programme_date = findViewById(R.id.programme_date);
        programme_country = findViewById(R.id.programme_country);
        programme_duration = findViewById(R.id.programme_duration);
        programme_desc = findViewById(R.id.programme_desc);
        programme_desc_title = findViewById(R.id.title_desc);
        programme_critique_title = findViewById(R.id.title_critique);
        programme_castings_title = findViewById(R.id.title_castings);
        programme_critique = findViewById(R.id.programme_critique);
        castings_title_director = findViewById(R.id.castings_title_director);
        castings_title_actor = findViewById(R.id.castings_title_actor);
        castings_title_composer = findViewById(R.id.castings_title_composer);
        castings_title_presenter = findViewById(R.id.castings_title_presenter);
        programme_presenter = findViewById(R.id.castings_presenter);
        programme_director = findViewById(R.id.castings_director);
        programme_actor = findViewById(R.id.castings_actor);
        programme_composer = findViewById(R.id.castings_composer);
        programme_date_start = findViewById(R.id.programme_date_start);
        programme_heure_start = findViewById(R.id.programme_heure_start);
        programme_heure_stop = findViewById(R.id.programme_heure_stop);
        programme_category = findViewById(R.id.programme_category);
        programme_sub_category = findViewById(R.id.programme_sub_category);
        programme_csa = findViewById(R.id.programme_csa);
        programme_canal = findViewById(R.id.programme_canal);
        programme_separator=findViewById(R.id.programme_separator);
        programme_separator2=findViewById(R.id.programme_separator2);
        programme_separator3=findViewById(R.id.programme_separator3);

        programme_length = findViewById(R.id.programme_length);
        programme_rating_bar = findViewById(R.id.ratingBar);
        img=findViewById(R.id.img);

        // Defaults to "false" for a plain launch. Extras without a "referer" key leave it null,
        // which checks treat like "false".
        referer="false";
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        // A deep link gives the path as segments. showview is read from index 2 and uid from index
        // 3; a shorter link leaves them null and is handled like an unknown programme. Opening
        // from a link marks the screen as external via referer.
        if (data != null) {
            final List<String> segments = data.getPathSegments();
            // Example: the path /app/T/S/U gives the segments ["app","T","S","U"], so showview is
            // "S" and uid is "U". This is the layout of the link that addEventToShared builds.
            uid=segments.size() > 3 ? segments.get(3) : null;
            showview=segments.size() > 2 ? segments.get(2) : null;
            referer="true";
        } else {
            final Bundle extras = getIntent().getExtras();
            if(extras != null) {
                showview = extras.getString("showview");
                uid=extras.getString("uid");
                referer=extras.getString("referer");
            }
        }

        // Attach a SlidrInterface to the activity and customize some of the options
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.GRAY)
                .scrimStartAlpha(0.9f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.10f)
                .edge(false)
                .edgeSize(0.5f)
                .build();
        slidrInterface = Slidr.attach(this, config);
        // When the screen was opened from a link, swipe-to-close is disabled for the whole
        // session, and onPanelClosed keeps it that way.
        if (referer!=null && referer.equals("true")) slidrInterface.lock();
        // A single client is created here and used by all four loaders.
        apiService = OperatingApiClient.getClient().create(ApiService.class);

        // Both loaders are reloaded on retry because an earlier failure may have left either one
        // empty.
        reload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateful.showLoading();
                loadData();
                loadDataDay();
            }
        };

        mSlidingPaneLayout=findViewById(R.id.slidePane);
        mSlidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelOpened(View panel) {
                // While the day pane is open, horizontal swipes go to the pane instead of closing
                // the activity.
                slidrInterface.lock();
            }

            @Override
            public void onPanelClosed(View panel) {
                // An external open stays locked, as set above.
                if (referer==null || !referer.equals("true")) slidrInterface.unlock();
            }
        });
        // Set up the programme recycler view.
        linearLayoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because loadDataDay scrolls it to the current
        // programme.
        recyclerViewDay = findViewById(R.id.recycler_view_programmes_day);
        recyclerViewDay.setHasFixedSize(true);
        recyclerViewDay.setLayoutManager(linearLayoutManager);
        recyclerViewDay.setItemAnimator(new DefaultItemAnimator());
        // Only the programme is requested here. The day list comes from onResume, which always
        // follows onCreate.
        loadData();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The day list is refetched every time the screen returns to the foreground, for example
        // after the share or calendar app closes. The request itself is asynchronous through
        // enqueue.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadDataDay();
            }
        });
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // A screen opened from a link has no app screen under it, so the main screen is started
        // before this one finishes.
        if (referer!=null && referer.equals("true")){
            startActivity(new Intent(this,MainActivity.class));
        }
        finish();
    }

    /**
     * Click handler referenced from the layout for the back control.
     */
    public void onBack(View view){
        onBackPressed();
        finish();
    }

    /**
     * Opens the side pane that holds the day's schedule.
     */
    public void onIconChannel(View view){
        mSlidingPaneLayout.openPane();
    }

    public void onAgenda(View view) {
        try {
            // The offset is 0, so the event starts at the programme's own start. If the start
            // cannot be parsed, the exception is printed and no calendar screen opens.
            addEventToCalendar(currentItem,0);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void onShared(View view){
        addEventToShared(currentItem);
    }

    /**
     * Fetches the day's programmes for the current showview and uid, and rebuilds the side list
     * with a fresh adapter each time. An empty body or a failure leaves the previous list in
     * place.
     */
    private void loadDataDay() {
        listProgrammes = apiService.getProgrammesDay(showview,uid,this.getString(R.string.lang));
        listProgrammes.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes progsDB = response.body();
                if (progsDB==null) return;
                listDay = new ArrayList<>();
                // The counter starts two below the index, so the scroll target lands two rows
                // before the match. Example: a match at index 5 calls scrollToPosition(3).
                cpt=-2;
                for (Programme unItemProgramme: progsDB.programme){
                    listDay.add(unItemProgramme);
                    if (unItemProgramme.uid.equals(uid))linearLayoutManager.scrollToPosition(cpt);
                    cpt++;
                }
                
                adapterDay = new ProgrammeDayRecyclerAdapter(listDay,showview,ProgrammeActivity.this);
                recyclerViewDay.setAdapter(adapterDay);
            }

            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
            }

        });
    }

    /**
     * Needs currentItem, because it asks for programmes on the same channel after its start time.
     * On success or failure it always goes on to loadDataSuggest.
     */
    private void loadDataNext() {
        listProgrammes = apiService.getProgrammesNext(currentItem.channel.id,currentItem.start, getString(R.string.lang));
        listProgrammes.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes progsDB = response.body();
                listNext = new ArrayList<>();
                cpt=0;
                if (progsDB!=null) {
                    for (Programme unItemProgramme: progsDB.programme){
                        listNext.add(unItemProgramme);
                        cpt++;
                    }
                    // With no following programmes, the section title and the list are hidden
                    // instead of showing an empty grid.
                    if (cpt==0){
                        findViewById(R.id.title_next).setVisibility(View.GONE);
                        recyclerViewNext.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.title_next).setVisibility(View.VISIBLE);
                        recyclerViewNext.setVisibility(View.VISIBLE);
                        adapterNext = new ProgrammeNextRecyclerAdapter(listNext,ProgrammeActivity.this);
                        recyclerViewNext.setAdapter(adapterNext);
                    }
                }

                // The suggestion list is set up here, after the next list, because loadDataSuggest
                // reads recyclerViewSuggest in its callback.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),getResources().getInteger(R.integer.nb_column_programme));
                recyclerViewSuggest = findViewById(R.id.recycler_suggest);
                recyclerViewSuggest.setHasFixedSize(true);
                recyclerViewSuggest.setLayoutManager(gridLayoutManager);
                recyclerViewSuggest.setItemAnimator(new DefaultItemAnimator());
                loadDataSuggest(listNext);
            }

            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                // On failure the suggestions use a one-column list instead of the grid. listNext
                // may still hold an earlier result or be null.
                findViewById(R.id.title_next).setVisibility(View.GONE);
                recyclerViewNext.setAdapter(null);
                recyclerViewSuggest = findViewById(R.id.recycler_suggest);
                recyclerViewSuggest.setHasFixedSize(true);
                recyclerViewSuggest.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                recyclerViewSuggest.setItemAnimator(new DefaultItemAnimator());
                loadDataSuggest(listNext);
            }
        });
    }

    /**
     * Sends the current uid plus any following uids, together with title, categories, preferred
     * channels and language, to getSuggestion. The body reads this.listNext and not the parameter;
     * every call shown passes that same field.
     */
    private void loadDataSuggest(List<Programme> listNext) {
        String listChannel=MyPreference.getInstance(getApplicationContext()).getStringSharedPreference();
        String listUid;
        // Example: current uid "a" with next uids "b" and "c" gives "a,b,c,", and the trailing
        // separator is cut to leave "a,b,c". An empty list gives just "a".
        if (listNext==null){
            listUid=currentItem.uid;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(currentItem.uid).append(SEPARATOR);
            for (int count = 0;count<listNext.size();count++){stringBuilder.append(this.listNext.get(count).uid).append(SEPARATOR);}
            String chaine = stringBuilder.toString();
            chaine = chaine.substring(0, chaine.length() - SEPARATOR.length());
            listUid=chaine;
        }
        listProgrammes = apiService.getSuggestion(listUid,currentItem.title,currentItem.sub_category,currentItem.category,listChannel,getString(R.string.lang));
        listProgrammes.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes progsDB = response.body();
                listSuggest = new ArrayList<>();
                if (progsDB!=null) {
                    listSuggest.addAll(progsDB.programme);
                    // An empty suggestion result hides the section. A null body leaves the section
                    // as it was.
                    if (listSuggest.isEmpty()){
                        findViewById(R.id.title_suggest).setVisibility(View.GONE);
                        recyclerViewSuggest.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.title_suggest).setVisibility(View.VISIBLE);
                        recyclerViewSuggest.setVisibility(View.VISIBLE);
                        adapter = new ProgrammesRecyclerAdapter(R.layout.item_search,listSuggest, ProgrammeActivity.this);
                        recyclerViewSuggest.setAdapter(adapter);
                    }
                }
            }

            // A failure hides the title and clears the list adapter.
            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                findViewById(R.id.title_suggest).setVisibility(View.GONE);
                recyclerViewSuggest.setAdapter(null);
            }
        });

    }

    /**
     * Fetches the programme for showview and uid, using the current provider preference. This is
     * the only place currentItem is set.
     */
    private void loadData() {
        String fai=MyPreference.getInstance(getApplicationContext()).getCurrentFAI();
        listProgrammes = apiService.getProgramme(showview,uid,fai,getString(R.string.lang));
        listProgrammes.enqueue(new Callback<Programmes>() {
            @Override
            public void onResponse(Call<Programmes> call, Response<Programmes> response) {
                Programmes progsDB = response.body();
                if (progsDB!=null) {
                    // Only the first returned programme is used.
                    List<Programme> progsItem = new ArrayList<>(progsDB.programme);
                    currentItem = progsItem.get(0);
                    // An empty title is treated the same as a missing programme.
                    if (!currentItem.title.equals("")) {
                        setData(currentItem);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),getResources().getInteger(R.integer.nb_column_programme));
                        recyclerViewNext = findViewById(R.id.recycler_next);
                        recyclerViewNext.setHasFixedSize(true);
                        recyclerViewNext.setLayoutManager(gridLayoutManager);
                        recyclerViewNext.setItemAnimator(new DefaultItemAnimator());
                        // The next and suggestion requests start only after currentItem is set,
                        // because both read it.
                        loadDataNext();
                        stateful.showContent();
                    } else {
                        // isOnline decides the path. When online, a screen opened from a link
                        // falls back to the main screen and any other screen shows the retry
                        // error. When offline, the offline view is shown with a retry.
                        if (new NoConnectivityException(getApplicationContext()).isOnline()){
                            if (referer!=null && referer.equals("true")) {
                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                startActivity(intent);
                            } else {
                                stateful.showError(reload);
                            }
                        } else {
                            stateful.showOffline(reload);
                        }
                    }
                } else {
                    if (new NoConnectivityException(getApplicationContext()).isOnline()){
                        if (referer!=null && referer.equals("true")) {
                            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                            startActivity(intent);
                        } else {
                            stateful.showError(reload);
                        }
                    } else {
                        stateful.showOffline(reload);
                    }
                }

            }

            @Override
            public void onFailure(Call<Programmes> call, Throwable t) {
                if (new NoConnectivityException(getApplicationContext()).isOnline()){
                    if (referer!=null && referer.equals("true")) {
                        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(intent);
                    } else {
                        stateful.showError(reload);
                    }
                } else {
                    stateful.showOffline(reload);
                }
            }
        });

    }

    /**
     * Fills every detail view from one programme. Each optional field hides its views when null or
     * empty, and counters decide whether the separators and the cast heading appear. It also
     * computes elapsed progress and loads the images and both ad banners.
     */
    private void setData(Programme currentItem) {
        Resources res = this.getResources();
        Locale locale = MyProperties.getInstance().locale;
        String timeZone = MyProperties.getInstance().timeZone;
        SimpleDateFormat simpleDateFormat;
        // This formatter is given the configured time zone below and used only to turn the current
        // time into a wall-clock string.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",locale);

        /* Title & sub_title */
        programme_title.setText(currentItem.title);
        if (currentItem.sub_title==null || currentItem.sub_title.equals("")){
            programme_sub_title.setVisibility(View.GONE);
        } else {
            programme_sub_title.setText(currentItem.sub_title);
            programme_sub_title.setVisibility(View.VISIBLE);
        }

        /* Category & sub_category*/
        int trigger=0;
        // If the sub-category already contains the category text, for example "Drama" within
        // "Drama series", only the sub-category is shown so the word is not repeated.
        if (currentItem.sub_category!=null && currentItem.category!=null && currentItem.sub_category.contains(currentItem.category)){
            programme_category.setVisibility(View.GONE);
            if (currentItem.sub_category==null || currentItem.sub_category.equals("")){
                programme_sub_category.setText("");
                programme_sub_category.setVisibility(View.GONE);
            } else {
                programme_sub_category.setText(currentItem.sub_category);
                programme_sub_category.setVisibility(View.VISIBLE);
                trigger++;
            }
        } else {
            programme_category.setVisibility(View.VISIBLE);
            programme_category.setText(currentItem.category);
            if (currentItem.sub_category==null || currentItem.sub_category.equals("")){
                programme_sub_category.setText("");
                programme_sub_category.setVisibility(View.GONE);
            } else {
                programme_sub_category.setText(currentItem.sub_category);
                programme_sub_category.setVisibility(View.VISIBLE);
                trigger++;
            }
        }
        /* Saison et episode num*/
        if (currentItem.episode_num!=null  && !currentItem.episode_num.equals("")){
            programme_saison.setText(currentItem.episode_num);
            programme_saison.setVisibility(View.VISIBLE);
            trigger++;
        } else{
            programme_saison.setText("");
            programme_saison.setVisibility(View.GONE);
        }
        //separator
        if (trigger!=2){
            programme_separator.setVisibility(View.GONE);
        } else {
            programme_separator.setVisibility(View.VISIBLE);
        }
        /* Date & Country */
        trigger=0;
        // A date of "0" counts as absent.
        if (currentItem.date==null  || currentItem.date.equals("0")){
            programme_date.setText("");
            programme_date.setVisibility(View.GONE);
        } else{
            programme_date.setText(currentItem.date);
            programme_date.setVisibility(View.VISIBLE);
            trigger++;
        }
        if (currentItem.country==null  || currentItem.country.equals("")){
            programme_country.setText("");
            programme_country.setVisibility(View.GONE);
        } else{
            programme_country.setText(currentItem.country);
            programme_country.setVisibility(View.VISIBLE);
            trigger++;
        }
        //separator
        if (trigger!=2){
            programme_separator2.setVisibility(View.GONE);
        } else {
            programme_separator2.setVisibility(View.VISIBLE);
        }
        //separator
        if (trigger==0){
            programme_separator3.setVisibility(View.GONE);
        } else {
            programme_separator3.setVisibility(View.VISIBLE);
        }
        /* Duration */
        programme_duration.setText(currentItem.length);
        /* Desc */
        if (currentItem.desc==null  || currentItem.desc.equals("")){
            programme_desc_title.setVisibility(View.GONE);
            programme_desc.setVisibility(View.GONE);
        } else {
            programme_desc_title.setVisibility(View.VISIBLE);
            programme_desc.setText(currentItem.desc);
            programme_desc.setVisibility(View.VISIBLE);
        }
        /* Critique */
        if (currentItem.critique==null  || currentItem.critique.equals("")){
            programme_critique_title.setVisibility(View.GONE);
            programme_critique.setVisibility(View.GONE);
        } else {
            programme_critique_title.setVisibility(View.VISIBLE);
            programme_critique.setText(currentItem.critique);
            programme_critique.setVisibility(View.VISIBLE);
        }

        /* Castings */
        trigger=0;
        // Here trigger counts empty cast roles, so the cast heading is hidden only when all four
        // are empty.
        if (currentItem.director==null  || currentItem.director.equals("")){
            castings_title_director.setVisibility(View.GONE);
            programme_director.setVisibility(View.GONE);
            trigger++;
        } else {
            castings_title_director.setVisibility(View.VISIBLE);
            programme_director.setVisibility(View.VISIBLE);
            programme_director.setText(currentItem.director);
        }
        if (currentItem.actor==null  || currentItem.actor.equals("")){
            castings_title_actor.setVisibility(View.GONE);
            programme_actor.setVisibility(View.GONE);
            trigger++;
        } else {
            castings_title_actor.setVisibility(View.VISIBLE);
            programme_actor.setVisibility(View.VISIBLE);
            programme_actor.setText(currentItem.actor);
        }
        if (currentItem.composer==null  || currentItem.composer.equals("")){
            castings_title_composer.setVisibility(View.GONE);
            programme_composer.setVisibility(View.GONE);
            trigger++;
        } else {
            castings_title_composer.setVisibility(View.VISIBLE);
            programme_composer.setVisibility(View.VISIBLE);
            programme_composer.setText(currentItem.composer);
        }
        if (currentItem.presenter==null  || currentItem.presenter.equals("")){
            castings_title_presenter.setVisibility(View.GONE);
            programme_presenter.setVisibility(View.GONE);
            trigger++;
        } else {
            castings_title_presenter.setVisibility(View.VISIBLE);
            programme_presenter.setVisibility(View.VISIBLE);
            programme_presenter.setText(currentItem.presenter);
        }
        if (trigger==4){
            programme_castings_title.setVisibility(View.GONE);
        } else {
            programme_castings_title.setVisibility(View.VISIBLE);
        }

        /* Heure Start & Stop */
        Date date3 = null;
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm",locale);
        try {
            // parse reads only the leading HH:mm, so "21:05:00" is shown as "21:05". If parsing
            // fails, the raw text is shown instead.
            date3 = new SimpleDateFormat("HH:mm",locale).parse(currentItem.heure_start);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        programme_heure_start.setText(date3 == null ? currentItem.heure_start : hourFormat.format(date3));
        try {
            date3 = new SimpleDateFormat("HH:mm",locale).parse(currentItem.heure_stop);
        } catch (ParseException e) {
            e.printStackTrace();
            // Reset so that a failed stop parse does not reuse the start time.
            date3 = null;
        }
        programme_heure_stop.setText(date3 == null ? currentItem.heure_stop : hourFormat.format(date3));

        /* CSA & CANAL */
        if (!currentItem.csa.equals("Tous publics")) {
            String str=currentItem.csa+" ";
            programme_csa.setText(str);
            programme_csa.setVisibility(View.VISIBLE);
        } else {
            programme_csa.setVisibility(View.GONE);
        }
        if (currentItem.canal!=null) {
            programme_canal.setVisibility(View.VISIBLE);
            String str=res.getString(R.string.canal)+" "+currentItem.canal;
            programme_canal.setText(str);
        } else {
            programme_canal.setVisibility(View.GONE);
        }
        /* Rating bar */
        if (currentItem.rating==null  || currentItem.rating.equals("0")) {
            programme_rating_bar.setVisibility(View.GONE);
        } else {
            programme_rating_bar.setRating(Float.parseFloat(currentItem.rating));
            programme_rating_bar.setVisibility(View.VISIBLE);
        }
        /* Length & Time */
        programme_length.setMax(Integer.parseInt(currentItem.length));
        /* calcul actuel date */
        Date now = new Date();
        // A start that fails to parse leaves both at now, so the bar shows no progress.
        Date date1 = now;
        Date date2 = now;
        try {
            date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",locale).parse(currentItem.date_start+" "+currentItem.heure_start);
            // The current time is formatted as wall-clock time in the configured zone, then parsed
            // back with the same default-zone parser used for the start. This way both Dates
            // compare as times in that zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",locale).parse(simpleDateFormat.format(now));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Example: a start at 20:00 with the configured clock showing 20:45 gives 45, so a
        // 90-minute programme is half filled. A programme that has not started yet gives a
        // negative value.
        long difference = date2.getTime()-date1.getTime();
        int progress = (int) TimeUnit.MILLISECONDS.toMinutes(difference);
        programme_length.setProgress(progress);

        /* Date Start */
        Date date=null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd", locale).parse(currentItem.date_start);
            // The parsed date is midnight of date_start, so only a later calendar day shows the
            // "(EEE d)" label, such as "(Sat 14)".
            if (date.after(now)) {
                String str = new SimpleDateFormat("EEE d", locale).format(date);
                programme_date_start.setText( "(" + str + ")");
                programme_date_start.setVisibility(View.VISIBLE);
            } else {
                programme_date_start.setVisibility(View.GONE);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The views are cleared first so an earlier programme's image does not stay visible while
        // the new one loads.
        channel_icon.setImageBitmap(null);
        Picasso.get().load(currentItem.channel.icon).into(channel_icon);
        img.setImageBitmap(null);
        // With no image URL a bundled test pattern is shown, and the same drawable is used when
        // the download fails.
        if (currentItem.img==null) {
            Picasso.get().load(R.drawable.mire_tv).into(img);
        } else {
            Picasso.get().load(currentItem.img).error(R.drawable.mire_tv).into(img);
        }

        // admob big banner
        AdRequest adRequest = new AdRequest.Builder().build();
        // Both banners get a fresh request on every setData, so each programme change reloads the
        // ads.
        adView.loadAd(adRequest);
        // admob standard banner
        AdRequest adRequestSmall = new AdRequest.Builder().build();
        adViewSmall.loadAd(adRequestSmall);

    }

    /**********************************
     * Encodage UTF-8 des textes mis dans les urls
     **********************************/
    private String encodeUTF8(String url){
        // Example: "Le Film" becomes "Le+Film". The fallback "none" applies only if UTF-8 is
        // unavailable.
        String result="";
        try {
            result = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result="none";
        }
        return result;
    }
    /*****************
     * AddEvent To Shared
     *****************/
    private void addEventToShared(final Programme currentItem) {
        // Builds a plain-text share message with the title, episode line, category details,
        // formatted start and channel, followed by a link that reopens this screen.
        Locale locale = MyProperties.getInstance().locale;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The localized R.string.a text is quoted into the pattern, so it appears between the date
        // and the hour.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMM yyyy '"+getString(R.string.a)+"' HH:mm",locale);

        Date date=null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(currentItem.date_start+" "+currentItem.heure_start);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A start that fails to parse is shared as sent.
        String startText = date == null ? currentItem.date_start+" "+currentItem.heure_start : dateFormat.format(date);
        // The first letter of the formatted day name is upper-cased, for example "samedi 14 ..."
        // becomes "Samedi 14 ...".
        String currentChar = startText.substring(0, 1);startText=startText.replaceFirst(currentChar, currentChar.toUpperCase());

        String intro = getString(R.string.j_ai_trouve_un_programme)+"\n\n";
        String episode="";
        String channel="";

        // The second line is "episode_num - sub_title" when both exist, or just sub_title. With no
        // sub_title, only a line break is added.
        episode=intro+ "\"" + currentItem.title + "\"";
        if (currentItem.sub_title==null) {
            episode+="\n";
        } else {
            if (currentItem.episode_num==null) {
                episode+="\n";
            } else {
                episode+="\n"+currentItem.episode_num+" - ";
            }
            episode+=currentItem.sub_title+"\n";
        }
        episode+=currentItem.category==null?"":currentItem.category;
        // Category, country and date are joined by " - ", and the separator is added only when
        // something comes before it. Example: category null and country "France" give "France",
        // while a category "Drama" gives "Drama - France".
        episode+=currentItem.country==null?"":currentItem.category==null?currentItem.country:" - "+currentItem.country;
        episode+=currentItem.date==null||currentItem.date.equals("0")?"":currentItem.country==null&&currentItem.category==null?currentItem.date:" - "+currentItem.date;

        // The raw channel name goes through getCorrectChannelName before it is shown.
        channel="\n\n"+startText+"\n"+MyProperties.getInstance().getCorrectChannelName(currentItem.channel.name);

        // generator url
        String urlGenerator = "https://epg-guide.example/app/"+encodeUTF8(currentItem.title)+"/"+currentItem.showview+"/"+currentItem.uid;

        // The link path /app/<title>/<showview>/<uid> puts showview and uid at segments 2 and 3,
        // where onCreate reads them when the link is opened.
        String link="\n\n"+getString(R.string.voir_plus)+"\n"+urlGenerator;


        String share=episode+channel+link;
        sharingIntent.putExtra(Intent.EXTRA_TITLE, currentItem.title);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentItem.title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, share);

        sharingIntent.setType("text/plain");

        // With no app able to receive ACTION_SEND, a toast asks the user to install one.
        try {
            startActivity(sharingIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.install_share_app), Toast.LENGTH_LONG).show();
        }
    }

    /***********************************
     * Ajout de l'evenement á l'Agenda *
     ***********************************/
    private void addEventToCalendar(final Programme currentItem,int notifyBefore) throws ParseException {
        // Opens the system event editor filled with this programme's time, channel as location,
        // zone and description. A start that cannot be parsed throws before any intent is built.
        Locale locale = MyProperties.getInstance().locale;
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(currentItem.date_start+" "+currentItem.heure_start));

        MyProperties myProperties = MyProperties.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", currentItem.title);
        intent.putExtra("eventLocation", myProperties.getCorrectChannelName(currentItem.channel.name));
        intent.putExtra("eventTimezone", myProperties.timeZone);

        // The start is moved earlier by notifyBefore minutes. It is then moved back before the
        // length is added, so the end time is always the real start plus the length.
        cal.add(Calendar.MINUTE, notifyBefore*-1);
        // Both dtstart and beginTime get the shifted start, so the event editor sees the same
        // value under either key.
        intent.putExtra("dtstart", cal.getTimeInMillis());
        intent.putExtra("beginTime", cal.getTimeInMillis());
        cal.add(Calendar.MINUTE,notifyBefore);
        // Example: a 20:00 start with notifyBefore 10 and length 90 gives a begin of 19:50 and an
        // end of 21:30.
        cal.add(Calendar.MINUTE,Integer.parseInt(currentItem.length));
        intent.putExtra("endTime", cal.getTimeInMillis());
        intent.putExtra("allDay", false);

        Date date=null;
        SimpleDateFormat simpleDateFormat=null;

        try {
            simpleDateFormat = new SimpleDateFormat("EEEE d MMM yyyy '"+getString(R.string.a)+"' HH:mm",locale);
            date = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",locale).parse(currentItem.date_start+" "+currentItem.heure_start);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // By this point the same string has already parsed on the earlier line, so date is set
        // here.
        String startText = simpleDateFormat.format(date);

        String currentChar = startText.substring(0, 1);startText=startText.replaceFirst(currentChar, currentChar.toUpperCase());

        // The description opens with the channel and the capitalized start, then the same title,
        // episode and category lines that sharing uses.
        String desc="";
        desc=MyProperties.getInstance().getCorrectChannelName(currentItem.channel.name)+"\n"+startText;

        desc+="\n\n\""+currentItem.title+"\"";
        if (currentItem.sub_title==null) {
            desc+="\n";
        } else {
            if (currentItem.episode_num==null) {
                desc+="\n";
            } else {
                desc+="\n"+currentItem.episode_num+" - ";
            }
            desc+=currentItem.sub_title+"\n";
        }
        desc+=currentItem.category==null?"":currentItem.category;
        desc+=currentItem.country==null?"":currentItem.category==null?currentItem.country:" - "+currentItem.country;
        desc+=currentItem.date==null||currentItem.date.equals("0")?"":currentItem.country==null&&currentItem.category==null?currentItem.date:" - "+currentItem.date;

        // generator url
        String urlGenerator = "https://epg-guide.example/app/"+encodeUTF8(currentItem.title)+"/"+currentItem.showview+"/"+currentItem.uid;

        // Ends with the same reopen link as the share text, plus a trailing line break.
        String link="\n\n"+getString(R.string.voir_plus)+"\n"+urlGenerator+"\n";
        desc+=link;

        intent.putExtra("description", desc );
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no calendar app available, a toast asks the user to install one.
            Toast.makeText(getApplicationContext(), getString(R.string.install_calender_app), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Replaces the shown programme in place instead of starting a new activity. The scroll is
     * reset to the top, the pane is closed, and both the programme and the day list are reloaded.
     * showLoading controls whether the full loading state is shown. Picks from the day list skip it.
     */
    private void openItem(String showview,String uid, boolean showLoading){
        if (showLoading) stateful.showLoading();
        NestedScrollView myScrollView = findViewById(R.id.nestedScrollView);
        // The reset scroll and the closed pane make the newly chosen programme appear from the top
        // of the detail view.
        myScrollView.setScrollY(0);
        this.showview=showview;
        this.uid=uid;
        // loadData uses the new showview and uid just assigned, and its callback also refreshes
        // the next and suggestion sections.
        loadData();
        mSlidingPaneLayout.closePane();
        loadDataDay();
    }
    @Override
    public void onItemNextClicked(String clickedText, int position) {
        // position indexes listNext, the list this adapter was built from.
        openItem(listNext.get(position).showview, listNext.get(position).uid,true);
    }

    @Override
    public boolean onItemLongNextClicked(String clickedText, int position) {
        // Does the same as a short click, and the return value is handed back to the adapter.
        openItem(listNext.get(position).showview, listNext.get(position).uid,true);
        return false;
    }

    @Override
    public void onItemClicked(String clickedText, int position) {
        // position indexes listSuggest, the list the suggestion adapter was built from.
        openItem(listSuggest.get(position).showview, listSuggest.get(position).uid,true);
    }

    @Override
    public boolean onItemLongClicked(String clickedText, int position) {
        openItem(listSuggest.get(position).showview, listSuggest.get(position).uid,true);
        return false;
    }

    @Override
    public void onItemDayClicked(String clickedText, int position) {
        // A pick from the day list skips the full loading state, so the pane closes onto the
        // current content while the new programme loads.
        openItem(listDay.get(position).showview, listDay.get(position).uid,false);
    }

    @Override
    public boolean onItemLongDayClicked(String clickedText, int position) {
        openItem(listDay.get(position).showview, listDay.get(position).uid,false);
        return false;
    }
}
