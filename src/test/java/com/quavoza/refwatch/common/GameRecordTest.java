/*
 * Exercises the shared game model from several sides. A watch game is packed into a data map, sent
 * through bytes and read back into a game list, and older maps written as parallel arrays are read
 * through the same entry point. Mixed watch and calendar games are split into past and future
 * lists, goals change the scores, and location fixes are kept in time order. playedGame builds the
 * finished two-period game with three events that most tests start from.
 */
package com.quavoza.refwatch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.wearable.DataMap;
import com.quavoza.refwatch.common.RefWatchSettings.Team;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameRecordTest
{
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private static WatchGame playedGame(long start)
	{
		// Arguments run id, start, end, two colours, home and away scores and data map version;
		// the end is 100 minutes after the start, and the assertions below read 2, 1, the away
		// colour and 4601 back from these places.
		WatchGame game = new WatchGame("g1", start, start + TimeUnit.MINUTES.toMillis(100), 0xFFFFFFFF, 0xFF000000, 2, 1, 4601);
		game.setPeriodLengthSecs(2700);
		game.addPeriod(1, "1st half", false);
		game.addPeriod(2, "2nd half", false);
		ArrayList<Event> events = new ArrayList<>();
		// Each event takes period, seconds into it, type, team, player number, reason code and
		// text; the red card is index 2 because it is added third.
		Event.add(events, 1, 600, Event.EventType.GOAL_ADD, Team.HOME, "9", "", "header");
		Event.add(events, 1, 1200, Event.EventType.YELLOW_CARD, Team.AWAY, "4", "UB", "");
		Event.add(events, 2, 300, Event.EventType.RED_CARD, Team.AWAY, "5", "SFP", "");
		game.replaceEvents(events);
		return game;
	}

	@Test
	public void watchGameSurvivesDataMapBytesAndIndexUpdate()
	{
		WatchGame game = playedGame(1_500_000_000_000L);
		DataMap wrapper = new DataMap();
		// The game's map is nested under its id and the wrapper goes through toByteArray and
		// fromByteArray, so every field has to survive the serialised form.
		wrapper.putDataMap(game.getmGameID(), game.buildDataMap());
		DataMap received = DataMap.fromByteArray(wrapper.toByteArray());

		ArrayList<Game> games = new ArrayList<>();
		// The call returns 1 when it adds the game, and returns 1 again on the second call while
		// the list still holds a single entry.
		assertEquals(1, Game.updateGamesFromDataMap(games, received));
		WatchGame back = (WatchGame) games.get(0);
		assertEquals("g1", back.getmGameID());
		assertEquals(2, back.getHomeTeamScore());
		assertEquals(1, back.getAwayTeamScore());
		assertEquals(0xFF000000, back.getAwayTeamColor());
		assertEquals(1_500_000_000_000L, back.getActualStartMillis());
		assertEquals(2, back.getPeriods().size());
		assertEquals(game.getActualStartForPeriodMillis(2), back.getActualStartForPeriodMillis(2));
		assertEquals(3, back.getEvents().size());
		Event red = back.getEvent(2);
		assertEquals(Event.EventType.RED_CARD, red.getEventType());
		assertEquals(Team.AWAY, red.getTeam());
		assertEquals("SFP", red.getCode());
		assertEquals(4601, back.getDataMapVersion());

		// The same game again updates the entry instead of adding one; location history is refused.
		assertEquals(1, Game.updateGamesFromDataMap(games, received));
		assertEquals(1, games.size());
		DataMap history = new DataMap();
		history.putDataMapArrayList("KEY_LOCATION_HISTORY", new ArrayList<DataMap>());
		assertEquals(-1, Game.updateGamesFromDataMap(games, history));
	}

	@Test
	public void pre4502MapsAreReadFromParallelArrays()
	{
		DataMap old = new DataMap();
		old.putInt("HOME_TEAM_SCORE", 3);
		old.putInt("AWAY_TEAM_SCORE", 0);
		old.putLongArray("KEY_PERIOD_NUMBERS", new long[] {1, 2});
		old.putStringArrayList("KEY_PERIOD_ACCOUNTS", new ArrayList<>(Arrays.asList("a", "b")));
		old.putLongArray("KEY_PERIOD_START_TIMES", new long[] {1000, 5000});
		old.putLongArray("KEY_PERIOD_END_TIMES", new long[] {4000, 9000});
		old.putLongArray("KEY_EVENT_TIMES", new long[] {1500, 6000});
		old.putStringArrayList("KEY_EVENT_TYPES", new ArrayList<>(Arrays.asList("GOAL_ADD", "YELLOW_CARD")));
		old.putLongArray("KEY_EVENT_PERIODS", new long[] {1});

		// With no version tag the map is read from the parallel arrays: the second entry of each
		// period array forms period 2, whose start is therefore 5000, and the event time and type
		// arrays give two events.
		WatchGame game = (WatchGame) Game.buildGameFromDataMap(old, "old");
		assertEquals(3, game.getHomeTeamScore());
		assertEquals(2, game.getPeriods().size());
		assertEquals(5000, game.getActualStartForPeriodMillis(2));
		assertEquals(2, game.getEvents().size());
		// A missing period entry keeps the previous event's period.
		assertEquals(1, game.getEvent(1).getPeriodNum());

		// A tag under the new key that is older than 4502 reads nothing of the game.
		DataMap tagged = new DataMap();
		tagged.putInt("4.5.02", 4000);
		tagged.putInt("HOME_TEAM_SCORE", 3);
		// A game is still returned, but its home score stays at -1 instead of the 3 stored in the
		// map.
		assertEquals(-1, Game.buildGameFromDataMap(tagged, "t").getHomeTeamScore());
		assertNull(Game.buildGameFromDataMap(null, "x"));
		DataMap calendar = new DataMap();
		calendar.putLong("KEY_EVENT_ID", 7);
		assertTrue(Game.buildGameFromDataMap(calendar, "c") instanceof CalendarGame);
	}

	@Test
	public void gamesSplitIntoPastNewestFirstAndFuture()
	{
		long now = 1_700_000_000_000L;
		ArrayList<Game> all = new ArrayList<>();
		Game older = playedGame(now - 3 * DAY);
		older.setmGameID("older");
		Game newer = playedGame(now - 2 * DAY);
		newer.setmGameID("newer");
		Game.addOrUpdateGame(all, newer);
		Game.addOrUpdateGame(all, older);
		// Calendar arguments are id, start, end, location, title and description, then three
		// further values; this game lies two days ahead and lasts 5,400,000 ms, 90 minutes.
		CalendarGame future = CalendarGame.buildGameFromCalendar(1, now + 2 * DAY, now + 2 * DAY + 5400000, "Park", "#refwatch U12", "", 1, "UTC", 30);
		// A calendar game linked to the watch game played in its slot stands for both.
		CalendarGame scheduled = CalendarGame.buildGameFromCalendar(2, now - 2 * DAY - 60000, now - 2 * DAY + 5400000, "Field", "Referee", "", 1, "UTC", 30);
		all.add(future);
		all.add(scheduled);

		ArrayList<Game> past = new ArrayList<>();
		ArrayList<Game> fut = new ArrayList<>();
		// Past games come out newest first: the scheduled slot at now minus two days and a minute
		// precedes the older game at minus three days, and the newer watch game is not listed on
		// its own. The call also rearranges the input list, whose first entry afterwards is the
		// older game although it was added second.
		Game.updatePastAndFutureGames(all, now, past, fut);
		assertEquals(Arrays.asList(scheduled, older), past);
		assertEquals(Arrays.asList((Game) future), fut);
		assertSame(older, all.get(0));
	}

	@Test
	public void goalsReturnTheNewScore()
	{
		WatchGame game = playedGame(1_500_000_000_000L);
		// Each increment returns that side's new score, home 2 to 3 and away 1 to 2, and adds one
		// event, so three events become five.
		assertEquals(3, game.incrementHomeTeamScore(2, 600, "7"));
		assertEquals(2, game.incrementAwayTeamScore(2, 700, ""));
		assertEquals(5, game.getEvents().size());
	}

	@Test
	public void locationHistoryKeepsTimeOrderAcrossWeeks()
	{
		ArrayList<DataMap> maps = new ArrayList<>();
		// The times are given out of order, with zero in the middle, so the list has to sort
		// rather than keep insertion order.
		for (long time : new long[] {1_700_000_000_000L + 30 * DAY, 0, 1_700_000_000_000L})
		{
			Location location = new Location("gps");
			location.setTime(time);
			maps.add(SortedLocationList.sToDataMap(location));
		}
		SortedLocationList history = SortedLocationList.sFromArrayListOfDataMaps(maps);
		assertEquals(3, history.size());
		assertEquals(0, history.first().getTime());
		assertEquals(1_700_000_000_000L + 30 * DAY, history.last().getTime());
	}
}
