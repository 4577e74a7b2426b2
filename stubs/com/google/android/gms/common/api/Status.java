// Stand-in for Google Play services' Status: a status code (0 or less is success), an optional
// message and an optional resolution that an activity can start.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Status serves as its own Result, so getStatus returns this; writeToParcel writes code, message
 * and resolution in the order CREATOR reads them back, and startResolutionForResult does nothing
 * without a resolution.
 */
public final class Status implements Result, Parcelable
{
	private final int mStatusCode;
	private final String mStatusMessage;
	private final PendingIntent mResolution;

	public Status(int statusCode)
	{
		this(statusCode, null, null);
	}

	public Status(int statusCode, String statusMessage, PendingIntent resolution)
	{
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
		mResolution = resolution;
	}

	@Override
	public Status getStatus()
	{
		return this;
	}

	public boolean isSuccess()
	{
		return mStatusCode <= 0;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public String getStatusMessage()
	{
		return mStatusMessage;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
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
		return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + ", resolution=" + mResolution + "}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mStatusCode);
		out.writeString(mStatusMessage);
		PendingIntent.writePendingIntentOrNullToParcel(mResolution, out);
	}

	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>()
	{
		@Override
		public Status createFromParcel(Parcel in)
		{
			return new Status(in.readInt(), in.readString(), PendingIntent.readPendingIntentOrNullFromParcel(in));
		}

		@Override
		public Status[] newArray(int size)
		{
			return new Status[size];
		}
	};
}
