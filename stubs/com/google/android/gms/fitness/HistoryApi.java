// Stand-in for Google Fit's HistoryApi: answers reads from the data points recorded in this
// process (see RecordingApi), those in [start, end) of the request's time range.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryApi
{
	private final List<DataPoint> mDataPoints = new ArrayList<DataPoint>();

	HistoryApi() { }

	synchronized void record(DataPoint dataPoint)
	{
		mDataPoints.add(dataPoint);
	}

	/**
	 * The client is ignored, and points come only from this process, so history is lost when it
	 * ends; Google Fit keeps history across runs and apps.
	 */
	public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request)
	{
		long start = request.getStartTime(TimeUnit.MILLISECONDS);
		long end = request.getEndTime(TimeUnit.MILLISECONDS);
		List<DataSet> dataSets = new ArrayList<DataSet>();
		for (DataType dataType : request.getDataTypes())
		{
			List<DataPoint> found = new ArrayList<DataPoint>();
			for (DataPoint dataPoint : mDataPoints)
			{
				long time = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
				if (dataPoint.getDataType() == dataType && time >= start && time < end)
				{
					found.add(dataPoint);
				}
			}
			dataSets.add(new DataSet(dataType, found));
		}
		return new PendingResult<DataReadResult>(new DataReadResult(dataSets));
	}
}
