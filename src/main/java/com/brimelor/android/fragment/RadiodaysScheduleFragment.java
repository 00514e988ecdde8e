/*
 * Opens RadiodaysScheduleDetailsActivity instead of ScheduleDetailsActivity for a tapped schedule
 * item; list loading and click filtering are inherited from ScheduleFragment.
 */
package com.brimelor.android.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.brimelor.android.RadiodaysScheduleDetailsActivity;
import com.brimelor.android.data.ProgrammeItem;

public class RadiodaysScheduleFragment extends ScheduleFragment {

    public static RadiodaysScheduleFragment newInstance() {
        RadiodaysScheduleFragment fragment = new RadiodaysScheduleFragment();

        // pass arguments through to the fragment
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void startScheduleDetailsActivity(ProgrammeItem program) {
        Intent intent = new Intent(getActivity(), RadiodaysScheduleDetailsActivity.class );
        // Sends the item's own position field, not the tapped row index, under the same key the
        // base class uses.
        intent.putExtra("position", program.position);
        getActivity().startActivity(intent);
    }
}
