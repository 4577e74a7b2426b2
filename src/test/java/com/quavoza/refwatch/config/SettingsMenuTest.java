/*
 * Walks the settings menus from the main list. A choice marks the current value with the selected
 * fill, writes the new value into the settings data item and moves on to the next menu. SETTINGS
 * holds the main list in order, and several tests compare against it to show that they landed back
 * at the top. The last two tests start with the permission check extra and answer the location
 * request directly.
 */
package com.quavoza.refwatch.config;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;
import com.quavoza.refwatch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the settings menu, each entry's menu and what a choice writes to the data layer. */
public class SettingsMenuTest extends ConfigScreens
{
	private static final String[] SETTINGS = { "Period length", "Number of periods", "Extra time", "Interval length",
			"Preferences", "Timeouts", "Power mode", "Backgrounds", "Team colors", "Recording", "Games", "About", "Done" };

	@Test
	public void numberMenusMarkTheCurrentValueAndWriteTheChoice()
	{
		start(null);
		assertEquals(Arrays.asList(SETTINGS), labels());
		int selected = color(R.color.color_item_selected_fill);
		tap("Period length");
		// The current value, here the 45 minute default, is drawn with the selected fill, and the
		// other values with the unselected fill.
		assertEquals(selected, fill("45"));
		assertEquals(color(R.color.color_item_unselected_fill), fill("30"));
		// Choosing a value goes back to the main list, so the next label can be tapped straight
		// after it.
		tap("30", "Number of periods");
		assertEquals(selected, fill("2"));
		tap("3", "Interval length");
		assertEquals(selected, fill("15"));
		tap("10", "Extra time");
		assertEquals(selected, fill("10"));
		assertEquals(color(R.color.color_item_unselected_fill), fill("Play extra time"));
		// Play extra time toggles in place and keeps the extra time menu open until a length is
		// chosen.
		tap("Play extra time");
		assertEquals(selected, fill("Play extra time"));
		tap("5");
		DataMap item = settingsItem();
		// Period length is stored in seconds, so 30 minutes becomes 1800.
		assertEquals(1800, item.getInt("PERIOD_LENGTH"));
		assertEquals(3, item.getInt("NUMBER_OF_PERIODS"));
		assertEquals(10, item.getInt("INTERVAL_LENGTH"));
		assertEquals(1, item.getInt("KEY_PLAY_EXTRA_TIME"));
		assertEquals(5, item.getInt("KEY_EXTRA_TIME_LENGTH"));
		assertEquals(Arrays.asList(SETTINGS), labels());
	}

	@Test
	public void preferencesToggleAndCountingDownDropsAddedTime()
	{
		start(null);
		tap("Preferences");
		assertEquals(Arrays.asList("Count up/down", "Include added time", "Watch hints", "Warn before regulation", "Done"), labels());
		int selected = color(R.color.color_item_selected_fill);
		assertEquals(selected, fill("Watch hints"));
		tap("Include added time", "Watch hints", "Warn before regulation");
		assertFalse(selected == fill("Watch hints"));
		tap("Count up/down");
		// Switching to counting down removes Include added time from the list.
		assertEquals(Arrays.asList("Count up/down", "Watch hints", "Warn before regulation", "Done"), labels());
		tap("Warn before regulation");
		DataMap item = settingsItem();
		// Count up is 1 by default, so one toggle gives -1, and the other two toggled preferences
		// are now 0.
		assertEquals(-1, item.getInt("COUNT_UP_OR_DOWN"));
		assertEquals(0, item.getInt("KEY_INCLUDE_ADDED_TIME"));
		assertEquals(0, item.getInt("KEY_WATCH_HINTS"));
		// The sign switches the warning; its length stays.
		assertEquals(60, item.getInt("KEY_WARN_BEFORE_REGULATION_SECS"));
		tap("Done");
		assertEquals(Arrays.asList(SETTINGS), labels());
	}

