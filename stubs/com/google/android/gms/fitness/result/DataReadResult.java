// Stand-in for Google Fit's DataReadResult: one data set per data type read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class DataReadResult implements Result
{
	private final List<DataSet> mDataSets;

	public DataReadResult(List<DataSet> dataSets)
	{
		mDataSets = dataSets;
	}

	@Override
	public Status getStatus()
	{
		return new Status(0);
	}

	// A data type that was not read gives an empty data set.
	public DataSet getDataSet(DataType dataType)
	{
		for (DataSet dataSet : mDataSets)
		{
			if (dataSet.getDataType() == dataType)
			{
				return dataSet;
			}
		}
		return new DataSet(dataType, new ArrayList<DataPoint>());
	}
}
