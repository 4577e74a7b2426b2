// Stand-in for Google Play services' fused location provider: hands each request on to Android's
// LocationManager (GPS for high accuracy, network otherwise) and each fix on to the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi
{
	private final Map<LocationCallback, LocationListener> mListeners = new HashMap<LocationCallback, LocationListener>();

	FusedLocationProviderApi() { }

	// A null looper means the calling thread's looper, or the main looper if it has none. A new
	// request for the same callback replaces the earlier one.
	public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationCallback callback, Looper looper)
	{
		removeLocationUpdates(client, callback);
		LocationListener listener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (looper == null)
		{
			looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		}
		manager(client).requestLocationUpdates(provider, request.getInterval(), request.mSmallestDisplacement, listener, looper);
		mListeners.put(callback, listener);
		return new PendingResult<Status>(new Status(0));
	}

	public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback)
	{
		LocationListener listener = mListeners.remove(callback);
		if (listener != null)
		{
			manager(client).removeUpdates(listener);
		}
		return new PendingResult<Status>(new Status(0));
	}

	// Fixes are never held back, so there is nothing to flush.
	public PendingResult<Status> flushLocations(GoogleApiClient client)
	{
		return new PendingResult<Status>(new Status(0));
	}

	private static LocationManager manager(GoogleApiClient client)
	{
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
