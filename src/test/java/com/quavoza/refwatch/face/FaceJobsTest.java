/*
 * Drives the real watch-face engine through a new FaceHost in each test and checks the face's jobs
 * from end to end: match timing across periods, added time, screens, settings read from the data
 * layer, the ended game written back to it, ambient and power modes, and the update loop. start()
 * builds the host and stop() closes it, which empties the shared data layer, so no setting or game
 * from one test reaches the next. Time moves only through idle(), so every duration below is exact
 * simulated time. Engine state is read by field name through FaceHost.get.
 */
package com.quavoza.refwatch.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quavoza.refwatch.face.FaceHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The face's jobs (issue 3), each through the real engine driven as its host would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceJobsTest {
    /**
     * One minute in milliseconds, the unit most idle() calls here are written in.
     */
    static final long MIN = 60_000;
    FaceHost f;

    @Before
    public void start() {
        f = new FaceHost();
    }

    @After
    public void stop() {
        f.close();
    }

    /**
     * Returned as a long so that assertEquals(expected, countUp(), 1) picks the delta overload and
     * allows one second either way.
     */
    long countUp() {
        return f.get("mCountUpSecs");
    }

    @Test
    public void matchTiming() {
        // A middle tap starts the timer, and one simulated minute of running counts up about 60 s.
        f.tapMiddle();
        assertEquals("RUNNING", f.status());
        f.idle(MIN);
        assertEquals(60, countUp(), 1);
        f.tapMiddle();
        assertEquals("PAUSED", f.status());
        // Half a minute while paused adds about 30 s of added time.
        f.idle(MIN / 2);
        assertEquals(30, (long) f.get("mAddedTimeSec"), 1);
        // While paused, a double tap on the bottom-left hot spot suspends play and a second one
        // resumes it. The count-up must not move during the suspended minute.
        f.doubleTap(LEFT_X, HOT_Y);
        assertEquals("SUSPENDED", f.status());
        long suspendedAt = countUp();
        f.idle(MIN);
        f.doubleTap(LEFT_X, HOT_Y);
        assertEquals("RUNNING", f.status());
        assertEquals(suspendedAt, countUp(), 1);
        // Runs to 5 s past 2700 s (45 minutes) of play, which puts the timer into added time. 30 s
        // more is 35 s into it, past the 30 s added while paused, so the period has expired.
        f.idle((2700 - suspendedAt + 5) * 1000);
        assertEquals("IN_ADDED_TIME", f.status());
        f.idle(30_000);
        assertEquals("EXPIRED", f.status());
        // Ending period 1 opens the interval before period 2. The interval is over 15 minutes and
        // 2 s later, and period 2 then waits to be started.
        f.tapMiddle();
        assertEquals("INTERVAL 2", f.status() + " " + f.get("mCurrentPeriodNum"));
        f.idle(15 * MIN + 2000);
        assertEquals("NOT_STARTED", f.status());
        // Period 2 has no added time, so 46 minutes runs past its end and the next middle tap ends
        // the two-period match.
        f.tapMiddle();
        f.idle(46 * MIN);
        f.tapMiddle();
        assertEquals("ENDED 2", f.status() + " " + f.get("mCurrentPeriodNum"));
    }

    @Test
    public void doubleTapBottomRightStepsAddedTimeDown() {
        // Starting, pausing for 150 s and resuming builds up added time. Each bottom-right double
        // tap then steps it down to the whole minute below, from 150 to 120, 60 and 0, and the
        // step after 0 restores mOriginalAddedTimeSec.
        f.tapMiddle();
        f.tapMiddle();
        f.idle(150_000);
        f.tapMiddle();
        // mOriginalAddedTimeSec is read before the first double tap, so the wrap is checked
        // against the value held at that point.
        long[] expected = {120, 60, 0, f.<Long>get("mOriginalAddedTimeSec")};
        for (long added : expected) {
            f.doubleTap(RIGHT_X, HOT_Y);
            assertEquals(added, (long) f.get("mAddedTimeSec"));
        }
    }

    @Test
    public void stoppedTimerScreensAndSettings() {
        Intent started;
        // While the timer is not started, single taps on the hot spots act at once. The
        // bottom-right one moves from the timer screen to DATETIME, which changes the pixel at
        // (160, 130), and the bottom-left one opens the settings activity.
        int timerPixel = f.bitmap.getPixel(MID_X, 130);
        f.tap(RIGHT_X, HOT_Y);
        assertEquals("DATETIME", f.screen());
        assertNotEquals(timerPixel, f.bitmap.getPixel(MID_X, 130));
        f.tap(LEFT_X, HOT_Y);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getShortClassName gives the name relative to the package with a leading dot, which
        // substring(1) drops.
        assertEquals("RefWatchWearableConfigActivity", started.getComponent().getShortClassName().substring(1));
        assertTrue(started.hasExtra("KEY_INTENT_SETTINGS"));
        f.tap(RIGHT_X, HOT_Y);
        assertEquals("HELP", f.screen());
        // On the help screen a middle tap turns the page instead of starting the timer.
        f.tapMiddle();
        assertEquals(2, (int) f.get("mHelpScreenNum"));
        assertEquals("NOT_STARTED", f.status());
        // A third bottom-right tap wraps back to TIMER, the screen that close() also brings the
        // face back to.
        f.tap(RIGHT_X, HOT_Y);
        assertEquals("TIMER", f.screen());
    }

    @Test
    public void settingsFromDataLayerChangeTimingAndDrawing() {
        // setting() idles after each write, so the engine picks up every value from the data
        // layer: one period of 600 s, counting down, with a blue home team.
        f.setting(RefWatchSettings.KEY_REGULATION_PERIOD_LENGTH, 600);
        f.setting(RefWatchSettings.KEY_NUMBER_OF_PERIODS, 1);
        f.setting(RefWatchSettings.KEY_COUNT_UP_OR_DOWN, -1);
        f.setting(RefWatchSettings.KEY_HOME_TEAM_COLOR, Color.BLUE);
        f.draw();
        // (80, 40) is expected to lie in the home colour area at the top left.
        assertEquals(Color.BLUE, f.bitmap.getPixel(80, 40));
        assertEquals(600, (long) f.get("mCountDownSecs"));
        f.tapMiddle();
        // With one period, 10 minutes and 2 s of countdown expire it, and the next tap ends the
        // game instead of opening an interval.
        f.idle(10 * MIN + 2000);
        assertEquals("EXPIRED", f.status());
        f.tapMiddle();
        assertEquals("ENDED", f.status());
    }

    @Test
    public void endedGameIsWrittenToTheDataLayer() {
        // One period of the default length. The tap at (120, 60) in the goal band records a home
        // goal, so the saved game must show a home score of 1.
        f.setting(RefWatchSettings.KEY_NUMBER_OF_PERIODS, 1);
        f.tapMiddle();
        f.tap(120, 60);
        f.idle(46 * MIN);
        f.tapMiddle();
        assertEquals("ENDED", f.status());
        // Lets the engine's writes for the ended game finish before they are read back.
        f.idle(0);
        String id = ((Game) f.get("mCurrentGame")).getmGameID();
        GoogleApiClient client = f.get("mDataApiClient");
        final ArrayList<DataMap> found = new ArrayList<>();
        // Both callback methods add the map, so the check holds whichever of them the fetch calls.
        RefWatchUtil.FetchDataMapCallback collect = new RefWatchUtil.FetchDataMapCallback() {
            @Override
            public void onDataMapFetched(DataMap dataMap) {
                found.add(dataMap);
            }

            @Override
            public void onDataMapFetchedWithDataMapItem(DataMap dataMap, DataMapItem item, String node, String myNode) {
                found.add(dataMap);
            }
        };
        // The test reads found in call order: the game path, the watch game path, and then the
        // games index at index 2.
        RefWatchUtil.sFetchLocalDataMap(client, RefWatchUtil.PATH_FOR_GAMES + "/" + id, collect);
        RefWatchUtil.sFetchLocalDataMap(client, RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH + "/" + id, collect);
        RefWatchUtil.sFetchLocalDataMap(client, RefWatchUtil.PATH_FOR_GAMES_INDEX, collect);
        f.idle(0);
        assertEquals(3, found.size());
        assertTrue(found.get(2).getStringArrayList("KEY_GAMES_INDEX").contains(id));
        // Each of the first two maps holds one game. It must have the same ID and carry the goal,
        // the single period and at least three events.
        for (DataMap map : found.subList(0, 2)) {
            ArrayList<Game> games = new ArrayList<>();
            Game.updateGamesFromDataMap(games, map);
            Game game = games.get(0);
            assertEquals(id, game.getmGameID());
            assertEquals(1, game.getHomeTeamScore());
            assertEquals(1, game.getPeriods().size());
            assertTrue(game.getEvents().size() >= 3);
        }
    }

    @Test
    public void ambientAndPowerMode() {
        // The wake locks are read once, and the later asserts follow their held state as the power
        // mode changes.
        PowerManager.WakeLock bright = f.get("mScreenBrightWakeLock");
        PowerManager.WakeLock partial = f.get("mPartialWakeLock");
        // The pixel at (160, 300), near the bottom edge, must be drawn differently in ambient.
        int interactive = f.bitmap.getPixel(MID_X, 300);
        f.engine.onAmbientModeChanged(true);
        f.draw();
        assertNotEquals(interactive, f.bitmap.getPixel(MID_X, 300));
        f.engine.onAmbientModeChanged(false);
        f.tapMiddle();
        // Two minutes of running in the default power mode hold the bright wake lock.
        f.idle(2 * MIN);
        assertTrue(bright.isHeld());
        // DIMMED swaps it for the partial lock. POWER_SAVE releases both and slows updates to one
        // per minute.
        f.setting(RefWatchSettings.KEY_POWER_MODE, RefWatchSettings.PowerMode.DIMMED.ordinal());
        f.idle(2000);
        assertTrue(partial.isHeld() && !bright.isHeld());
        f.setting(RefWatchSettings.KEY_POWER_MODE, RefWatchSettings.PowerMode.POWER_SAVE.ordinal());
        f.idle(2000);
        assertFalse(partial.isHeld() || bright.isHeld());
        assertEquals(MIN, (long) f.get("mLowFrequencyUpdateRateMs"));
        // With one period, 46 minutes run it out, so the middle tap ends the game.
        f.setting(RefWatchSettings.KEY_NUMBER_OF_PERIODS, 1);
        f.idle(46 * MIN);
        f.tapMiddle();
        f.engine.onAmbientModeChanged(true);
        // Whole-frame pixel arrays: the ended timer drawn in ambient must match the ambient frame
        // after a bottom-right tap pixel for pixel.
        int[] ended = new int[FaceHost.SIZE * FaceHost.SIZE];
        int[] clock = new int[ended.length];
        f.draw().getPixels(ended, 0, FaceHost.SIZE, 0, 0, FaceHost.SIZE, FaceHost.SIZE);
        f.engine.onAmbientModeChanged(false);
        f.tap(RIGHT_X, HOT_Y);
        f.engine.onAmbientModeChanged(true);
        f.draw().getPixels(clock, 0, FaceHost.SIZE, 0, 0, FaceHost.SIZE, FaceHost.SIZE);
        assertTrue(java.util.Arrays.equals(ended, clock));
    }

    @Test
    public void timeTicksInAmbientKeepOneUpdateChain() {
        // Two time ticks a minute apart in ambient must not each leave a pending update. The loop
        // walks the main looper's private message list through mMessages and next, counts the
        // messages aimed at mUpdateTimeHandler, and expects exactly one.
        f.tapMiddle();
        f.engine.onAmbientModeChanged(true);
        f.engine.onTimeTick();
        f.idle(MIN);
        f.engine.onTimeTick();
        f.idle(MIN);
        android.os.Handler updates = f.get("mUpdateTimeHandler");
        int pending = 0;
        for (android.os.Message m = ReflectionHelpers.getField(android.os.Looper.getMainLooper().getQueue(), "mMessages");
                m != null; m = ReflectionHelpers.getField(m, "next")) {
            pending += m.getTarget() == updates ? 1 : 0;
        }
        assertEquals(1, pending);
    }

    @Test
    public void freeEditionGoalTapOpensNothingAndStartsNoLocationOrFit() {
        // In the free edition a goal-band tap on a running timer opens no activity, mCurrentGame
        // still exists, and no location or fitness client is created.
        f.tapMiddle();
        f.tap(120, 60);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(f.get("mCurrentGame"));
        assertNull(f.get("mLocationApiClient"));
        assertNull(f.get("mFitnessApiClient"));
    }
}
