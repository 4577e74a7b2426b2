// Stand-in for Google Fit's DataSourcesResult: the outcome of a data sources query, passed to an
// activity in an intent.
package com.google.android.gms.fitness.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Carries only a status; Google Fit's result also lists the data sources found, through
 * getDataSources.
 */
public final class DataSourcesResult implements Result, Parcelable
{
	private final Status mStatus;

	public DataSourcesResult(Status status)
	{
		mStatus = status;
	}

	@Override
	public Status getStatus()
	{
		return mStatus;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		mStatus.writeToParcel(out, flags);
	}

	public static final Parcelable.Creator<DataSourcesResult> CREATOR = new Parcelable.Creator<DataSourcesResult>()
	{
		@Override
		public DataSourcesResult createFromParcel(Parcel in)
		{
			return new DataSourcesResult(Status.CREATOR.createFromParcel(in));
		}

		@Override
		public DataSourcesResult[] newArray(int size)
		{
			return new DataSourcesResult[size];
		}
	};
}
