// Stand-in for Google Fit's DataPoint: a timestamped reading of one data type, its values by field.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint
{
	private final DataType mDataType;
	private final long mTimeMillis;
	private final Map<Field, Value> mValues = new HashMap<Field, Value>();

	public DataPoint(DataType dataType, long timeMillis)
	{
		mDataType = dataType;
		mTimeMillis = timeMillis;
	}

	public DataType getDataType()
	{
		return mDataType;
	}

	public long getTimestamp(TimeUnit timeUnit)
	{
		return timeUnit.convert(mTimeMillis, TimeUnit.MILLISECONDS);
	}

	public Value getValue(Field field)
	{
		Value value = mValues.get(field);
		if (value == null)
		{
			value = new Value();
			mValues.put(field, value);
		}
		return value;
	}
}
