// Stand-in for Google Maps' CameraUpdateFactory: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory() { }

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
	{
		return new CameraUpdate(bounds, width, height, padding);
	}
}
