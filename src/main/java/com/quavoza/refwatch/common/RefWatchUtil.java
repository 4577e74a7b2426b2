/*
 * Static helpers shared across the app: build-flavor and node-role checks, formatting of clock,
 * date, remaining and game times, colour naming and luminance, distances between coordinates, and
 * reading, merging and writing Wearable DataItems. The data-layer path is asynchronous and driven
 * by callbacks. A merge first resolves the local node ID, then fetches the existing item either
 * from this node only or from every node. Only inside that result callback are the new keys laid
 * over the old ones and an urgent put issued, so callers get no completion signal beyond log
 * lines. Colour lookups read two maps filled once in a static initializer.
 */
package com.quavoza.refwatch.common;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holder for static members only; the private constructor below stops instances being made.
 */
public final class RefWatchUtil
{
	/**
	 * TAG also serves as the provider name given to the Location objects built in
	 * distanceMetresFromLatLng.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "RefWatchUtil:";

	private RefWatchUtil() { }
	
	public static final String REFWATCH_FREE_FLAVOR = "free";
	public static final String REFWATCH_SOCCERPRO_FLAVOR = "soccerpro";
	public static final String REFWATCH_FUTSALPRO_FLAVOR = "futsalpro";
	public static final String REFWATCH_FOOTBALLPRO_FLAVOR = "footballpro";
	/**
	 * Each flavor check compares a flavor constant with REFWATCH_FREE_FLAVOR, ignoring case; with
	 * the constants as declared this one yields false.
	 */
	public static final boolean isRefWatchSoccerPro()
	{
		boolean retval = REFWATCH_SOCCERPRO_FLAVOR.equalsIgnoreCase(REFWATCH_FREE_FLAVOR);
		return retval;
	}
	public static final boolean isRefWatchFutsalPro()
	{
		boolean retval = REFWATCH_FUTSALPRO_FLAVOR.equalsIgnoreCase(REFWATCH_FREE_FLAVOR);
		return retval;
	}
	public static final boolean isRefWatchFootballPro()
	{
		boolean retval = REFWATCH_FOOTBALLPRO_FLAVOR.equalsIgnoreCase(REFWATCH_FREE_FLAVOR);
		return retval;
	}
	/**
	 * Compares the free constant with itself, so with these declarations it yields true.
	 */
	public static final boolean isRefWatchFree()
	{
		boolean retval = REFWATCH_FREE_FLAVOR.equalsIgnoreCase(REFWATCH_FREE_FLAVOR);
		return retval;
	}
	
	/**
	 * NONE is the fallback returned by getThisNode and getOtherNode when neither role check
	 * matches.
	 */
	public static enum Node { WEAR, MOBILE, NONE }
	/**
	 * These strings are the enum names, "WEAR" and "MOBILE".
	 */
	public static final String WEAR = Node.WEAR.toString();
	public static final String MOBILE = Node.MOBILE.toString();
	// This build runs on the watch node
	public static final boolean isMobile()
	{
		// Compares the WEAR string with the MOBILE string, so it yields false; isWear compares
		// WEAR with itself and yields true.
		boolean retval = WEAR.equalsIgnoreCase(MOBILE);
		return retval;
	}
	public static final boolean isWear()
	{
		boolean retval = WEAR.equalsIgnoreCase(WEAR);
		return retval;
	}
	/**
	 * The mobile check runs first; with the two checks above this returns Node.WEAR, and
	 * getOtherNode returns Node.MOBILE.
	 */
	public static final Node getThisNode()
	{
		Node retval = Node.NONE;
		if (isMobile()) { retval = Node.MOBILE; }
		else if (isWear()) { retval = Node.WEAR; }
		return retval;
	}
	public static final Node getOtherNode()
	{
		Node retval = Node.NONE;
		if (isMobile()) { retval = Node.WEAR; }
		else if (isWear()) { retval = Node.MOBILE; }
		return retval;
	}
	
	/**
	 * Formats with the default locale's short time style, then rewrites every AM/PM spelling to a
	 * lowercase marker with no space before it.
	 */
	public static String timeMillisToDefaultShortTime(long millis)
	{
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		// The order matters: dotted and uppercase forms are turned into " pm"/" am" first, and
		// only then is the space removed; for example "3:45 PM" becomes "3:45 pm" and then
		// "3:45pm".
		String retval = format.format(millis).replace("p.m.","pm").replace("P.M.","pm").replace("PM","pm").replace(" pm","pm").replace("a.m.", "am").replace("A.M.", "am").replace("AM", "am").replace(" am","am");
		return retval;
	}
	
	/**
	 * Joins the dateFormat pattern's output, a space and the short time, giving a date part that
	 * ends in the pattern's literal ';' followed by something like "3:45pm".
	 */
	public static String timeMillisToDefaultShortDateTime(long millis)
	{
		String retval = timeMillisToDateFormat(millis, dateFormat) + " " + timeMillisToDefaultShortTime(millis);
		return retval;
	}
	/**
	 * Public and mutable; timeMillisToDefaultShortDateTime reads it on every call, so reassigning
	 * it changes that output everywhere.
	 */
	public static String dateFormat = "EEE, MMM d;";
	public static String dateTimeFormatStart = "EEE, MMM d; h:mma";
	public static String dateTimeFormatEnd = "h:mma";		
	/**
	 * A String.format pattern taking three integers, not a SimpleDateFormat pattern.
	 */
	public static String elapsedTimeFormat = "%dd:%1dh:%1dm";
	/**
	 * Uses the default locale and time zone; building the Date through a Calendar gives the same
	 * instant as the millis passed in.
	 */
	private static String timeMillisToDateFormat(long millis, String format)
	{
		String retval = "";
		SimpleDateFormat simpleFormatter = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		Date date = calendar.getTime();
		retval = simpleFormatter.format(date);
		return retval;
	}
	
