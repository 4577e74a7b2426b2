// Stand-in for Google Maps' SupportMapFragment: a plain support fragment whose view is an empty
// map-coloured area filling its container and whose GoogleMap keeps what it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap mMap = new GoogleMap();

	public static SupportMapFragment newInstance()
	{
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFF3B6E3B);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(mMap);
			}
		});
	}
}
