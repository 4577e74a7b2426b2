/*
 * Checks the settings object: values built from the app resources alone, a save and load through
 * shared preferences, the rules for updates by key, and toggling. Each test makes a fresh object
 * from the Robolectric application's resources.
 */
package com.quavoza.refwatch.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefWatchSettingsTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();

	@Test
	public void defaultsComeFromResources()
	{
		RefWatchSettings settings = new RefWatchSettings(res);
		// 2700 seconds is a 45 minute period.
		assertEquals(2700, settings.getRegulationPeriodLengthSecs());
		assertEquals(2, settings.getNumberOfPeriods());
		assertEquals(15, settings.getIntervalLength());
		assertEquals(1, settings.getCountUpOrDown());
		assertEquals("III", settings.getIntervalPattern());
		assertEquals("FIFA", settings.getTimerStyle());
		assertEquals(RefWatchUtil.sGetColorForName("White"), settings.getHomeTeamColor());
		// The watch node keeps the card reason keys without values until the phone sends them.
		assertNull(settings.getYellowCardCodes());
	}

	@Test
	public void savedSettingsRoundTripThroughPreferences()
	{
		SharedPreferences prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE);
		RefWatchSettings settings = new RefWatchSettings(res);
		assertTrue(settings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_CURRENT_PERIOD_LENGTH, 1200));
		assertTrue(settings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_AWAY_TEAM_COLOR, RefWatchUtil.sGetColorForName("red")));
		// Both changes are written to the preferences and read into a second object built only
		// from resources, so the loaded values can only come from what was saved; the name red
		// maps to 0xFFFF0000.
		settings.putSavedSettings(prefs);

		RefWatchSettings loaded = new RefWatchSettings(res);
		loaded.loadSavedSettings(prefs);
		assertEquals(1200, loaded.getCurrentPeriodLengthSecs());
		assertEquals(0xFFFF0000, loaded.getAwayTeamColor());
	}

	@Test
	public void updatesRefuseUnknownKeysAndReportOnlyChanges()
	{
		RefWatchSettings settings = new RefWatchSettings(res);
		// An unknown key is refused three ways: the update reports false, the key is not added to
		// the settings map, and toggling it returns -1.
		assertFalse(settings.didUpdateLocalSettingFromKeyValue("NO_SUCH_KEY", 3));
		assertFalse(settings.getSettingsDataMap().containsKey("NO_SUCH_KEY"));
		assertEquals(-1, settings.toggleLocalSettingFromKey("NO_SUCH_KEY"));
		// Setting the number of periods to 2, the value it already holds, reports false; only a
		// real change returns true.
		assertFalse(settings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_NUMBER_OF_PERIODS, 2));
		assertTrue(settings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_INTERVAL_PATTERN, "I5"));
		String[] codes = {"A", "B"};
		assertTrue(settings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_YELLOW_CARD_CODE, codes));
		assertArrayEquals(codes, settings.getYellowCardCodes());
	}

	@Test
	public void toggleFlipsBetweenZeroAndOne()
	{
		RefWatchSettings settings = new RefWatchSettings(res);
		String key = RefWatchSettings.KEY_PLAY_EXTRA_TIME;
		// From 0 the toggle gives 1, then 0; after the value is set to 5 a toggle gives 0, so any
		// nonzero value toggles off.
		assertEquals(1, settings.toggleLocalSettingFromKey(key));
		assertEquals(0, settings.toggleLocalSettingFromKey(key));
		assertTrue(settings.didUpdateLocalSettingFromKeyValue(key, 5));
		assertEquals(0, settings.toggleLocalSettingFromKey(key));
	}
}
