// Stand-in for Google Play services' data layer (DataApi): an in-process store of data items
// keyed by wear://<node>/<path>, shared by every client in the process (phone and watch run in
// one process here). Writes and deletes happen when called; listeners are told of them through
// the main looper. A write that leaves an item's bytes unchanged tells no listener.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi
{
	public static final int FILTER_LITERAL = 0;
	public static final int FILTER_PREFIX = 1;

	public interface DataListener
	{
		void onDataChanged(DataEventBuffer dataEvents);
	}

	public interface DataItemResult extends Result
	{
		DataItem getDataItem();
	}

	public interface DeleteDataItemsResult extends Result
	{
		int getNumDeleted();
	}

	private static final TreeMap<String, DataItem> sItems = new TreeMap<String, DataItem>();
	private static final CopyOnWriteArrayList<DataListener> sListeners = new CopyOnWriteArrayList<DataListener>();

	DataApi() { }

	public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener)
	{
		sListeners.addIfAbsent(listener);
		return new PendingResult<Status>(new Status(0));
	}

	public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener)
	{
		sListeners.remove(listener);
		return new PendingResult<Status>(new Status(0));
	}

	// Items always belong to the local node, whatever host the request's Uri names.
	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request)
	{
		final DataItem item = new DataItem(request.mUri.buildUpon().authority(NodeApi.LOCAL_NODE_ID).build(), request.mData);
		DataItem previous;
		synchronized (sItems)
		{
			previous = sItems.put(key(item.getUri()), item);
		}
		if (previous == null || !Arrays.equals(previous.getData(), item.getData()))
		{
			tellListeners(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
		}
		return new PendingResult<DataItemResult>(itemResult(item));
	}

	// The Uri names its node; a missing item gives a successful result with a null item.
	public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri)
	{
		DataItem item;
		synchronized (sItems)
		{
			item = sItems.get(key(uri));
		}
		return new PendingResult<DataItemResult>(itemResult(item));
	}

	// A Uri without a host matches items of every node.
	public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri, int filterType)
	{
		List<DataItem> found = new ArrayList<DataItem>();
		synchronized (sItems)
		{
			for (DataItem item : sItems.values())
			{
				if (matches(item.getUri(), uri, filterType))
				{
					found.add(item);
				}
			}
		}
		return new PendingResult<DataItemBuffer>(new DataItemBuffer(found, new Status(0)));
	}

	public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri)
	{
		return deleteDataItems(client, uri, FILTER_LITERAL);
	}

	public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri, int filterType)
	{
		List<DataEvent> events = new ArrayList<DataEvent>();
		synchronized (sItems)
		{
			for (Iterator<Map.Entry<String, DataItem>> it = sItems.entrySet().iterator(); it.hasNext(); )
			{
				DataItem item = it.next().getValue();
				if (matches(item.getUri(), uri, filterType))
				{
					it.remove();
					events.add(new DataEvent(DataEvent.TYPE_DELETED, item));
				}
			}
		}
		if (!events.isEmpty())
		{
			tellListeners(events);
		}
		final int numDeleted = events.size();
		return new PendingResult<DeleteDataItemsResult>(new DeleteDataItemsResult()
		{
			@Override
			public int getNumDeleted()
			{
				return numDeleted;
			}

			@Override
			public Status getStatus()
			{
				return new Status(0);
			}
		});
	}

	private static String key(Uri uri)
	{
		return "wear://" + uri.getHost() + uri.getPath();
	}

	private static boolean matches(Uri itemUri, Uri uri, int filterType)
	{
		if (uri.getHost() != null && !uri.getHost().equals(itemUri.getHost()))
		{
			return false;
		}
		String path = uri.getPath() == null ? "" : uri.getPath();
		return filterType == FILTER_PREFIX ? itemUri.getPath().startsWith(path) : itemUri.getPath().equals(path);
	}

	private static DataItemResult itemResult(final DataItem item)
	{
		return new DataItemResult()
		{
			@Override
			public DataItem getDataItem()
			{
				return item;
			}

			@Override
			public Status getStatus()
			{
				return new Status(0);
			}
		};
	}

	private static void tellListeners(final List<DataEvent> events)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (DataListener listener : sListeners)
				{
					listener.onDataChanged(new DataEventBuffer(events));
				}
			}
		});
	}
}
