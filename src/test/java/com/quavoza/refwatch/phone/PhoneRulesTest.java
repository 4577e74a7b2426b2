/*
 * Checks the rules underneath the phone's jobs, each against seeded data from inherited helpers.
 * Calendar clauses are run straight against the calendar provider. The past and future split is
 * read from the activity's game lists, and DB upgrades are checked by opening Games.db directly.
 * Private adapter members are reached by reflection to test speed interpolation and view reuse.
 */
package com.quavoza.refwatch.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quavoza.refwatch.PastGamesFragment;
import com.quavoza.refwatch.R;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.WatchGame;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The rules the phone's jobs rest on: the given calendar where-clauses, the past and future
 * split, the Games DB upgrade, and the speeds and positions of the period map.
 */
public class PhoneRulesTest extends PhoneHost
{
	/**
	 * Lists the titles of calendar events matching a where-clause and its arguments, earliest
	 * start first, each followed by ';'. No match gives "".
	 */
	private String titles(String where, String... args)
	{
		StringBuilder sb = new StringBuilder();
		Cursor c = cr.query(Events.CONTENT_URI, new String[] { Events.TITLE }, where, args, Events.DTSTART + " ASC");
		while (c.moveToNext())
			sb.append(c.getString(0)).append(';');
		c.close();
		return sb.toString();
	}

	@Test
	public void givenCalendarWhereClausesOnTheCalendarProvider()
	{
		long now = System.currentTimeMillis();
		// The seeds are a tagged game, an upper-case keyword two hours back, a keyword game three
		// days out, an event without a keyword, and two travel alerts, one future and one past.
		event("#refwatch friendly", now + 120 * MIN, "");
		event("u9 REFEREE", now - 120 * MIN, "");
		event("Referee: too far", now + 3 * DAY, "");
		event("Dentist", now + 120 * MIN, "");
		event("Leave for Referee #norefwatch", now + 60 * MIN, "");
		// The past alert's description is set so that it names event 12 as its source.
		ContentValues past = new ContentValues();
		past.put(Events.DESCRIPTION, "Travel alert for event 12");
		cr.update(Events.CONTENT_URI, past, Events._ID + " = ?",
				new String[] { Long.toString(event("Leave for cup #norefwatch", now - 60 * MIN, "")) });
		String day = Long.toString(DAY);
		String nowArg = Long.toString(now);

		// With one day on each side, the events clause keeps both keyword games inside the window,
		// earliest first, and the exclusion drops the travel alert. "too far" lies three days out.
		assertEquals("u9 REFEREE;#refwatch friendly;", titles(RefWatchSettings.whereClauseEvents + " AND "
				+ RefWatchSettings.excludeTravelAlertsWhereClause, day, day));
		// Without the exclusion, the future travel alert passes as well, since its title holds
		// "Referee".
		assertEquals("u9 REFEREE;Leave for Referee #norefwatch;#refwatch friendly;",
				titles(RefWatchSettings.keywordClause + " AND " + RefWatchSettings.betweenDatesClause, day, day));
		// Split by now: the alert 60 minutes ahead is future, and the one 60 minutes back is past.
		assertEquals("Leave for Referee #norefwatch;", titles(RefWatchSettings.allFutureTravelAlertsWhereClause, nowArg));
		assertEquals("Leave for cup #norefwatch;", titles(RefWatchSettings.allPastTravelAlertsWhereClause, nowArg));
		// The source-id clause matches the alert whose description names event 12, and finds
		// nothing for 13.
		assertEquals("Leave for cup #norefwatch;", titles(RefWatchSettings.allPastTravelAlertsWhereClause
				+ String.format(RefWatchSettings.whereClauseTravelAlertBySourceEventID, 12), nowArg));
		assertEquals("", titles(RefWatchSettings.allPastTravelAlertsWhereClause
				+ String.format(RefWatchSettings.whereClauseTravelAlertBySourceEventID, 13), nowArg));
	}

