/*
 * Checks the rules the face's jobs rest on, using the real engine: which taps change the timer
 * state, how periods and the interval run, the double-tap window, hot-spot hit areas and ambient,
 * the help pages, and goal-band scoring. As in FaceJobsTest, each test gets a new FaceHost and
 * closes it afterwards, so the data layer starts out empty.
 */
package com.quavoza.refwatch.face;

import static com.quavoza.refwatch.face.FaceHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules the face's jobs rest on, through the real engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRulesTest {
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
     * Period number and game time so far, joined by a space, so one assert checks both.
     */
    String periodAndGameTime() {
        return f.get("mCurrentPeriodNum") + " " + f.get("mGameTimeSoFarSecs");
    }

    @Test
    public void timerStateChangesOnTaps() {
        // Before the start, a bottom-left double tap skips to period 2 with 2700 s of game time,
        // and another one goes back to period 1 at 0.
        f.doubleTap(LEFT_X, HOT_Y);
        assertEquals("2 2700", periodAndGameTime());
        f.doubleTap(LEFT_X, HOT_Y);
        assertEquals("1 0", periodAndGameTime());
        String[] afterTap = {"RUNNING", "PAUSED", "RUNNING", "PAUSED"};
        for (String status : afterTap) {
            f.tapMiddle();
            assertEquals(status, f.status());
        }
        // While paused, a double tap suspends play, and a middle tap is then refused with a toast.
        // The first double tap after that resumes play, and the next one resets the running timer
        // to NOT_STARTED.
        f.doubleTap(LEFT_X, HOT_Y);
        f.tapMiddle();
        assertEquals("SUSPENDED", f.status());
        assertEquals("Suspended: double tap to play", ShadowToast.getTextOfLatestToast());
        f.doubleTap(LEFT_X, HOT_Y);
        f.doubleTap(LEFT_X, HOT_Y);
        assertEquals("NOT_STARTED", f.status());
    }

    @Test
    public void periodsIntervalAndNoExtraTimeInTheFreeEdition() {
        // With 60 s periods and extra time switched on, the match still ends after two periods,
        // and a middle tap during the interval skips it.
        f.setting(RefWatchSettings.KEY_REGULATION_PERIOD_LENGTH, 60);
        f.setting(RefWatchSettings.KEY_PLAY_EXTRA_TIME, 1);
        f.tapMiddle();
        f.idle(62_000);
        f.tapMiddle();
        assertEquals("INTERVAL 2 60", f.status() + " " + periodAndGameTime());
        f.tapMiddle();
        assertEquals("NOT_STARTED", f.status());
        f.tapMiddle();
        f.idle(62_000);
        f.tapMiddle();
        assertEquals("ENDED 2 60", f.status() + " " + periodAndGameTime());
        assertEquals(2, ((Game) f.get("mCurrentGame")).getPeriods().size());
        // A middle tap on the ended game leaves it ENDED and opens the settings activity.
        f.tapMiddle();
        assertEquals("ENDED", f.status());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .hasExtra("KEY_INTENT_SETTINGS"));
    }

    @Test
    public void doubleTapWindowIsUnderHalfASecond() {
        // Taps 499 ms apart still count as a double tap. A lone tap followed by 600 ms of quiet
        // only shows a toast and leaves play suspended.
        f.tapMiddle();
        f.tapMiddle();
        f.tap(LEFT_X, HOT_Y);
        f.idle(499);
        f.tap(LEFT_X, HOT_Y);
        assertEquals("SUSPENDED", f.status());
        f.idle(600);
        f.tap(LEFT_X, HOT_Y);
        f.idle(600);
        assertEquals("Double tap to resume", ShadowToast.getTextOfLatestToast());
        f.tap(LEFT_X, HOT_Y);
        assertEquals("SUSPENDED", f.status());
    }

    @Test
    public void hotSpotsAreHitWithinTheirRadiusAndNotInAmbient() {
        // The bottom-left hot spot's centre is (47, 273) on a 320 px round face, radius 48.
        f.tap(80, 240);
        // (80, 240) is 33 px right of and 33 px above that centre, about 46.7 px away, so it falls
        // inside the radius and counts as a first hot-spot tap.
        assertNotNull(f.get("mFirstTappedHotSpot"));
        f.idle(600);
        // (82, 238) is about 49.5 px from the centre, outside the radius. After the window has
        // passed it counts as a plain face tap and starts the timer.
        f.tap(82, 238);
        assertEquals("RUNNING", f.status());
        // The middle tap pauses. Then, in ambient, the tap on the hot spot sets no first hot spot,
        // and the status reads RUNNING again.
        f.tapMiddle();
        f.engine.onAmbientModeChanged(true);
        f.draw();
        f.tap(LEFT_X, HOT_Y);
        assertNull(f.get("mFirstTappedHotSpot"));
        assertEquals("RUNNING", f.status());
    }

    @Test
    public void helpPagesCycle() {
        // Two bottom-right taps reach the help screen. Its four pages then cycle on middle taps,
        // from 2 round to 1.
        f.tap(RIGHT_X, HOT_Y);
        f.tap(RIGHT_X, HOT_Y);
        int[] pages = {2, 3, 4, 1};
        for (int page : pages) {
            f.tapMiddle();
            assertEquals(page, (int) f.get("mHelpScreenNum"));
        }
    }

    @Test
    public void goalBandTapsChangeScoresOnceStarted() {
        // Before the start, a goal-band tap only shows a toast. Once the timer runs, the three
        // taps left of x = 160 leave one home goal and the three to its right leave one away goal.
        f.tap(120, 60);
        assertEquals("Use the goals screen to record a goal", ShadowToast.getTextOfLatestToast());
        f.tapMiddle();
        int[] xs = {120, 120, 60, 250, 190, 250};
        for (int x : xs) {
            f.tap(x, 60);
        }
        Game game = f.get("mCurrentGame");
        assertEquals("1-1", game.getHomeTeamScore() + "-" + game.getAwayTeamScore());
    }
}
