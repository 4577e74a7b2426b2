// Stand-in for Google Play services' Wearable: the data layer's entry points.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable
{
	private Wearable() { }

	public static final Api API = new Api("Wearable.API");
	public static final DataApi DataApi = new DataApi();
	public static final NodeApi NodeApi = new NodeApi();
}
