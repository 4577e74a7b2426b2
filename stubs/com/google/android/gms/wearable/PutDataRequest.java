// Stand-in for Google Play services' PutDataRequest: the Uri and bytes that DataApi.putDataItem
// stores.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest
{
	final Uri mUri;
	final byte[] mData;

	PutDataRequest(Uri uri, byte[] data)
	{
		mUri = uri;
		mData = data;
	}
}
