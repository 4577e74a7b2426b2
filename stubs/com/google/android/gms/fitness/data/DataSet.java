// Stand-in for Google Fit's DataSet: the data points of one data type.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataSet
{
	private final DataType mDataType;
	private final List<DataPoint> mDataPoints;

	public DataSet(DataType dataType, List<DataPoint> dataPoints)
	{
		mDataType = dataType;
		mDataPoints = dataPoints;
	}

	public DataType getDataType()
	{
		return mDataType;
	}

	public List<DataPoint> getDataPoints()
	{
		return mDataPoints;
	}
}
