// Stand-in for Google Play services' LocationServices: the fused location entry points.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
	private LocationServices() { }

	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
