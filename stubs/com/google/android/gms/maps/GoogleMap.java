// Stand-in for Google Maps' GoogleMap: keeps the map type, markers, lines, camera move and
// listeners it is given; nothing is rendered.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	private int mMapType;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraUpdate mCamera;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapClickListener mOnMapClickListener;

	GoogleMap() { }

	public void setMapType(int mapType)
	{
		mMapType = mapType;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	/**
	 * Only the last camera move is kept; nothing animates or is projected.
	 */
	public void moveCamera(CameraUpdate update)
	{
		mCamera = update;
	}

	/**
	 * Both click listeners are only stored; no marker or map click is ever delivered, since
	 * nothing is shown.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mOnMapClickListener = listener;
	}

	// What the map holds, for a run to print, since nothing is drawn.
	@Override
	public String toString()
	{
		return "GoogleMap{type=" + mMapType + ", camera=" + mCamera + ", markers=" + mMarkers + ", polylines=" + mPolylines + "}";
	}
}
