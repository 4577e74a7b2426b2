// Stand-in for Google Maps' Marker: a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final String mTitle;

	public Marker(MarkerOptions options)
	{
		mPosition = options.mPosition;
		mIcon = options.mIcon;
		mTitle = options.mTitle;
	}

	@Override
	public String toString()
	{
		return "Marker{" + mTitle + " at " + mPosition + ", icon=" + mIcon + "}";
	}
}
