// Stand-in for Google Maps' BitmapDescriptor: a marker image, a drawable resource or a default
// marker of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final int mResourceId;
	final float mHue;

	BitmapDescriptor(int resourceId, float hue)
	{
		mResourceId = resourceId;
		mHue = hue;
	}

	@Override
	public String toString()
	{
		return mResourceId != 0 ? "resource 0x" + Integer.toHexString(mResourceId) : "default marker hue " + mHue;
	}
}
