/*
 * Pins the formatting and arithmetic helpers: colour names in both directions, game and remaining
 * time strings, clock times in 24 and 12 hour styles, distances between coordinates, and
 * luminance.
 */
package com.quavoza.refwatch.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefWatchUtilTest
{
	@Test
	public void colourNamesMapBothWays()
	{
		// "DarkGrey" and "aqua" both resolve, while "Dark gray" with a space gives INVALID_COLOR;
		// going back, INVALID_COLOR names as "n/a" and an unlisted colour as "Invalid".
		assertEquals(Color.DKGRAY, RefWatchUtil.sGetColorForName("DarkGrey"));
		assertEquals(0xFF00ffff, RefWatchUtil.sGetColorForName("aqua"));
		assertEquals(RefWatchUtil.INVALID_COLOR, RefWatchUtil.sGetColorForName("Dark gray"));
		assertEquals("Teal", RefWatchUtil.sGetNameForColor(0xFF008080));
		assertEquals("n/a", RefWatchUtil.sGetNameForColor(RefWatchUtil.INVALID_COLOR));
		assertEquals("Invalid", RefWatchUtil.sGetNameForColor(0xFF123456));
	}

	@Test
	public void gameAndRemainingTimesFormat()
	{
		// 125 seconds is 2 minutes 5 seconds, padded on the left; in whole minutes, 61 seconds
		// already shows as 2.
		assertEquals("  2'05\"", RefWatchUtil.gameTimeToString(125));
		assertEquals("  0'", RefWatchUtil.gameTimeMinutesToString(0));
		assertEquals("  2'", RefWatchUtil.gameTimeMinutesToString(61));
		// 90,000 ms is 90 seconds and prints 2m, 3,540,000 ms is 59 minutes and prints 1h0m, and
		// 27 hours 20 minutes prints 1d3h.
		assertEquals("2m", RefWatchUtil.remainingTimeToString(90_000));
		assertEquals("1h0m", RefWatchUtil.remainingTimeToString(3_540_000));
		assertEquals("1d3h", RefWatchUtil.remainingTimeToString(((27 * 60) + 20) * 60_000L));
		Time time = new Time();
		// Time.set takes seconds, minutes and hours first, so the clock reads 15:07:05.
		time.set(5, 7, 15, 1, 0, 2020);
		assertEquals("15:07", RefWatchUtil.timeToString(time, false, RefWatchUtil.TimeStyle.H24));
		assertEquals("3:07pm", RefWatchUtil.timeToString(time, false, RefWatchUtil.TimeStyle.H12));
		assertEquals("15:07:05", RefWatchUtil.timeToString(time, true, RefWatchUtil.TimeStyle.H24));
		assertEquals("3:07:05pm", RefWatchUtil.timeToString(time, true, RefWatchUtil.TimeStyle.H12));
		assertEquals("fmt", RefWatchUtil.getEventTimeString(0, 0, 0, 0, "fmt"));
	}

	@Test
	public void distancesAndLuminance()
	{
		// One degree of latitude is about 111 km.
		double metres = RefWatchUtil.distanceMetresFromLatLng(new LatLng(51.0, 0.0), new LatLng(52.0, 0.0));
		assertEquals(111_000, metres, 1_000);
		assertEquals(0.0, RefWatchUtil.distanceMetresFromLatLng(10, 10, 10, 10), 1e-9);
		assertEquals(1.0, RefWatchUtil.luminanceFromColor(Color.WHITE), 1e-9);
		// Pure green yields only its own weight, 0.7152, while white yields 1.
		assertEquals(0.7152, RefWatchUtil.luminanceFromColor(Color.GREEN), 1e-9);
	}
}
