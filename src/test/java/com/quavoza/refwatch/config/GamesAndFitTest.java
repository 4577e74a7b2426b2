/*
 * Covers two entries of the config activity: the games menu, fed by a data item written as the
 * phone would, and the intents carrying a Fit result that needs resolving. phoneWritesGames puts
 * one finished watch game and one future calendar game into the data layer before start, so the
 * menus list them. text returns null for a hidden view, which lets assertNull show that a field is
 * not displayed.
 */
package com.quavoza.refwatch.config;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.R;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: games that the phone wrote for the watch; job 4: the Fit result intents. */
public class GamesAndFitTest extends ConfigScreens
{
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private void phoneWritesGames()
	{
		long now = System.currentTimeMillis();
		// Both games go into one item under the games path, each nested under its id; the watch
		// game ended three days ago after 100 minutes at 2 to 1, and the calendar game begins
		// three days ahead.
		PutDataMapRequest request = PutDataMapRequest.create(RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH + "/1");
		request.getDataMap().putDataMap("w1", new WatchGame("w1", now - 3 * DAY, now - 3 * DAY + 6000000, Color.RED, Color.BLUE, 2, 1, 4601).buildDataMap());
		request.getDataMap().putDataMap("c7", CalendarGame.buildGameFromCalendar(7, now + 3 * DAY, now + 3 * DAY + 7200000,
				"Park Field", "Cup final", "Semi-final", 1, "UTC", 30).buildDataMap());
		Wearable.DataApi.putDataItem(null, request.asPutDataRequest());
		idle();
	}

	private String text(int id)
	{
		TextView view = mActivity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void gamesMenuListsPastAndFutureGamesAndShowsDetail()
	{
		phoneWritesGames();
		start(null);
		tap("Games");
		assertEquals(Arrays.asList("Past games", "Future games"), labels());
		tap("Future games");
		assertEquals(1, list().getAdapter().getItemCount());
		// The future row's detail line is the location; the calendar game's title, location and
		// description then fill the detail screen, and with no result its result field is hidden.
		assertEquals("Park Field", ((TextView) row(0).findViewById(R.id.item_detail)).getText().toString());
		row(0).performClick();
		assertEquals("Cup final", text(R.id.game_title));
		assertEquals("Park Field", text(R.id.game_location));
		assertEquals("Semi-final", text(R.id.game_description));
		assertNull(text(R.id.game_result));
	}

	@Test
	@Config(qualifiers = "+xhdpi")
	public void gameRowsKeepTheirTextSizeOnADenseScreen()
	{
		phoneWritesGames();
		start(null);
		tap("Games", "Future games");
		// 18sp and 14sp at twice the density.
		assertEquals(36f, ((TextView) row(0).findViewById(R.id.item_heading)).getTextSize(), 0.5f);
		assertEquals(28f, ((TextView) row(0).findViewById(R.id.item_detail)).getTextSize(), 0.5f);
	}

	@Test
	public void gamesIntentOpensTheMenuOrTheNamedGame()
	{
		phoneWritesGames();
		Bundle extras = new Bundle();
		// An empty value opens the games menu; a game id such as "w1" opens that game's detail
		// directly.
		extras.putString("KEY_INTENT_GAMES", "");
		start(extras);
		assertEquals(Arrays.asList("Past games", "Future games"), labels());
		tap("Past games");
		row(0).performClick();
		// The past watch game's result line joins both scores with a tab.
		assertEquals("Home: 2\tAway: 1", text(R.id.game_result));
		mController.pause().stop().destroy();
		extras.putString("KEY_INTENT_GAMES", "w1");
		start(extras);
		assertEquals("Home: 2\tAway: 1", text(R.id.game_result));
		// The running screen shows what a new intent asks for.
		extras.putString("KEY_INTENT_GAMES", "");
		mController.newIntent(new Intent().putExtras(extras));
		idle();
		assertEquals(Arrays.asList("Past games", "Future games"), labels());
	}

	private PendingIntent resolution()
	{
		// An immutable pending intent with a made-up action serves as the resolution each result
		// carries.
		return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("RESOLVE"), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void fitResultsStartTheirResolution()
	{
		// Each key is paired with the result at the same index: a connection result, a data
		// sources result wrapping the status, and the status itself, all carrying a resolution.
		String[] keys = { "KEY_INTENT_FIT_CONNECTION_RESULT", "KEY_INTENT_DATA_SOURCES_RESULT", "KEY_INTENT_FIT_INSERT_RESULT" };
		Status status = new Status(4, "sign in", resolution());
		android.os.Parcelable[] results = { new ConnectionResult(4, resolution()), new DataSourcesResult(status), status };
		for (int i = 0; i < keys.length; i++) {
			Bundle extras = new Bundle();
			extras.putParcelable(keys[i], results[i]);
			start(extras);
			ShadowActivity.IntentSenderRequest request = shadowOf(mActivity).getLastIntentSenderRequest();
			// Every kind of result starts its resolution with request code 200; reporting
			// RESULT_OK for that code shows the toast and finishes the activity.
			assertEquals(200, request.requestCode);
			mActivity.onActivityResult(200, android.app.Activity.RESULT_OK, null);
			assertEquals(mActivity.getString(R.string.fit_data_next_time), ShadowToast.getTextOfLatestToast());
			assertTrue(mActivity.isFinishing());
			mController.pause().stop().destroy();
		}
		// The last controller was already destroyed inside the loop, so clearing it keeps the
		// shared teardown from destroying it a second time.
		mController = null;
	}

	@Test
	public void fitResultWithoutResolutionShowsNoDialogWhileServicesAreThere()
	{
		Bundle extras = new Bundle();
		extras.putParcelable("KEY_INTENT_FIT_CONNECTION_RESULT", new ConnectionResult(4));
		start(extras);
		// A connection result with no pending intent starts no intent sender and opens no dialog.
		assertNull(shadowOf(mActivity).getLastIntentSenderRequest());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
