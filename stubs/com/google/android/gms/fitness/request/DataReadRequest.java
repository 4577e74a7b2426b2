// Stand-in for Google Fit's DataReadRequest: the data types and time range to read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only raw reads of data types over one time range are built here; Google Fit's request also takes
 * data sources, aggregation and bucketing.
 */
public final class DataReadRequest
{
	private final List<DataType> mDataTypes;
	private final long mStartMillis;
	private final long mEndMillis;

	private DataReadRequest(Builder builder)
	{
		mDataTypes = new ArrayList<DataType>(builder.mDataTypes);
		mStartMillis = builder.mStartMillis;
		mEndMillis = builder.mEndMillis;
	}

	public List<DataType> getDataTypes()
	{
		return mDataTypes;
	}

	public long getStartTime(TimeUnit timeUnit)
	{
		return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit timeUnit)
	{
		return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
	}

	public static final class Builder
	{
		private final List<DataType> mDataTypes = new ArrayList<DataType>();
		private long mStartMillis;
		private long mEndMillis;

		public Builder read(DataType dataType)
		{
			if (!mDataTypes.contains(dataType))
			{
				mDataTypes.add(dataType);
			}
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit timeUnit)
		{
			mStartMillis = timeUnit.toMillis(start);
			mEndMillis = timeUnit.toMillis(end);
			return this;
		}

		public DataReadRequest build()
		{
			if (mDataTypes.isEmpty())
			{
				throw new IllegalStateException("Must add at least one data type.");
			}
			if (mStartMillis <= 0 || mEndMillis <= mStartMillis)
			{
				throw new IllegalStateException("Invalid time range.");
			}
			return new DataReadRequest(this);
		}
	}
}
