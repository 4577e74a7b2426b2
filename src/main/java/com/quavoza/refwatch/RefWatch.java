package com.quavoza.refwatch;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The phone companion. Next and previous page through the settings and games pages; close shuts
 * the calendar-query page or the map. It keeps the settings (saved preferences, each change
 * written to the data layer), reads games from the calendar and the Games DB, stores the games
 * the watch writes to the data layer, and makes or removes travel alerts in the calendar.
 */
public class RefWatch extends FragmentActivity implements RefWatchFragInterface,
		GoogleApiClient.ConnectionCallbacks, DataApi.DataListener
{
	private static final String[] PERMISSIONS = { Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION };
	private final ArrayList<Game> mGames = new ArrayList<>();
	private final ArrayList<Game> mPastGames = new ArrayList<>();
	private final ArrayList<Game> mFutureGames = new ArrayList<>();
	// Games whose address was asked for, so each list redraw does not ask again
	private final HashSet<String> mGeocoding = new HashSet<>();
	private RefWatchSettings mSettings;
	private GamesDBHelper mGamesDB;
	private GoogleApiClient mClient;
	private GoogleApiClient mFitnessClient;
	private String mConnectionStatus = "";
	// Settings changed in this turn of the UI, written to the data layer together after it
	private DataMap mUnsentSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refwatch);

		mSettings = new RefWatchSettings(getResources());
		mSettings.loadSavedSettings(getPreferences(MODE_PRIVATE));
		mGamesDB = GamesDBHelper.getInstance(this);
		mGamesDB.openGamesDB();

		final String[] names = getResources().getStringArray(R.array.page_names);
		final ViewPager pager = (ViewPager) findViewById(R.id.past_games);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int i)
			{
				switch (i)
				{
					case 0: return FutureGamesFragment.newInstance(names[i]);
					case 1: return PastGamesFragment.newInstance(names[i]);
					case 2: return PeriodLengthFragment.newInstance(names[i]);
					case 3: return NumberOfPeriodsFragment.newInstance(names[i]);
					case 4: return IntervalLengthFragment.newInstance(names[i]);
					case 5: return HomeTeamColorFragment.newInstance(names[i]);
					case 6: return AwayTeamColorFragment.newInstance(names[i]);
					case 7: return PreferencesFragment.newInstance(names[i]);
					default: return AlertsFragment.newInstance(names[i]);
				}
			}

			@Override
			public int getCount()
			{
				return names.length;
			}
		});
		findViewById(R.id.fab_next).setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
		findViewById(R.id.fab_prev).setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
		final FragmentManager fm = getSupportFragmentManager();
		findViewById(R.id.fab_close).setOnClickListener(v -> fm.popBackStack());
		// With the opened page or map gone, the paging buttons come back
		fm.addOnBackStackChangedListener(() ->
		{
			if (fm.getBackStackEntryCount() == 0)
			{
				setFabNextVisibility(View.VISIBLE);
				setFabPrevVisibility(View.VISIBLE);
				setFabCloseVisibility(View.GONE);
				setFabColorsVisibility(View.GONE);
			}
		});

		mClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();
		mClient.connect();
		mFitnessClient = new GoogleApiClient.Builder(this).addApi(Fitness.HISTORY_API).build();
		mFitnessClient.connect();

		for (String permission : PERMISSIONS)
		{
			if (!granted(permission))
			{
				ActivityCompat.requestPermissions(this, PERMISSIONS, RefWatchSettings.REQUEST_CODE_READ_CALENDAR);
				break;
			}
		}
		RWFIupdateGamesFromCalendar();
		RWFIupdateGamesFromGamesDBAsync(null);
	}

	@Override
	protected void onDestroy()
	{
		Wearable.DataApi.removeListener(mClient, this);
		mClient.disconnect();
		mFitnessClient.disconnect();
		mGamesDB.closeGamesDB();
		super.onDestroy();
	}

	/**
	 * A games page is told of the games once its view exists.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		if (fragment instanceof FutureGamesFragment || fragment instanceof PastGamesFragment)
			new Handler(Looper.getMainLooper()).post(this::splitGames);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RWFIupdateGamesFromCalendar();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		mConnectionStatus = getString(R.string.connected);
		Wearable.DataApi.addListener(mClient, this);
		// Settings and games already in the data layer, as a change to them would bring them
		RefWatchUtil.sFetchAllDataMap(mClient, RefWatchUtil.PATH_FOR_SETTINGS, fetcher(true));
		RefWatchUtil.sFetchAllDataMapsWithPrefix(mClient, RefWatchUtil.PATH_FOR_GAMES + "/", fetcher(false));
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		mConnectionStatus = "";
	}

	private RefWatchUtil.FetchDataMapCallback fetcher(final boolean settings)
	{
		return new RefWatchUtil.FetchDataMapCallback()
		{
			@Override
			public void onDataMapFetched(DataMap dataMap)
			{
				if (settings)
					runOnUiThread(() -> applySettings(dataMap));
				else
					storeGame(dataMap);
			}

			@Override
			public void onDataMapFetchedWithDataMapItem(DataMap dataMap, DataMapItem item, String node, String thisNode)
			{
				onDataMapFetched(dataMap);
			}
		};
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents)
	{
		for (DataEvent event : dataEvents)
		{
			if (event.getType() != DataEvent.TYPE_CHANGED)
				continue;
			String path = event.getDataItem().getUri().getPath();
			DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
			if (path.equals(RefWatchUtil.PATH_FOR_SETTINGS))
				applySettings(dataMap);
			else if (path.startsWith(RefWatchUtil.PATH_FOR_GAMES + "/"))
				storeGame(dataMap);
		}
	}

	/**
	 * Takes the known int and string settings from a settings data map (the card codes stay) and
	 * shows each changed one on the open pages; a changed calendar query or travel-alert setting
	 * has the calendar read again.
	 */
	private void applySettings(DataMap dataMap)
	{
		boolean readCalendar = false;
		for (String key : dataMap.keySet())
		{
			if (!mSettings.getSettingsDataMap().containsKey(key) || key.endsWith("_CODE"))
				continue;
			if (RefWatchSettings.isStringKey(key)
					? mSettings.didUpdateLocalSettingFromKeyValue(key, dataMap.getString(key))
					: mSettings.didUpdateLocalSettingFromKeyValue(key, dataMap.getInt(key)))
			{
				showSetting(key);
				readCalendar |= RefWatchSettings.didUpdateGameQueryParameter(key) || key.equals(RefWatchSettings.KEY_TRAVEL_ALERTS);
			}
		}
		if (readCalendar)
			RWFIupdateGamesFromCalendar();
	}

	/**
	 * Shows a setting on the open pages: a page of one setting takes the value when the setting
	 * is its own, the other pages pick their keys themselves.
	 */
	private void showSetting(String key)
	{
		DataMap settings = mSettings.getSettingsDataMap();
		for (Fragment fragment : getSupportFragmentManager().getFragments())
		{
			if (!(fragment instanceof RefWatchFragment))
				continue;
			RefWatchFragment page = (RefWatchFragment) fragment;
			String pageKey = page instanceof NumberOfPeriodsFragment ? RefWatchSettings.KEY_NUMBER_OF_PERIODS
					: page instanceof AwayTeamColorFragment ? RefWatchSettings.KEY_AWAY_TEAM_COLOR
					: page instanceof PreferencesFragment ? RefWatchSettings.KEY_COUNT_UP_OR_DOWN : null;
			if (RefWatchSettings.isStringKey(key))
				page.updateOnlyUIFromValue(key, settings.getString(key));
			else if (pageKey == null)
				page.updateOnlyUIFromValue(key, settings.getInt(key));
			else if (pageKey.equals(key))
				page.updateOnlyUIFromValue(settings.getInt(key));
		}
	}

	/**
	 * A game item ({gameID: game}) replaces the stored game; a location batch adds its locations.
	 */
	private void storeGame(DataMap dataMap)
	{
		if (dataMap.containsKey(RefWatchSettings.KEY_LOCATION_HISTORY))
		{
			mGamesDB.insertLocationsAsync(dataMap.getDataMapArrayList(RefWatchSettings.KEY_LOCATION_HISTORY),
					dataMap.getString(RefWatchSettings.KEY_GAME_ID));
		}
		else if (!dataMap.containsKey(RefWatchSettings.KEY_GAMES_INDEX))
		{
			Game game = Game.unbundleGameFromGameDataMap(dataMap);
			if (game != null)
				mGamesDB.deleteAndInsertAsync(game);
		}
	}

	private boolean granted(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	void setFabNextVisibility(int visibility)
	{
		findViewById(R.id.fab_next).setVisibility(visibility);
	}

	void setFabPrevVisibility(int visibility)
	{
		findViewById(R.id.fab_prev).setVisibility(visibility);
	}

	void setFabCloseVisibility(int visibility)
	{
		findViewById(R.id.fab_close).setVisibility(visibility);
	}

	void setFabColorsVisibility(int visibility)
	{
		findViewById(R.id.fab_colors).setVisibility(visibility);
	}

	@Override
	public void updateSingleSettingFromUI(String configKey, String s)
	{
		if (mSettings.didUpdateLocalSettingFromKeyValue(configKey, s))
		{
			settingChanged(configKey);
			mUnsentSettings.putString(configKey, s);
		}
	}

	@Override
	public void updateSingleSettingFromUI(String configKey, int newValue)
	{
		if (mSettings.didUpdateLocalSettingFromKeyValue(configKey, newValue))
		{
			settingChanged(configKey);
			mUnsentSettings.putInt(configKey, newValue);
			if (configKey.equals(RefWatchSettings.KEY_TRAVEL_ALERTS) && newValue == 1)
				RWFIupdateGamesFromCalendar();
		}
	}

	/**
	 * Saves the settings and shows the changed one on the open pages. The settings changed in one
	 * go (the calendar-query page writes four) are merged into the data layer as one: merges of
	 * their own would each start from the same old item, and only the last would stay.
	 */
	private void settingChanged(String configKey)
	{
		mSettings.putSavedSettings(getPreferences(MODE_PRIVATE));
		showSetting(configKey);
		if (mUnsentSettings == null)
		{
			mUnsentSettings = new DataMap();
			new Handler(Looper.getMainLooper()).post(() ->
			{
				RefWatchUtil.mergeSettingsDataMapToDataItem(mClient, configKey, mUnsentSettings);
				mUnsentSettings = null;
			});
		}
	}

	@Override public int getIncludeAddedTime() { return mSettings.getIncludeAddedTime(); }
	@Override public int getNotificationDays() { return mSettings.getNotificationDays(); }
	@Override public String getCalendarQueryCalendar() { return mSettings.getCalendarQueryCalendar(); }
	@Override public int getCalendarQueryPastDays() { return mSettings.getCalendarQueryPastDays(); }
	@Override public int getCalendarQueryFutureDays() { return mSettings.getCalendarQueryFutureDays(); }
	@Override public String getCalendarQueryKeywords() { return mSettings.getCalendarQueryKeywords(); }
	@Override public int getHomeTeamColor() { return mSettings.getHomeTeamColor(); }
	@Override public int getAwayTeamColor() { return mSettings.getAwayTeamColor(); }
	@Override public int getAutoAlertMinutes() { return mSettings.getTravelAlertMinutes(); }
	@Override public int getAutoTravelAlerts() { return mSettings.getTravelAlerts(); }
	@Override public String getTimerStyle() { return mSettings.getTimerStyle(); }
	@Override public int getNumberOfPeriods() { return mSettings.getNumberOfPeriods(); }
	@Override public int getCountUpOrDown() { return mSettings.getCountUpOrDown(); }
	@Override public int getIntervalLength() { return mSettings.getIntervalLength(); }
	@Override public int getRegulationPeriodLengthSecs() { return mSettings.getRegulationPeriodLengthSecs(); }
	@Override public int getPlayExtraTime() { return mSettings.getPlayExtraTime(); }
	@Override public int getExtraTimeLength() { return mSettings.getExtraTimeLengthMins(); }
	@Override public ArrayList<Game> getFutureGames() { return mFutureGames; }
	@Override public ArrayList<Game> getPastGames() { return mPastGames; }
	@Override public GoogleApiClient getFitnessClient() { return mFitnessClient; }
	@Override public String getConnectionStatus() { return mConnectionStatus; }

	@Override
	public boolean checkAccessFineLocation()
	{
		return granted(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Reads the stored watch games again, replaces the watch games in the list with them and
	 * splits the list into past and future games. Returns the number of games before the reload.
	 */
	@Override
	public int RWFIupdateGamesFromGamesDBAsync(Game game)
	{
		new AsyncDBTask()
		{
			private final ArrayList<Game> mRead = new ArrayList<>();

			@Override
			protected Void doInBackground(Void... params)
			{
				Cursor cursor = mGamesDB.getGamesDB().query(GamesContract.Games.TABLE_NAME,
						GamesContract.Games.PROJECTION, null, null, null, null, null);
				while (cursor.moveToNext())
					mRead.add(mGamesDB.buildGameFromDB(cursor));
				cursor.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				for (Iterator<Game> it = mGames.iterator(); it.hasNext(); )
				{
					if (it.next() instanceof WatchGame)
						it.remove();
				}
				for (Game read : mRead)
					Game.addOrUpdateGame(mGames, read);
				splitGames();
			}
		}.execute();
		return mGames.size();
	}

	/**
	 * Replaces the calendar games with the events that match the calendar query (travel alerts
	 * left out), then makes the travel alerts when they are switched on.
	 */
	@Override
	public void RWFIupdateGamesFromCalendar()
	{
		CalendarGame.removeCalendarGames(mGames);
		if (granted(Manifest.permission.READ_CALENDAR))
		{
			long day = TimeUnit.DAYS.toMillis(1);
			// The built-in tag or a keyword in the title, the start within the days asked for and,
			// when one is named, the calendar
			ArrayList<String> args = new ArrayList<>();
			StringBuilder where = new StringBuilder("((" + Events.TITLE + " LIKE ?");
			args.add("%" + RefWatchSettings.builtInKeyword + "%");
			for (String keyword : getCalendarQueryKeywords().split(","))
			{
				if (!keyword.trim().isEmpty())
				{
					where.append(" OR " + Events.TITLE + " LIKE ?");
					args.add("%" + keyword.trim() + "%");
				}
			}
			where.append(") AND " + RefWatchSettings.betweenDatesClause + " AND " + RefWatchSettings.excludeTravelAlertsWhereClause);
			args.add(Long.toString(getCalendarQueryPastDays() * day));
			args.add(Long.toString(getCalendarQueryFutureDays() * day));
			if (!getCalendarQueryCalendar().isEmpty())
			{
				where.append(" AND (" + Events.CALENDAR_DISPLAY_NAME + " = ?)");
				args.add(getCalendarQueryCalendar());
			}
			where.append(")");
			Cursor c = getContentResolver().query(RefWatchSettings.uriEvents, RefWatchSettings.EVENT_PROJECTION,
					where.toString(), args.toArray(new String[0]), RefWatchSettings.orderByEvents);
			while (c != null && c.moveToNext())
			{
				long eventID = c.getLong(RefWatchSettings.EVENTS_PROJECTION_ID_INDEX);
				Game.addOrUpdateGame(mGames, CalendarGame.buildGameFromCalendar(eventID,
						c.getLong(RefWatchSettings.EVENTS_PROJECTION_DTSTART_INDEX),
						c.getLong(RefWatchSettings.EVENTS_PROJECTION_DTEND_INDEX),
						c.getString(RefWatchSettings.EVENTS_PROJECTION_LOCATION_INDEX),
						c.getString(RefWatchSettings.EVENTS_PROJECTION_TITLE_INDEX),
						c.getString(RefWatchSettings.EVENTS_PROJECTION_DESCRIPTION_INDEX),
						c.getLong(RefWatchSettings.EVENTS_PROJECTION_CALENDAR_ID_INDEX),
						c.getString(RefWatchSettings.EVENTS_PROJECTION_TIMEZONE_INDEX),
						getReminderMinutes(eventID)));
			}
			if (c != null)
				c.close();
			if (getAutoTravelAlerts() == 1 && granted(Manifest.permission.WRITE_CALENDAR))
				makeTravelAlerts();
		}
		splitGames();
	}

	/**
	 * The event's first reminder is the time to arrive before the game; -1 with none.
	 */
	private int getReminderMinutes(long eventID)
	{
		int minutes = RefWatchSettings.INVALID_REMINDER_MINUTES;
		Cursor c = getContentResolver().query(RefWatchSettings.uriReminders, RefWatchSettings.REMINDER_PROJECTION,
				RefWatchSettings.whereClauseReminders, new String[] { Long.toString(eventID) }, RefWatchSettings.orderByMinutes);
		if (c != null && c.moveToFirst())
			minutes = c.getInt(RefWatchSettings.REMINDERS_PROJECTION_MINUTES_INDEX);
		if (c != null)
			c.close();
		return minutes;
	}

	/**
	 * Each calendar game whose alert time is still ahead gets one alert event (#norefwatch,
	 * description ending in the game's event ID) with a reminder, unless it has one already.
	 */
	private void makeTravelAlerts()
	{
		ContentResolver cr = getContentResolver();
		long now = System.currentTimeMillis();
		for (Game game : mGames)
		{
			long alertStart = game.getScheduledStartMillis() - TimeUnit.MINUTES.toMillis(getAutoAlertMinutes());
			if (!(game instanceof CalendarGame) || alertStart <= now)
				continue;
			CalendarGame calendarGame = (CalendarGame) game;
			long alertID = -1;
			Cursor c = cr.query(RefWatchSettings.uriEvents, new String[] { Events._ID },
					RefWatchSettings.allFutureTravelAlertsWhereClause
							+ String.format(RefWatchSettings.whereClauseTravelAlertBySourceEventID, game.getEventID()),
					new String[] { Long.toString(now) }, null);
			if (c != null && c.moveToFirst())
				alertID = c.getLong(0);
			if (c != null)
				c.close();
			if (alertID < 0)
			{
				ContentValues values = new ContentValues();
				values.put(Events.CALENDAR_ID, calendarGame.getCalendarID());
				values.put(Events.TITLE, getString(R.string.travel_alert_title, game.getTitle(), RefWatchSettings.EXCLUSION_KEYWORD));
				values.put(Events.DESCRIPTION, getString(R.string.travel_alert_description, game.getEventID()));
				values.put(Events.EVENT_LOCATION, game.getLocation());
				values.put(Events.DTSTART, alertStart);
				values.put(Events.DTEND, alertStart + RefWatchSettings.TRAVEL_ALERT_DURATION_MILLIS);
				values.put(Events.EVENT_TIMEZONE, calendarGame.getTimezone() != null ? calendarGame.getTimezone() : TimeZone.getDefault().getID());
				values.put(Events.HAS_ALARM, 1);
				alertID = ContentUris.parseId(cr.insert(RefWatchSettings.uriEvents, values));
				ContentValues reminder = new ContentValues();
				reminder.put(Reminders.EVENT_ID, alertID);
				reminder.put(Reminders.MINUTES, RefWatchSettings.LEAVE_BY_PRE_ALARM_MIN);
				reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				cr.insert(RefWatchSettings.uriReminders, reminder);
			}
			calendarGame.setAutoAlertEventID(alertID);
		}
	}

	@Override
	public void RWFIdeleteAllTravelAlerts()
	{
		if (granted(Manifest.permission.WRITE_CALENDAR))
			getContentResolver().delete(RefWatchSettings.uriEvents, RefWatchSettings.allTravelAlertsWhereClause, null);
		for (Game game : mGames)
		{
			if (game instanceof CalendarGame)
				((CalendarGame) game).setAutoAlertEventID(-1);
		}
	}

	private void splitGames()
	{
		Game.updatePastAndFutureGames(mGames, System.currentTimeMillis(), mPastGames, mFutureGames);
		for (Fragment fragment : getSupportFragmentManager().getFragments())
		{
			if (fragment instanceof FutureGamesFragment)
				((FutureGamesFragment) fragment).refreshUI();
			else if (fragment instanceof PastGamesFragment)
				((PastGamesFragment) fragment).refreshUI();
		}
	}

	@Override
	public void showCalendarQueriesFragment()
	{
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_content, CalendarQueryFragment.newInstance(getString(R.string.calendar_query)))
				.addToBackStack(null).commit();
	}

	/**
	 * Asks once per game, and only for a game with a stored location.
	 */
	@Override
	public void startReverseGeoCoding(Game game)
	{
		Location location = game.getLocationAtGameTime();
		if (location != null && mGeocoding.add(game.getmGameID()))
			sendReverseGeocodingRequest(location, game);
	}

	/**
	 * The address found becomes the game's location (also in the Games DB); a failure shows the
	 * service's message.
	 */
	@Override
	public void sendReverseGeocodingRequest(Location loc, final Game game)
	{
		Intent intent = new Intent(this, FetchAddressIntentService.class);
		intent.putExtra(RefWatchSettings.GEO_LOCATION_DATA_EXTRA, loc);
		intent.putExtra(RefWatchSettings.GEO_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper()))
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				String message = resultData.getString(RefWatchSettings.GEO_RESULT_DATA_KEY);
				if (resultCode == RefWatchSettings.GEO_SUCCESS_RESULT)
				{
					game.setLocation(message);
					mGamesDB.updateGameTimeLocation(game.getmGameID(), message);
					splitGames();
				}
				else
				{
					Toast.makeText(RefWatch.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
		startService(intent);
	}

	/**
	 * Hands the report to an e-mail app; false when there is none.
	 */
	@Override
	public boolean sendGameReport(String addr, String reportTxt)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.game_report_for) + addr)
				.putExtra(Intent.EXTRA_TEXT, reportTxt);
		try
		{
			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
