/*
 * Plain holder for a programme id and two planner flags; setPlanner replaces all three fields
 * together.
 */
package com.brimelor.android.data;

public class PlannerItem {

	public String id = "";
	public boolean programmeRated = false;
	public boolean addBeforeFinish = false;

	public PlannerItem() {
	}

	public void setPlanner(String id, boolean programmeRated, boolean addBeforeFinish) {
		this.id = id;
		this.programmeRated = programmeRated;
		this.addBeforeFinish = addBeforeFinish;
	}
}
