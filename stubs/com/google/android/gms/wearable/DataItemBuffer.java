// Stand-in for Google Play services' DataItemBuffer: the items found by DataApi.getDataItems.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class DataItemBuffer implements Result
{
	private final List<DataItem> mItems;
	private final Status mStatus;

	DataItemBuffer(List<DataItem> items, Status status)
	{
		mItems = new ArrayList<DataItem>(items);
		mStatus = status;
	}

	@Override
	public Status getStatus()
	{
		return mStatus;
	}

	public int getCount()
	{
		return mItems.size();
	}

	public DataItem get(int index)
	{
		return mItems.get(index);
	}

	// The items are no longer readable after release.
	public void release()
	{
		mItems.clear();
	}
}
