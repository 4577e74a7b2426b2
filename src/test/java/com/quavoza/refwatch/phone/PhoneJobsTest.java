/*
 * Drives the phone app RefWatch end to end under Robolectric, one test per job the user sees. The
 * jobs are editing settings pages, listing calendar games, changing the calendar query, taking
 * settings and games from the watch, showing past games with reports and period maps, finding a
 * game's address, and making travel alerts. Each test first seeds the calendar or the watch data
 * layer through inherited helpers, then calls start() to launch the activity. It moves to a page
 * and clicks views, and idles the main looper before asserting, because most results arrive
 * through posted work.
 */
package com.quavoza.refwatch.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.AlertsFragment;
import com.quavoza.refwatch.AwayTeamColorFragment;
import com.quavoza.refwatch.CalendarQueryFragment;
import com.quavoza.refwatch.FetchAddressIntentService;
import com.quavoza.refwatch.FutureGamesFragment;
import com.quavoza.refwatch.HomeTeamColorFragment;
import com.quavoza.refwatch.IntervalLengthFragment;
import com.quavoza.refwatch.PastGamesFragment;
import com.quavoza.refwatch.PeriodLengthFragment;
import com.quavoza.refwatch.R;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One test per job of the phone companion, each through RefWatch as the phone runs it.
 */
