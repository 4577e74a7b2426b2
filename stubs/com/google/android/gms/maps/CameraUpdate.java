// Stand-in for Google Maps' CameraUpdate: a camera move, here to fit bounds into a size with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
	final LatLngBounds mBounds;
	final int mWidth;
	final int mHeight;
	final int mPadding;

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding)
	{
		mBounds = bounds;
		mWidth = width;
		mHeight = height;
		mPadding = padding;
	}

	@Override
	public String toString()
	{
		return "fit " + mBounds + " into " + mWidth + "x" + mHeight + " padding " + mPadding;
	}
}
