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

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.AlertsFragment;
import com.quavoza.refwatch.CalendarQueryFragment;
import com.quavoza.refwatch.FetchAddressIntentService;
import com.quavoza.refwatch.FutureGamesFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One test per job of the phone companion, each through RefWatch as the phone runs it.
 */
public class PhoneJobsTest extends PhoneHost
{
	@Test
	public void settingPageChangeIsKeptSavedAndWrittenToTheDataLayer()
	{
		start();
		page(2);
		View view = fragment(PeriodLengthFragment.class).getView();
		withText(view, "30").performClick();
		assertEquals(1800, activity.getRegulationPeriodLengthSecs());

		view.findViewById(R.id.custom_period).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		first(dialog.getWindow().getDecorView(), EditText.class).setText("12.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(750, activity.getRegulationPeriodLengthSecs());
		assertEquals("12.5", ((EditText) view.findViewById(R.id.custom_period)).getText().toString());

		DataMap settings = DataMapItem.fromDataItem(Wearable.DataApi.getDataItems(null,
				Uri.parse("wear:" + RefWatchUtil.PATH_FOR_SETTINGS), DataApi.FILTER_LITERAL).await().get(0)).getDataMap();
		assertEquals(750, settings.getInt("PERIOD_LENGTH"));
		start();
		assertEquals(750, activity.getRegulationPeriodLengthSecs());
	}

	@Test
	public void futureGamesListMatchingEventsAndTheDaysLineOpensTheCalendarQuery()
	{
		long now = System.currentTimeMillis();
		event("U12 league #refwatch", now + DAY, "Riverside Park");
		event("Dentist", now + DAY, "High Street");
		event("Referee: cup", now + 20 * DAY, "Town ground");
		start();
		View view = fragment(FutureGamesFragment.class).getView();
		assertEquals(1, ((ListView) view.findViewById(R.id.games_listview)).getCount());
		assertTrue(text(view).contains("U12 league #refwatch\nRiverside Park map"));
		assertEquals(View.GONE, view.findViewById(R.id.no_future_games_help).getVisibility());

		view.findViewById(R.id.number_of_days).performClick();
		idle();
		View query = fragment(CalendarQueryFragment.class).getView();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_close).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fab_next).getVisibility());
		((EditText) query.findViewById(R.id.days_in_the_future)).setText("30");
		activity.findViewById(R.id.fab_close).performClick();
		idle();
		assertNull(fragment(CalendarQueryFragment.class));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_next).getVisibility());
		assertEquals(30, activity.getCalendarQueryFutureDays());
		assertEquals(2, activity.getFutureGames().size());
		assertTrue(text(view).contains("Showing 30 days"));
	}

	@Test
	public void noFutureGamesShowsTheHelp()
	{
		start();
		View view = fragment(FutureGamesFragment.class).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.no_future_games_help).getVisibility());
	}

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
		assertTrue(shown, shown.contains("Cup final #refwatch\nTown ground\nHome (White):\n1\nAway (Black):\n0"));
		assertTrue(shown, shown.contains("Period 1"));

		group.findViewById(R.id.game_report_link).performClick();
		AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied, copied.contains("Goal header"));
		group.findViewById(R.id.game_report_link).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(copied, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
