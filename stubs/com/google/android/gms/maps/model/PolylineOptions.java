// Stand-in for Google Maps' PolylineOptions: the points, width and colour of a line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> mPoints = new ArrayList<LatLng>();
	float mWidth = 10f;
	int mColor = 0xFF000000;

	public PolylineOptions add(LatLng point)
	{
		mPoints.add(point);
		return this;
	}

	public PolylineOptions width(float width)
	{
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		mColor = color;
		return this;
	}
}
