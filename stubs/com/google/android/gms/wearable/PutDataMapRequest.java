// Stand-in for Google Play services' PutDataMapRequest: a DataMap to be stored on a path, made
// into a PutDataRequest by asPutDataRequest.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest
{
	private final Uri mUri;
	private final DataMap mDataMap = new DataMap();

	private PutDataMapRequest(Uri uri)
	{
		mUri = uri;
	}

	public static PutDataMapRequest create(String path)
	{
		return new PutDataMapRequest(new Uri.Builder().scheme("wear").path(path).build());
	}

	public static PutDataMapRequest createFromDataMapItem(DataMapItem source)
	{
		PutDataMapRequest request = new PutDataMapRequest(source.getUri());
		request.mDataMap.putAll(source.getDataMap());
		return request;
	}

	public Uri getUri()
	{
		return mUri;
	}

	public DataMap getDataMap()
	{
		return mDataMap;
	}

	// Every item is delivered at once here, so urgency changes nothing.
	public PutDataMapRequest setUrgent()
	{
		return this;
	}

	public PutDataRequest asPutDataRequest()
	{
		return new PutDataRequest(mUri, mDataMap.toByteArray());
	}
}
