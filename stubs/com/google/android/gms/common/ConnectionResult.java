// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient,
// an error code (SUCCESS or another) and an optional resolution that an activity can start.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionResult implements Parcelable
{
	/**
	 * Only SUCCESS is defined here; the library also names its error codes, and its toString
	 * prints those names where this one prints the number.
	 */
	public static final int SUCCESS = 0;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode)
	{
		this(errorCode, null);
	}

	public ConnectionResult(int errorCode, PendingIntent resolution)
	{
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean isSuccess()
	{
		return mErrorCode == SUCCESS;
	}

	public boolean hasResolution()
	{
		return mErrorCode != SUCCESS && mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (hasResolution())
		{
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{statusCode=" + (mErrorCode == SUCCESS ? "SUCCESS" : String.valueOf(mErrorCode))
				+ ", resolution=" + mResolution + "}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mErrorCode);
		PendingIntent.writePendingIntentOrNullToParcel(mResolution, out);
	}

	public static final Parcelable.Creator<ConnectionResult> CREATOR = new Parcelable.Creator<ConnectionResult>()
	{
		@Override
		public ConnectionResult createFromParcel(Parcel in)
		{
			return new ConnectionResult(in.readInt(), PendingIntent.readPendingIntentOrNullFromParcel(in));
		}

		@Override
		public ConnectionResult[] newArray(int size)
		{
			return new ConnectionResult[size];
		}
	};
}
