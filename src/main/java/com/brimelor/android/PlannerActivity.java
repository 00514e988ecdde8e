/*
 * Shows the conference planner as a pager with one page per programme day. The day listeners move
 * it to fixed pages. The day count is read from rdeApp.programFeed in onCreate. Each onResume
 * refreshes planner data, replaces the fragment cache and builds a new adapter.
 * ScreenSlidePagerAdapter creates each day's PlannerFragment on first request, binds it to the
 * feed and to the day name at the same index in the days string array, and refreshes it every time
 * the pager asks for it.
 */
package com.brimelor.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.brimelor.android.fragment.PlannerFragment;
import com.brimelor.android.widget.NonSwipeableViewPager;
import com.renvolia.framework.utils.Log;

public class PlannerActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    /**
     * Page indexes for the three day buttons, which map to the first three pages.
     */
    private static final int DAY_ONE = 0;
    private static final int DAY_TWO = 1;
    private static final int DAY_THREE = 2;
    /**
     * Set once in onCreate; sizes the fragment cache, the page count and the offscreen limit.
     */
    private int numberOfDays = 0;

    private NonSwipeableViewPager vpPlanner;
    private PagerAdapter mPagerAdapter;

    /**
     * Indexed by page; null entries are filled when getItem is first called for that page.
     */
    PlannerFragment[] fragment;
    private Button[] btnPlannerDay = new Button[3];


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.planner_page);

        if (app == null || !app.frameworkInitialised) {

            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }
        numberOfDays = rdeApp.programFeed.getDays().size();

    }


    @Override
    public void onResume() {

        Log.d("onResume()");
        super.onResume();

        // Planner data is refreshed before the adapter is built, so newly created fragments see
        // it.
        updatePlanner();
        // A new array on each resume makes getItem create fresh fragments for the pages it is
        // asked for.
        fragment = new PlannerFragment[numberOfDays];


        vpPlanner = (NonSwipeableViewPager) findViewById(R.id.vpPlanner);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        vpPlanner.setOnPageChangeListener(this);

        vpPlanner.setAdapter(mPagerAdapter);
        // A limit equal to the day count keeps every day page loaded on both sides of the current
        // one.
        vpPlanner.setOffscreenPageLimit(numberOfDays);

        switchButton(vpPlanner.getCurrentItem());

    }

    public void switchButton(int position) {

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

    public void onDay1Listener(View v) {

        Log.d("onDay1Listener()");

        if (vpPlanner != null) {
            vpPlanner.setCurrentItem(DAY_ONE);
        }

        switchButton(DAY_ONE);

    }

    public void onDay2Listener(View v) {

        Log.d("onDay2Listener()");

        if (vpPlanner != null) {
            vpPlanner.setCurrentItem(DAY_TWO);
        }

        switchButton(DAY_TWO);

    }

    public void onDay3Listener(View v) {

        Log.d("onDay3Listener()");

        if (vpPlanner != null) {
            vpPlanner.setCurrentItem(DAY_THREE);
        }

        switchButton(DAY_THREE);

    }

    @Override

    public void onBackPressed() {

        finish();

    }

    @Override
    public void onPageSelected(int position) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }


    /**
     * Pager adapter that supplies one planner fragment per conference day.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.e("position: " + position);

            if (fragment[position] == null) {
                fragment[position] = PlannerFragment.newInstance();
                // The day name comes from R.array.days at the same index, so that array's order
                // must match the page order.
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed, getResources().getStringArray(R.array.days)[position]);
            }

            fragment[position].onRefresh();

            return fragment[position];
        }

        @Override
        public int getCount() {
            return numberOfDays;
        }

    }
}
