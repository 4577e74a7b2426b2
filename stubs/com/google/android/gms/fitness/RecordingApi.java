// Stand-in for Google Fit's RecordingApi: keeps the subscriptions; while location samples or speed
// are subscribed it records the GPS fixes of Android's LocationManager as data points for
// HistoryApi. Activity and step subscriptions are kept but have no sensor here.
package com.google.android.gms.fitness;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;

import java.util.ArrayList;
import java.util.List;

public class RecordingApi
{
	private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private LocationManager mLocationManager;

	private final LocationListener mLocationRecorder = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (isSubscribed(DataType.TYPE_LOCATION_SAMPLE))
			{
				DataPoint sample = new DataPoint(DataType.TYPE_LOCATION_SAMPLE, location.getTime());
				sample.getValue(Field.FIELD_LATITUDE).setFloat((float) location.getLatitude());
				sample.getValue(Field.FIELD_LONGITUDE).setFloat((float) location.getLongitude());
				sample.getValue(Field.FIELD_ACCURACY).setFloat(location.getAccuracy());
				sample.getValue(Field.FIELD_ALTITUDE).setFloat((float) location.getAltitude());
				Fitness.HistoryApi.record(sample);
			}
			if (isSubscribed(DataType.TYPE_SPEED) && location.hasSpeed())
			{
				DataPoint speed = new DataPoint(DataType.TYPE_SPEED, location.getTime());
				speed.getValue(Field.FIELD_SPEED).setFloat(location.getSpeed());
				Fitness.HistoryApi.record(speed);
			}
		}
	};

	RecordingApi() { }

	public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType)
	{
		if (!isSubscribed(dataType))
		{
			if (mLocationManager == null && (dataType == DataType.TYPE_LOCATION_SAMPLE || dataType == DataType.TYPE_SPEED))
			{
				LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
				// Fixes come through this process's main looper, so recording stops with the
				// process; Google Fit's subscriptions keep recording in the background.
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, mLocationRecorder, Looper.getMainLooper());
				mLocationManager = manager;
			}
			mSubscriptions.add(new Subscription(dataType));
		}
		// Always reports status code 0, which Google Play services uses for success; Google Fit
		// can report a failure here.
		return new PendingResult<Status>(new Status(0));
	}

	public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, Subscription subscription)
	{
		mSubscriptions.remove(subscription);
		if (mLocationManager != null && !isSubscribed(DataType.TYPE_LOCATION_SAMPLE) && !isSubscribed(DataType.TYPE_SPEED))
		{
			mLocationManager.removeUpdates(mLocationRecorder);
			mLocationManager = null;
		}
		return new PendingResult<Status>(new Status(0));
	}

	public synchronized PendingResult<ListSubscriptionsResult> listSubscriptions(GoogleApiClient client)
	{
		return new PendingResult<ListSubscriptionsResult>(new ListSubscriptionsResult(new ArrayList<Subscription>(mSubscriptions)));
	}

	private synchronized boolean isSubscribed(DataType dataType)
	{
		for (Subscription subscription : mSubscriptions)
		{
			if (subscription.getDataType() == dataType)
			{
				return true;
			}
		}
		return false;
	}
}