public class PhoneJobsTest extends PhoneHost
{
	/**
	 * A period length set on its page must reach the activity's value in seconds, the settings
	 * item the watch reads, and the stored settings that a new launch reads back.
	 */
	@Test
	public void settingPageChangeIsKeptSavedAndWrittenToTheDataLayer()
	{
		start();
		page(2);
		View view = fragment(PeriodLengthFragment.class).getView();
		// The preset "30" is in minutes, so 30 × 60 gives 1800 seconds.
		withText(view, "30").performClick();
		assertEquals(1800, activity.getRegulationPeriodLengthSecs());

		// A custom length is typed into a dialog: "12.5" minutes becomes 12.5 × 60 = 750 seconds,
		// and the custom field keeps the text as typed.
		view.findViewById(R.id.custom_period).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		first(dialog.getWindow().getDecorView(), EditText.class).setText("12.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(750, activity.getRegulationPeriodLengthSecs());
		assertEquals("12.5", ((EditText) view.findViewById(R.id.custom_period)).getText().toString());

		// The settings are read back from the data layer under the settings path, using the first
		// matching item, to check that 750 was written as PERIOD_LENGTH.
		DataMap settings = DataMapItem.fromDataItem(Wearable.DataApi.getDataItems(null,
				Uri.parse("wear:" + RefWatchUtil.PATH_FOR_SETTINGS), DataApi.FILTER_LITERAL).await().get(0)).getDataMap();
		assertEquals(750, settings.getInt("PERIOD_LENGTH"));
		// Starting again builds a new activity, so 750 here can only come from the saved settings.
		start();
		assertEquals(750, activity.getRegulationPeriodLengthSecs());
	}

	/**
	 * Only events that carry a game keyword or tag and fall inside the future window are listed.
	 * The days line opens the query page, and its close button saves the new window.
	 */
	@Test
	public void futureGamesListMatchingEventsAndTheDaysLineOpensTheCalendarQuery()
	{
		long now = System.currentTimeMillis();
		// Of the three events, only the tagged one a day ahead qualifies at first. "Dentist" has
		// no keyword, and "Referee: cup" lies 20 days out, beyond the starting window.
		event("U12 league #refwatch", now + DAY, "Riverside Park");
		event("Dentist", now + DAY, "High Street");
		event("Referee: cup", now + 20 * DAY, "Town ground");
		start();
		View view = fragment(FutureGamesFragment.class).getView();
		assertEquals(1, ((ListView) view.findViewById(R.id.games_listview)).getCount());
		// The row shows the title, then the place followed by its map link text.
		assertTrue(text(view).contains("U12 league #refwatch\nRiverside Park map"));
		assertEquals(View.GONE, view.findViewById(R.id.no_future_games_help).getVisibility());

		view.findViewById(R.id.number_of_days).performClick();
		idle();
		View query = fragment(CalendarQueryFragment.class).getView();
		// While the query page is open, the close button takes the place of the next button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_close).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fab_next).getVisibility());
		((EditText) query.findViewById(R.id.days_in_the_future)).setText("30");
		activity.findViewById(R.id.fab_close).performClick();
		idle();
		// Closing removes the query page and brings back the next button. With 30 future days the
		// 20-day event is read as well, giving two games.
		assertNull(fragment(CalendarQueryFragment.class));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_next).getVisibility());
		assertEquals(30, activity.getCalendarQueryFutureDays());
		assertEquals(2, activity.getFutureGames().size());
		assertTrue(text(view).contains("Showing 30 days"));
	}

	/**
	 * Query settings entered on the page are saved and shown again after a new launch.
	 */
	@Test
	public void calendarQueryPageSettingsStayWhenTheAppIsOpenedAgain()
	{
		long now = System.currentTimeMillis();
		event("Match: U12 league", now - 5 * DAY, "");
		event("Match: U10 league", now - 10 * DAY, "");
		event("Match: final", now + 25 * DAY, "Stadium");
		event("Referee: cup", now + DAY, "Town ground");
		start();
		// The arguments are 7 past days, 30 future days and "Match" as the only keyword, so the
		// one future match is listed. "Referee: cup" drops out because its keyword is no longer in
		// the list.
		assertEquals("Match: final\n", query("7", "30", "Match", ""));
		start();
		assertEquals("Match: final\n", titles());
		// Of the past matches, only the one 5 days back falls within 7 days; the one 10 days back
		// does not.
		assertEquals(1, activity.getPastGames().size());
		fragment(FutureGamesFragment.class).getView().findViewById(R.id.number_of_days).performClick();
		idle();
		View query = fragment(CalendarQueryFragment.class).getView();
		assertEquals("7", ((EditText) query.findViewById(R.id.days_in_the_past)).getText().toString());
		assertEquals("30", ((EditText) query.findViewById(R.id.days_in_the_future)).getText().toString());
		assertEquals("Match", ((EditText) query.findViewById(R.id.comma_separated_keywords)).getText().toString());
	}

	/**
	 * Settings arrive in two ways. A change on one page updates another page, and a data map
	 * merged as if sent by the watch updates the open pages and makes the calendar be read again.
	 */
	@Test
	public void settingsArrivingAreShownOnTheOpenPagesAndQuerySettingsReadTheCalendarAgain()
	{
		event("Referee: cup", System.currentTimeMillis() + 20 * DAY, "Town ground");
		start();
		page(5);
		// Choosing the away colour on the home colour page must also check it on the away colour
		// page.
		withText(fragment(HomeTeamColorFragment.class).getView().findViewById(R.id.away_team_colors_radio_group), "Red").performClick();
		idle();
		assertEquals("Red", checked(fragment(AwayTeamColorFragment.class).getView(), R.id.team_colors_radio_group));

		// These keys are set as the watch would send them: interval length 10, a 30-day future
		// window, and travel alerts switched on.
		DataMap fromWatch = new DataMap();
		fromWatch.putInt("INTERVAL_LENGTH", 10);
		fromWatch.putInt(RefWatchSettings.KEY_CALENDAR_QUERY_FUTURE_DAYS, 30);
		fromWatch.putInt(RefWatchSettings.KEY_TRAVEL_ALERTS, 1);
		RefWatchUtil.mergeAllDataMaps(null, fromWatch, RefWatchUtil.PATH_FOR_SETTINGS);
		idle();
		assertEquals("10", checked(fragment(IntervalLengthFragment.class).getView(), R.id.interval_length_radio_group));
		// The game 20 days ahead now shows, which needs a new calendar query with the new window.
		// Switching alerts on has made exactly one travel alert event.
		assertEquals("Referee: cup\n", titles());
		Cursor c = cr.query(Events.CONTENT_URI, null, RefWatchSettings.allTravelAlertsWhereClause, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/**
	 * Returns the label of the checked radio button in a group on a page. A button must be
	 * checked: with none checked the lookup by the returned id finds no view, and the call on it
	 * throws.
	 */
	private static String checked(View page, int group)
	{
		RadioGroup radioGroup = page.findViewById(group);
		return ((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString();
	}

	/**
	 * With an empty calendar, the future games page shows its help text.
	 */
	@Test
	public void noFutureGamesShowsTheHelp()
	{
		start();
		View view = fragment(FutureGamesFragment.class).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.no_future_games_help).getVisibility());
	}

	/**
	 * A watch game starting 5 minutes after a calendar event is joined to that event, so the list
	 * shows the event's title and place with the scores. Its report can then be copied or mailed.
	 */
	@Test
	public void pastGameFromTheWatchIsStoredListedAndReported()
	{
		long start = System.currentTimeMillis() - DAY;
		event("Cup final #refwatch", start, "Town ground");
		watchWrites(game("g1", start + 5 * MIN, 0, 20 * MIN));
		start();
		page(1);
		ExpandableListView list = fragment(PastGamesFragment.class).getView().findViewById(R.id.games_listview);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(0);
		idle();
		View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		String shown = text(group);
		// The group view lists the title, the place, each team with its colour and score, then its
		// periods.
		assertTrue(shown, shown.contains("Cup final #refwatch\nTown ground\nHome (White):\n1\nAway (Black):\n0"));
		assertTrue(shown, shown.contains("Period 1"));

		group.findViewById(R.id.game_report_link).performClick();
		AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button copies the report text to the clipboard.
		report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied, copied.contains("Goal header"));
		// The report is opened again, and its positive button must start a mail intent carrying
		// exactly the copied text.
		group.findViewById(R.id.game_report_link).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(copied, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The period map draws the path in segments coloured by speed and puts event markers on it. A
	 * colour dialog changes the colour of a speed band, and closing the map returns to the pager.
	 */
	@Test
	public void periodMapShowsPathAndMarkersAndTakesPathColours() throws Exception
	{
		long start = System.currentTimeMillis() - DAY;
		// The last location argument is the recorded speed. The asserted polyline is the segment
		// between the first two samples, both recorded at speed 4.
		watchWrites(game("g2", start, 3, 90_000), location(start, 51.5, -0.1, 4f),
				location(start + MIN, 51.501, -0.1, 4f), location(start + 2 * MIN, 51.502, -0.1, 1f));
		String map = showMap();
		assertTrue(map, map.contains("polylines=[Polyline{[lat/lng: (51.5,-0.1), lat/lng: (51.501,-0.1)], width=5.0, color=#ffff0000}"));
		// The goal at 1'30" lies halfway between the samples at 60 s (51.501) and 120 s (51.502),
		// so its marker sits at 51.5015.
		assertTrue(map, map.contains("Marker{Home Goal @  1'30\" at lat/lng: (51.5015,-0.1)"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_colors).getVisibility());

		// Tapping the sprinting swatch shows the colour grid for that band. Picking a grid entry
		// redraws the map, which then contains the picked colour.
		activity.findViewById(R.id.fab_colors).performClick();
		Dialog colours = ShadowDialog.getLatestDialog();
		colours.findViewById(R.id.sprinting_image).performClick();
		GridView grid = colours.findViewById(R.id.color_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		grid.getAdapter().getView(11, null, grid).performClick();
		assertTrue(map(), map().contains("color=#ff0000ff"));
		// A swatch view that the grid reuses for another colour picks the colour it now shows
		grid.getAdapter().getView(8, grid.getAdapter().getView(0, null, grid), grid).performClick();
		assertTrue(map(), map().contains("color=#ffff7f00"));

		// Closing removes the map fragment from main_content, hides the colour button and shows
		// the next button again.
		activity.findViewById(R.id.fab_close).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
		assertEquals(View.GONE, activity.findViewById(R.id.fab_colors).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_next).getVisibility());
	}

	/**
	 * Two taps made before either background read finishes must still draw the path once, not
	 * twice.
	 */
	@Test
	public void periodMapTappedAgainWhileItsLocationsAreReadShowsThePathOnce() throws Exception
	{
		long start = System.currentTimeMillis() - DAY;
		watchWrites(game("g5", start, 2, 90_000), location(start, 51.5, -0.1, 4f), location(start + MIN, 51.501, -0.1, 4f));
		start();
		page(1);
		ArrayList<Runnable> reads = new ArrayList<>();
		// Background tasks are queued in reads instead of being run, so both taps start before any
		// read completes. Running the queued tasks afterwards delivers both results.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		ExpandableListView list = fragment(PastGamesFragment.class).getView().findViewById(R.id.games_listview);
		View link = withText(list.getExpandableListAdapter().getGroupView(0, false, null, list), "Tap for map");
		link.performClick();
		link.performClick();
		for (Runnable read : reads)
			read.run();
		idle();
		// The closing "}]" right after one polyline shows that the list holds exactly that one
		// segment.
		assertTrue(map(), map().contains("polylines=[Polyline{[lat/lng: (51.5,-0.1), lat/lng: (51.501,-0.1)], width=5.0, color=#ffff0000}]"));
	}

	/**
	 * A game with no stored locations gives no map, and a toast is shown instead.
	 */
	@Test
	public void periodMapWithoutStoredLocationsShowsTheMessage() throws Exception
	{
		watchWrites(game("g3", System.currentTimeMillis() - DAY, 3, 90_000));
		assertNull(showMap());
		assertEquals("No locations for a map", ShadowToast.getTextOfLatestToast());
	}

	@Implements(Geocoder.class)
	public static class AddressFound
	{
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			Address address = new Address(Locale.UK);
			address.setAddressLine(0, "1 Pitch Lane");
			return Collections.singletonList(address);
		}
	}

	/**
	 * The found address is written to the LOCATION column of the GAMES row, so it is read back
	 * both straight from Games.db and by a new launch.
	 */
	@Test
	@Config(shadows = AddressFound.class)
	public void gameWithoutPlaceGetsTheAddressOfItsStoredLocation()
	{
		assertEquals("1 Pitch Lane", reverseGeocode());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Games.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT LOCATION FROM GAMES", null);
		assertTrue(c.moveToFirst());
		assertEquals("1 Pitch Lane", c.getString(0));
		c.close();
		db.close();
		start();
		assertEquals("1 Pitch Lane", activity.getPastGames().get(0).getLocation());
	}

	/**
	 * A recreate replaces the activity, so activity is reassigned to the new instance before the
	 * watch writes.
	 */
	@Test
	public void gameFromTheWatchAfterARotationIsListedByTheNewActivity()
	{
		start();
		controller.recreate();
		activity = controller.get();
		idle();
		// The game is written after the recreate, so only the new activity can receive it and list
		// it.
		watchWrites(game("g7", System.currentTimeMillis() - DAY, 0, 60_000));
		assertEquals("g7", activity.getPastGames().get(0).getmGameID());
	}

	/**
	 * Without the AddressFound shadow no address comes back, so the place stays empty and the
	 * service's message is shown as a toast.
	 */
	@Test
	public void addressNotFoundShowsTheServiceMessage()
	{
		assertEquals("", reverseGeocode());
		assertEquals("No address found", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Lists a watch game with no place but a location near its start, runs the address service
	 * RefWatch starts, and gives the place the list then shows.
	 */
	private String reverseGeocode()
	{
		long start = System.currentTimeMillis() - DAY;
		watchWrites(game("g4", start, 1, 90_000), location(start + MIN, 51.5, -0.1, 1f));
		start();
		page(1);
		// Opening the past games page must start the address service exactly once; the second
		// check shows that no further request was queued.
		Intent request = shadowOf(app).getNextStartedService();
		assertNotNull(request);
		assertNull(shadowOf(app).getNextStartedService());
		// The service is built from that same intent and run in place. idle then delivers its
		// result back to the activity.
		Robolectric.buildIntentService(FetchAddressIntentService.class, request).create().handleIntent();
		idle();
		return activity.getPastGames().get(0).getLocation();
	}

	/**
	 * Switching auto alerts on makes one "Leave for" event with a reminder, 30 minutes before each
	 * game. Switching them off deletes them.
	 */
	@Test
	public void travelAlertsAreMadeBeforeGamesAndRemovedWhenSwitchedOff()
	{
		long start = System.currentTimeMillis() + DAY;
		long game = event("U14 cup #refwatch", start, "Riverside Park");
		start();
		page(8);
		View alerts = fragment(AlertsFragment.class).getView();
		alerts.findViewById(R.id.auto_alerts_checkbox).performClick();
		// The calendar is read again directly, so that alerts are made for the game already
		// listed.
		activity.RWFIupdateGamesFromCalendar();
		Cursor c = cr.query(Events.CONTENT_URI, new String[] { Events._ID, Events.TITLE, Events.DTSTART, Events.DESCRIPTION },
				RefWatchSettings.allTravelAlertsWhereClause, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Leave for U14 cup #refwatch #norefwatch", c.getString(1));
		// The alert begins 30 minutes before the game. Its description ends with a space and the
		// game's event id, which ties it to its source game.
		assertEquals(start - 30 * MIN, c.getLong(2));
		assertTrue(c.getString(3).endsWith(" " + game));
		Cursor reminder = cr.query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, Reminders.EVENT_ID + " = ?",
				new String[] { c.getString(0) }, null);
		assertTrue(reminder.moveToFirst());
		// The alert's reminder uses LEAVE_BY_PRE_ALARM_MIN as its minutes.
		assertEquals(RefWatchSettings.LEAVE_BY_PRE_ALARM_MIN, reminder.getInt(0));
		c.close();
		reminder.close();
		// The alert's title carries #norefwatch, so it is not listed as another game.
		assertEquals(1, activity.getFutureGames().size());

		// A second click switches alerts off: the setting becomes 0 and every travel alert is
		// removed from the calendar.
		alerts.findViewById(R.id.auto_alerts_checkbox).performClick();
		assertEquals(0, activity.getAutoTravelAlerts());
		c = cr.query(Events.CONTENT_URI, null, RefWatchSettings.allTravelAlertsWhereClause, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
