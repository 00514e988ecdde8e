/*
 * Planner fragment that works like PlannerFragment except that tapping an entry opens
 * RadiodaysScheduleDetailsActivity, with the same position and fromPlanner extras.
 */
package com.brimelor.android.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.brimelor.android.RadiodaysScheduleDetailsActivity;
import com.brimelor.android.data.ProgrammeItem;

public class RadiodaysPlannerFragment extends PlannerFragment
{	
	/**
	 * newInstance is declared again so the factory returns this subclass, with an empty argument
	 * bundle.
	 */
	public static RadiodaysPlannerFragment newInstance()
	{
		final RadiodaysPlannerFragment f = new RadiodaysPlannerFragment();
		final Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;		
	}

	@Override
	protected void startScheduleDetailsActivity(ProgrammeItem item)
	{
		final Intent intent = new Intent(getActivity(), RadiodaysScheduleDetailsActivity.class);
		intent.putExtra("position", item.position);
		intent.putExtra("fromPlanner", true);
		getActivity().startActivity(intent);		
	}
}
