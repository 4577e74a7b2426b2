/*
 * Tests the RefWatchUtil data-layer helpers against a Wearable client built on the Robolectric
 * application: a setting written twice is read back merged and then deleted, and a listener sees a
 * write and a deletion. Each test starts with a connected client and ends by deleting the items
 * under "/RefWatch", so no item carries over into the next test. Writes, deletes and fetches
 * finish through the main looper, so every call is followed by idle() before its result is
 * checked.
 */
package com.quavoza.refwatch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest
{
	private GoogleApiClient client;

	/** Collects what a fetch hands back. */
	private static class Fetched implements RefWatchUtil.FetchDataMapCallback
	{
		/**
		 * Holds the last aggregate map either callback handed back, and stays null if neither ran;
		 * the item and node arguments are ignored.
		 */
		DataMap map;
		public void onDataMapFetched(DataMap aggregateDataMap) { map = aggregateDataMap; }
		public void onDataMapFetchedWithDataMapItem(DataMap aggregateDataMap, DataMapItem item, String node, String thisNode) { map = aggregateDataMap; }
	}

	@Before
	public void connect()
	{
		// The fetches run their callbacks in an AsyncTask: run it at once, in turn with the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
		client.connect();
		idle();
	}

	@After
	public void clear()
	{
		RefWatchUtil.deleteDataItems(client, "/RefWatch");
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DataMap fetchSettings()
	{
		// idle() must run before the map is returned, or the callback would not yet have filled
		// it.
		Fetched fetched = new Fetched();
		RefWatchUtil.sFetchAllDataMap(client, RefWatchUtil.PATH_FOR_SETTINGS, fetched);
		idle();
		return fetched.map;
	}

	@Test
	public void settingWrittenIsReadBackThenDeleted()
	{
		RefWatchUtil.updateSingleSettingToDataItem(client, 1800, RefWatchSettings.KEY_CURRENT_PERIOD_LENGTH);
		idle();
		RefWatchUtil.updateSingleSettingToDataItem(client, "I5", RefWatchSettings.KEY_INTERVAL_PATTERN);
		idle();
		DataMap settings = fetchSettings();
		// The second write merges with the first instead of replacing it.
		assertEquals(1800, settings.getInt(RefWatchSettings.KEY_CURRENT_PERIOD_LENGTH));
		assertEquals("I5", settings.getString(RefWatchSettings.KEY_INTERVAL_PATTERN));

		// Deleting the settings path is expected to drop both keys written above; only the first
		// is checked.
		RefWatchUtil.deleteDataItems(client, RefWatchUtil.PATH_FOR_SETTINGS);
		idle();
		DataMap after = fetchSettings();
		// The fetch must still hand back a map after the deletion, or containsKey would throw.
		assertFalse(after.containsKey(RefWatchSettings.KEY_CURRENT_PERIOD_LENGTH));
	}

	@Test
	public void listenerIsToldOfChangesAndDeletions()
	{
		final List<String> seen = new ArrayList<>();
		DataApi.DataListener listener = new DataApi.DataListener()
		{
			@Override
			public void onDataChanged(DataEventBuffer events)
			{
				for (DataEvent event : events)
				{
					String path = event.getDataItem().getUri().getPath();
					if (event.getType() == DataEvent.TYPE_CHANGED)
					{
						seen.add(path + "=" + DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getInt("k"));
					}
					else
					{
						// Any event that is not TYPE_CHANGED is counted as a deletion.
						seen.add(path + " deleted");
					}
				}
			}
		};
		Wearable.DataApi.addListener(client, listener);
		DataMap map = new DataMap();
		map.putInt("k", 7);
		RefWatchUtil.putLocalDataMapOnPath(client, map, RefWatchUtil.PATH_FOR_GAMES_INDEX);
		idle();
		// Deleting the games path must also reach the index item below it, since the expected
		// deletion event names the index path.
		RefWatchUtil.deleteDataItems(client, RefWatchUtil.PATH_FOR_GAMES);
		idle();
		// Removed before the asserts, so the deletions in clear() do not reach it.
		Wearable.DataApi.removeListener(client, listener);
		assertTrue(seen.toString(), seen.contains("/RefWatch/Games/MOBILE/Index=7"));
		assertTrue(seen.toString(), seen.contains("/RefWatch/Games/MOBILE/Index deleted"));
	}
}
