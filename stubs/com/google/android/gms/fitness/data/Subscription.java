// Stand-in for Google Fit's Subscription: a recording subscription to one data type.
package com.google.android.gms.fitness.data;

public final class Subscription
{
	private final DataType mDataType;

	public Subscription(DataType dataType)
	{
		mDataType = dataType;
	}

	public DataType getDataType()
	{
		return mDataType;
	}

	@Override
	public String toString()
	{
		return "Subscription{dataType=" + mDataType.getName() + "}";
	}
}
