// Stand-in for Google Fit's FitnessActivities: activity names for sessions.
package com.google.android.gms.fitness;

public final class FitnessActivities
{
	private FitnessActivities() { }

	public static final String RUNNING_JOGGING = "running.jogging";
}
