// Stand-in for Google Maps' MarkerOptions: where a marker goes, its image and its title.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng mPosition;
	BitmapDescriptor mIcon;
	String mTitle;

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}
}