	@Test
	public void colourMenusStoreTheNamedColour()
	{
		start(null);
		tap("Team colors");
		assertEquals(Color.WHITE, fill("Home"));
		assertEquals(Color.BLACK, fill("Away"));
		tap("Away");
		assertEquals(0xFF000080, fill("Navy"));
		tap("Navy");
		assertEquals(0xFF000080, fill("Away"));
		// A team colour choice goes back to the team menu, so Home follows Navy directly and Done
		// leads to the main list; a background choice goes back to the main list, so Backgrounds
		// is tapped again before Expired.
		tap("Home", "Orange", "Done", "Backgrounds");
		assertEquals(Color.YELLOW, fill("Paused"));
		tap("Paused", "Teal", "Backgrounds", "Expired", "Magenta");
		DataMap item = settingsItem();
		assertEquals(0xFF000080, item.getInt("AWAY_TEAM_COLOR"));
		assertEquals(0xFFFF7F00, item.getInt("HOME_TEAM_COLOR"));
		assertEquals(0xFF008080, item.getInt("BACKGROUND_PAUSED_COLOR"));
		assertEquals(0xFFFF00FF, item.getInt("BACKGROUND_EXPIRED_COLOR"));
	}

	@Test
	public void timeoutsPowerModeAboutAndDone()
	{
		// The face's settings tap names the menu; the marker is dropped once read.
		Bundle extras = new Bundle();
		extras.putString("KEY_INTENT_SETTINGS", "Settings");
		start(extras);
		assertFalse(mActivity.getIntent().hasExtra("KEY_INTENT_SETTINGS"));
		tap("Timeouts");
		// The timer style currently set is marked before the other style is chosen.
		assertEquals(color(R.color.color_item_selected_fill), fill("FIFA"));
		tap("NFHS/NCAA", "Power mode");
		// Monochrome is marked at the start; Color, the fourth entry, is stored as 3.
		assertEquals(Arrays.asList("Power save", "Dimmed", "Monochrome", "Color"), labels());
		assertEquals(color(R.color.color_item_selected_fill), fill("Monochrome"));
		tap("Color");
		assertEquals("NFHS/NCAA", settingsItem().getString("KEY_TIMER_STYLE"));
		assertEquals(3, settingsItem().getInt("POWER_MODE"));
		tap("About");
		assertTrue(((android.widget.TextView) mActivity.findViewById(R.id.name_version_built)).getText().toString().startsWith("RefWatch"));
		mActivity.findViewById(R.id.about_header).performClick();
		tap("Done");
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void recordingToggles()
	{
		start(null);
		tap("Recording", "Location");
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		// Turning on location recording first asks for fine location.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		assertEquals(color(R.color.color_item_selected_fill), fill("Location"));
		tap("Events");
		assertEquals(1, settingsItem().getInt("KEY_RECORD1"));
		assertEquals(0, settingsItem().getInt("KEY_RECORD2"));
		// Activity recording needs an account set on the phone.
		tap("Activity");
		// Without an account a toast asks for one, the Activity entry stays unmarked and
		// KEY_RECORD0 stays 0.
		assertEquals(mActivity.getString(R.string.add_fit_account), ShadowToast.getTextOfLatestToast());
		assertEquals(color(R.color.color_item_unselected_fill), fill("Activity"));
		assertEquals(0, settingsItem().getInt("KEY_RECORD0"));
	}

	/** Job 4: the permission check asks for fine location; a refusal turns location recording off. */
	@Test
	public void checkPermissionsAsksForLocation()
	{
		Bundle extras = new Bundle();
		extras.putString("KEY_INTENT_CHECK_PERMISSIONS", "");
		start(extras);
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		// The check uses request code 400; a result of -1 denies and 0 grants.
		assertEquals(400, request.requestCode);
		mActivity.onRequestPermissionsResult(400, request.requestedPermissions, new int[] { -1 });
		idle();
		assertEquals(mActivity.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
		// A denial shows a toast, opens the recording menu and leaves KEY_RECORD1 at 0.
		assertEquals(Arrays.asList("Activity", "Location", "Events", "Done"), labels());
		assertEquals(0, settingsItem().getInt("KEY_RECORD1"));
		mActivity.onRequestPermissionsResult(400, request.requestedPermissions, new int[] { 0 });
		// A grant after a denial leaves the activity open, while a grant given as the first answer
		// closes it.
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void grantedPermissionClosesTheCheck()
	{
		Bundle extras = new Bundle();
		extras.putString("KEY_INTENT_CHECK_PERMISSIONS", "");
		start(extras);
		mActivity.onRequestPermissionsResult(400, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { 0 });
		assertTrue(mActivity.isFinishing());
	}
}
