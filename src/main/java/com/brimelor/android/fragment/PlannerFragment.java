/*
 * Lists one day's planner entries from a ProgramFeed and opens a details screen for a tapped
 * entry. setProgramFeedAndDay must be called before the view is created, because displayList does
 * nothing without a feed. displayList then either binds a ScheduleListAdapter or shows the
 * no-planner text. onResume and onRefresh update the list later, and subclasses override
 * startScheduleDetailsActivity to open a different screen.
 */
package com.brimelor.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.brimelor.android.ScheduleDetailsActivity;
import com.brimelor.android.data.ProgramFeed;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.list.ScheduleListAdapter;
import com.renvolia.framework.utils.Log;

public class PlannerFragment extends ConferenceFragment
{
	static final String TAG = "PlannerFragment";
	
	public static PlannerFragment newInstance()
	{
		final PlannerFragment f = new PlannerFragment();
		final Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;		
	}

	private ScheduleListAdapter scheduleAdapter;
	private String day;
	private ProgramFeed programFeed;
	private ListView lstSchedule;
	
	private TextView txtNoPlanner;
	
	public void setProgramFeedAndDay (ProgramFeed programFeed, String day) {
		this.programFeed = programFeed;
		this.day = day;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		rdeApp = ConferenceMainApplication.getInstance();
		if (rdeApp == null)
		{
			Log.d("app is null");
			return;
		}
		
		getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rdeApp == null)
			rdeApp = ConferenceMainApplication.getInstance();
		
		rootView = (ViewGroup) inflater.inflate(R.layout.schedule_list_view, container, false);

		lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);
		displayList();
				
		return rootView;
	}
	
	public void displayList () {
			
		if (programFeed != null && getActivity() != null)
		{
			// The list work is posted to the UI thread, so when it runs it reads rootView and the
			// feed as they are at that moment.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					txtNoPlanner = (TextView) rootView.findViewById(R.id.txtNoPlanner);
					// The click listener fetches the day's array again at each tap and indexes it
					// with the row position, so it relies on the adapter showing the same array in
					// the same order.
					if (programFeed.getInPlannerProgrammeByDay(day) != null && programFeed.getInPlannerProgrammeByDay(day).length > 0) {
						txtNoPlanner.setVisibility(View.GONE);
						lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);							
						scheduleAdapter = new ScheduleListAdapter(getActivity(), R.id.txtScheduleHeader, programFeed.getInPlannerProgrammeByDay(day));
						lstSchedule.setAdapter(scheduleAdapter);
						lstSchedule.setOnItemClickListener(onScheduleItemClickListener);							
					}
					else {
						txtNoPlanner.setVisibility(View.VISIBLE);
					}
				}
			});	
		}
	}
	
	public AdapterView.OnItemClickListener onScheduleItemClickListener = 
		new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
					
					Log.e("onScheduleItemClickListener onClick");
					
					try {
						
						final ProgrammeItem item = programFeed.getInPlannerProgrammeByDay(day)[position];
						// Header rows and entries typed break or lunch do nothing when tapped. A
						// failure in the lookup, such as an out-of-range position or a null type,
						// is caught and only printed.
						if (item.header || item.type.equalsIgnoreCase("break") || item.type.equalsIgnoreCase("lunch"))
							return;
					
						Log.e("onScheduleItemClickListener position = " + position);							
						Log.e("onScheduleItemClickListener programFeed.getInPlannerProgrammeByDay(day)[position].position = " + item.position);
						Log.e("onScheduleItemClickListener programFeed.getItemByPosition(programFeed.getInPlannerProgrammeByDay(day)[position].position).title = " + programFeed.getItemByPosition(item.position).title);
						
						startScheduleDetailsActivity(item);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
	 };
	
	@Override
	public void onDestroy()
	{
		// Release resources.
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		Log.d("onResume()");
		super.onResume();
		
		// On return the existing adapter is told its data changed; before the first display it is
		// null and nothing happens.
		if (scheduleAdapter != null)
			scheduleAdapter.notifyDataSetChanged();
	}
	
	protected void startScheduleDetailsActivity(ProgrammeItem item)
	{
		final Intent intent = new Intent(getActivity(), ScheduleDetailsActivity.class);
		// The details screen receives the item's own position in the feed, not its row position in
		// this list, plus fromPlanner set to true.
		intent.putExtra("position", item.position);
		intent.putExtra("fromPlanner", true);
		getActivity().startActivity(intent);		
	}
	

	@Override
	public void onRefresh() {
		// Enforce execution on UI thread.
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Unlike displayList, this always builds a new adapter from the current array
					// and does not look up txtNoPlanner, so it relies on displayList having run
					// first.
					if (scheduleAdapter != null)
						scheduleAdapter.notifyDataSetChanged();	
					
						lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);							
						scheduleAdapter = new ScheduleListAdapter(getActivity(), R.id.txtScheduleHeader, programFeed.getInPlannerProgrammeByDay(day));
						lstSchedule.setAdapter(scheduleAdapter);
						lstSchedule.setOnItemClickListener(onScheduleItemClickListener);
						
						if (programFeed.getInPlannerProgrammeByDay(day) != null && programFeed.getInPlannerProgrammeByDay(day).length > 0) {
							txtNoPlanner.setVisibility(View.GONE);					
						}
						else {
							txtNoPlanner.setVisibility(View.VISIBLE);
						}
					}
			});
		}
	}

}
