// Stand-in for Google Play services' LocationRequest: how often and how exactly fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long mInterval = 3600000L;
	float mSmallestDisplacement;

	private LocationRequest() { }

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority)
	{
		mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis)
	{
		mInterval = millis;
		return this;
	}

	public long getInterval()
	{
		return mInterval;
	}

	// Fixes are handed on as they come, so the fastest interval and the batching wait change nothing.
	public LocationRequest setFastestInterval(long millis)
	{
		return this;
	}

	public LocationRequest setMaxWaitTime(long millis)
	{
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters)
	{
		mSmallestDisplacement = meters;
		return this;
	}
}
