/*
 * Shows one day's programme items from a ProgramFeed in a ListView and opens a details screen for
 * a tapped row. The caller stores a feed and day with setProgramFeedAndDay, then onCreateView
 * inflates the layout and calls displayList, which builds the adapter on the UI thread. A feed set
 * after the view exists appears only once displayList is called again. Taps go through
 * onScheduleItemClickListener, which skips rows with nothing to show and passes the rest to
 * startScheduleDetailsActivity, the hook subclasses override to pick the activity.
 */
package com.brimelor.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.brimelor.android.ScheduleDetailsActivity;
import com.brimelor.android.data.ProgramFeed;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.list.ScheduleListAdapter;
import com.renvolia.framework.utils.Log;

public class ScheduleFragment extends ConferenceFragment {

    static final String TAG = "ScheduleFragment";

    private ProgramFeed    programFeed;
    private String  day;

    private ListView lstSchedule;


    /**
     * The empty Bundle makes getArguments() non-null; feed and day are not in it and come from
     * setProgramFeedAndDay.
     */
    public static ScheduleFragment newInstance()
    {
        ScheduleFragment fragment = new ScheduleFragment();

        // pass
        // arguments through to the fragment
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only stores the values. day is also the key the click handler passes to getItemByDay, so
     * changing it without calling displayList makes taps index a different day's items than the
     * ones shown.
     */
    public void setProgramFeedAndDay(ProgramFeed programFeed, String day)
    {
        this.programFeed = programFeed;
        this.day = day;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application instance is missing, onCreate stops here and onCreateView fetches it
        // again.
        rdeApp = ConferenceMainApplication.getInstance();

        if (rdeApp == null)
        {
            Log.d("app is null");
            return;
        }

        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rdeApp == null) {
            rdeApp = ConferenceMainApplication.getInstance();
        }

        // rootView has to exist before displayList, whose Runnable looks the list up in it.
        rootView = (ViewGroup) inflater.inflate(R.layout.schedule_list_view, container, false);

        lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);

        displayList();


        return rootView;
    }


    /**
     * Does nothing without a feed or an attached activity. runOnUiThread runs the Runnable at once
     * when already on the UI thread and posts it otherwise.
     */
    public void displayList() {

        Log.d("PROG displayList()");

        if (programFeed != null) {

            Log.d("PROG programFeed != null");

            if (getActivity() != null) {

                Log.d("PROG getActivity() != null");

                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        ProgrammeItem[] items = programFeed.getItemByDay(day);

                        Log.d("PROG items.length: " + items.length);

                        lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);

                        ScheduleListAdapter scheduleListAdapter = new ScheduleListAdapter(getActivity(),
                                                                                            R.id.txtScheduleHeader,
                                                                                            items);

                        // Each call builds a new adapter from a fresh getItemByDay result,
                        // replacing the old one.
                        lstSchedule.setAdapter(scheduleListAdapter);

                        // Scrolls to the index the feed reports as current among these items.
                        lstSchedule.setSelection(programFeed.getCurrentItemIdx(items));

                        lstSchedule.setOnItemClickListener(onScheduleItemClickListener);

                    }

                });
            }

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    protected void startScheduleDetailsActivity(ProgrammeItem program) {
        Intent intent = new Intent(getActivity(), ScheduleDetailsActivity.class );
        intent.putExtra("position", program.position);
        getActivity().startActivity(intent);
    }

    @Override
    public void onRefresh() {


        if (getActivity() != null)
        {

            getActivity().runOnUiThread(new Runnable() {

                public void run()
                {

                }

            });
        }
    }

    public AdapterView.OnItemClickListener onScheduleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Log.e("SCHED onScheduleItemClickListener onClick");

            try {

                // The tapped row index is used on a newly fetched array for the same day, which
                // matches the adapter while the feed and day are unchanged.
                ProgrammeItem program = programFeed.getItemByDay(day)[position];

                Log.e("SCHED day: " + day);
                Log.e("SCHED position: " + position);
                Log.e("SCHED program.title: " + program.title);
                Log.e("SCHED program.position: " + program.position);

                // Header rows, items whose type is break or lunch in any letter case, and items
                // with neither a description nor speakers open nothing.
                if (program.header ||
                    program.type.equalsIgnoreCase("break") ||
                        program.type.equalsIgnoreCase("lunch") ||
                        (program.description == null && (program.speakers == null || program.speakers.length == 0))) {
                    return;
                }

                Log.e("SCHED onScheduleItemClickListener position = " + position);
                Log.e("SCHED onScheduleItemClickListener programFeed.getItemByDay(day)[position].position = " + programFeed.getItemByDay(day)[position].position);
                Log.e("SCHED onScheduleItemClickListener programFeed.getItemByPosition(programFeed.getItemByDay(day)[position].position).title = " + programFeed.getItemByPosition(programFeed.getItemByDay(day)[position].position).title);

                startScheduleDetailsActivity(program);

            }
            catch (Exception e) {
                // Any failure in the lookup or launch is only printed, and the tap does nothing.
                e.printStackTrace();
            }

        }
    };

}
