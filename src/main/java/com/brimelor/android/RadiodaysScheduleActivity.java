/*
 * Shows a seven-page swipeable schedule, one RadiodaysScheduleFragment per weekday, with a tab
 * strip of short titles above it. It opens on the page whose weekday matches today. If the app
 * framework is not initialised, the screen finishes without building the pager. Each page's
 * fragment is created the first time the adapter asks for that position and is then cached in the
 * shared `fragment` array. The fragment is keyed by the full weekday title. Start and stop events
 * are reported to the app's analytics.
 */
package com.brimelor.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.brimelor.android.fragment.RadiodaysScheduleFragment;
import com.brimelor.android.fragment.ScheduleFragment;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RadiodaysScheduleActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    private static final int DAY_ONE = 0;
    private static final int DAY_TWO = 1;
    private static final int DAY_THREE = 2;

    private ViewPager vpSchedule;

    private PagerAdapter mPagerAdapter;

    private String[] daysTitles = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private String[] daysTitlesShort = {"Mon 29", "Tue 30", "Wed 31", "Thu 1", "Fri 2", "Sat 3", "Sun 4"};

    private ArrayList<String> days = null;

    /**
     * Holds one cached fragment per page, indexed the same way as daysTitles.
     */
    ScheduleFragment[] fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_page);
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {
            // The cache is sized from daysTitles, the same array getCount uses, so every position
            // getItem receives fits in it.
            fragment = new ScheduleFragment[daysTitles.length];
            vpSchedule = (ViewPager) findViewById(R.id.vpSchedule);
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            vpSchedule.setAdapter(mPagerAdapter);
            vpSchedule.setOnPageChangeListener(this);
            // This runs after setAdapter, because the pager can only move to a page that exists
            // among the adapter's pages.
            vpSchedule.setCurrentItem(getCurrentDayIdx());
            PagerSlidingTabStrip slidingTabLayout = (PagerSlidingTabStrip) findViewById(R.id.slidingTabLayout);
            slidingTabLayout.setShouldExpand(false);
            slidingTabLayout.setViewPager(vpSchedule);
            slidingTabLayout.setIndicatorColorResource(R.color.primaryDark);
            slidingTabLayout.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.schedule_page_title);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            addImg = (ImageView) findViewById(R.id.addImg);
        }
    }

    /**
     * Formats today's date as a full weekday name and returns the index of the title that matches
     * it, ignoring case. For example, on a Wednesday "Wednesday" gives index 2. If no title
     * matches, it returns 0, the first page.
     */
    private int getCurrentDayIdx(){
        Log.d("PROG getCurrentDayIdx()");
        // The weekday name is in English, as the titles are, whatever the device's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String today = sdf.format(new Date());
        Log.d("PROG today: " + today);
        for (int idx = 0; idx < daysTitles.length; idx++) {
            Log.d("PROG daysTitles[idx]: " + daysTitles[idx]);
            if (daysTitles[idx].equalsIgnoreCase(today)) {
                return idx;
            }
        }
        return 0;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.analytics.sendAnalyticsStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.analytics.sendAnalyticsStopActivity(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        onBackPressed();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (fragment[position] == null) {
                fragment[position] = RadiodaysScheduleFragment.newInstance();
                // The fragment's day key is the full English weekday title for its position, such
                // as "Friday" for position 4.
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed, daysTitles[position]);
            }
            // Later calls for the same position return the cached instance without setting it up
            // again.
            return fragment[position];
        }

        @Override
        public int getCount() {
            return daysTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return daysTitlesShort[position];
        }
    }
}
