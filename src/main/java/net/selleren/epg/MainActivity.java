/*
 * Drives the main screen: a day spinner in the toolbar, a tabbed ViewPager, and an end-side
 * navigation drawer with FAI, channel, search and settings entries plus a category filter submenu.
 * onCreate applies the saved night-mode and start-page preferences, seeds the spinner with today's
 * label and builds the pager. The first onResume asks the API how many days exist and appends one
 * label per day. Selecting day 0 shows ViewPagerAdapterToDay pages and any later day
 * ViewPagerAdapterOtherDay pages. Picking a drawer category stores it in categoryFilter and
 * rebuilds today's pager.
 */
package net.selleren.epg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.selleren.epg.models.Categories;
import net.selleren.epg.models.Category;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener, NavigationView.OnNavigationItemSelectedListener {

    private static final int REQUEST_CODE = 1;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Spinner spinner;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ArrayAdapter<String> dataAdapter;
    private SubMenu submenu;
    private ArrayList<String> days;
    private ViewPagerAdapterToDay viewPagerAdapterToDay;
    /**
     * Empty means no filter; otherwise the title of the chosen drawer category. It is public, so
     * code outside this class can read it.
     */
    public String categoryFilter;
    private Locale locale;
    /**
     * True until onItemSelected sees the same position selected twice. It makes the first onResume
     * do a full load and makes displaySpinner open pageStart instead of the current page.
     */
    private boolean isFirstStart;
    /**
     * Tab opened when today's pager is built, from the "page" preference, default 2.
     */
    private int pageStart;
    /**
     * Current spinner position; lastItemDate holds the previous one and starts at 0, so an initial
     * selection of position 0 does not rebuild the pager.
     */
    private int itemDate;
    private int lastItemDate;

    /**
     * Localized the spinner with name of days display
     * Instantiate object
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("theme", "1");
        String page = preferences.getString("page", "2");
        if (page != null) {
            this.pageStart = Integer.parseInt(page);
        }
        else {
            this.pageStart = 2;
        }
        if (theme!=null){
            // "-1" follows the system, "2" forces night, "3" follows battery saver, and any other
            // value, including the default "1", forces day mode.
            switch (theme) {
                case "-1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case "2":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "3":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        setContentView(R.layout.activity_main);
        MyPreference myPreference = MyPreference.getInstance(this);
        myPreference.initSharedPreference();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        spinner = findViewById(R.id.select_day);
        spinner.setOnItemSelectedListener(this);
        // The touch listener lets a tap on the spinner refresh its day list before the dropdown
        // opens.
        spinner.setOnTouchListener(this);
        navigationView = findViewById(R.id.activity_main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        itemDate = 0;
        isFirstStart = true;
        categoryFilter = "";
        MyProperties myProperties = MyProperties.getInstance();
        locale = myProperties.locale;
        // Changes the JVM default time zone, which every SimpleDateFormat created afterwards uses
        // for the day labels.
        TimeZone.setDefault(TimeZone.getTimeZone(myProperties.timeZone));
        days = new ArrayList<>();
        // Seeds the list with today so the spinner and pager can be shown before the API answers.
        days.add(getDateToday());
        displaySpinner(days);
        configureDrawerLayout();
        configureNavigationView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume does a full load that appends later days after today; later resumes
        // only reload when the first label is no longer today.
        if (!isFirstStart) {
            initSpinner();
        }
        else {
            loadSpinner(false);
        }
    }

    private String getDateToday(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE d MMM", locale);
        String result = simpleDateFormat.format(new Date());
        // Only the first character is upper-cased; "lundi 3 févr." becomes "Lundi 3 févr.".
        return result.substring(0, 1).toUpperCase() + result.substring(1);
    }

    public int getItemDate(){
        // Negative positions, such as AdapterView.INVALID_POSITION (-1), are reported as 0.
        if (itemDate < 0){
            return 0;
        }
        return itemDate;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        itemDate = i;
        // The pager is rebuilt only when the position changes; reselecting the same position just
        // clears isFirstStart.
        if (itemDate!=lastItemDate){
            if (itemDate==0){
                viewPagerAdapterToDay = new ViewPagerAdapterToDay(getSupportFragmentManager(), parent.getContext());
                viewPager.setAdapter(viewPagerAdapterToDay);
                // Today's pager keeps 4 offscreen pages and opens pageStart; other days keep 3 and
                // open tab 1.
                viewPager.setOffscreenPageLimit(4);
                viewPager.setCurrentItem(pageStart);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                ViewPagerAdapterOtherDay viewPagerAdapterOtherDay = new ViewPagerAdapterOtherDay(getSupportFragmentManager(), parent.getContext());
                viewPager.setAdapter(viewPagerAdapterOtherDay);
                viewPager.setOffscreenPageLimit(3);
                viewPager.setCurrentItem(1);
                tabLayout.setupWithViewPager(viewPager);
            }
            lastItemDate = itemDate;
        }
        else {
            isFirstStart = false;
        }
        // Tab widths are recomputed because the two pager adapters can have different tab counts.
        initWidthTab();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing the spinner refreshes the day list if needed; on release performClick
                // keeps accessibility click handling, and returning false lets the Spinner open
                // its dropdown as usual.
                reloadSpinnerOnTouch();
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return false;
    }


    private void reloadSpinnerOnTouch(){
        // Skips the reload when the list has more than one day and starts with today; a list
        // holding only the seed label, or one starting on a past day, is fetched again.
        if (spinner.getCount() > 1 && spinner.getItemAtPosition(0).toString().equalsIgnoreCase(getDateToday())) {
            return;
        }
        loadSpinner(true);
    }

    /**
     * Init characteristics of spinner
     * (days to display in pager)
     */
    void initSpinner() {
        // Called from onResume and from the fragment's pull-to-refresh; it reloads only once the
        // date has moved past the first label, e.g. after midnight.
        if (!spinner.getItemAtPosition(0).toString().equalsIgnoreCase(getDateToday())){
            loadSpinner(true);
        }
    }

    private void loadSpinner(final boolean isReload) {
        final ApiService api = OperatingApiClient.getClientString().create(ApiService.class);
        Call<String> call = api.getDateMax(getString(R.string.lang));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null body, as on an HTTP error, counts as "1", meaning today only.
                String maxDate = response.body() == null ? "1" : response.body();
                try {
                    int max = Integer.parseInt(maxDate);
                    int i = 0;
                    // A reload rebuilds the list from day 0; the initial load keeps the labels
                    // already there (the seeded today label, or a reload's days) and adds the
                    // missing ones. Either way max = 7 gives today plus six more days.
                    if (isReload){
                        days = new ArrayList<>();
                    }
                    else {
                        i = days.size();
                    }
                    for (; i < max; i++) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE d MMM", locale);
                        // Day i is the current time plus i × 24 hours, formatted in the default
                        // time zone set in onCreate.
                        String result = simpleDateFormat.format(new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(i)));
                        result = result.substring(0, 1).toUpperCase() + result.substring(1);
                        days.add(result);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric count resets the list to today only when it holds at most one
                    // entry; a longer list from an earlier load is kept.
                    if (days == null || days.size() <= 1){
                        days = new ArrayList<>();
                        days.add(getDateToday());
                    }
                }
                if (isReload){
                    displaySpinner(days);
                } else {
                    // On the first load, dataAdapter still wraps the same days list that was
                    // just appended to, so setting it again shows the new days without rebuilding
                    // the pager.
                    spinner.setAdapter(dataAdapter);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Keeps any list longer than one entry, then always rebuilds the spinner and
                // pager.
                if (days == null || days.size() <= 1){
                    days = new ArrayList<>();
                    days.add(getDateToday());
                }
                displaySpinner(days);
            }
        });
    }

    private void displaySpinner(List<String> days){
        // The adapter wraps the given list and uses the same layout for the dropdown rows.
        dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, days);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(dataAdapter);
        // On first start the pager opens pageStart; afterwards it keeps the page the user is on,
        // so refreshes and filter changes do not jump tabs.
        int currentPage = pageStart;
        if (viewPager != null && !isFirstStart){
            currentPage = viewPager.getCurrentItem();
        }
        viewPagerAdapterToDay = new ViewPagerAdapterToDay(getSupportFragmentManager(), MainActivity.this);
        viewPager.setAdapter(viewPagerAdapterToDay);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(currentPage);
        tabLayout.setupWithViewPager(viewPager);
        initWidthTab();
    }

    /**
     * Calcul de la taille tab
     */
    private void initWidthTab(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Divides the screen width among the tabs. With 1080 px in portrait and 4 tabs each tab
        // gets 1080 / 3 = 360 px, so three fill the screen. With 3 tabs each gets 360 px; with no
        // tabs the loop does nothing.
        int width = displaymetrics.widthPixels;
        int count = tabLayout.getTabCount();
        if (count == 4 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            width = width / (count - 1);
        }
        else if (count > 0){
            width = width / count;
        }
        else {
            width = width / 3;
        }
        for (int i=0; i<count; i++) {
            // The casts rely on TabLayout's first child being a LinearLayout strip that holds one
            // LinearLayout per tab.
            LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
            LinearLayout linearLayout =(LinearLayout)ll.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    linearLayout.getLayoutParams();
            layoutParams.width = width;
            linearLayout.setLayoutParams(layoutParams);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initWidthTab();
        // Re-selects the current tab 100 ms later, so the selection is reapplied after the resized
        // tabs have been laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                if (tab != null) {
                    tab.select();
                }
            }
        }, 100);
    }

    /**
     * If user return in this activity send by dialog network or another
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The FAI and channel screens are started with REQUEST_CODE. Returning with RESULT_OK
        // restarts this activity with its original intent, reloading everything; search uses
        // request code 0 and never triggers this.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * If user press button back for quit
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If hamburger is clicked open navigation drawer
     *
     * @param view
     */
    @SuppressWarnings("UnusedParameters")
    public void onHamburger(View view) {
        // Rebuilds the menu when only the "all" entry exists, as when the category request failed
        // or has not answered yet.
        if (submenu == null || submenu.size() < 2) {
            configureNavigationView();
        }
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Called when an item of the navigation drawer is selected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_main_drawer_fai:
                startActivityForResult(new Intent(MainActivity.this, FAIActivity.class), REQUEST_CODE);
                break;
            case R.id.activity_main_drawer_channel:
                startActivityForResult(new Intent(this, ChannelsActivity.class), REQUEST_CODE);
                break;
            case R.id.activity_main_drawer_search:
                startActivityForResult(new Intent(MainActivity.this, SearchActivity.class), 0);
                break;
            case R.id.activity_main_drawer_param:
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
                // The activity finishes right after starting the settings screen, so no result
                // comes back to onActivityResult.
                finish();
                break;
            default:
                // Any other item is a category: the "all" entry is unchecked and the chosen one
                // made checkable. A title equal to the all_filter string clears the filter.
                submenu.getItem(0).setCheckable(false);
                submenu.getItem(0).setChecked(false);
                item.setCheckable(true);
                if (getString(R.string.all_filter).contentEquals(item.getTitle())) {
                    categoryFilter = "";
                }
                else {
                    categoryFilter = (String) item.getTitle();
                }
                refreshWithFilter();
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.END);
        return true;
    }

    private void refreshWithFilter(){
        // If today is already shown, the pager is rebuilt directly so its pages reload with the
        // new filter; otherwise selecting position 0 lets onItemSelected build today's pager.
        if (spinner.getSelectedItemPosition() == 0){
            displaySpinner(days);
        }
        else{
            spinner.setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Init the navigation drawer
     * Enable and disable click navigation
     */
    private void configureDrawerLayout() {
        drawerLayout = findViewById(R.id.activity_main_drawer_layout);
        // Locked closed so a swipe cannot open it; onHamburger opens it. It is unlocked while open
        // so it can be swiped shut, then locked again on close.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View v, float o) {
            }

            @Override
            public void onDrawerOpened(View v) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View v) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
    }

    /**
     * Display information in navigation drawer
     */
    private void configureNavigationView() {
        loadCategories();
        MyPreference myPreference = MyPreference.getInstance(this);
        final String selectedFAI = myPreference.getCurrentFAIName();
        Menu menu = navigationView.getMenu();
        MenuItem nav_fai = menu.findItem(R.id.activity_main_drawer_fai);
        // Shows the current FAI name beside the FAI entry's label.
        nav_fai.setTitle(getString(R.string.monfai) + "  (" + selectedFAI + ")");
    }

    public void loadCategories(){
        // The submenu is cleared first so every call starts from a single checked "all" entry;
        // returned categories are appended when the response arrives.
        submenu = navigationView.getMenu().findItem(R.id.menu_filter).getSubMenu();
        submenu.clear();
        submenu.add(R.string.all_filter).setIcon(getResources().getDrawable(R.drawable.ic_filter));
        submenu.getItem(0).setCheckable(true);
        submenu.getItem(0).setChecked(true);
        ApiService api = OperatingApiClient.getClient().create(ApiService.class);
        final MyPreference myPreference = MyPreference.getInstance(this);
        // Sends the string from MyPreference.getStringSharedPreference() and the app's lang string
        // resource.
        final Call<Categories> call = api.getCategories(myPreference.getStringSharedPreference(), getString(R.string.lang));
        call.enqueue(new Callback<Categories>() {
            @Override
            public void onResponse(Call<Categories> call, Response<Categories> response) {
                Categories categoriesResponse = response.body();
                // A null body or a failed call leaves only the "all" entry, which onHamburger
                // later detects and reloads. Once one answer has filled the menu, a later answer
                // to an earlier request adds nothing.
                if (categoriesResponse != null && submenu.size() < 2) {
                    for (Category category : categoriesResponse.category) {
                        submenu.add(category.label).setIcon(getResources().getDrawable(R.drawable.ic_filter));
                    }
                }
            }

            @Override
            public void onFailure(Call<Categories> call, Throwable t) {
            }
        });
    }
}
