/*
 * Shows the conference programme one day per page in a NonSwipeableViewPager, with three buttons
 * that change the day. Days come from rdeApp.programFeed. The adapter creates a ScheduleFragment
 * for each day on first request and caches it in the fragment array, indexed like days. Each day
 * button marks itself selected, clears the other two, and jumps the pager to that day's position
 * without animation. Analytics are told when the activity starts and stops.
 */
package com.brimelor.android;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;

import com.brimelor.android.fragment.ScheduleFragment;
import com.brimelor.android.widget.NonSwipeableViewPager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class ScheduleActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    /**
     * Zero-based pager positions, and so indices into days, used by the three day buttons.
     */
    private final static int DAY_ONE = 0;
    private final static int DAY_TWO = 1;
    private final static int DAY_THREE = 2;

    private ArrayList<String> days = null;
    /**
     * One slot per day, null until getItem first builds that page.
     */
    ScheduleFragment[] fragment;

    private PagerAdapter mPagerAdapter;
    private NonSwipeableViewPager vpSchedule;

    private Button btnScheduleDay1;
    private Button btnScheduleDay2;
    private Button btnScheduleDay3;

    // -----------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_page);

        // Without an initialised framework rdeApp.programFeed cannot be used, so the screen exits
        // before reading it.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        days = rdeApp.programFeed.getDays();

        // Sized to days so getItem can index it by pager position.
        fragment = new ScheduleFragment[days.size()];

        btnScheduleDay1 = (Button) findViewById(R.id.btnScheduleDay1);
        btnScheduleDay2 = (Button) findViewById(R.id.btnScheduleDay2);
        btnScheduleDay3 = (Button) findViewById(R.id.btnScheduleDay3);
        vpSchedule = (NonSwipeableViewPager) findViewById(R.id.vpSchedule);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // The registered page-change callbacks below are all empty.
        vpSchedule.setOnPageChangeListener(this);
        vpSchedule.setAdapter(mPagerAdapter);
        // Paging is disabled on the pager, and the day buttons change pages through
        // setCurrentItem.
        vpSchedule.setPagingEnabled(false);

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.schedule_page_title);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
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

    // -----------------------------------------------------
    // onClickListener
    // -----------------------------------------------------

    public void onDay1Listener(View v) {
        Log.d("onDay1Listener()");
        // Called from a click on the main thread, runOnUiThread runs this at once, leaving exactly
        // one day button selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnScheduleDay1.setSelected(true);
                btnScheduleDay2.setSelected(false);
                btnScheduleDay3.setSelected(false);
            }
        });

        if (vpSchedule != null) {
            // Passing false jumps straight to the page with no scroll animation.
            vpSchedule.setCurrentItem(DAY_ONE, false);
        }
    }

    public void onDay2Listener(View v) {
        Log.d("onDay2Listener()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnScheduleDay1.setSelected(false);
                btnScheduleDay2.setSelected(true);
                btnScheduleDay3.setSelected(false);
            }
        });

        if (vpSchedule != null) {
            vpSchedule.setCurrentItem(DAY_TWO, false);
        }
    }

    public void onDay3Listener(View v) {
        Log.d("onDay3Listener()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnScheduleDay1.setSelected(false);
                btnScheduleDay2.setSelected(false);
                btnScheduleDay3.setSelected(true);
            }
        });

        if (vpSchedule != null) {
            vpSchedule.setCurrentItem(DAY_THREE, false);
        }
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


    // -----------------------------------------------------
    // Schedule pager adapter
    // -----------------------------------------------------
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // getItem can be asked again for a position whose page was removed; the cached
            // fragment is returned rather than a new one.
            if (fragment[position] == null) {
                fragment[position] = ScheduleFragment.newInstance();
                // Each fragment receives the shared programFeed and its own day string from days.
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed, days.get(position));
            }
            return fragment[position];
        }

        @Override
        public int getCount() {
            // The page count follows the number of days in the feed, not the three buttons.
            return days.size();
        }
    }
}
