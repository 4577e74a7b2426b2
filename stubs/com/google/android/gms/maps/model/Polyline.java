// Stand-in for Google Maps' Polyline: a line added to a GoogleMap, whose colour and visibility
// can change.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<LatLng> mPoints;
	private final float mWidth;
	private int mColor;
	private boolean mVisible = true;

	public Polyline(PolylineOptions options)
	{
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mWidth = options.mWidth;
		mColor = options.mColor;
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}

	@Override
	public String toString()
	{
		return "Polyline{" + mPoints + ", width=" + mWidth + ", color=#" + Integer.toHexString(mColor) + (mVisible ? "" : ", hidden") + "}";
	}
}