	/**
	 * Custom keywords replace the default ones. They match in any case, allow spaces and empty
	 * entries, and may hold an apostrophe. The #refwatch tag still picks its event, and a calendar
	 * name limits games to that calendar.
	 */
	@Test
	public void keywordsChooseTheGamesWithTheTagAndANamedCalendarLimitsThem()
	{
		long now = System.currentTimeMillis();
		event("U12 #refwatch", now + DAY, "");
		event("Match: U14", now + DAY + MIN, "");
		event("O'Neill cup", now + DAY + 2 * MIN, "");
		event("Referee: friendly", now + DAY + 3 * MIN, "");
		ContentValues family = new ContentValues();
		family.put(Calendars.CALENDAR_DISPLAY_NAME, "Family");
		// calendarID is switched to a new calendar named "Family", so the next event goes there.
		calendarID = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, family));
		event("match: kids", now + DAY + 4 * MIN, "");
		start();
		// The arguments are days back, days ahead, keywords and calendar name. " Match,,O'Neill "
		// still matches "match: kids" in the Family calendar, while "Referee: friendly" has no
		// listed keyword.
		assertEquals("U12 #refwatch\nMatch: U14\nO'Neill cup\nmatch: kids\n", query("30", "14", " Match,,O'Neill ", ""));
		// Naming "Referee" as the calendar leaves out the Family calendar's event.
		assertEquals("U12 #refwatch\nMatch: U14\nO'Neill cup\n", query("30", "14", "Match,O'Neill", "Referee"));
	}

	/**
	 * Joins each game's title and home score, each entry ended by ';'.
	 */
	private static String titles(ArrayList<Game> games)
	{
		StringBuilder sb = new StringBuilder();
		for (Game game : games)
			sb.append(game.getTitle()).append(game.getHomeTeamScore()).append(';');
		return sb.toString();
	}

	/**
	 * Watch games are joined to the calendar game that starts near them. Calendar games without a
	 * watch game show a score of -1.
	 */
	@Test
	public void pastAndFutureSplitLinksWatchGamesToTheirCalendarGames()
	{
		long now = System.currentTimeMillis();
		event("Referee: played", now - 120 * MIN, "");
		event("Referee: yesterday", now - DAY, "");
		event("Referee: later", now + 60 * MIN, "");
		// "played" starts 5 minutes after "Referee: played", so they are joined and the score 1
		// shows. "unplanned", three days back, has no event and is listed with an empty title.
		watchWrites(game("played", now - 115 * MIN, 0, 60_000));
		watchWrites(game("unplanned", now - 3 * DAY, 0, 60_000));
		start();
		assertEquals("Referee: played1;Referee: yesterday-1;1;", titles(activity.getPastGames()));
		// Only the event ahead of now is future, and it has no watch game yet.
		assertEquals("Referee: later-1;", titles(activity.getFutureGames()));
	}

	@Test
	public void gamesDBUpgradeRebuildsTheLocationsIndexAndKeepsTheRows() throws Exception
	{
		long start = System.currentTimeMillis() - DAY;
		watchWrites(game("kept", start, 2, 60_000), location(start, 51.5, -0.1, 1f), location(start + MIN, 51.6, -0.1, 1f));
		start();
		// The activity is destroyed so that Games.db is closed before its version is lowered. The
		// next open then upgrades it from 460202 to 460203.
		controller.pause().stop().destroy();
		controller = null;
		String path = app.getDatabasePath("Games.db").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(460202);
		db.close();

		forgetGamesDB();
		start();
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(460203, db.getVersion());
		// One query counts the location rows, the game rows, and the LOCATIONS_TIME_MILLIS entry
		// in sqlite_master. "2 1 1" means both locations and the game survived and the index
		// exists.
		Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM LOCATIONS), (SELECT COUNT(*) FROM GAMES), "
				+ "(SELECT COUNT(*) FROM sqlite_master WHERE name = 'LOCATIONS_TIME_MILLIS')", null);
		c.moveToFirst();
		assertEquals("2 1 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.close();
		db.close();
		assertEquals(1, activity.getPastGames().size());
	}

	/**
	 * A Games.db at version 460201, with older tables, is replaced by the current schema when the
	 * app opens it.
	 */
	@Test
	public void gamesDBFromBeforeTheLastSchemaIsRebuilt() throws Exception
	{
		java.io.File file = app.getDatabasePath("Games.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// GAMES here has no LOCATION column, so the later query on LOCATION only succeeds on a
		// rebuilt table.
		db.execSQL("CREATE TABLE GAMES (_id TEXT PRIMARY KEY, TITLE TEXT)");
		db.execSQL("CREATE TABLE LOCATIONS (GAME_ID TEXT, TIME_MILLIS INTEGER)");
		db.setVersion(460201);
		db.close();
		watchWrites(game("new", System.currentTimeMillis() - DAY, 2, 60_000));
		start();
		assertEquals(1, activity.getPastGames().size());
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// One row has a non-null LOCATION: the watch game stored after the rebuild.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM GAMES WHERE LOCATION IS NOT NULL", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void mapColoursSegmentsBySpeedAndPutsMarkersAtInterpolatedPositions() throws Exception
	{
		long s = System.currentTimeMillis() - DAY;
		// Accuracy 500 makes this sample one the map leaves out.
		android.location.Location inaccurate = location(s + 150_000, 52.0, -0.1, 0f);
		inaccurate.setAccuracy(500);
		WatchGame game = game("speeds", s, 7, 90_000);
		game.addEvent(new Event(1, s + 181_500, 181, "YELLOW_CARD", "AWAY", "4", "C1", ""));
		watchWrites(game, location(s, 51.5, -0.1, 0f), location(s + 60_000, 51.501, -0.1, 0f),
				location(s + 120_000, 51.5015, -0.1, 0f), inaccurate, location(s + 180_000, 51.6, -0.1, 0f),
				location(s + 180_500, 40.0, -0.1, 0f), location(s + 181_500, 51.60003, -0.1, 0f));
		String map = showMap();
		// Both recorded speeds 0: distance over time; 111 m in 60 s runs, 56 m walks, 11 km sprints,
		// 3.3 m in 1.5 s runs; the inaccurate point and the one after a jump of 1300 km in 0.5 s are
		// left out
		assertTrue(map, map.contains("polylines=[Polyline{[lat/lng: (51.5,-0.1), lat/lng: (51.501,-0.1)], width=5.0, color=#ffffff00}, "
				+ "Polyline{[lat/lng: (51.501,-0.1), lat/lng: (51.5015,-0.1)], width=5.0, color=#ff00ff00}, "
				+ "Polyline{[lat/lng: (51.5015,-0.1), lat/lng: (51.6,-0.1)], width=5.0, color=#ffff0000}, "
				+ "Polyline{[lat/lng: (51.6,-0.1), lat/lng: (51.60003,-0.1)], width=5.0, color=#ffffff00}]"));
		// The marker at 51.50125 lies halfway between 51.501 at 60 s and 51.5015 at 120 s, which
		// is at 90 s.
		assertTrue(map, map.contains(" at lat/lng: (51.50125,-0.1)"));
		// The card at the last sample's time is put at that sample
		assertTrue(map, map.contains(" at lat/lng: (51.60003,-0.1)"));
	}

	/**
	 * A group view built for one game and then reused for another must not keep showing the first
	 * game's periods.
	 */
	@Test
	public void reusedGameViewDisplaysOnlyThePeriodsOfItsNewGame() throws Exception
	{
		long start = System.currentTimeMillis() - DAY;
		WatchGame two = game("two", start, 0, 60_000);
		Period second = new Period(2, start + 60 * MIN, start + 105 * MIN, 80f, 70f, "", 0, 0, 0, 0, 3000, 0, 0, 0);
		two.addPeriod(second);
		watchWrites(two);
		watchWrites(game("one", start - DAY, 0, 60_000));
		start();
		page(1);
		ExpandableListView list = fragment(PastGamesFragment.class).getView().findViewById(R.id.games_listview);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The group order is not assumed: twoAt is the position of game "two", and the other
		// position holds "one".
		int twoAt = ((Game) adapter.getGroup(0)).getmGameID().equals("two") ? 0 : 1;
		// The view built for "two" is passed as the view to reuse when building the view for
		// "one".
		View view = adapter.getGroupView(1 - twoAt, false, adapter.getGroupView(twoAt, false, null, list), list);
		Method displays = adapter.getClass().getDeclaredMethod("viewDisplaysPeriod", Period.class, View.class);
		displays.setAccessible(true);
		// viewDisplaysPeriod is private and is reached by reflection; the second period belongs
		// only to "two".
		assertEquals(false, displays.invoke(adapter, second, view));
	}

	@Test
	public void speedIsInterpolatedBetweenSamplesAndUnknownOutsideThem() throws Exception
	{
		start();
		page(1);
		Field held = PastGamesFragment.class.getDeclaredField("mGameAdapter");
		held.setAccessible(true);
		Object adapter = held.get(fragment(PastGamesFragment.class));
		// SpeedWithTime is an inner class, so its constructor takes the adapter first, then the
		// speed and the time in ms.
		Class<?> sample = Class.forName("com.quavoza.refwatch.ExpandableGameAdapter$SpeedWithTime");
		Constructor<?> make = sample.getDeclaredConstructor(adapter.getClass(), float.class, long.class);
		make.setAccessible(true);
		ArrayList<Object> path = new ArrayList<>();
		path.add(make.newInstance(adapter, 2.0f, 0L));
		path.add(make.newInstance(adapter, 4.0f, 4000L));
		Method speed = adapter.getClass().getDeclaredMethod("getInterpolatedSpeed", ArrayList.class, long.class);
		speed.setAccessible(true);
		// Samples of 2.0 at 0 ms and 4.0 at 4000 ms give 2 + (4 − 2) × 1000 / 4000 = 2.5 at 1000
		// ms. getInterpolatedSpeed is static, hence the null target.
		assertEquals(2.5f, (float) speed.invoke(null, path, 1000L), 1e-6);
		// Before the first sample, and at the last sample's own time, the speed is unknown and is
		// returned as -1.
		assertEquals(-1f, (float) speed.invoke(null, path, -1L), 0);
		assertEquals(-1f, (float) speed.invoke(null, path, 4000L), 0);
	}
}
