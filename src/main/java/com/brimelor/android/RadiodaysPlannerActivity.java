/*
 * Shows a seven-page swipeable planner with one RadiodaysPlannerFragment per day and a tab strip
 * of short day titles above it. If the app framework is not initialised, the screen finishes at
 * once and the pager is not built. The adapter creates each page's fragment the first time that
 * page is asked for, then caches it in the shared `fragment` array. Each onResume forces every
 * page to be requested again, which refreshes the fragments. The add-meeting button sends the
 * current page's day number and full day name to RadiodaysAddMeetingActivity.
 */
package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.brimelor.android.fragment.RadiodaysPlannerFragment;
import com.renvolia.framework.utils.Log;

public class RadiodaysPlannerActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    private static final int DAY_ONE = 0;
    private static final int DAY_TWO = 1;
    private static final int DAY_THREE = 2;

    private int numberOfDays = 0;

    private ViewPager vpPlanner;

    private PagerAdapter mPagerAdapter;

    private Button[] btnPlannerDay = new Button[3];


    /**
     * daysTitles, daysTitlesShort and days are parallel arrays indexed by page. For example, page
     * 3 maps to "Thursday", "Thu 1" and day number 1.
     */
    private String[] daysTitles = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private String[] daysTitlesShort = {"Mon 29", "Tue 30", "Wed 31", "Thu 1", "Fri 2", "Sat 3", "Sun 4"};

    private int[] days = {29, 30, 31, 1, 2, 3, 4};
    /**
     * Holds one cached fragment per page. It is sized from days.length while getCount returns
     * daysTitles.length, so both arrays must keep the same length (seven here) or getItem goes out
     * of bounds.
     */
    RadiodaysPlannerFragment[] fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planner_page);
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {
            numberOfDays = days.length;
            fragment = new RadiodaysPlannerFragment[days.length];
            vpPlanner = (ViewPager) findViewById(R.id.vpPlanner);
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

            vpPlanner.setAdapter(mPagerAdapter);
            vpPlanner.setOnPageChangeListener(this);
            // Keeps up to three pages on each side of the current one alive, so nearby days are
            // not rebuilt on every swipe.
            vpPlanner.setOffscreenPageLimit(3);
            PagerSlidingTabStrip slidingTabLayout = (PagerSlidingTabStrip) findViewById(R.id.slidingTabLayout);
            slidingTabLayout.setShouldExpand(false);
            slidingTabLayout.setViewPager(vpPlanner);
            slidingTabLayout.setIndicatorColorResource(R.color.primaryDark);
            // Converts 2dp to pixels for the indicator height and truncates the result to an int.
            // For example, at density 3.0 this gives 6 px.
            slidingTabLayout.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.planner_page_title);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public void onAddMeetingButtonListener(View view) {
        Intent intent = new Intent(RadiodaysPlannerActivity.this, RadiodaysAddMeetingActivity.class);
        // The pager's current index picks the matching entries from the parallel arrays. For
        // example, page 2 sends day key 31 and title "Wednesday".
        intent.putExtra("meeting_day_key", days[vpPlanner.getCurrentItem()]);
        intent.putExtra("meeting_day_title", daysTitles[vpPlanner.getCurrentItem()]);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.analytics.sendAnalyticsStartActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because getItemPosition returns POSITION_NONE, this call makes the pager drop each page
        // and call getItem again, and getItem then runs onRefresh on the cached fragment.
        mPagerAdapter.notifyDataSetChanged();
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
            Log.e("position: " + position);
            // A fragment is created only once per position. It gets the program feed and the day
            // string at the same index in R.array.days, so that resource needs at least seven
            // entries.
            if (fragment[position] == null) {
                fragment[position] = RadiodaysPlannerFragment.newInstance();
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed, getResources().getStringArray(R.array.days)[position]);
            }
            // onRefresh runs on every getItem call, including calls that return an already cached
            // fragment.
            fragment[position].onRefresh();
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

        @Override
        public int getItemPosition(Object object) {
            // To reload all the fragments
            return POSITION_NONE;
        }
    }
}
