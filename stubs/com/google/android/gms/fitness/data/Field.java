// Stand-in for Google Fit's Field: the named values of a data point.
package com.google.android.gms.fitness.data;

public final class Field
{
	public static final Field FIELD_LATITUDE = new Field("latitude");
	public static final Field FIELD_LONGITUDE = new Field("longitude");
	public static final Field FIELD_ACCURACY = new Field("accuracy");
	public static final Field FIELD_ALTITUDE = new Field("altitude");
	public static final Field FIELD_SPEED = new Field("speed");

	private final String mName;

	private Field(String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
