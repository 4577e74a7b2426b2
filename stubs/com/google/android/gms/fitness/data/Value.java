// Stand-in for Google Fit's Value: one field's value in a data point.
package com.google.android.gms.fitness.data;

public final class Value
{
	private float mValue;

	Value() { }

	public void setFloat(float value)
	{
		mValue = value;
	}

	public float asFloat()
	{
		return mValue;
	}
}
