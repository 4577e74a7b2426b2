// Stand-in for Google Play services' DataEventBuffer: the events handed to a DataListener.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent>
{
	private final List<DataEvent> mEvents;

	DataEventBuffer(List<DataEvent> events)
	{
		mEvents = events;
	}

	@Override
	public Iterator<DataEvent> iterator()
	{
		return mEvents.iterator();
	}
}