	// Convert a time (long) into a string to report remaining time, showing two units (highest and 2nd highest time units; if days is highest, then days and hours are shown).
	public static String remainingTimeToString(long ms)
	{
		String retval = "";
		// Adding one minute and then truncating to whole minutes below means 0 ms shows "1m" and
		// 59,999 ms shows "1m".
		ms = ms + TimeUnit.MINUTES.toMillis(1);			// Round up to the next whole minute
		
		long days = TimeUnit.MILLISECONDS.toDays(ms);
		long hours = TimeUnit.MILLISECONDS.toHours(ms - TimeUnit.DAYS.toMillis(days));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(ms - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
		
		// Only the two largest units are shown. For example, 5,370,000 ms plus 60,000 is
		// 5,430,000, which gives 0 days and 1 hour; the remaining 1,830,000 ms truncates to 30
		// minutes, so the result is "1h30m".
		if (days > 0) { retval = String.valueOf(days) + "d" + String.valueOf(hours) + "h"; }
		else if (hours > 0) { retval = String.valueOf(hours) + "h" + String.valueOf(minutes) + "m"; }
		else { retval = String.valueOf(minutes) + "m"; }
	
		return retval;
	}
	
	/**
	 * Renders seconds as minutes and seconds; for example, 125 becomes 2 minutes and 5 seconds and
	 * is printed as "  2'05\"", with the minutes right-aligned to width 3.
	 */
	public static String gameTimeToString(long s)
	{
		String retval = "";
		long minutes = TimeUnit.SECONDS.toMinutes(s);
		long seconds = s - TimeUnit.MINUTES.toSeconds(minutes);
		retval = String.format("%3d'%02d\"", minutes, seconds);	
		return retval;
	}
	
	public static String gameTimeMinutesToString(long s)
	{
		String retval = "";
		// Adding 59 seconds before truncating rounds up to whole minutes: 0 gives 0, 60 gives 119
		// and so 1, and 61 gives 120 and so 2.
		long minutes = TimeUnit.SECONDS.toMinutes(s+TimeUnit.MINUTES.toSeconds(1)-1);
		retval = String.format("%3d'", minutes);	
		return retval;
	}
	
	public enum TimeStyle { H24, H12 }
	/**
	 * Only the hour, minute and second fields of the Time are used; the date fields are ignored.
	 */
	public static String timeToString(Time time, boolean showSeconds, TimeStyle timeStyle)
	{
		String retval = "";
		SimpleDateFormat hours24Format = new SimpleDateFormat("HH:mm");
		SimpleDateFormat hours12Format = new SimpleDateFormat("h:mma");
		SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat inFormatSeconds = new SimpleDateFormat("h:mm:ssa");
		
		try
		{
			// Zero-padding the fields builds a string that matches the HH:mm:ss parse pattern; the
			// parsed Date is then formatted again in the chosen style.
			String timeString = String.format("%02d:%02d:%02d", time.hour, time.minute, time.second);
			Date date = inFormat.parse(timeString);
			// H24 gives "HH:mm" or "HH:mm:ss"; otherwise the result is "h:mma" or "h:mm:ssa". For
			// example, 13:05:09 in H12 without seconds gives "1:05PM" before lowercasing in an
			// English locale.
			retval = (timeStyle == TimeStyle.H24) ? (showSeconds ? inFormat : hours24Format).format(date)
					: (showSeconds ? inFormatSeconds : hours12Format).format(date);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();	
		}
		
		// Lowercasing turns the AM/PM marker into "am"/"pm"; if parsing threw, the result stays
		// the empty string.
		retval = retval.toLowerCase();
		return retval;
	}

	/**
	 * Any exception while formatting is caught and printed, and the empty string is returned.
	 */
	public static String dateToString(Date date)
	{
		String retval = "";
		SimpleDateFormat outFormat = new SimpleDateFormat("EEE, d MMM yyyy");
		
		try
		{
			retval = outFormat.format(date);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * A value of 0 means that part is absent. Start-date values are formatted as date plus time,
	 * and the time-of-day values are shown either after a start date or, with no start date, as a
	 * date-time followed by an optional end time.
	 */
	public static String getEventTimeString(long startMillis, long endMillis, long startTimeMillis, long endTimeMillis, String timeDisplayFormat)
	{
		String retval = timeDisplayFormat;
		boolean hasStartDate = (startMillis != 0);
		boolean hasStartTime = (startTimeMillis != 0);
		boolean hasEndTime = (endTimeMillis != 0);
		
		if (!hasStartDate)
		{
			// With neither a start date nor a start time, the caller's timeDisplayFormat is
			// returned unchanged.
			if (!hasStartTime) { }
			else if (!hasEndTime) {	retval = String.format("%s", timeMillisToDefaultShortDateTime(startTimeMillis)); }
			else { retval = String.format("%s-%s", timeMillisToDefaultShortDateTime(startTimeMillis), timeMillisToDefaultShortTime(endTimeMillis)); }
		}
		else
		{
			// With a start date, any start and end times are appended in parentheses, for example
			// "<date> <time> (3:00pm-4:30pm)".
			if (!hasStartTime) { retval = String.format("%s", timeMillisToDefaultShortDateTime(startMillis)); }
			else if (!hasEndTime) {	retval = String.format("%s (%s)", timeMillisToDefaultShortDateTime(startMillis), timeMillisToDefaultShortTime(startTimeMillis)); }
			else { retval = String.format("%s (%s-%s)", timeMillisToDefaultShortDateTime(startMillis), timeMillisToDefaultShortTime(startTimeMillis), timeMillisToDefaultShortTime(endTimeMillis)); }
		}
		
		return retval;
	}

	/**
	 * Alpha is ignored; only the red, green and blue channels feed the weighted sum.
	 */
	public static double luminanceFromColor(int color)
	{
		double retval = luminanceFromRGB(Color.red(color), Color.green(color), Color.blue(color));
		return retval;
	}
	
	private static double luminanceFromRGB(int r, int g, int b)
	{
		// Each channel is scaled to 0..1 and the weights add up to 1, so black gives 0.0 and white
		// gives 1.0.
		double retval = 0.2126 * r / 255 + 0.7152 * g / 255 + 0.0722 * b / 255;
		return retval;
	}
	
	public static double distanceMetresFromLatLng(LatLng latLng1, LatLng latLng2)
	{
		double retval = distanceMetresFromLatLng(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude);
		return retval;
	}
	
	/**
	 * Delegates to android.location.Location.distanceTo, which returns metres as a float that is
	 * widened to double here.
	 */
	public static double distanceMetresFromLatLng(double lat1, double lng1, double lat2, double lng2)
	{
		double retval = 0.0d;
		
		Location location1 = new Location(TAG);
		location1.setLatitude(lat1);
		location1.setLongitude(lng1);
		
		// The copy constructor carries over the provider and the first coordinates; both
		// coordinates are then overwritten.
		Location location2 = new Location(location1);
		location2.setLatitude(lat2);
		location2.setLongitude(lng2);
		
		retval = location1.distanceTo(location2);
		
		return retval;
	}
	
	/**
	 * Settings live in a single DataItem path; game items are split by node role, so the mobile
	 * path ends "/MOBILE", the watch path ends "/WEAR", and the index sits under the mobile path.
	 */
	public static final String REFWATCH_PRO_SAVED_SETTINGS = "REFWATCH_PRO_SAVED_SETTINGS";
	public static final String PATH_FOR_SETTINGS = "/RefWatch/Settings";
	private static final String BASEPATH_FOR_REFWATCH_GAMES = "/RefWatch/Games/";
	public static final String PATH_FOR_GAMES = BASEPATH_FOR_REFWATCH_GAMES + Node.MOBILE.toString();
	public static final String PATH_FOR_GAMES_FOR_WATCH = BASEPATH_FOR_REFWATCH_GAMES + Node.WEAR.toString();
	public static final String PATH_FOR_GAMES_INDEX = PATH_FOR_GAMES + "/Index";	
	
	/**
	 * Only keys for which RefWatchSettings.updateLocalOnly returns true are kept, and they are
	 * merged into this node's settings item only.
	 */
	public static void updateAllSettingsToLocalDataItem(GoogleApiClient googleApiClient, DataMap newSettingsDataMap)
	{
		// Only apply settings which are stored locally
		DataMap newLocalSettingsDataMap = new DataMap();
		newLocalSettingsDataMap.putAll(newSettingsDataMap);
		Set<String> keySet = newSettingsDataMap.keySet();
		// The loop iterates the source map's keys while removing from the copy, so the collection
		// being iterated is never modified.
		for (String key : keySet)
		{
			if (!RefWatchSettings.updateLocalOnly(key))
			{
				newLocalSettingsDataMap.remove(key);
			}
		}
		
		// And update all the settings locally
		mergeLocalDataMaps(googleApiClient, newLocalSettingsDataMap, PATH_FOR_SETTINGS);
	}
	
	/**
	 * The key decides the route: local-only keys merge on this node, and all others merge into
	 * every node's settings item.
	 */
	public static void updateSingleSettingToDataItem(GoogleApiClient googleApiClient, int valueToWriteToDataMap, String dataMapKey)
	{
		DataMap dataMap = new DataMap();
		dataMap.putInt(dataMapKey, valueToWriteToDataMap);
		mergeSettingsDataMapToDataItem(googleApiClient, dataMapKey, dataMap);
	}
	
	public static void updateSingleSettingToDataItem(GoogleApiClient googleApiClient, String valueToWriteToDataMap, String dataMapKey)
	{
		DataMap dataMap = new DataMap();
		dataMap.putString(dataMapKey, valueToWriteToDataMap);
		mergeSettingsDataMapToDataItem(googleApiClient, dataMapKey, dataMap);
	}

	/**
	 * Routing is decided from dataMapKey1 alone, so both arrays follow the first key's local or
	 * all-nodes choice.
	 */
	public static void updateStringArraysToDataItem(GoogleApiClient googleApiClient, String[] valueToWriteToDataMap1, String dataMapKey1,
			String[] valueToWriteToDataMap2, String dataMapKey2)
	{
		DataMap dataMap = new DataMap();
		dataMap.putStringArray(dataMapKey1, valueToWriteToDataMap1);
		dataMap.putStringArray(dataMapKey2, valueToWriteToDataMap2);
		mergeSettingsDataMapToDataItem(googleApiClient, dataMapKey1, dataMap);
	}

	public static void mergeSettingsDataMapToDataItem(GoogleApiClient googleApiClient, String dataMapKey, DataMap dataMap)
	{
		if (RefWatchSettings.updateLocalOnly(dataMapKey))
		{
			mergeLocalDataMaps(googleApiClient, dataMap, PATH_FOR_SETTINGS);
		}
		else
		{
			mergeAllDataMaps(googleApiClient, dataMap, PATH_FOR_SETTINGS);
		}
	}
	
	/**
	 * Merges two DataMaps; converts to two DataItems by fetching local versions of each; applies the new data items over the old then writes to local node.
	 *
	 * @param googleApiClient The Google API client
	 * @param newDataMap The new data to merge
	 * @param applicationDataDirectoryPath The path where to store the data item (path might be unique)
	 */
	@SuppressWarnings("unused")
	public static void mergeLocalDataMaps(GoogleApiClient googleApiClient, DataMap newDataMap, String applicationDataDirectoryPath)
	{
		sMergeDataMaps(googleApiClient, newDataMap, applicationDataDirectoryPath, true);
	}
	
	/**
	 * Merges two DataMaps; converts to two DataItems by fetching versions For All Nodes; applies the new data items over the old then writes to local node.
	 *
	 * @param googleApiClient The Google API client
	 * @param newDataMap The new data to merge
	 * @param applicationDataDirectoryPath The path where to store the data item (path might be unique)
	 */
	@SuppressWarnings("unused")
	public static void mergeAllDataMaps(GoogleApiClient googleApiClient, DataMap newDataMap, String applicationDataDirectoryPath)
	{
		sMergeDataMaps(googleApiClient, newDataMap, applicationDataDirectoryPath, false);
	}
	
	/**
	 * Returns at once; the fetch below later invokes the anonymous callback, which performs the
	 * merge and the write on whichever thread delivers the result.
	 */
	private static void sMergeDataMaps(final GoogleApiClient googleApiClient, final DataMap newDataMap, final String applicationDataDirectoryPath, boolean mergeLocalOnly)
	{
		// Set up an anonymous class as the callback (will be called after reading existing data item and before writing new one)		
		FetchDataMapCallback dataMapFetcher = new FetchDataMapCallback()
		{
			@Override
			public void onDataMapFetched(DataMap currentDataMap)
			{
				// Merge data maps then write them to the path
				DataMap mergedDataMap = new DataMap();
				// Current values go in first and new values second, so new values win on shared
				// keys; for example, current {a:1,b:2} and new {b:5} give {a:1,b:5}.
				mergedDataMap.putAll(currentDataMap);
				mergedDataMap.putAll(newDataMap);
				Log.i("mergeDataMaps1:", String.format("newDataMap size=%d + currentDataMap size=%d = mergedDataMap size=%d", newDataMap.size(), currentDataMap.size(), mergedDataMap.size()));
				// This path is reached when a multi-item fetch found no items, so a fresh item is
				// created on the path for this node.
				RefWatchUtil.putLocalDataMapOnPath(googleApiClient, mergedDataMap, applicationDataDirectoryPath);
			}
			
			@Override
			public void onDataMapFetchedWithDataMapItem(DataMap currentDataMap, DataMapItem currentDataMapItem, String origin, String thisNode)
			{
				// Merge data maps then update the data item
				DataMap mergedDataMap = new DataMap();
				mergedDataMap.putAll(currentDataMap);
				mergedDataMap.putAll(newDataMap);
				Log.i("mergeDataMaps2:", String.format("newDataMap size=%d + currentDataMap size=%d = mergedDataMap size=%d", newDataMap.size(), currentDataMap.size(), mergedDataMap.size()));
				// A null item comes from a single-item fetch that found nothing; otherwise the
				// existing item's URI is reused so the write goes back to that item's node.
				if (currentDataMapItem == null)
				{
					// No existing DataItem - create a new one
					RefWatchUtil.putLocalDataMapOnPath(googleApiClient, mergedDataMap, applicationDataDirectoryPath);
				}
				else
				{
					// Update the existing DataItem
					RefWatchUtil.updateDataItemFromDataMap(googleApiClient, mergedDataMap, currentDataMapItem);
				}
			}
		};
		
		// When fetching from all nodes, the callback runs once per item found, so each node's copy
		// is merged and rewritten separately.
		if (mergeLocalOnly)
		{
			sFetchLocalDataMap(googleApiClient, applicationDataDirectoryPath, dataMapFetcher);
		}
		else
		{
			sFetchAllDataMap(googleApiClient, applicationDataDirectoryPath, dataMapFetcher);			
		}
	}
	
	/**
	 * Fetches the data map item from the local node at a specified path, and raises a callback with the data map found and the current data map item.
	 */
	public static void sFetchLocalDataMap(final GoogleApiClient googleApiClient, final String applicationDataDirectoryPath, final FetchDataMapCallback dataMapFetcher)
	{
		PendingResult<NodeApi.GetLocalNodeResult> getLocalNodeResult = Wearable.NodeApi.getLocalNode(googleApiClient);
		ResultCallback<NodeApi.GetLocalNodeResult> resultCallback = new ResultCallback<NodeApi.GetLocalNodeResult>()
		{
			@Override
			public void onResult(@NonNull NodeApi.GetLocalNodeResult getLocalNodeResult)
			{
				// Without a local node nothing further happens and the callback is never invoked.
				if (getLocalNodeResult.getNode() == null) { return; }
				String thisNode = getLocalNodeResult.getNode().getId();
				Log.v(TAG, String.format("Local node ID=%s (%s) ", thisNode, getLocalNodeResult.getNode().getDisplayName()));
				
				// The 'wear://' scheme is required for Android Wear network communication
				// The authority (host, or node part) must refer to a specific node (and this node is specified)
				// Ie. wear://THISNODE/AppPath
				//	 (as opposed to 'wear:/AppPath' which would refer to all nodes)
				Uri applicationDataUri = (new Uri.Builder()).scheme("wear").path(applicationDataDirectoryPath).authority(thisNode).build();
				Log.v(TAG, String.format("sFetchLocalDataMap: Calling getDataItem with uri %s", applicationDataUri));
				// If the read fails, DataItemResultCallback only logs and the merge callback is
				// never invoked.
				Wearable.DataApi.getDataItem(googleApiClient, applicationDataUri).setResultCallback(new DataItemResultCallback(dataMapFetcher, thisNode));
			}
		};
		getLocalNodeResult.setResultCallback(resultCallback);
	}
	
	/**
	 * Fetches the data map item from all nodes at a specified path.
	 */
    public static void sFetchAllDataMap(final GoogleApiClient googleApiClient, final String applicationDataDirectoryPath, final FetchDataMapCallback dataMapFetcher)
	{
		// Same first step as sFetchLocalDataMap, but the node ID is used only to label results,
		// not to narrow the query.
		PendingResult<NodeApi.GetLocalNodeResult> getLocalNodeResult = Wearable.NodeApi.getLocalNode(googleApiClient);
		ResultCallback<NodeApi.GetLocalNodeResult> resultCallback = new ResultCallback<NodeApi.GetLocalNodeResult>()
		{
			@Override
			public void onResult(@NonNull NodeApi.GetLocalNodeResult getLocalNodeResult)
			{
				if (getLocalNodeResult.getNode() == null) { return; }
				String thisNode = getLocalNodeResult.getNode().getId();
				Log.v(TAG, String.format("Local node ID=%s (%s) ", thisNode, getLocalNodeResult.getNode().getDisplayName()));
				
				// The 'wear://' scheme is required for Android Wear network communication
				// If the authority (ie. node) is not present, this refers to every connected node
				Uri applicationDataUri = (new Uri.Builder()).scheme("wear").path(applicationDataDirectoryPath).build();						
				Log.v(TAG, String.format("sFetchAllDataMap: Calling getDataItems with uri %s", applicationDataUri));
				// FILTER_LITERAL matches only items whose path equals the given path exactly, on
				// any node.
				Wearable.DataApi.getDataItems(googleApiClient, applicationDataUri, DataApi.FILTER_LITERAL).setResultCallback(new DataBufferResultCallback(dataMapFetcher, thisNode));
			}
		};
		getLocalNodeResult.setResultCallback(resultCallback);
	}
	
    @SuppressWarnings("unused")
	public static void sFetchAllDataMapsWithPrefix(final GoogleApiClient googleApiClient, final String applicationDataDirectoryPathPrefix, final FetchDataMapCallback dataMapFetcher)
	{
		// FILTER_PREFIX returns every item whose path starts with the given prefix, across all
		// nodes, and reports each one through the callback.
		PendingResult<NodeApi.GetLocalNodeResult> getLocalNodeResult = Wearable.NodeApi.getLocalNode(googleApiClient);
		ResultCallback<NodeApi.GetLocalNodeResult> resultCallback = new ResultCallback<NodeApi.GetLocalNodeResult>()
		{
			@Override
			public void onResult(@NonNull NodeApi.GetLocalNodeResult getLocalNodeResult)
			{
				if (getLocalNodeResult.getNode() == null) { return; }
				String thisNode = getLocalNodeResult.getNode().getId();
				Log.v(TAG, String.format("Local node ID=%s (%s) ", thisNode, getLocalNodeResult.getNode().getDisplayName()));
				
				// The 'wear://' scheme is required for Android Wear network communication
				// If the authority (ie. node) is not present, this refers to every connected node
				Uri applicationDataUri = (new Uri.Builder()).scheme("wear").path(applicationDataDirectoryPathPrefix).build();						
				Log.v(TAG, String.format("fetchAllDataMapPrefix: Calling getDataItems with uri prefix %s", applicationDataUri));
				Wearable.DataApi.getDataItems(googleApiClient, applicationDataUri, DataApi.FILTER_PREFIX).setResultCallback(new DataBufferResultCallback(dataMapFetcher, thisNode));
			}
		};
		getLocalNodeResult.setResultCallback(resultCallback);
	}

    @SuppressWarnings("unused")
	public static void sFetchDataMapsWithPathOrPrefix(final GoogleApiClient googleApiClient, final String applicationDataDirectoryPathPrefix, final FetchDataMapCallback dataMapFetcher)
	{
		// Issues two independent queries, literal then prefix, with no ordering between their
		// results. An item whose path equals the given one matches both filters, so it can be
		// reported twice.
		PendingResult<NodeApi.GetLocalNodeResult> getLocalNodeResult = Wearable.NodeApi.getLocalNode(googleApiClient);
		ResultCallback<NodeApi.GetLocalNodeResult> resultCallback = new ResultCallback<NodeApi.GetLocalNodeResult>()
		{
            @Override
			public void onResult(@NonNull NodeApi.GetLocalNodeResult getLocalNodeResult)
			{
				if (getLocalNodeResult.getNode() == null) { return; }
				String thisNode = getLocalNodeResult.getNode().getId();
				Log.v(TAG, String.format("Local node ID=%s (%s) ", thisNode, getLocalNodeResult.getNode().getDisplayName()));
				
				// The 'wear://' scheme is required for Android Wear network communication
				// If the authority (ie. node) is not present, this refers to every connected node
				Uri applicationDataUri = (new Uri.Builder()).scheme("wear").path(applicationDataDirectoryPathPrefix).build();						
				Log.v(TAG, String.format("fetchAllDataMapPathOrPrefix: Calling getDataItems with uri path %s", applicationDataUri));
				Wearable.DataApi.getDataItems(googleApiClient, applicationDataUri, DataApi.FILTER_LITERAL).setResultCallback(new DataBufferResultCallback(dataMapFetcher, thisNode));
				Log.v(TAG, String.format("fetchAllDataMapPathOrPrefix: Calling getDataItems with uri prefix %s", applicationDataUri));
				Wearable.DataApi.getDataItems(googleApiClient, applicationDataUri, DataApi.FILTER_PREFIX).setResultCallback(new DataBufferResultCallback(dataMapFetcher, thisNode));
			}
		};
		getLocalNodeResult.setResultCallback(resultCallback);
	}
	
	/**
	 * Runs two deletes across all nodes, one literal and one prefix; they complete independently,
	 * and each logs its own count.
	 */
	public static void deleteDataItems(GoogleApiClient googleApiClient, final String path)
	{
		Uri uri = (new Uri.Builder()).scheme("wear").path(path).build();						
		Wearable.DataApi.deleteDataItems(googleApiClient, uri).setResultCallback(
				new ResultCallback<DataApi.DeleteDataItemsResult>()
				{
					@Override
					public void onResult(@NonNull DataApi.DeleteDataItemsResult deleteDataItemsResult)
					{
						Log.d(TAG, String.format("Deleted %d data items on path %s", deleteDataItemsResult.getNumDeleted(), path));
					}
				});
		Wearable.DataApi.deleteDataItems(googleApiClient, uri, DataApi.FILTER_PREFIX).setResultCallback(
				new ResultCallback<DataApi.DeleteDataItemsResult>()
				{
					@Override
					public void onResult(@NonNull DataApi.DeleteDataItemsResult deleteDataItemsResult)
					{
						Log.d(TAG, String.format("Deleted %d data items on path-prefix %s", deleteDataItemsResult.getNumDeleted(), path));
					}
				});		
	}
			
	public static void putLocalDataMapOnPath(final GoogleApiClient googleApiClient, DataMap newDataMap, final String applicationDataDirectoryPath)
	{
		// PutDataMapRequest.create builds a request with an empty map at this path, so the item is
		// written for the local node.
		PutDataMapRequest newPutDataMapRequest = PutDataMapRequest.create(applicationDataDirectoryPath);
		sPutDataMapRequest(googleApiClient, newDataMap, newPutDataMapRequest);
	}
	
	public static void updateDataItemFromDataMap(GoogleApiClient googleApiClient, DataMap newDataMap, DataMapItem currentDataMapItem)
	{
		// Create a PutDataMapRequest object using the source (DataMapItem) URI as the request URI so the data item stays in the same node.
		PutDataMapRequest putDataMapRequest = PutDataMapRequest.createFromDataMapItem(currentDataMapItem);
		sPutDataMapRequest(googleApiClient, newDataMap, putDataMapRequest);
	}
	
	private static void sPutDataMapRequest(GoogleApiClient googleApiClient, final DataMap newDataMap, final PutDataMapRequest putDataMapRequest)
	{
		// Deliver the data item as soon as possible
		putDataMapRequest.setUrgent();

		// Merge: use the existing data map in the PutDataMapRequest (might have come from currentDataMapItem, might be blank if newly created; then merge with newDataMap
		DataMap existingDataMap = putDataMapRequest.getDataMap();
		// The starting size is captured before putAll, so the log can compare before and after.
		final int startingSize = existingDataMap.size();
		// This is an alias of the request's own map rather than a copy, so putAll on
		// existingDataMap also changes mergedDataMap and the data sent.
		final DataMap mergedDataMap = existingDataMap;
		// A null newDataMap leaves the request's map as it is and still writes it; the log then
		// reports the new size as -1.
		if (newDataMap != null) { existingDataMap.putAll(newDataMap); }

		// Fire-and-forget: the result only reaches the log, and the method has returned long
		// before.
		Wearable.DataApi.putDataItem(googleApiClient, putDataMapRequest.asPutDataRequest()).setResultCallback(
				new ResultCallback<DataApi.DataItemResult>()
				{
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult)
					{						
						Log.v(TAG, String.format("putDataItem (DataItem URI=%s) DataMaps: Starting (size=%d) + New (size=%d) = Resulting (size=%d); result status: %s ",
								putDataMapRequest.getUri().toString(), startingSize, newDataMap == null ? -1 : newDataMap.size(), mergedDataMap.size(), dataItemResult.getStatus()));
					}
				});
	}
	
	//####################################################################################################################
	// Callback interface and utility for fetching a DataMap of DataItems on a node from an Android Wear network
	
	public static interface FetchDataMapCallback
	{
		/**
		 * Called only when a multi-item query succeeded with zero items, with an empty DataMap.
		 */
		public void onDataMapFetched(DataMap aggregateDataMap);
		
		// destinationDataMapItem can be NULL if it does not exist
		public void onDataMapFetchedWithDataMapItem(DataMap aggregateDataMap, DataMapItem destinationDataMapItem, String destinationNodeID, String thisNodeID) ;
	}
	
	
	// Base background task used to process fetched data items off the calling thread
	//
	private static class AsyncDataTask extends AsyncTask<Void, Void, Void>
	{
		AsyncDataTask() {
			super();
		}

		/**
		 * The base task does nothing; the buffer callback subclasses it anonymously to read items
		 * on a background thread.
		 */
		@Override
		protected Void doInBackground(Void... voids) {

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

    /**
     * Turns a multi-item query result into callback calls, one per item, reported with the local
     * node ID.
     */
    private static class DataBufferResultCallback implements ResultCallback<DataItemBuffer>
	{
		private final FetchDataMapCallback mCallback;
		private final String mLocalNode;
		
		public DataBufferResultCallback(FetchDataMapCallback callback, String thisNode)
		{
			mCallback = callback;
			mLocalNode = thisNode;
		}
        @Override
        public void onResult(@NonNull final DataItemBuffer dataItemBuffer)
		{
            // Reading and the callbacks run off the thread that delivered the result, so
            // FetchDataMapCallback implementations run on a background thread here.
            new AsyncDataTask()
            {
                @Override
                protected Void doInBackground(Void... voids) {

                    // On a failed status no callback is invoked at all; the buffer is still
                    // released below.
                    if (dataItemBuffer.getStatus().isSuccess())
                    {
                        // The buffer will only contain DataItems whose path matches the path in the DataMap Uri
                        // (unless wildcards were used)
                        Log.v(TAG, String.format("dataItemBuffer status=Success with %d items", dataItemBuffer.getCount()));
                        // An empty result still produces exactly one callback, so a merge can
                        // create the item.
                        if (dataItemBuffer.getCount() == 0)
                        {
                            mCallback.onDataMapFetched(new DataMap());
                        }
                        else
                        {
                            for (int i = 0; i < dataItemBuffer.getCount(); i++)
                            {
                                DataItem dataItem = dataItemBuffer.get(i);
                                sDataMapFromDataItemCallback(i, dataItem, mCallback, mLocalNode);
                            }
                        }
                    }
                    // Release comes after the loop because items taken from a DataItemBuffer are
                    // only valid until the buffer is released.
                    dataItemBuffer.release();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
	}
	
	/**
	 * Single-item variant; unlike the buffer callback, it calls back on the thread that delivered
	 * the result.
	 */
	private static class DataItemResultCallback implements ResultCallback<DataApi.DataItemResult>
	{
		private final FetchDataMapCallback mCallback;
		private final String mLocalNode;
		
		public DataItemResultCallback(FetchDataMapCallback callback, String thisNode)
		{
			mCallback = callback;
			mLocalNode = thisNode;
		}

        @Override
		public void onResult(@NonNull DataApi.DataItemResult dataItemResult)
		{
			if (dataItemResult.getStatus().isSuccess())
			{
				Log.v(TAG, "DataItemResultCallback.onResult - Success");
				DataItem dataItem = dataItemResult.getDataItem();
				// Index 0 only labels the log line; a successful result with a null item leads to
				// the null-item callback.
				sDataMapFromDataItemCallback(0, dataItem, mCallback, mLocalNode);
			}
			else
			{
				Log.v(TAG, "DataItemResultCallback.onResult - failure");
			}
		}
	}
	
	/**
	 * Gets a DataMap object from a DataItem object.
	 *
	 * @param index
	 * 		Index of the dataItem if being called from within a loop
	 * @param dataItem
	 *          The DataItem object from Wearable.DataApi.getDataItem
	 * @param callback
	 * 			Callback interface to receive the DataMap for the node
	 * @param localNode
	 * 			ID of the local node
	 */	
	private static void sDataMapFromDataItemCallback(int index, DataItem dataItem, FetchDataMapCallback callback, String localNode)
	{
		// The item's URI host is the ID of the node that owns it and is passed on as
		// destinationNodeID.
		if (dataItem != null)
		{
			DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
			DataMap dataMap = dataMapItem.getDataMap();
			Log.v("onResult:", String.format("Item #%d has a dataMap of %d values, from Uri %s (Host %s); Local node is %s",
					index, 
					dataMap.size(), 
					dataItem.getUri().toString(), 
					dataItem.getUri().getHost(),
					localNode
					));
			callback.onDataMapFetchedWithDataMapItem(dataMap, dataMapItem, dataItem.getUri().getHost(), localNode);
		}
		else
		{
			// A missing item is reported as an empty map with a null item and a null origin node,
			// which the merge treats as "create new".
			callback.onDataMapFetchedWithDataMapItem(new DataMap(), null, null, localNode);
		}
	}
	
	/**
	 * Zero is both the fallback from sGetColorForName and a key in the colour-to-name map, where
	 * it maps to "n/a".
	 */
	public static final int INVALID_COLOR = 0; 
	/**
	 * Keys are ARGB ints; where two puts use the same int, the later name wins.
	 */
	private static final HashMap<Integer, String> S_COLOR_TO_NAME_MAP = new HashMap<Integer, String>();
	/**
	 * Keys are lowercase with no spaces and include aliases such as "aqua", "fuchsia", the "grey"
	 * spellings and "lime".
	 */
	private static final HashMap<String, Integer> S_NAME_TO_COLOR_MAP = new HashMap<String, Integer>();
	static
	{
		S_COLOR_TO_NAME_MAP.put(Color.BLACK, "Black");
		S_COLOR_TO_NAME_MAP.put(Color.DKGRAY, "Dark gray");
		S_COLOR_TO_NAME_MAP.put(Color.GRAY, "Gray");
		S_COLOR_TO_NAME_MAP.put(Color.LTGRAY, "Light gray");
		S_COLOR_TO_NAME_MAP.put(Color.WHITE, "White");
		S_COLOR_TO_NAME_MAP.put(Color.RED, "Red");
		S_COLOR_TO_NAME_MAP.put(Color.GREEN, "Green");
		S_COLOR_TO_NAME_MAP.put(Color.BLUE, "Blue");
		S_COLOR_TO_NAME_MAP.put(0xffff7f00, "Orange");
		S_COLOR_TO_NAME_MAP.put(Color.YELLOW, "Yellow");
		S_COLOR_TO_NAME_MAP.put(0xFF00ffff, "Cyan");
		S_COLOR_TO_NAME_MAP.put(0xFFff00ff, "Magenta");
		S_COLOR_TO_NAME_MAP.put(0xFF00ffff, "Cyan");
		S_COLOR_TO_NAME_MAP.put(0xFFff00ff, "Magenta");
		S_COLOR_TO_NAME_MAP.put(0xFF00FF00, "Green"); 
		S_COLOR_TO_NAME_MAP.put(0xFF800000, "Maroon"); 
		S_COLOR_TO_NAME_MAP.put(0xFF000080, "Dark Blue");
		S_COLOR_TO_NAME_MAP.put(0xFF808000, "Olive"); 
		S_COLOR_TO_NAME_MAP.put(0xFF800080, "Purple"); 
		S_COLOR_TO_NAME_MAP.put(0xFFC0C0C0, "Silver"); 
		S_COLOR_TO_NAME_MAP.put(0xFF008080, "Teal");
		S_COLOR_TO_NAME_MAP.put(INVALID_COLOR, "n/a");
		
		S_NAME_TO_COLOR_MAP.put("black", Color.BLACK);
		S_NAME_TO_COLOR_MAP.put("darkgray", Color.DKGRAY);
		S_NAME_TO_COLOR_MAP.put("gray", Color.GRAY);
		S_NAME_TO_COLOR_MAP.put("lightgray", Color.LTGRAY);
		S_NAME_TO_COLOR_MAP.put("white", Color.WHITE);
		S_NAME_TO_COLOR_MAP.put("red", Color.RED);
		S_NAME_TO_COLOR_MAP.put("green", Color.GREEN);
		S_NAME_TO_COLOR_MAP.put("blue", Color.BLUE);
		S_NAME_TO_COLOR_MAP.put("orange", 0xffff7f00);
		S_NAME_TO_COLOR_MAP.put("yellow", Color.YELLOW);
		S_NAME_TO_COLOR_MAP.put("cyan", 0xFF00ffff);
		S_NAME_TO_COLOR_MAP.put("magenta", 0xFFff00ff);
		S_NAME_TO_COLOR_MAP.put("aqua", 0xFF00ffff);
		S_NAME_TO_COLOR_MAP.put("fuchsia", 0xFFff00ff);
		S_NAME_TO_COLOR_MAP.put("darkgrey", Color.DKGRAY);
		S_NAME_TO_COLOR_MAP.put("grey", Color.GRAY);
		S_NAME_TO_COLOR_MAP.put("lightgrey", Color.LTGRAY);
		S_NAME_TO_COLOR_MAP.put("lime", 0xFF00FF00); 
		S_NAME_TO_COLOR_MAP.put("maroon", 0xFF800000); 
		S_NAME_TO_COLOR_MAP.put("navy",  0xFF000080);
		S_NAME_TO_COLOR_MAP.put("olive", 0xFF808000); 
		S_NAME_TO_COLOR_MAP.put("purple", 0xFF800080); 
		S_NAME_TO_COLOR_MAP.put("silver", 0xFFC0C0C0); 
		S_NAME_TO_COLOR_MAP.put("teal", 0xFF008080);
	}
		
	/**
	 * Returns 16 colours in a fixed palette order; every key is present in the map, so unboxing
	 * never meets null.
	 */
	public static int[] sGetColorsAsArray()
	{
		int[] retval = 
			{ 
				S_NAME_TO_COLOR_MAP.get("black"),
				S_NAME_TO_COLOR_MAP.get("darkgray"),
				S_NAME_TO_COLOR_MAP.get("gray"),
				S_NAME_TO_COLOR_MAP.get("lightgray"),
				S_NAME_TO_COLOR_MAP.get("white"),
				S_NAME_TO_COLOR_MAP.get("purple"),
				S_NAME_TO_COLOR_MAP.get("magenta"),
				S_NAME_TO_COLOR_MAP.get("red"),
				S_NAME_TO_COLOR_MAP.get("orange"),
				S_NAME_TO_COLOR_MAP.get("yellow"),
				S_NAME_TO_COLOR_MAP.get("navy"),
				S_NAME_TO_COLOR_MAP.get("blue"),
				S_NAME_TO_COLOR_MAP.get("cyan"),
				S_NAME_TO_COLOR_MAP.get("olive"),
				S_NAME_TO_COLOR_MAP.get("green"), 
				S_NAME_TO_COLOR_MAP.get("teal"),
			};
		return retval;
	}	
	
	/**
	 * Colours not in the map come back as "Invalid", which is different from the "n/a" name stored
	 * for INVALID_COLOR.
	 */
	public static final String sGetNameForColor(int color)
	{
		String retval = S_COLOR_TO_NAME_MAP.get(color);
		if (retval == null) { retval = "Invalid"; }
		return retval;	
	}

	public static final int sGetColorForName(String name)
	{
		// Locale.ROOT keeps the lowercasing independent of the device language. Display names with
		// spaces, such as "Dark gray", lowercase to "dark gray", which has no entry, and a null
		// name throws here.
		Integer retval = S_NAME_TO_COLOR_MAP.get(name.toLowerCase(Locale.ROOT));
		if (retval == null) { retval = INVALID_COLOR; }
		return retval;
	}

	
	/**
	 * Call with 0 to log entry and get a start time back, then pass that value back in to log the
	 * elapsed time. The return value is the exit time, so passing it on again measures from that
	 * exit.
	 */
	public static long logNanoTime(String methodName, long startNanoTime)
	{
		long retval = 0;
		if (startNanoTime <= 0)
		{
			startNanoTime = System.nanoTime();
			Log.d(TAG, String.format("Entering %s at time %d", methodName, startNanoTime));
			retval = startNanoTime;
		}
		else
		{
			long endNanoTime = System.nanoTime();
			// Integer division truncates to whole milliseconds; for example, 234,567,890 ns gives
			// 234 ms, which is logged as 0.2340s.
			long elapsedMillis = (endNanoTime - startNanoTime)/1000000;
			Log.d(TAG, String.format("Exiting %s at time %d; elapsed=%.4fs", methodName, endNanoTime, elapsedMillis / 1000.0F));
			retval = endNanoTime;
		}
		return retval;
	}

}
