// Stand-in for Google Fit's DataType: the kinds of fitness data, by name.
package com.google.android.gms.fitness.data;

public final class DataType
{
	/**
	 * Only these four types exist here; Google Fit defines many more.
	 */
	public static final DataType TYPE_ACTIVITY_SAMPLE = new DataType("com.google.activity.sample");
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");
	public static final DataType TYPE_SPEED = new DataType("com.google.speed");
	public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample");

	private final String mName;

	private DataType(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public String toString()
	{
		return "DataType{" + mName + "}";
	}
}
