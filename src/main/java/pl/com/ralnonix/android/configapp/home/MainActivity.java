/*
 * Home screen. It wires each navigation tile to the base activity's handleNavigationAction, shows
 * or hides the smart-action tile from the signed-in user's registration, and fills a slide pager
 * with content fetched over Retrofit. mSliderItems is the one list shared by the fetch callback,
 * the inner pager adapter and the page indicator. It is filled on the first resume that finds it
 * empty while online, and only refreshed on later resumes. The fetch, the intent action and the
 * user-data callbacks all end up in the same navigation and visibility helpers defined here.
 */
package pl.com.ralnonix.android.configapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.home.slider.SliderContentItem;
import pl.com.ralnonix.android.configapp.home.slider.SliderContentPageFragment;
import pl.com.ralnonix.android.configapp.home.slider.SliderContentPagerIndicator;
import pl.com.ralnonix.android.configapp.home.slider.SliderContentResponse;
import pl.com.ralnonix.android.configapp.home.slider.SliderContentRetriever;
import pl.com.ralnonix.android.useraccount.User;
import pl.norderix.android.retrofit.RetrofitServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    private ProgressBar mProgress;
    private ImageView mSplash;
    private ViewGroup mSmartActionButton;

    private ArrayList<SliderContentItem> mSliderItems;
    private SliderContentPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private SliderContentPagerIndicator mSliderPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title text from toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // main navigation buttons
        ViewGroup b = findViewById(R.id.nav_catalog);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_CATALOG, false));

        b = findViewById(R.id.nav_configurator);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_CONFIGURATOR, false));

        b = findViewById(R.id.nav_locator);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_LOCATOR, false));

        b = findViewById(R.id.nav_zielone);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_PLAYGREEN, false));

        mSmartActionButton = findViewById(R.id.nav_smart);
        mSmartActionButton.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_SMART, false));
        // initial visibility
        User user = getAppHandle().getAuthorizedUser();
        // A missing user counts as not registered, so the tile starts hidden when nobody is signed
        // in.
        toggleSmartActionButton(user != null && user.isRegisteredToSmartAction());

        b = findViewById(R.id.nav_account);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_ACCOUNT, false));

        b = findViewById(R.id.nav_barcodescanner);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_BARCODESCANNER, false));

        b = findViewById(R.id.nav_help);
        b.setOnClickListener(view -> handleNavigationAction(NAVDRAWER_ITEM_HELP, false));

        // slider
        mSplash = findViewById(R.id.slider_splash);
        mPager = findViewById(R.id.slide_pager);
        mSliderPageIndicator = findViewById(R.id.page_indicator);
        // The indicator subscribes to page changes now. Its dots stay empty until setupSlider
        // gives the pager an adapter, because notifyDataSetChanged ignores a pager without one.
        mSliderPageIndicator.setViewPager(mPager);
        mProgress = findViewById(R.id.slider_progress_bar);

        // The adapter reads this list by reference, so later updates must change it in place
        // rather than replace the object.
        mSliderItems = new ArrayList<>();

        // open account screen when requested by the intent action
        if ((getIntent().getAction() != null) && getIntent().getAction().equals("OPEN_ACCOUNT_ACTIVITY")) {
            handleNavigationAction(NAVDRAWER_ITEM_ACCOUNT, false);
        }

        // log the version the app was upgraded from
        if (mApp.isUpgraded()) {
            Log.d("bhouse", "app upgraded from ver: " + mApp.getUpgradedRetainedVersion());
            mApp.resetUpgradeFlag();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // kind of simple caching mechanism
        if (mSliderItems.isEmpty()) {
            // check if device is online
            if (mApp.connectionPresent()) {
                fetchSliderContent();
            } else {
                // Offline with nothing cached, the splash stays visible and only the spinner is
                // removed; the next resume tries again.
                mProgress.setVisibility(View.GONE);
            }
        } else {
            mPagerAdapter.notifyDataSetChanged();
            mSliderPageIndicator.notifyDataSetChanged();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // update activity intent to most recent one
        setIntent(intent);

        // handle account action again
        if ((getIntent().getAction() != null) && intent.getAction().equals("OPEN_ACCOUNT_ACTIVITY")) {
            handleNavigationAction(NAVDRAWER_ITEM_ACCOUNT, false);
        }
    }


    private void fetchSliderContent() {
        // The service is rebuilt on every fetch from the configured slider base URL.
        SliderContentRetriever sliderContentRetriever = RetrofitServiceGenerator.createService(SliderContentRetriever.class, mApp.getConfig().getSliderContentBaseUrl(), getApplicationContext());
        Call<SliderContentResponse> call = sliderContentRetriever.fetchSliderData();
        call.enqueue(new Callback<SliderContentResponse>() {
            @Override
            public void onResponse(Call<SliderContentResponse> call, Response<SliderContentResponse> response) {
                // A non-2xx status or an empty body leaves the current slider untouched, but the
                // spinner is hidden in every outcome.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        setupSlider(response.body());
                    }
                }
                mProgress.setVisibility(View.GONE);
            }


            @Override
            public void onFailure(Call<SliderContentResponse> call, Throwable t) {
                // Log.d needs a non-null message argument, and a failure may carry no message.
                Log.d("bhouse", String.valueOf(t.getMessage()));
                mProgress.setVisibility(View.GONE);
            }
        });
    }


    private void setupSlider(SliderContentResponse response) {
        // Clear and addAll keep the same list object that the adapter and indicator already read.
        mSliderItems.clear();
        mSliderItems.addAll(response.getItems());

        // if slider items were successfully retrieved - show pager, hide splash
        // if not - show splash, hide pager
        if (mSliderItems.size() > 0) {
            // The adapter is created and attached once; later responses only notify it.
            if (mPagerAdapter == null) {
                mPagerAdapter = new SliderContentPagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
            }
            mPagerAdapter.notifyDataSetChanged();
            mSliderPageIndicator.notifyDataSetChanged();
            mSliderPageIndicator.setVisibility(View.VISIBLE);
            // The pager takes the splash's measured width and height, so the slides fill the area
            // the placeholder image held.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mSplash.getMeasuredWidth(), mSplash.getMeasuredHeight());
            mPager.setLayoutParams(params);
            mPager.requestLayout();
            mPager.setVisibility(View.VISIBLE);
            mSplash.setVisibility(View.GONE);
        } else {
            // A response with zero items falls back to the splash and hides the pager and its
            // dots.
            mPager.setVisibility(View.GONE);
            mSliderPageIndicator.setVisibility(View.GONE);
            mSplash.setVisibility(View.VISIBLE);
        }
    }


    public void toggleSmartActionButton(boolean visible) {
        mSmartActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onUserDataCleared() {
        super.onUserDataCleared();
        // Posted with runOnUiThread so the visibility change runs on the UI thread, whichever
        // thread delivers the callback.
        runOnUiThread(() -> toggleSmartActionButton(false));
    }


    @Override
    public void onUserDataLoaded(User user) {
        super.onUserDataLoaded(user);
        runOnUiThread(() -> toggleSmartActionButton(user != null && user.isRegisteredToSmartAction()));
    }


    /**
     * An inner class, so it reads the activity's mSliderItems and mApp directly. The page count
     * follows the list's current size, for example 3 items give 3 pages.
     */
    public class SliderContentPagerAdapter extends FragmentPagerAdapter {

        public SliderContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            SliderContentItem slide = mSliderItems.get(position);
            return slide.getTitle();
        }


        @Override
        public int getCount() {
            return mSliderItems.size();
        }


        @Override
        public Fragment getItem(int position) {
            // Each page gets its item and the base URL that the item's image path is appended to.
            return SliderContentPageFragment.newInstance(mSliderItems.get(position), mApp.getConfig().getSliderContentBaseUrl());
        }
    }


    @Override
    protected int getActivityLayoutResource() {
        return R.layout.activity_main;
    }


    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_HOME;
    }

}
