/*
 * Sets up the phone side for the phone tests. Before each test it empties the data layer and the
 * Games DB singleton, grants calendar and fine-location permissions, registers a calendar provider
 * holding one calendar, and makes background tasks run in line. Tests then add calendar events and
 * games as the watch writes them, start the RefWatch activity, and read its pages through the view
 * and fragment helpers. The activity controller is the state the helpers share: start() replaces
 * it, page(), query() and showMap() act on the current activity, and stop() destroys it. Each
 * helper that sets work going idles the main looper, so the results are in place when it returns.
 */
package com.quavoza.refwatch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.CalendarQueryFragment;
import com.quavoza.refwatch.FutureGamesFragment;
import com.quavoza.refwatch.PastGamesFragment;
import com.quavoza.refwatch.R;
import com.quavoza.refwatch.RefWatch;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProviderStandIn;

/**
 * The phone's part for the phone tests: calendar provider with one calendar, permissions granted,
 * an empty data layer and Games DB, background tasks run in turn; RefWatch started and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost
{
	/**
	 * Time units in milliseconds, used for event and game times.
	 */
	protected static final long MIN = TimeUnit.MINUTES.toMillis(1);
	protected static final long DAY = TimeUnit.DAYS.toMillis(1);
	protected Application app;
	protected ContentResolver cr;
	protected long calendarID;
	protected ActivityController<RefWatch> controller;
	protected RefWatch activity;

	@Before
	public void host() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// Tasks run on the calling thread, so they have finished by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The DB singleton and the data layer both outlive a single test, so each is cleared
		// first.
		forgetGamesDB();
		// A null client with the root prefix wear:/ and FILTER_PREFIX removes every data item.
		Wearable.DataApi.deleteDataItems(null, Uri.parse("wear:/"), DataApi.FILTER_PREFIX);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Registers the provider under the calendar authority, so cr's calendar and event URIs
		// reach it.
		Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarContract.AUTHORITY);
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Referee");
		calendar.put(Calendars.CALENDAR_TIME_ZONE, "Europe/London");
		// calendarID is the ID of the inserted row, parsed from its URI. event() files every event
		// under it.
		calendarID = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, calendar));
	}

	/**
	 * The Games DB helper is kept for the process; a new activity (as in a new process) needs a
	 * new one.
	 */
	protected static void forgetGamesDB() throws Exception
	{
		// Clearing the static mInstance by reflection makes the next use build a new helper.
		Field helper = Class.forName("com.quavoza.refwatch.GamesDBHelper").getDeclaredField("mInstance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	@After
	public void stop()
	{
		// Pause, stop and destroy take the activity down through its lifecycle. The idle lets work
		// posted along the way finish.
		if (controller != null)
			controller.pause().stop().destroy();
		idle();
	}

	protected RefWatch start()
	{
		// Any earlier activity is destroyed first, so at most one RefWatch exists at a time.
		// setup() brings the new one to resumed, and the idle lets its first loads finish.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(RefWatch.class).setup();
		idle();
		return activity = controller.get();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inserts an event of 90 minutes into the one calendar and returns its row ID.
	 */
	protected long event(String title, long start, String location)
	{
		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, calendarID);
		event.put(Events.TITLE, title);
		event.put(Events.EVENT_LOCATION, location);
		event.put(Events.DTSTART, start);
		event.put(Events.DTEND, start + 90 * MIN);
		return ContentUris.parseId(cr.insert(Events.CONTENT_URI, event));
	}

	/**
	 * A played game as the watch builds it: one period from start to start+45 min with the
	 * given number of locations, and a home goal at start+goalMillis.
	 */
	protected static WatchGame game(String id, long start, int numLocations, long goalMillis)
	{
		// The game ends at start + 50 min, after its 45-minute period. The goal's third argument
		// is goalMillis in whole seconds, so a goalMillis of 600000 gives 600.
		WatchGame game = new WatchGame(id, start, start + 50 * MIN, 0xFFFFFFFF, 0xFF000000, 1, 0, 4601);
		game.addPeriod(new Period(1, start, start + 45 * MIN, 90f, 80f, "", numLocations, 0, 0, 0, 3200, 0, 0, 0));
		game.addEvent(new Event(1, start + goalMillis, goalMillis / 1000, "GOAL_ADD", "HOME", "9", "", "header"));
		return game;
	}

	/**
	 * Writes what the watch writes: the locations of period 1 as one batch, then the game.
	 */
	protected static void watchWrites(WatchGame game, Location... locations)
	{
		// The locations go first, as one batch under the game path plus /1/0, so they are in place
		// before the game item is written at the game path itself. Each write is idled through.
		String path = RefWatchUtil.PATH_FOR_GAMES + "/" + game.getmGameID();
		if (locations.length > 0)
		{
			ArrayList<DataMap> history = new ArrayList<>();
			// Each Location becomes a DataMap through SortedLocationList, and the batch is tagged
			// with the game ID.
			for (Location location : locations)
				history.add(SortedLocationList.sToDataMap(location));
			DataMap batch = new DataMap();
			batch.putString("KEY_GAME_ID", game.getmGameID());
			batch.putDataMapArrayList("KEY_LOCATION_HISTORY", history);
			RefWatchUtil.putLocalDataMapOnPath(null, batch, path + "/1/0");
			idle();
		}
		DataMap item = new DataMap();
		// The game item maps the game ID to the game's own DataMap.
		item.putDataMap(game.getmGameID(), game.buildDataMap());
		RefWatchUtil.putLocalDataMapOnPath(null, item, path);
		idle();
	}

	protected static Location location(long time, double lat, double lon, float speed)
	{
		// Every location gets the provider name "watch" and an accuracy of 5. Only time, position
		// and speed vary.
		Location location = new Location("watch");
		location.setTime(time);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAccuracy(5);
		return location;
	}

	/**
	 * Opens the calendar-query page from the future games' days line, fills its four fields and
	 * closes it; gives the titles of the future games then listed.
	 */
	protected String query(String past, String future, String keywords, String calendar)
	{
		// Clicking the days line opens the query page. After fab_close and the idle, titles()
		// reads the future games as they then stand.
		fragment(FutureGamesFragment.class).getView().findViewById(R.id.number_of_days).performClick();
		idle();
		View page = fragment(CalendarQueryFragment.class).getView();
		((EditText) page.findViewById(R.id.days_in_the_past)).setText(past);
		((EditText) page.findViewById(R.id.days_in_the_future)).setText(future);
		((EditText) page.findViewById(R.id.comma_separated_keywords)).setText(keywords);
		((EditText) page.findViewById(R.id.calendar_query_calendar)).setText(calendar);
		activity.findViewById(R.id.fab_close).performClick();
		idle();
		return titles();
	}

	protected String titles()
	{
		// One title per line, each followed by a newline, in the order getFutureGames gives them.
		// The result is empty when there are no games.
		StringBuilder sb = new StringBuilder();
		for (Game game : activity.getFutureGames())
			sb.append(game.getTitle()).append('\n');
		return sb.toString();
	}

	protected void page(int index)
	{
		// index clicks of fab_next, each idled through, move that many pages on. With 0 the page
		// stays put.
		for (int i = 0; i < index; i++)
		{
			activity.findViewById(R.id.fab_next).performClick();
			idle();
		}
	}

	protected <T extends Fragment> T fragment(Class<T> type)
	{
		// Returns the first fragment of the given type held by the activity's fragment manager, or
		// null if there is none.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			if (type.isInstance(fragment))
				return type.cast(fragment);
		}
		return null;
	}

	/**
	 * The text of the shown text views under view, one per line.
	 */
	protected static String text(View view)
	{
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE hides its whole subtree. The walk is depth first in child
		// order, so the lines come out in layout order.
		if (view.getVisibility() == View.VISIBLE)
		{
			if (view instanceof TextView)
				sb.append(((TextView) view).getText()).append('\n');
			if (view instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					sb.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * Opens the past games page and taps the map link of the first game's first period; gives
	 * what the map holds, or null with no map.
	 */
	protected String showMap() throws Exception
	{
		// A new activity is started so that the past games are loaded from what the test has
		// written. Page 1 is expected to be the past games page.
		start();
		page(1);
		ExpandableListView list = fragment(PastGamesFragment.class).getView().findViewById(R.id.games_listview);
		// The view for group 0 is built straight from the adapter rather than taken from the
		// list's laid-out children, so the link is found even before the list lays itself out.
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		withText(group, "Tap for map").performClick();
		idle();
		return map();
	}

	protected String map() throws Exception
	{
		// Looks up the fragment now in the main_content container. If no fragment is there, there
		// is no map.
		SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		if (map == null)
			return null;
		// mMap is private to SupportMapFragment and is read by reflection. Its string form is what
		// the tests compare.
		Field held = SupportMapFragment.class.getDeclaredField("mMap");
		held.setAccessible(true);
		return held.get(map).toString();
	}

	protected static <T extends View> T first(View view, Class<T> type)
	{
		// Depth-first search starting at view itself. The first match in child order wins, and
		// null means none.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected static View withText(View view, String wanted)
	{
		// Matches only the exact full text, with no trimming or case folding.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(wanted))
			return view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = withText(((ViewGroup) view).getChildAt(i), wanted);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
