/*
 * Runs a referee match timer as a canvas watch face, driven by taps, by a self-rescheduling
 * handler message and by broadcasts from the config activity. All match state lives in the Engine:
 * a TimerStatus machine for the game clock, a second status for Football Pro timeouts, and a list
 * of Futsal sin-bin start times. Every onDraw and every handler tick calls
 * updateTimersAndCheckTransitions, which rebuilds the shown counters from stored start, pause and
 * suspend instants and fires state changes; the set* methods carry out each transition, its
 * vibration and its wake-lock choice. Finished periods are written out as Wearable data items,
 * Google Fit sessions and location batches, and settings and game lists come back through the
 * DataApi listener.
 */
package com.quavoza.refwatch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings.PowerMode;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Renders the watch face for RefWatch
 */
public class RefWatchFaceService extends CanvasWatchFaceService {


    private static final String TAG = "RefWatchFace:";

    /**
     * These faces are shared by every paint: createTextPaint starts from the normal face, and the
     * count-up and count-down paints switch to the bold one in onCreate.
     */
    private static final Typeface NORMAL_TYPEFACE =
        Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    /**
     * Low-frequency update rate in milliseconds in always-on mode.
     */
    private static final long ALWAYS_ON_LOW_FREQUENCY_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Low-frequency update rate in milliseconds in dimmed mode.
     */
    private static final long DIMMED_LOW_FREQUENCY_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Low-frequency update rate in milliseconds in power-save mode.
     */
    private static final long POWER_SAVE_LOW_FREQUENCY_MS = TimeUnit.MINUTES.toMillis(1);
    
    /**
     * Update rate in milliseconds for high-frequency updates.
     */
    private static final long HIGH_FREQUENCY_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Length in milliseconds of the high-frequency update window.
     *
     * Sixty seconds, used as the warning threshold before the end of regulation and of an
     * interval.
     *
     * Width of the windows at the start and end of a period, and at the end of an interval, where
     * updates run every second.
     */
    private static final long HIGH_FREQUENCY_WINDOW_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * This is about 1/√2, the side of the largest square inside a circle as a share of its
     * diameter. On round screens it becomes the inset proportion: a 400 px round face gets a
     * drawing square of about 283 px, with about 59 px of margin on each side.
     */
    private static final float SQUARE_IN_ROUND_PROPORTION = 0.707f;

    /**
     * A second tap on the same hot spot within this many milliseconds counts as a double tap in
     * isDoubleTap. The same delay is used for the hint toast a lone tap schedules, so the toast
     * appears only after the double-tap window has closed.
     */
    private static final long DOUBLE_TAP_TIME_MILLIS = 500;

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * The engine is held weakly so that a queued update message does not keep a destroyed engine
     * reachable. Once the engine has been collected, incoming messages are dropped without effect.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<RefWatchFaceService.Engine> mWeakReference;

        public EngineHandler(RefWatchFaceService.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            RefWatchFaceService.Engine engine = mWeakReference.get();
            if (engine != null) {
                // Only MSG_UPDATE_TIME is acted on; every other message id falls through the
                // switch and is ignored.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }


    /**
     * States shared by the main game timer and by the timeout timer in mTimeoutStatus; the timeout
     * only uses NOT_STARTED and RUNNING here, and null means no timeout applies.
     *
     * Used both for the match timer and for the timeout timer.
     */
    enum TimerStatus {
        NOT_STARTED,
        RUNNING,
        PAUSED,
        SUSPENDED,
        /**
         * Reached only from RUNNING, and only outside Football Pro and outside NFHS style, once
         * count-up reaches the period length; added time keeps accruing until the total runs out.
         */
        IN_ADDED_TIME,
        /**
         * Regulation plus added time has run out. The EXPIRED_PATTERN vibration repeats until a
         * tap moves the clock to INTERVAL or ENDED.
         */
        EXPIRED,
        /**
         * The break between periods, counted down from getIntervalLengthSecs; when it reaches zero
         * the clock returns to NOT_STARTED on its own.
         */
        INTERVAL,
        /**
         * The last period is over. A tap either continues into extra time or further periods, or
         * opens the settings or games list.
         */
        ENDED
    }


    /**
     * The system calls this to get the drawing engine; every piece of match state lives in the
     * returned Engine rather than in the service.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * The engine also implements DataApi.DataListener, so onDataChanged receives settings and
     * game-list changes once the data client's onConnected has registered it.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        /**
         * Carries the periodic redraw chain: each MSG_UPDATE_TIME runs handleUpdateTimeMessage,
         * which posts the next one with a delay chosen from the timer state.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Copied from onDraw's bounds on every draw. goalStringTapped and several draw helpers
         * read it, so tap handling relies on at least one draw having happened.
         */
        Rect mBounds;
        /* ~~~~~ Time keeping vars ~~~~~ */
        Time mTime;
        /**
         * These flags make registration idempotent and keep unregisterReceiver from being called
         * on a receiver that was never registered, which Android rejects with an exception.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mRegisteredConfigActivityMessageReceiver = false;

        /**
         * Starts from resource defaults. It is updated from the phone through
         * updateSettingsFromDataMap and locally through didUpdateLocalSettingFromKeyValue, for
         * example when period length or power mode is overridden.
         */
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());

        /**
         * The share of width and height left blank on each side of the inset square: 0 on square
         * screens and 0.5 × (1 − 0.707) ≈ 0.1465 on round ones.
         */
        float mOffsetMultiplier = 0.0f;
        /**
         * The help page shown, from 1 to 4. A tap in help mode advances it, and drawHelpScreen
         * resets any out-of-range value to 1.
         */
        int mHelpScreenNum;
        /**
         * Position from 1 to 7 in the rotating next-game text on the clock screen. It advances
         * once per draw of that screen and is reset to 1 in ambient mode or when no game is due.
         */
        int mNextScreenNum;


        /**
         * The last ambient state seen, so onAmbientModeChanged redraws and changes anti-aliasing
         * only on a real change.
         */
        boolean mAmbient;
        boolean mLowBitAmbient;

        /**
         * The bright lock is created with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen
         * on. The partial lock only keeps the CPU running. Both are held or released according to
         * timer state in setWakeLocksFromPowerModeAndTimerStatus.
         */
        PowerManager.WakeLock mScreenBrightWakeLock;
        PowerManager.WakeLock mPartialWakeLock;

        /**
         * Lets the display metrics be logged only on the first draw; the element positions
         * themselves are recomputed on every draw regardless.
         */
        boolean mDynamicPositioningDone;
        boolean mIsRound;
        /**
         * 1.0 on square screens and 0.707 on round ones; multiplies canvas width and height to get
         * the inset square's size.
         */
        float mInsetProportion;
        /**
         * Pixel width of the inset square, used as the wrap width for the help and clock-screen
         * StaticLayouts.
         */
        int mInsetWidth;

        /**
         * Most position fields below are relative to the inset square's top-left corner, and
         * drawing adds mOffsetX and mOffsetY. Several are read from dimension resources in
         * onCreate and then overwritten on every draw by setElementPositionsFromCanvas.
         */
        float mTimeXOffset_topRight;
        float mTimeYOffset_topRight;
        float mClockTimeX;
        float mClockTimeY;
        float mClockDateX;
        float mClockDateY;

        float mClockVersionX;
        float mClockVersionY;
        float mClockNextGameX;
        float mClockNextGameY;

        float mAddedTimeXOffset_bottomRight;
        float mAddedTimeYOffset_bottomRight;

        /**
         * Baseline of the large middle timer, relative to the inset top. tapInBottomHalf also uses
         * it as the dividing line between the upper and lower halves of the face.
         */
        float mCountUpXOffset_middle;
        float mCountUpYOffset_middle;
        float mTimeoutX;

        /**
         * Start of the bottom-left line of text. Its y value is recomputed each draw as a baseline
         * 1.1 text heights below the middle timer.
         */
        float mCountDownXOffsetBottomLeft;
        float mCountDownYOffsetBottomLeft;

        /**
         * Recomputed each draw: the top-left and bottom-left centres sit on the inset square's
         * left edge, and both bottom centres sit on its bottom edge.
         */
        float mTopLeftHotSpotCenterX;
        float mTopLeftHotSpotCenterY;
        float mBottomLeftHotSpotCenterX;
        float mBottomLeftHotSpotCenterY;
        float mBottomRightHotSpotCenterX;
        float mBottomRightHotSpotCenterY;

        //Goal Band
        float mGoalBandTopY;
        /**
         * Bottom edge of the team colour band, relative to the inset top; drawing and hit testing
         * add mOffsetY. A tap whose y falls between the band top and this edge is handled as a
         * goal tap.
         */
        float mGoalBandBottomY;

        // Circle around hot spots
        float mHotSpotRadius;
        float mHotSpotBorderWidth;
        float mHotSpotBorderDash;


        /**
         * Node id of this watch, learned from the first settings fetch. While it is still null,
         * every settings change is treated as made on this node.
         */
        private String mLocalNode = null;

        /**
         * Its colour is reset by setColorsFromColorSchemeAndTimerStatus on each draw from the
         * current timer state, so a colour set elsewhere lasts only until the next frame.
         */
        Paint mBackgroundPaint;

        Paint mHotSpotFillPaint;
        Paint mInfoRectangleFillPaint;
        Paint mHotSpotTouchPaint;
        /**
         * Text paint for dark backgrounds. It is the only paint whose size onApplyWindowInsets
         * sets, and the only one whose anti-aliasing is turned off in low-bit ambient mode.
         */
        Paint mTextDarkPaint;
        Paint mCountUpPaint;
        Paint mCountDownPaint;
        Paint mTextLightPaint;
        /**
         * Points to either mTextDarkPaint or mTextLightPaint depending on the background. Draw
         * helpers change its size, typeface and alignment freely, so each helper sets what it
         * needs, and centred text is followed by a reset to LEFT alignment.
         */
        Paint mDynamicTextPaint;

        /**
         * Chosen once, at construction, from the system 24-hour setting; a later change to that
         * setting is not picked up by this engine.
         */
        RefWatchUtil.TimeStyle mTimeStyle;
        /**
         * The three hot spots are fetched from HotSpot.getInstance by position, and tap handling
         * compares them by identity, for example mFirstTappedHotSpot == mBottomLeftHotSpot.
         */
        final HotSpot mTopLeftHotSpot = HotSpot.getInstance(HotSpot.Position.TOP_LEFT);
        final HotSpot mBottomLeftHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_LEFT);
        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);


        /**
         * All text sizes here are filled in by onApplyWindowInsets, which runs before the first
         * draw.
         */
        float textSizeClockScreenInstructions;
        float textSizeBottom;

        float textSizeInstructions;

        float textSizeMiddle;
        float textSizeSmall;
        float textSizeNextAt;

        /**
         * Derived on each draw from the goal band height. Foul counts use 75% of the score size.
         */
        float mTextSizeScore;
        float mTextSizeFouls;

        float textSizeAmbientTime;
        float textSizeVersionInfo;

        /**
         * Passed as the Vibrator repeat index: 0 means the whole pattern repeats from its start
         * until cancelVibrate.
         */
        static final int INFINITE = 0;
        /**
         * A battery level below this percentage makes isBatteryLow true, which shows the battery
         * icon and the charge-your-watch message.
         */
        static final float BATTERY_LOW_PCT = 50;

        /**
         * Keeps mTime in the new zone after a time-zone change; it is registered while the face is
         * visible.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // clear resets the Time to the given zone, and setToNow then refills it with the
                // current instant in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Receives edits made in the config activity: goals, fouls, cards, kickoff, termination.
         * The action decides which fields change; for every recognised action the event list sent
         * with it then replaces the current game's events and is saved.
         */
        final BroadcastReceiver mConfigActivityMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counters and state are brought up to date first, so an edit is applied to the
                // state as of now. For example, a period whose time has just run out becomes
                // EXPIRED before a termination is processed.
                updateTimersAndCheckTransitions();
                // Only ACTION_TERMINATED sets it back to true below, so any other broadcast clears
                // a pending termination.
                mTerminateGame = false;
                // The full event list edited in the config activity; after the switch it replaces
                // the game's events. Unknown actions null it so nothing is replaced.
                ArrayList gameEvents = intent.getParcelableArrayListExtra("KEY_GAME_EVENTS");
                String team = intent.getStringExtra("KEY_TEAM");

                if (intent.getAction().equals("ACTION_GOAL_ADD") || intent.getAction().equals("ACTION_GOAL_SUBTRACT")) {
                    // -1 is a sentinel for a missing extra, so a broadcast that carries only one
                    // team's score leaves the other score as it is.
                    int h = intent.getIntExtra("HOME_TEAM_SCORE", -1);
                    int a = intent.getIntExtra("AWAY_TEAM_SCORE", -1);
                    if (h != -1 && mCurrentGame != null)
                        mCurrentGame.setmHomeTeamScore(h);
                    if (a != -1 && mCurrentGame != null)
                        mCurrentGame.setmAwayTeamScore(a);
                } else if (RefWatchUtil.isRefWatchFutsalPro() && (intent.getAction().equals("ACTION_FOUL_ADD") || intent.getAction().equals("ACTION_FOUL_SUBTRACT"))) {
                    // Missing foul extras default to 0 rather than a sentinel, so such a broadcast
                    // sets that team's fouls to 0; only negative values are skipped.
                    int hf = intent.getIntExtra("KEY_HOME_TEAM_FOULS", 0);
                    int af = intent.getIntExtra("KEY_AWAY_TEAM_FOULS", 0);
					if (mCurrentGame != null) {
						if (hf >= 0) mCurrentGame.setHomeTeamFouls(hf);
						if (af >= 0) mCurrentGame.setAwayTeamFouls(af);
					}
                } else if (intent.getAction().equals("ACTION_YELLOW_CARD")) {
                    // only the events are replaced
                } else if (intent.getAction().equals("ACTION_RED_CARD")) {
                    // A red card in Futsal Pro starts a sin-bin countdown at the current instant.
                    // New entries are appended, so index 0 holds the oldest, which is the one
                    // checkSinBinExpired counts down.
                    if (RefWatchUtil.isRefWatchFutsalPro()) {
                        Time now = new Time();
                        now.setToNow();
                        if (mSinBinStartTimesMillis  != null)
                            mSinBinStartTimesMillis.add(now.toMillis(true));
                    }
                } else if (intent.getAction().equals("ACTION_TERMINATED")) {
                    mTerminateGame = true;
                } else if (intent.getAction().equals("ACTION_OTHER")) {
                    // only the events are replaced
                } else if (intent.getAction().equals("ACTION_KICKOFF")) {
                    if (intent.getExtras().containsKey("KEY_TEAM")) {
                        // Any team string other than HOME's counts as AWAY. The per-period kickoff
                        // is set as well so the arrow shows at once; later periods flip it in
                        // cyclePeriodAndKickoff.
                        mKickoff = RefWatchSettings.Team.HOME.toString().equals(team) ? RefWatchSettings.Team.HOME : RefWatchSettings.Team.AWAY;
                        mKickoffThisPeriod = mKickoff;
                    }
                    if (intent.getExtras().containsKey("KEY_KICKOFF_DIRECTION"))
                        mKickoffDirection = intent.getStringExtra("KEY_KICKOFF_DIRECTION");
                } else {
                    // An action this receiver does not handle must not overwrite the game's
                    // events, so its list is discarded.
                    gameEvents = null;
                }

                // The replaced events are written to the data layer and to mGames straight away,
                // so the phone sees the edit without waiting for the period to end.
                if (gameEvents != null && mCurrentGame != null) {
                    mCurrentGame.replaceEvents(gameEvents);
                    updateDataMapAndGames();
                }

                // Termination runs last, after the events are saved, so the ENDED transition
                // records its PERIOD_END event on top of the edited list.
                if (mTerminateGame) {
                    terminateGame();
                }

            }
        };

        /**
         * mOffsetX and mOffsetY are the top-left of the inset square in screen pixels. They are
         * first set from dimensions in onApplyWindowInsets and then recomputed on each draw from
         * the canvas size.
         */
        float mEdgePadding;
        float mOffsetY;
        float mOffsetX;

        /**
         * The delay between redraws in ambient mode and in the quiet middle of a period;
         * getPowerModeAndSetUpdateRate refreshes it from the power-mode setting.
         */
        long mLowFrequencyUpdateRateMs;
        //Google Data API
        GoogleApiClient mDataApiClient = null;
        /**
         * Built lazily by checkGoogleAccountAndReconnect once the Google account is known, and
         * rebuilt when that account changes.
         */
        GoogleApiClient mFitnessApiClient = null;
        // Battery
        float mLastCheckedBatteryPct;
        /**
         * Updated only as a side effect of getBatteryPct, which reads the sticky battery intent.
         */
        boolean mIsBatteryCharging;

        /**
         * The account the fitness client was built for. An empty string means it was built with
         * the default account.
         */
        private String mGoogleAccountName;
        // Sorted list of locations received via the Location API
        // Gets flushed to the mDataApiClient as Data Items periodically
        private SortedLocationList mSortedLocationList;

        //Location
        // Location tracking:
        private GoogleApiClient mLocationApiClient;
        /**
         * Each request and callback pair is non-null only while those updates have been requested.
         * typeOfCurrentLocationFix reads them to tell which location mode is active.
         */
        private LocationRequest mApproxLocationRequest;
        private LocationCallback mApproxLocationCallback;
        private LocationRequest mExactLocationRequest;
        private LocationCallback mExactLocationCallback;

        /**
         * Stops the permission activity from being relaunched on every location check. It is
         * cleared when permission is found granted or when the activity cannot be resolved.
         */
        private boolean mHasAskedForLocationPermission;


        /**
         * The game being refereed. setNotStarted replaces it with a fresh WatchGame whenever it
         * runs with the period number at 1.
         */
        WatchGame mCurrentGame;
        /**
         * Recomputed on every clock-screen draw as the earliest calendar game still within its
         * time window.
         */
        CalendarGame mNextGame;
        /**
         * All known games, as filled by deleteAndReloadGames and updated by updateDataMapAndGames.
         */
        ArrayList<Game> mGames;

        /**
         * Start instants, in epoch milliseconds, of running sin-bin penalties, oldest first. The
         * list is null until the first period starts in setRunning.
         */
        ArrayList<Long> mSinBinStartTimesMillis ;
        /**
         * Milliseconds left on the oldest sin bin, or the full two minutes when none is running;
         * recomputed in checkSinBinExpired.
         */
        long mSinBinTimerMillis;



        /**
         * Record what startVibrate last started, so a later one-shot pattern can tell that a
         * repeating one is in progress. cancelVibrate clears them.
         */
        int mCurrentRepeat;
        long[] mCurrentVibration;

        /**
         * When the current period's clock started. Count-up is the current time minus this minus
         * the suspended seconds.
         */
        Time mStartTime;
        /**
         * When the current break began. The interval countdown and the sin-bin shift at the next
         * period start both measure from it.
         */
        Time mIntervalStartTime;


        /**
         * Set on each pause. Added time grows by the seconds since this instant, and on resume
         * sin-bin starts are pushed later by the same amount.
         */
        Time mPauseTime;
        /**
         * Set on each suspension; suspended seconds grow from here and are taken off the count-up.
         */
        Time mSuspendTime;

        /**
         * When the Football Pro timeout started; mTimeoutSec counts down from the selected timeout
         * length measured from this instant.
         */
        Time mTimeoutStarted;

        /**
         * Seconds left, or the full length, of the Football Pro timeout. Any value other than 0
         * shows as a bare ":ss" on the timer screen.
         */
        long mTimeoutSec;
        /**
         * Added time as of the latest paused update. The bottom-right double tap steps
         * mAddedTimeSec down and wraps back to this value once it would go below zero.
         */
        long mOriginalAddedTimeSec;
        long mAddedTimeSec;
        long mCountDownSecs;
        long mCountUpSecs;

        /**
         * The added time at the moment of the latest pause. Each paused update adds the seconds
         * since the pause to this base, so several pauses in one period accumulate.
         */
        long mAddedTimeWhenPausedSec;
        /**
         * Total seconds spent suspended this period; it is reset by setNotStarted and subtracted
         * from the count-up.
         */
        long mSuspendedTimeSec;
        /**
         * The suspended total at the start of the latest suspension; the base that the time since
         * mSuspendTime is added to.
         */
        long mSuspendedTimeWhenSuspendedSec;

        /**
         * The hot spot awaiting a possible second tap, and the event time of that first tap. When
         * none is pending they hold null and -1.
         */
        HotSpot mFirstTappedHotSpot;
        long mFirstTappedHotSpotAtTime;

        /**
         * Posts mShowHotSpotTapMessage after the double-tap window; clearHotSpotAndTimer removes
         * it when a second tap arrives first.
         */
        Handler mHotSpotTapHandler;

        Runnable mShowHotSpotTapMessage;

        /**
         * Two minutes, that is 120000 ms: the length of each Futsal sin-bin penalty.
         */
        final long SIN_BIN_TIME_MILLIS = TimeUnit.MINUTES.toMillis(2);
        /**
         * Each warning entry pairs with the timeout at the same index, so each timeout array and
         * its warning array must stay the same length.
         *
         * Timeouts and warnings are parallel by index, so each pair must keep the same length.
         * Index 0 is where resetTimeoutToPlayClock returns.
         */
        final long NFHS_TIMEOUTS[] = {25, 60};
        /**
         * For NFHS, index 0 is a 25 s timeout warned at 5 s, and index 1 is a 60 s timeout warned
         * at 15 s.
         */
        final long NFHS_WARNINGS[] = {5, 15};
        /**
         * cycleTimeout steps through 40, 25, 60 and 30 seconds and then wraps back to 40, with the
         * warning at the matching index.
         */
        final long NCAA_TIMEOUTS[] = {40,   25,   60,   30};
        final long NCAA_WARNINGS[] = {15,   5,    15,   5};
        /**
         * Index into the current timeout table. It is reset to 0 whenever a timeout is ended or
         * expires.
         */
        int mCurrentTimeoutIndex = 0;
        /**
         * Each flag makes its warning vibrate once: at the end of regulation, of the interval, and
         * of a timeout. setNotStarted clears the first two and setTimeoutNotStarted clears the
         * third.
         */
        boolean mEndOfRegulationWarned;
        boolean mEndOfIntervalWarned;
        boolean mEndOfTimeoutWarned;


        /**
         * Seconds added since start of first period.
         * Does *not* include time in  IN_ADDED_TIME, INTERVAL, or ENDED states
         */
        long mGameTimeSoFarSecs;
        /**
         * The regulation length saved when the game ends. Continuing into extra time adds this to
         * game time, because by then the current period-length setting has already been switched
         * to the extra-time length.
         */
        long mPeriodLengthWhenEndedSecs;
        /**
         * Period number, counted from 1. onCreate sets it to 1 before the first setNotStarted, so
         * that call creates the first WatchGame.
         */
        int mCurrentPeriodNum;

        /**
         * State of the game clock. The set* methods change it, and updateTimersAndCheckTransitions
         * reads it to decide how to derive the counters.
         */
        TimerStatus mTimerStatus;
        /**
         * When this is null, bottom-half taps fall through to the main timer.
         *
         * Null until a timeout is used; checkTimeoutTransition treats it like a timeout that has
         * not started.
         *
         * Null until a timeout is first set.
         */
        TimerStatus mTimeoutStatus;

        /**
         * Makes the ENDED tap skip continuing into extra time or later periods. Only the config
         * receiver sets it, and setNotStarted clears it.
         */
        boolean mTerminateGame;
        /**
         * The team given the opening kickoff. The per-period kickoff is reset to it when play
         * returns to period 1, and both are cleared when the game ends.
         */
        RefWatchSettings.Team mKickoff;
        /**
         * An opaque direction string that comes from the config activity and is sent back to it
         * when the goals screen opens.
         */
        String mKickoffDirection;
        // Keep track of who got the kickoff for this period.
        // When period is ended, then this "switches" to the other team
        RefWatchSettings.Team mKickoffThisPeriod;

        /**
         * -1 as a Vibrator repeat index plays the pattern once. startVibrate also uses it to tell
         * one-shot patterns from repeating ones.
         */
        static final int NO_REPEAT = -1;
        static final int TIMEOUT_EXPIRED_NO_REPEAT = -1;
        /**
         * Repeat index 20 of the soccer paused pattern is its 1000 ms gap. After the first run the
         * pattern loops 1000 off, 500 on, 100 off, 500 on until it is cancelled.
         */
        static final int PAUSED_REPEAT_SOCCER = 20;
        /**
         * Football plays its pause buzz, a single 250 ms pulse, once only.
         */
        static final int PAUSED_REPEAT_FOOTBALL = -1;

        /**
         * Obtained at construction. All vibration goes through startVibrate and cancelVibrate,
         * which keep mCurrentVibration in step with it.
         */
        Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        /**
         * Vibrator patterns are an initial delay followed by alternating on/off durations in ms.
         * Here that gives two 200 ms buzzes 100 ms apart, then a 1 s pause.
         *
         * Passed with a repeat argument of 0 whenever ambient mode is entered while EXPIRED.
         */
        final long EXPIRED_PATTERN[] = {0, 200, 100, 200, 1000};
        /**
         * With a leading 0 ms gap this gives three 500 ms buzzes separated by 500 ms pauses.
         */
        final long TRANSITION_PATTERN[] = {0, 500, 500, 500, 500, 500};

        /**
         * Pattern of a single 250 ms buzz, played when the clock or a timeout starts.
         */
        final long STARTED_PATTERN[] = {0, 250};
        /**
         * Pattern of a single 200 ms buzz, played when a tap lands on a hot spot.
         */
        final long HOT_SPOT_ACTIVATED_PATTERN[] = {0, 200};
        /**
         * Pattern of one 2 s buzz, played when a Football Pro timeout reaches its warning
         * threshold.
         */
        final long TIMEOUT_WARNING_PATTERN[] = {0, 2000, 0};
        /**
         * Five double pulses, each followed by a 1 s gap.
         *
         * Vibrator patterns alternate off and on durations starting with an off time, so this
         * buzzes at once: five groups of 200 on, 100 off, 200 on, 1000 off, 7.5 s in total.
         */
        final long TIMEOUT_EXPIRED_PATTERN[] = {
                0, 200, 100, 200, 1000, 200, 100, 200, 1000,
                200, 100, 200, 1000, 200, 100, 200, 1000,
                200, 100, 200, 1000, };
        /**
         * Stays null until a sport-specific paused pattern is chosen.
         *
         * Stays null, and PAUSED_REPEAT stays 0, unless onCreate matches one of the app variants.
         */
        // todo: Remove so there is no pause
        long[] PAUSED_PATTERN = null;
        /**
         * startVibrate ignores a null pattern, so when no app variant matches, pausing does not
         * vibrate at all.
         */
        int PAUSED_REPEAT = 0;

        /**
         * Four 500/100/500 double pulses with 4 s gaps, then a 1 s gap and a final double pulse.
         * With PAUSED_REPEAT_SOCCER the last three entries and that 1 s gap then repeat.
         */
        final long PAUSED_PATTERN_SOCCER[] = {0, 500, 100, 500, 4000, 500,
                100, 500, 4000, 500, 100, 500, 4000,
                500, 100, 500, 4000, 500, 100, 500, 1000, 500, 100, 500};

        /**
         * The same array as the start buzz, so a Football pause gives one 250 ms pulse.
         */
        final long PAUSED_PATTERN_FOOTBALL[] = STARTED_PATTERN;

        /**
         * Four 500/100/500 double pulses 60 s apart, then a final burst of four 500 ms pulses.
         */
        // Pattern is OFF, ON, OFF, ON...
        final long LEAVE_BY_ALARM_PATTERN[] = { // 12 pulses, 24 parts.
                0, 500, 100, 500, 60000, 500,
                100, 500, 60000, 500, 100, 500, 60000,
                500, 100, 500, 60000, 500, 100, 500, 100,
                500, 100, 500, };

        /**
         * Makes the leave-by alarm vibrate only once as the leave time approaches; it resets once
         * the leave time has passed.
         */
        boolean mDidStartLeaveByAlarm;

        /**
         * Its colour follows the background like the text paints, and it draws the hot-spot and
         * battery bitmaps.
         */
        Paint mBitmapPaint;
        Bitmap mBatteryChargingBitmap;
        Bitmap mBatteryAlertBitmap;
        Bitmap mBatteryUnknownBitmap;
        /**
         * 0.75 × the bottom-right hot-spot bitmap height, recomputed each draw; the fill disc
         * behind both bottom icons uses it.
         */
        float mBitmapBackgroundCircleRadius;
        /**
         * Glyph strings read from resources in onCreate: the check mark, the stopwatch shown
         * before the sin-bin timer, and the arrows placed before the up and down counters.
         */
        String mCheckMark;
        String mStopWatchUnicode;
        String mUpArrow;
        String mDownArrow;




        /**
         * Runs before onCreate, so it sets only plain defaults. Resources, paints, Time objects,
         * wake locks and the first setNotStarted all come in onCreate.
         */
        private Engine() {
            super();

            mHelpScreenNum = 1;
            mNextScreenNum = 1;

            mDynamicPositioningDone = false;
            mIsRound = false;
            mInsetProportion = 1.0f;
            mInsetWidth = 0;


            mOffsetMultiplier = 0.0f;

            mLowFrequencyUpdateRateMs = ALWAYS_ON_LOW_FREQUENCY_MS;

            // Read from the system clock format once, at construction.
            mTimeStyle = DateFormat.is24HourFormat(RefWatchFaceService.this) ? RefWatchUtil.TimeStyle.H24 : RefWatchUtil.TimeStyle.H12;


            mSinBinTimerMillis = 0L;

            mCurrentRepeat = 0;
            mTimeoutSec = 0;

            mOriginalAddedTimeSec = 0;
            mAddedTimeSec = 0;
            mCountUpSecs = 0;
            mCountDownSecs = 0;

            mAddedTimeWhenPausedSec = 0;
            mSuspendedTimeSec = 0;
            mSuspendedTimeWhenSuspendedSec = 0;

            mFirstTappedHotSpot = null;


            mGameTimeSoFarSecs = 0;
            mPeriodLengthWhenEndedSecs = 0;
            mCurrentPeriodNum = 0;
            mTimerStatus = TimerStatus.NOT_STARTED;
            mTimeoutStatus = null;

            mTerminateGame = false;
            mKickoff = null;
            mKickoffDirection = "";
            mKickoffThisPeriod = null;


            mDidStartLeaveByAlarm = false;


            mLastCheckedBatteryPct = -1.0f;

            // The games list begins empty, with room for 20 entries; deleteAndReloadGames fills it
            // after the data client connects.
            mGames = new ArrayList<>(20);
            mCurrentGame = null;

            mNextGame = null;


            // The handler is created on the thread that builds the engine, so the hint toast
            // runnable runs on that thread.
            mHotSpotTapHandler = new Handler();

            // Shows a hint when a single hot-spot tap is not followed by a second one in time. The
            // message names what a double tap would do in the current state, then the pending tap
            // is cleared so its touch circle disappears.
            mShowHotSpotTapMessage = new Runnable() {
                @Override
                public void run() {
                    String doubleTapMessage;

                    if (mFirstTappedHotSpot == mBottomLeftHotSpot) {
                        // ENDED with the done hint is checked first, because the later not-running
                        // case also covers ENDED and would show the next-period message instead.
                        if (mTimerStatus == TimerStatus.ENDED && shouldShowDoneInEnded()) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_done_for_next_game2);
                        } else if (mTimerStatus == TimerStatus.PAUSED) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_suspend);
                        } else if (mTimerStatus == TimerStatus.SUSPENDED) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_resume);
                        } else if (isTimerNotRunning()) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_for_next_period);
                        } else {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_reset);
                        }
                    } else {
                        // The bottom-right double tap starts a sin bin in Futsal Pro and steps
                        // added time down elsewhere, and the hint matches that.
                        if (RefWatchUtil.isRefWatchFutsalPro()) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_start_sin_bin);
                        } else {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_adjust);
                        }
                    }

                    Toast toast = Toast.makeText(getBaseContext(), doubleTapMessage, Toast.LENGTH_SHORT);

                    // Placed at the top and pushed down by mOffsetY so it starts inside the inset
                    // square.
                    toast.setGravity(Gravity.TOP, 0, (int) mOffsetY);

                    // With hints turned off no toast is shown, but the pending tap is still
                    // cleared and the face redrawn.
                    if (mRefWatchSettings.getWatchHints() != 0) toast.show();
                    clearFirstTappedHotSpot();
                    invalidate();
                }
            };

            mGoogleAccountName = "";

            mSortedLocationList = new SortedLocationList();
            mLocationApiClient = null;
            mApproxLocationRequest = null;
            mApproxLocationCallback = null;

            mExactLocationRequest = null;
            mExactLocationCallback = null;

            mHasAskedForLocationPermission = false;

        }

        /**
         * True for the NFHS/NCAA timer style and always in Futsal Pro. In NFHS style added time is
         * kept out of the game clock and there is no IN_ADDED_TIME state.
         */
        final boolean isNFHSStyle() {
            return getString(R.string.NFHS_NCAA).equals(mRefWatchSettings.getTimerStyle()) || RefWatchUtil.isRefWatchFutsalPro();
        }

        /**
         * NOT_STARTED counts as not running except in Football Pro while a timeout is running or
         * expired; then the timer screen and its timeout tap handling stay active. For example,
         * Football Pro with mTimerStatus NOT_STARTED and mTimeoutStatus RUNNING returns false.
         */
        boolean isTimerNotRunning() {
            return mTimerStatus == TimerStatus.INTERVAL ||
                    mTimerStatus == TimerStatus.ENDED ||
                    (mTimerStatus == TimerStatus.NOT_STARTED &&
                            (!RefWatchUtil.isRefWatchFootballPro() || (mTimeoutStatus != TimerStatus.RUNNING && mTimeoutStatus != TimerStatus.EXPIRED)));
        }


        /**
         * Every text paint starts from the normal sans face with anti-aliasing; callers change
         * size, face and alignment as they draw.
         */
        private Paint createTextPaint(int textColor) {
            Paint paint = new Paint();
            paint.setColor(textColor);
            paint.setTypeface(NORMAL_TYPEFACE);
            paint.setAntiAlias(true);
            return paint;
        }




    


        /**
         * Sets the face style, loads dimensions, paints, bitmaps and strings, creates the Time
         * objects and wake locks, picks the paused vibration for the app variant, builds the API
         * clients, and finally enters NOT_STARTED. The API clients only connect later, in
         * onVisibilityChanged.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Taps are accepted so onTapCommand receives them. The system clock is hidden because
            // the face draws its own, and ambient peek cards are hidden.
            setWatchFaceStyle(new WatchFaceStyle.Builder(RefWatchFaceService.this)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.RIGHT)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            Resources resources = RefWatchFaceService.this.getResources();
            // The hot-spot centres, goal band, countdown and added-time positions read here are
            // used only until the first draw; setElementPositionsFromCanvas recomputes them from
            // the canvas each time.
            mHotSpotRadius = resources.getDimension(R.dimen.hot_spot_radius);
            mHotSpotBorderWidth = resources
                    .getDimension(R.dimen.hot_spot_border_width);
            mHotSpotBorderDash = resources.getDimension(R.dimen.hot_spot_border_dash);

            mTopLeftHotSpotCenterX = resources.getDimension(R.dimen.hot_spot_top_left_center_x);
            mTopLeftHotSpotCenterY = resources.getDimension(R.dimen.hot_spot_top_left_center_y);
            mBottomLeftHotSpotCenterX = resources.getDimension(R.dimen.hot_spot_bottom_left_center_x);
            mBottomLeftHotSpotCenterY = resources.getDimension(R.dimen.hot_spot_bottom_left_center_y);
            mBottomRightHotSpotCenterX = resources.getDimension(R.dimen.hot_spot_bottom_right_center_x);
            mBottomRightHotSpotCenterY = resources.getDimension(R.dimen.hot_spot_bottom_right_center_y);
            mTimeXOffset_topRight = resources.getDimension(R.dimen.time_x_top_right);
            mTimeYOffset_topRight = resources.getDimension(R.dimen.time_y_top_right);
            mTimeoutX = resources.getDimension(R.dimen.timeout_x);

            mCountUpXOffset_middle = resources.getDimension(R.dimen.count_up_x_middle);
            mCountDownXOffsetBottomLeft = resources.getDimension(R.dimen.count_down_x_bottom_left);
            mCountDownYOffsetBottomLeft = resources.getDimension(R.dimen.count_down_y_bottom_left);

            mAddedTimeXOffset_bottomRight = resources.getDimension(R.dimen.added_time_x_bottom_right);
            mAddedTimeYOffset_bottomRight = resources.getDimension(R.dimen.added_time_y_bottom_right);

            mGoalBandTopY = resources.getDimension(R.dimen.goal_band_top_y);
            mGoalBandBottomY = resources.getDimension(R.dimen.goal_band_bottom_y);

            mClockDateX = resources.getDimension(R.dimen.clock_date_x);
            mClockDateY = resources.getDimension(R.dimen.clock_date_y);
            mClockTimeX = resources.getDimension(R.dimen.clock_time_x);
            mClockTimeY = resources.getDimension(R.dimen.clock_time_y);

            mClockVersionX = resources.getDimension(R.dimen.clock_version_info_x);
            mClockVersionY = resources.getDimension(R.dimen.clock_version_info_y);

            mClockNextGameX = resources.getDimension(R.dimen.clock_next_game_x);
            mClockNextGameY = resources.getDimension(R.dimen.clock_next_game_y);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(resources.getColor(R.color.background_interactive));
            mTextDarkPaint = createTextPaint(resources
                    .getColor(R.color.numbers_on_dark_background));
            mTextLightPaint = createTextPaint(resources
                    .getColor(R.color.numbers_on_light_background));
            mCountUpPaint = createTextPaint(resources
                    .getColor(R.color.numbers_on_dark_background));
            mCountDownPaint = createTextPaint(resources
                    .getColor(R.color.numbers_on_dark_background));

            mCountUpPaint.setTypeface(BOLD_TYPEFACE);
            mCountDownPaint.setTypeface(BOLD_TYPEFACE);

            mHotSpotTouchPaint = createTextPaint(resources
                    .getColor(R.color.hotspot_touch));
            mHotSpotFillPaint = createTextPaint(resources
                    .getColor(R.color.hotspot_circle_fill));


            mInfoRectangleFillPaint = createTextPaint(resources
                    .getColor(R.color.background_ambient));
            mBitmapPaint = createTextPaint(resources
                    .getColor(R.color.numbers_on_light_background));
            // Starts as the dark-background paint; setColorsFromColorSchemeAndTimerStatus switches
            // it on each draw.
            mDynamicTextPaint = mTextDarkPaint;

            // The shared hot-spot bitmaps must be loaded before the first draw, because
            // setElementPositionsFromCanvas reads a bitmap's height for the fill-disc radius.
            HotSpot.loadBitmaps(getResources());

            mBatteryAlertBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_alert_white_36dp);
            mBatteryChargingBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_charging_full_white_36dp);
            mBatteryUnknownBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_unknown_white_36dp);

            // The Time objects must exist before setNotStarted and before the first update, which
            // call toMillis and setToNow on them.
            mTime = new Time();
            mStartTime = new Time();
            mIntervalStartTime = new Time();
            mPauseTime = new Time();
            mSuspendTime = new Time();
            mTimeoutStarted = new Time();
            mAddedTimeSec = 0;
            mSuspendedTimeSec = 0;

            mTimeoutSec = 0;

            // Setting period 1 here makes the setNotStarted call at the end of onCreate create the
            // first WatchGame.
            mCurrentPeriodNum = 1;

            mUpArrow = resources.getString(R.string.up_arrow);
            mDownArrow = resources.getString(R.string.down_arrow);
            mCheckMark = resources.getString(R.string.check_mark);

            mStopWatchUnicode = resources.getString(R.string.stopwatch);

            // Both locks are created unheld; setWakeLocksFromPowerModeAndTimerStatus acquires them
            // and onDestroy releases them.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            mScreenBrightWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.quavoza.refwatch");

            mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quavoza.refwatch");

            if (RefWatchUtil.isRefWatchFree()) {
                // Display welcome message to user:
                if (mRefWatchSettings.getWatchHints() != 0) {
                    Toast.makeText(getBaseContext(), getString(R.string.welcome_toast), Toast.LENGTH_LONG).show();
                }
            }

            // The pause vibration pattern depends on the app variant:
            if (RefWatchUtil.isRefWatchFree()) {
                // The Free, Soccer Pro and Futsal Pro variants use the long soccer pause alert
                // that repeats from its tail, and Football Pro uses one short buzz.
                PAUSED_PATTERN = PAUSED_PATTERN_SOCCER;
                PAUSED_REPEAT = PAUSED_REPEAT_SOCCER;
            } else if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                PAUSED_PATTERN = PAUSED_PATTERN_SOCCER;
                PAUSED_REPEAT = PAUSED_REPEAT_SOCCER;

            } else if (RefWatchUtil.isRefWatchFootballPro()) {
                PAUSED_PATTERN = PAUSED_PATTERN_FOOTBALL;
                PAUSED_REPEAT = PAUSED_REPEAT_FOOTBALL;
            }

            // The data client is built for every variant and the location client only for paid
            // ones. Both connect in onVisibilityChanged, and their onConnected callbacks do the
            // rest of the setup.
            mDataApiClient = buildDataClient();
            if (!RefWatchUtil.isRefWatchFree()) {
                mLocationApiClient = buildLocationClient();
            }

            // Puts the clock in its initial state and, with the period number at 1, creates the
            // current game.
            setNotStarted();
        }

        /**
         * Releases any held wake lock, stops the redraw chain, unregisters the config receiver and
         * turns off location updates before the engine goes away.
         */
        @Override
        public void onDestroy() {

            if (mScreenBrightWakeLock.isHeld()) {
                mScreenBrightWakeLock.release();
            }

            if (mPartialWakeLock.isHeld()) {
                mPartialWakeLock.release();
            }

            // Message id 0 is the periodic time update
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (mRegisteredConfigActivityMessageReceiver) {
                RefWatchFaceService.this.unregisterReceiver(mConfigActivityMessageReceiver);
            }

            if (mLocationApiClient != null) {
                removeApproxLocationCallback();
                removeExactLocationCallback();
                mLocationApiClient.disconnect();
            }
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                if (mDataApiClient != null) {
                    // Connecting leads to buildDataClient's onConnected, which adds the data
                    // listener, loads settings and reloads games.
                    mDataApiClient.connect();
                }
                if (mLocationApiClient != null && !mLocationApiClient.isConnected()) {
                    mLocationApiClient.connect();
                }

                // Refreshes the low-frequency rate from the power-mode setting before the redraw
                // chain restarts below.
                getPowerModeAndSetUpdateRate();
                registerReceivers();
                // The time zone may have changed while the face was hidden, when the zone receiver
                // was not registered.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

            } else {
                // Only the time-zone receiver is removed here; the config receiver stays
                // registered until onDestroy.
                unregisterReceiver();
                if (mDataApiClient != null && mDataApiClient.isConnected()) {
                    // The listener is removed while the client is still connected, since the
                    // removal call needs a connection.
                    Wearable.DataApi.removeListener(mDataApiClient, this);
                    mDataApiClient.disconnect();
                }
            }
            // When visible this restarts the redraw chain at once; when hidden it only removes the
            // pending message, so the chain stops.
            updateTimerMessage();
        }

        /**
         * The config receiver is registered only in paid variants. Each receiver is registered at
         * most once, guarded by its flag.
         */
        private void registerReceivers() {
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                RefWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            }
            if (!RefWatchUtil.isRefWatchFree()) {
                if (!mRegisteredConfigActivityMessageReceiver) {
                    mRegisteredConfigActivityMessageReceiver = true;
                    IntentFilter configFilter = new IntentFilter();
                    configFilter.addAction("ACTION_GOAL_ADD");
                    configFilter.addAction("ACTION_GOAL_SUBTRACT");
                    configFilter.addAction("ACTION_FOUL_ADD");
                    configFilter.addAction("ACTION_FOUL_SUBTRACT");
                    configFilter.addAction("ACTION_YELLOW_CARD");
                    configFilter.addAction("ACTION_RED_CARD");
                    configFilter.addAction("ACTION_TERMINATED");
                    configFilter.addAction("ACTION_OTHER");
                    configFilter.addAction("ACTION_KICKOFF");

                    RefWatchFaceService.this.registerReceiver(mConfigActivityMessageReceiver, configFilter);
                }
            }
        }

        private void unregisterReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                RefWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            }

        }

        /**
         * Picks text sizes and offsets for round or square screens. On round screens drawing is
         * confined to a centred square 0.707 of the screen's size.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            Resources res = RefWatchFaceService.this.getResources();
            mIsRound = insets.isRound();
            textSizeMiddle = res.getDimension(mIsRound ? R.dimen.count_up_text_size : R.dimen.count_up_text_size);
            textSizeSmall = res.getDimension(mIsRound ? R.dimen.time_text_size : R.dimen.time_text_size);
            textSizeNextAt = res.getDimension(mIsRound ? R.dimen.next_at_text_size : R.dimen.next_at_text_size);
            textSizeInstructions = res.getDimension(mIsRound ? R.dimen.interval_instructions_text_size : R.dimen.interval_instructions_text_size);
            textSizeClockScreenInstructions = res.getDimension(mIsRound ? R.dimen.clock_screen_instructions_text_size : R.dimen.clock_screen_instructions_text_size);
            textSizeVersionInfo = res.getDimension(mIsRound ? R.dimen.version_info_size : R.dimen.version_info_size);
            textSizeAmbientTime = res.getDimension(mIsRound ? R.dimen.ambient_time_size : R.dimen.ambient_time_size);
            textSizeBottom = res.getDimension(R.dimen.bottom_timers_text_size);


            // Only the dark paint's size is set here; the other paints get their sizes while
            // drawing.
            mTextDarkPaint.setTextSize(textSizeMiddle);

            mOffsetX = res.getDimension(mIsRound ? R.dimen.offset_x_round : R.dimen.offset_x_square);
            mOffsetY = res.getDimension(mIsRound ? R.dimen.offset_y_round : R.dimen.offset_y_square);
            mEdgePadding = res.getDimension(mIsRound ? R.dimen.edge_padding : R.dimen.edge_padding);

            mInsetProportion = (mIsRound ? SQUARE_IN_ROUND_PROPORTION : 1.0f);
            // For a round face: 0.5 × (1 − 0.707) = 0.1465 of the width is left free on each side;
            // on a square face this is 0.
            mOffsetMultiplier = 0.5f * (1.0f - mInsetProportion);   //space left on each side to fit into inset rectangle.
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // When true, onAmbientModeChanged turns off anti-aliasing on the dark paint in ambient
            // mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                // Low-bit ambient screens show only full-on or full-off pixels, so anti-aliased
                // edges are dropped while in ambient.
                if (mLowBitAmbient) {
                    mTextDarkPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }
            // Each entry into ambient re-issues the PAUSED or EXPIRED alert. Both are repeating,
            // so startVibrate lets them replace whatever is playing.
            if (inAmbientMode) {
                if (mTimerStatus == TimerStatus.PAUSED)
                    startVibrate(PAUSED_PATTERN, PAUSED_REPEAT);
                else if (mTimerStatus == TimerStatus.EXPIRED)
                    startVibrate(EXPIRED_PATTERN, INFINITE);
                // typeOfLocationFixesToGet asks for EXACT_GAME in NOT_STARTED timer mode only when
                // not ambient, so precise fixes are turned off here as ambient begins.
                if (mTimerStatus == TimerStatus.NOT_STARTED && mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER)) {
                    removeExactLocationCallback();
                }

            } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.DATETIME)) {
                // Leaving ambient with the clock screen showing refreshes the cached battery level
                // used by its warnings.
                getBatteryPct();
            }

            updateTimerMessage();

        }

        /**
         * Checks are made in a fixed order. In timer mode: a goal-band tap first, then a double
         * tap on a hot spot, then a first tap on a hot spot, then a Football Pro timeout tap in
         * the lower half, and finally a plain tap that advances the clock state. In help or date
         * modes the taps cycle modes, pages or open the app.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Resources resources = RefWatchFaceService.this.getResources();
            HotSpot tappedHotSpot;

            switch (tapType) {
                case TAP_TYPE_TAP:
                    // Finding a hot spot also gives a short buzz, unless the leave-by alarm is
                    // playing.
                    tappedHotSpot = whichHotSpotWasTapped(x, y);

                    if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER)) {
                        // A tap in the goal band is consumed here even when no score changes, so
                        // it never reaches the double-tap, hot-spot or clock-state handling below.
                        RefWatchSettings.Team goalForTeam = goalStringTapped(x, y);
                        if (goalForTeam != null) {
                            // In Soccer and Futsal Pro, a goal tap opens goals and cards for that team
                            if ((RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                                    && (goalForTeam == RefWatchSettings.Team.HOME
                                    || goalForTeam == RefWatchSettings.Team.AWAY)) {
                                openInApp("KEY_INTENT_GOALS_AND_CARDS", goalForTeam.toString());
                            }
                        } else if (isDoubleTap(tappedHotSpot, eventTime, mFirstTappedHotSpot, mFirstTappedHotSpotAtTime)) {
                            // Don't run a timer after the double tap has been detected and handled
                            clearHotSpotAndTimer();

                            if (tappedHotSpot == mBottomLeftHotSpot) {
                                // A double tap on bottom-left switches PAUSED to SUSPENDED and
                                // SUSPENDED back to RUNNING. In every other state it returns the
                                // clock to NOT_STARTED.
                                if (mTimerStatus == TimerStatus.PAUSED) {
                                    setSuspended();
                                } else if (mTimerStatus == TimerStatus.SUSPENDED) {
                                    setResumed();
                                } else {
                                    if (mTimerStatus == TimerStatus.NOT_STARTED) {
                                        // On double tap of the pause symbol in not-started state, advance one period
                                        if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                                            cyclePeriodAndKickoff();
                                            // Skipping a period still counts its time, so the game
                                            // clock for the next period starts after it. For
                                            // example, 2700 s into the game plus a 2700 s period
                                            // setting gives 5400.
                                            mGameTimeSoFarSecs += mRefWatchSettings.getCurrentPeriodLengthSecs();
                                        } else {
                                            // If there aren't more periods, reset to first period
                                            mCurrentPeriodNum = 1;
                                            mKickoffThisPeriod = mKickoff;
                                            mGameTimeSoFarSecs = 0L;
                                        }
                                    } else if (mTimerStatus == TimerStatus.ENDED) {
                                        mCurrentPeriodNum = 1;
                                        mKickoffThisPeriod = mKickoff;
                                        mGameTimeSoFarSecs = 0L;
                                    }
                                    // From RUNNING, IN_ADDED_TIME, EXPIRED or INTERVAL this resets
                                    // the current period to NOT_STARTED and keeps the period
                                    // number; from period 1 a new game is created.
                                    setNotStarted();
                                }
                            } else if (tappedHotSpot == mBottomRightHotSpot) {
                                // Worked trace: 150 s gives floor(149.9 / 60) = 2, so 120 s; 120 s
                                // gives floor(119.9 / 60) = 1, so 60 s. The −0.1 makes an exact
                                // minute drop a whole step. From 0, floor(−0.1 / 60) = −1 gives
                                // −60, which wraps to the original added time.
                                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro()) {
                                    // Step added time down to the previous whole minute, wrapping to the original below zero
                                    mAddedTimeSec = (long) (TimeUnit.MINUTES.toSeconds(1L) *
                                            Math.floor((mAddedTimeSec - 0.1) /
                                            TimeUnit.MINUTES.toSeconds(1L)));
                                    if (mAddedTimeSec < 0) {
                                        mAddedTimeSec = mOriginalAddedTimeSec;
                                    }
                                } else if (RefWatchUtil.isRefWatchFutsalPro()) {
                                    Time now = new Time();
                                    now.setToNow();
                                    // A bottom-right double tap in Futsal Pro starts another
                                    // two-minute sin bin at the current instant, queued behind any
                                    // already running.
                                    if (mSinBinStartTimesMillis != null) {
                                        mSinBinStartTimesMillis.add(now.toMillis(true));
                                    }
                                }
                            }
                        } else if (tappedHotSpot != null) {    // No double tap or goal tap, so trigger hotspot action
                            // Hot spot single tap, time out any previous timer
                            clearHotSpotAndTimer();

                            // While the clock is stopped or suspended, a bottom-right tap switches
                            // between the timer, date and help displays at once, without waiting
                            // for a double tap.
                            if (tappedHotSpot == mBottomRightHotSpot &&
                                    (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED)) {
                                mBottomRightHotSpot.cycleMode();
                            } else if (tappedHotSpot == mBottomRightHotSpot && RefWatchUtil.isRefWatchFootballPro() && !isTimerNotRunning()) {
                                // In Football Pro, with the timer running, the bottom right corner cycles the timeout
                                cycleTimeout();
                            } else {
                                // Remember new tap details and start a timer that shows a message
                                // if no second tap follows
                                mFirstTappedHotSpot = tappedHotSpot;
                                mFirstTappedHotSpotAtTime = eventTime;
                                startHotSpotTimer(DOUBLE_TAP_TIME_MILLIS);
                            }
                        } else if (RefWatchUtil.isRefWatchFootballPro() && tapInBottomHalf(y)
                                && mTimeoutStatus != null) {
                            changeTimeoutState(mTimeoutStatus);
                        } else {
                            // Everything else, including upper-half taps outside the goal band,
                            // advances the game clock state.
                            changeTimerStateOnTap(mTimerStatus);     // Handle regular tap if none of the above
                        }
                    } else {
                        if (tappedHotSpot == mBottomRightHotSpot &&
                                (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED)) {
                            // Bottom right hot spot cycles between the display modes
                            mBottomRightHotSpot.cycleMode();
                        } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.HELP)) {
                            // In help mode, single tap cycles the help pages
                            if (tappedHotSpot == mBottomLeftHotSpot) {
                                // Tap in bottom-left corner always brings up settings, even in help
                                openInApp("KEY_INTENT_SETTINGS", null);
                            } else {
                                // This equals mHelpScreenNum % 4 + 1, so pages go 1→2→3→4→1.
                                mHelpScreenNum = (mHelpScreenNum - 1 + 1) % 4 + 1;
                            }
                        } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.DATETIME)) {
                            if (tappedHotSpot == mBottomLeftHotSpot) {
                                // Tap in bottom-left corner always brings up settings, even with date/time
                                openInApp("KEY_INTENT_SETTINGS", null);
                            } else if (!RefWatchUtil.isRefWatchFree()) {
                                // Opens the games list with the next scheduled game's id
                                // highlighted, or with an empty id when none is due.
                                openInApp("KEY_INTENT_GAMES",
                                        (mNextGame == null ? "" : mNextGame.getmGameID()));
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

            // Redraws after every tap so state changes, touch circles and scores appear at once.
            invalidate();
        }

        /**
         * Returns the hot spot that contains the coordinates from a tap or touch event.
         *
         * @param tappedX x-coordinate
         * @param tappedY y-coordinate
         * @return the hot spot that is being tapped, null if it isn't in any hot spot
         */
        private HotSpot whichHotSpotWasTapped(int tappedX, int tappedY) {
            // The bottom-left hot spot is tested first, so if both touch areas ever contained the
            // point, bottom-left would win. The top-left hot spot is never tested.
            HotSpot tappedHotSpot = null;

            // Move screen x and y coordinates to adjusted values by subtracting offsets
            float adjustedX = tappedX - mOffsetX;
            // Hot-spot centres are stored relative to the inset square, so the tap is moved into
            // that frame before testing.
            float adjustedY = tappedY - mOffsetY;

            // Check the bottom left hot spot first, then the bottom right hot spot.
            if (mBottomLeftHotSpot.isVisibleAndInTouchRadius(adjustedX, adjustedY,
                    mBottomLeftHotSpotCenterX, mBottomLeftHotSpotCenterY)) {
                tappedHotSpot = mBottomLeftHotSpot;
            } else if (mBottomRightHotSpot.isVisibleAndInTouchRadius(adjustedX, adjustedY,
                    mBottomRightHotSpotCenterX, mBottomRightHotSpotCenterY)) {
                tappedHotSpot = mBottomRightHotSpot;
            }

            // Skips the tap buzz while the leave-by alarm plays: both are one-shot patterns, so
            // startVibrate would let the buzz replace the alarm.
            if (tappedHotSpot != null && mCurrentVibration != LEAVE_BY_ALARM_PATTERN)
                startVibrate(HOT_SPOT_ACTIVATED_PATTERN, NO_REPEAT);

            return tappedHotSpot;
        }

        /**
         * Screen y is compared with the middle timer's baseline moved into screen coordinates;
         * taps at or below it count as the bottom half.
         */
        private boolean tapInBottomHalf(float tappedY) {
            return tappedY >= mCountUpYOffset_middle + mOffsetY;
        }

        /**
         * @param delayMillis Time to wait before running the hot spot timer callback action.
         */
        private void startHotSpotTimer(long delayMillis) {
            // The same Runnable object is always posted, which lets removeCallbacks in
            // clearHotSpotAndTimer cancel it by identity.
            mHotSpotTapHandler.postDelayed(mShowHotSpotTapMessage, delayMillis);
        }

        /**
         * Clear the first tapped (single) hot spot properties and disable the delayed callback
         */
        private void clearHotSpotAndTimer() {
            clearFirstTappedHotSpot();
            mHotSpotTapHandler.removeCallbacks(mShowHotSpotTapMessage);
        }

        private void clearFirstTappedHotSpot() {
            mFirstTappedHotSpot = null;
            // -1 marks no pending tap; isDoubleTap never matches then anyway, because the stored
            // hot spot is null.
            mFirstTappedHotSpotAtTime = -1;
        }

        /**
         * Wraps after the last entry: in the NCAA table index 3 (30 s) goes to 0 (40 s); in the
         * NFHS table index 1 goes back to 0.
         */
        private void cycleTimeout() {
            int numberInTimeoutList = isNFHSTimeouts() ? NFHS_TIMEOUTS.length : NCAA_TIMEOUTS.length;
            mCurrentTimeoutIndex++;
            if (mCurrentTimeoutIndex >= numberInTimeoutList) {
                mCurrentTimeoutIndex = 0;
            }
        }

        private void resetTimeoutToPlayClock() {
            mCurrentTimeoutIndex = 0;
        }

        private boolean isNFHSTimeouts() {
            // Any timer style other than the NFHS timeout string selects the NCAA tables.
            return mRefWatchSettings.getTimerStyle().equals(RefWatchFaceService.this.getResources().getString(R.string.NFHS_timeout));
        }

        private long getCurrentTimeout() {
            long timeout = 0;
            long[] timeouts = (isNFHSTimeouts() ? NFHS_TIMEOUTS : NCAA_TIMEOUTS);
            // The index can be past the end after the timer style changes from NCAA to NFHS, for
            // example index 3 with a two-entry table; the timeout then reads as 0.
            if (mCurrentTimeoutIndex < timeouts.length) {
                timeout = timeouts[mCurrentTimeoutIndex];
            }

            return timeout;
        }

        private long getTimeoutWarning() {
            long warning = 0;
            // Warnings are looked up with the same index as the timeout, so a bad index likewise
            // yields a warning of 0.
            long[] warnings = (isNFHSTimeouts() ? NFHS_WARNINGS : NCAA_WARNINGS);
            if (mCurrentTimeoutIndex < warnings.length) {
                warning = warnings[mCurrentTimeoutIndex];
            }

            return warning;
        }

        /**
         * Returns the side of the goal band that was tapped, or null if the tap was outside the
         * band. In Free and Football Pro it also changes that side's score; other variants let the
         * caller open the goals screen instead.
         */
        private RefWatchSettings.Team goalStringTapped(int tappedX, int tappedY) {
            RefWatchSettings.Team selectedTeam = null;

            // Boundaries halfway between the screen edge and the center on each side
            float homeGoalXBoundary = mOffsetX + ((mBounds.exactCenterX()-mOffsetX) * 0.50f);
            float awayGoalXBoundary = mBounds.exactCenterX() + ((mBounds.exactCenterX()-mOffsetX) * 0.50f);

            // The band spans from the screen top (mGoalBandTopY is 0 after the first draw) down to
            // the band bottom moved into screen coordinates.
            if (tappedY > mGoalBandTopY && tappedY < mOffsetY + mGoalBandBottomY) {
                // This is a goal TAP, not a double tap
                selectedTeam = (tappedX < mBounds.exactCenterX() ? RefWatchSettings.Team.HOME : RefWatchSettings.Team.AWAY);

                // In Free and Football Pro, tapping adjusts the team's score
                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchFootballPro()) {
                    // Goals can be changed once the game has begun, meaning anything other than
                    // NOT_STARTED in period 1. Each goal is stamped with the period and the total
                    // game seconds.
                    if (mCurrentGame != null &&
                            (mTimerStatus != TimerStatus.NOT_STARTED || mCurrentPeriodNum != 1)) {
                        // Outer part of each side decrements, inner part increments
                        if (tappedX < homeGoalXBoundary) {
                            mCurrentGame.decrementHomeTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs);
                        } else if (tappedX < mBounds.exactCenterX()) {
                            // The localised team name in brackets is passed along with the goal
                            // event.
                            String qualifier = "(" + getResources().getString(R.string.home) + ")";
                            mCurrentGame.incrementHomeTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs, qualifier);
                        } else if (tappedX < awayGoalXBoundary) {
                            mCurrentGame.decrementAwayTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs);
                        } else if (tappedX >= awayGoalXBoundary) {
                            String qualifier = "(" + getResources().getString(R.string.away) + ")";
                            mCurrentGame.incrementAwayTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs, qualifier);
                        }
                    } else {
                        // Before kickoff the tap only shows a hint; the team is still returned, so
                        // the tap is consumed.
                        Toast.makeText(getBaseContext(), getString(R.string.record_goal_hint), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            return selectedTeam;
        }

        /**
         * An onTap has been detected. Change the state of the timer.
         */
        private void changeTimerStateOnTap(TimerStatus timerStatus) {
            // Change the state of the timer based on the current state
            switch (timerStatus) {
                // The period's start instant is recorded before setRunning, because every count-up
                // from now on is measured from it.
                case NOT_STARTED:
                    // Record the start time and start the timer running
                    mStartTime.setToNow();
                    setRunning();
                    break;
                // Pausing from either state stops nothing at once: updateTimersAndCheckTransitions
                // starts counting paused time as added time.
                case RUNNING:
                case IN_ADDED_TIME:
                    // When running and touched, change state to PAUSED
                    setPaused();
                    break;
                case PAUSED:
                    // When paused and touched, change state to RUNNING and resume timer
                    setRunning();
                    break;
                case SUSPENDED:
                    // Timer has been suspended. Toast indicating double-tap needed to restore
                    Toast.makeText(getBaseContext(),
                            getString(R.string.suspended_double_tap_play),
                            Toast.LENGTH_LONG).show();
                    break;
                // Once time has run out, a tap goes to the break if more periods remain, otherwise
                // to ENDED.
                case EXPIRED:
                    if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                        setInterval();
                    } else {
                        setEnded();
                    }
                    break;
                // Tapping during the break skips the rest of it.
                case INTERVAL:
                    setNotStarted();
                    break;

                // Unless the game was terminated, a tied last regulation period with extra time
                // enabled raises the period count to regulation plus two and switches to the
                // extra-time length. The period-number check below then passes, so play moves to
                // the next period.
                case ENDED:
                    if (!mTerminateGame) {
                        // For soccer and futsal, play extra time if needed
                        if (willPlayExtraTime()) {
                            setNumberOfPeriodsToExtraTime();
                            setPeriodLengthToExtraTime();
                        }

                        // When ENDED and touched and more periods expected, the timer goes to NOT_STARTED state
                        if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                            cyclePeriodAndKickoff();
                            // The saved regulation length is added instead of the current setting,
                            // which may just have been switched to the extra-time length.
                            mGameTimeSoFarSecs += mPeriodLengthWhenEndedSecs;
                            setNotStarted();
                            break;
                        }
                    }

                    // With no periods left or after termination, Free opens settings and Pro opens
                    // the games list with this game highlighted. Pro does nothing when there is no
                    // current game.
                    if (RefWatchUtil.isRefWatchFree()) {
                        // In Free version, return to settings on tap in Ended state
                        openInApp("KEY_INTENT_SETTINGS", null);
                    } else {
                        // In Pro versions, return to the games list
                        if (mCurrentGame != null) {
                            openInApp("KEY_INTENT_GAMES", mCurrentGame.getmGameID());
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        /**
         * True in Soccer or Futsal Pro with extra time enabled, a level score and the last
         * regulation period just played; it needs a current game to read the scores.
         */
        private boolean willPlayExtraTime() {
            return (RefWatchUtil.isRefWatchSoccerPro() ||
                    RefWatchUtil.isRefWatchFutsalPro()) &&
                    mRefWatchSettings.isPlayExtraTime() &&
                    mCurrentGame.getHomeTeamScore() == mCurrentGame.getmAwayTeamScore() &&
                    mCurrentPeriodNum == RefWatchSettings.NUMBER_OF_REGULATION_PERIODS;
        }

        private boolean shouldShowDoneInEnded() {
            return !shouldShowContinueInEnded();
        }

        /**
         * With the ENDED screen showing, this decides between the continue hint and the done or
         * report hints; a terminated game never continues.
         */
        private boolean shouldShowContinueInEnded() {
            return (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()
                    || willPlayExtraTime())
                    && !mTerminateGame;
        }

        /**
         * Handle a tap on the timeout display.
         */
        private void changeTimeoutState(TimerStatus timerState) {
            // Start a timeout that has not started, reset a running or expired one; ignore other states
            switch (timerState) {
                // Resetting a timeout, whether expired or running, goes through
                // setTimeoutNotStarted, which also stops the alert vibration and returns to the
                // play-clock length.
                case EXPIRED:
                    setTimeoutNotStarted();
                    break;

                case NOT_STARTED:
                    setTimeoutRunning();
                    break;

                case RUNNING:
                    setTimeoutNotStarted();
                    break;

                default:
                    break;
            }
        }

        /**
         * Updates the timers from the current time and checks whether we've crossed over to the next state,
         * like RUNNING -> EXPIRED
         */
        private void updateTimersAndCheckTransitions() {
            // Every counter below is derived from mTime, so it is refreshed first.
            mTime.setToNow();   // sync up with current time

            switch (mTimerStatus) {
                // Before a period starts, the countdown shows the full current period length.
                case NOT_STARTED:
                    // put default value
                    mCountDownSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();
                    checkTimeoutTransition();
                    break;

                case RUNNING:
                case IN_ADDED_TIME:
                case PAUSED:
                case EXPIRED:
                    // Paused time counts as added time. For example, 30 s of added time at the
                    // pause plus 45 s spent paused gives 75 s; the original value follows it so
                    // the later step-down wraps to this total.
                    if ( mTimerStatus == TimerStatus.PAUSED ) { // time spent paused counts as added time
                        mAddedTimeSec = mAddedTimeWhenPausedSec + TimeUnit.MILLISECONDS.toSeconds(
                                mTime.toMillis(true) - mPauseTime.toMillis(true));
                        mOriginalAddedTimeSec = mAddedTimeSec;

                        checkTimeoutTransition();
                    }
                    if (mStartTime == null) {
                        mCountUpSecs = TimeUnit.MILLISECONDS.toSeconds( mTime.toMillis(true));
                    } else {
                        // For example, a period started 600 s ago with 20 s suspended shows 580 s
                        // of count-up. Paused time stays in here, except in NFHS style.
                        mCountUpSecs = TimeUnit.MILLISECONDS.toSeconds(
                                mTime.toMillis(true) - mStartTime.toMillis(true)
                                ) - mSuspendedTimeSec;
                    }
                    // In NFHS style the game clock stops while paused, so paused time is taken off
                    // the count-up rather than shown as time past the period.
                    if ( isNFHSStyle() ){
                        // nfhs timers keep AddedTime separate from game clock
                        mCountUpSecs = mCountUpSecs - mAddedTimeSec;
                    }
                    // Seconds of regulation left in the period. It goes negative once count-up
                    // passes the period length.
                    long countDownFromPeriodLength = mRefWatchSettings.getCurrentPeriodLengthSecs() - mCountUpSecs;
                    // The countdown includes added time outside Soccer and Futsal Pro, and in
                    // those two when not NFHS style and either the count-up/down setting is 0 or
                    // less or added time is to be included. Otherwise, for example NFHS-style
                    // Soccer Pro, it shows bare regulation time.
                    if ( (! (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                            ) ||
                            ( ! isNFHSStyle() &&
                              ( mRefWatchSettings.getCountUpOrDown() <= 0
                                     || mRefWatchSettings.getIncludeAddedTime() != 0
                                )
                       )) {
                        // countdown includes the added time
                        mCountDownSecs = countDownFromPeriodLength+mAddedTimeSec;
                    } else {
                        mCountDownSecs = countDownFromPeriodLength ;
                    }

                    if ( mTimerStatus == TimerStatus.RUNNING || mTimerStatus == TimerStatus.IN_ADDED_TIME) {
                        // check state transitions with warnings and alarms
                        if ( (countDownFromPeriodLength + (isNFHSStyle() ? 0 : mAddedTimeSec))  <= 0) {
                            // time expired
                            setExpired();
                        }
                        checkTimeoutTransition();
                        // Warns once, 60 s before regulation ends, when the warning setting is
                        // above 0. With a 2700 s period, Soccer, Futsal and Free warn at a
                        // count-up of 2640 s, and Football warns when the countdown reaches 60 s.
                        if ( ( ! mEndOfRegulationWarned ) &&
                                mRefWatchSettings.getWarnBeforeRegulationSecs() > 0
                                && ( ( ( RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro() || RefWatchUtil.isRefWatchFree() ) &&
                                ( mCountUpSecs + TimeUnit.MILLISECONDS.toSeconds( HIGH_FREQUENCY_WINDOW_MS) ) >=
                                        mRefWatchSettings.getCurrentPeriodLengthSecs())
                                || ( RefWatchUtil.isRefWatchFootballPro()  && (
                                            ( mCountDownSecs) <= TimeUnit.MILLISECONDS.toSeconds( HIGH_FREQUENCY_WINDOW_MS)
                                )) )
                           ) {
                            mEndOfRegulationWarned = true;
                            startVibrate(TRANSITION_PATTERN, NO_REPEAT);
                        }
                        if ( RefWatchUtil.isRefWatchFootballPro() ) {
                            // football has no added time state
                        } else if ( mTimerStatus == TimerStatus.RUNNING &&
                                !isNFHSStyle() &&
                                mCountUpSecs >= mRefWatchSettings.getCurrentPeriodLengthSecs() ){
                            // transition to Added time
                            setInAddedTime();

                        }
                    }
                    // Sin bins are checked in every timed state, including PAUSED and EXPIRED, but
                    // checkSinBinExpired counts expiry only while play is on.
                    if (RefWatchUtil.isRefWatchFutsalPro()) {
                        checkSinBinExpired();
                    }
                    break;

                // The game clock is not updated while suspended; only the suspended total grows,
                // and the count-up subtracts it after resuming.
                case SUSPENDED:
                    // add time we already have to time elapsed since last suspend
                    mSuspendedTimeSec = mSuspendedTimeWhenSuspendedSec +
                            TimeUnit.MILLISECONDS.toSeconds(
                                    mTime.toMillis(true) - mSuspendTime.toMillis(true));

                    if (RefWatchUtil.isRefWatchFutsalPro()) {
                        checkSinBinExpired();
                    }

                    break;

                case INTERVAL:
                    // between periods

                    // calculate time since interval start time
                    mCountDownSecs = getIntervalLengthSecs(mCurrentPeriodNum) -
                            TimeUnit.MILLISECONDS.toSeconds(
                                    mTime.toMillis(true) - mIntervalStartTime.toMillis(true)) ;
                    if ( ( ! mEndOfIntervalWarned ) &&
                            mCountDownSecs <= TimeUnit.MILLISECONDS.toSeconds(HIGH_FREQUENCY_WINDOW_MS) ) {
                        mEndOfIntervalWarned = true;
                        startVibrate(TRANSITION_PATTERN, NO_REPEAT);
                    }
                    if ( mCountDownSecs <= 0) {
                        mCountDownSecs = 0;
                        setNotStarted();
                    } else if ( mCountDownSecs <= 3) {
                        // vibrate in the last three seconds
                        startVibrate(TRANSITION_PATTERN, NO_REPEAT);
                    }
                    break;
                case ENDED:
                default:
                    break;
            }
            // Runs on every update, so the location mode follows state changes such as kickoff,
            // ambient mode or an approaching calendar game.
            checkCreateAndRequestLocationUpdates();
        }

        /**
         * Only Football Pro has timeouts. A null status falls into the else branch and, like
         * NOT_STARTED, shows the full selected length.
         */
        private void checkTimeoutTransition() {
            if ( RefWatchUtil.isRefWatchFootballPro() ) {
                if ( mTimeoutStatus == TimerStatus.EXPIRED ) {
                    mTimeoutSec = 0;
                } else if ( mTimeoutStatus == TimerStatus.RUNNING ) {
                    // For example, a 25 s timeout started 21 s ago leaves 4 s, which is within the
                    // 5 s warning, so the 2 s buzz plays once; at 0 the timeout expires.
                    mTimeoutSec = getCurrentTimeout() -
                            TimeUnit.MILLISECONDS.toSeconds(
                                    mTime.toMillis(true) - mTimeoutStarted.toMillis(true));

                    if (( ! mEndOfTimeoutWarned ) && ( mTimeoutSec <= getTimeoutWarning() )) {
                        mEndOfTimeoutWarned = true;
                        startVibrate(TIMEOUT_WARNING_PATTERN, NO_REPEAT);
                    }
                    if (mTimeoutSec <= 0) {
                        setTimeoutExpired();
                    }
                } else {
                    // user hasn't started timeout. Just display current value
                    mTimeoutSec = getCurrentTimeout();
                }
            }
        }
        /**
         * Update the sin bin timer and check whether it has expired
         */
        private void checkSinBinExpired() {
            if (RefWatchUtil.isRefWatchFutsalPro()) 
            {
                // With no sin bin running, the full two minutes is shown.
                if ( (mSinBinStartTimesMillis == null) || mSinBinStartTimesMillis.isEmpty()) {
                    // not in sin bin. Display max amount
                    mSinBinTimerMillis = SIN_BIN_TIME_MILLIS;
                } else {
                    // based on target time minus elapsed time of the oldest tracked start
                    mSinBinTimerMillis = SIN_BIN_TIME_MILLIS -
                                (mTime.toMillis(true) - mSinBinStartTimesMillis.get(0));
                    // Only the oldest entry is checked. Expiry counts only while play is on, so a
                    // penalty cannot end during a pause, suspension or break. The expired entry is
                    // removed and the next one becomes index 0.
                    if ((mTimerStatus == TimerStatus.RUNNING || mTimerStatus == TimerStatus.IN_ADDED_TIME || mTimerStatus == TimerStatus.EXPIRED) &&
                            mSinBinTimerMillis <= 0 ) {
                        setSinBinTimerExpired();
                    }
                }
            }
        }

        /**
         * Order matters: positions first, then counters and transitions, then colours for the
         * state just reached, then the hot spots and one of the three screens.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            setElementPositionsFromCanvas(canvas, bounds);
            updateTimersAndCheckTransitions();

            setColorsFromColorSchemeAndTimerStatus();
            // Draw the background.
            if (isInAmbientMode()){
                canvas.drawColor(getResources().getColor(R.color.background_ambient));
            } else {
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);
            }

            drawHotSpots(canvas);

            // The clock screen shows in date mode while the timer is stopped or suspended, and
            // also in ambient mode after the game has ended. Help shows in help mode under the
            // same stop condition; otherwise the timer screen is drawn.
            if ( ( mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.DATETIME) && (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED ) )
                 ||
                 ( isInAmbientMode() && mTimerStatus == TimerStatus.ENDED  ) )  {
            // show the clock face
                drawClockScreen(canvas);
            } else if ( mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.HELP) && (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED ) ) {
            // show the help face
                drawHelpScreen(canvas);
            } else {
            // show the timer face
                drawTimerScreen(canvas, bounds);
            }
        }

        /**
         * Recomputes every layout position from the canvas size on each draw; position fields
         * loaded in onCreate only last until the first call.
         */
        private void setElementPositionsFromCanvas(Canvas canvas, Rect bounds) {
            float hotSpotCenterHorizontalOffset_left = 0;
            float hotSpotCenterVerticalOffset_top = 0;
            this.mBounds = bounds;

            mTopLeftHotSpotCenterX = hotSpotCenterHorizontalOffset_left;
            mTopLeftHotSpotCenterY = hotSpotCenterVerticalOffset_top;

            mBottomLeftHotSpotCenterX = hotSpotCenterHorizontalOffset_left;
            // The bottom-left centre sits on the inset square's left edge at its bottom; the
            // bottom-right centre is its bottom-right corner.
            mBottomLeftHotSpotCenterY = mInsetProportion * canvas.getHeight();

            mBottomRightHotSpotCenterX = mInsetProportion * canvas.getWidth();
            mBottomRightHotSpotCenterY = mInsetProportion * canvas.getHeight();

            // futsal uses a narrower horizontal offset
            mOffsetX = (RefWatchUtil.isRefWatchFutsalPro()
                    ? 4.0f/5 : 1) * mOffsetMultiplier * canvas.getWidth();

            // For a 400 px round canvas this is 400 × 0.1465 ≈ 59 px. Futsal uses 0.8 of it
            // horizontally, about 47 px, to widen the drawing area.
            mOffsetY = mOffsetMultiplier * canvas.getHeight();
            mInsetWidth = (int) (mInsetProportion * canvas.getWidth());
            // For a 400 px round canvas with 8 px padding: 282.8 / 2 − 16 ≈ 125 px below the inset
            // top.
            mCountUpYOffset_middle = mInsetProportion * canvas.getHeight()/2 - mEdgePadding * 2;
            mGoalBandTopY = 0;
            // The band ends one line (1.05 × the middle text size) above the middle timer's
            // baseline.
            mGoalBandBottomY = mCountUpYOffset_middle
                - textSizeMiddle * 1.05f
            ;
            // When the normal score size would fill more than 85% of the band height measured from
            // the screen top, scores shrink to 75% of that height. For example, a 40 px band with
            // 36 px bottom text gives 30 px scores.
            if ( textSizeBottom > (mGoalBandBottomY + mOffsetY) * .85f) {
                // shrink the goal text to make room in the band
                mTextSizeScore = (mGoalBandBottomY + mOffsetY) * .75f;
            } else {
                // just use the normal sized number for band height
                mTextSizeScore = textSizeBottom;
            }
            mTextSizeFouls = mTextSizeScore * .75f;
            // The bottom-left text sits one line (1.1 × the bottom text size) below the middle
            // timer, and the bottom-right added-time text shares that baseline.
            mCountDownYOffsetBottomLeft = mCountUpYOffset_middle  // represents baseline
                + textSizeBottom * 1.10f
            ;
            mAddedTimeYOffset_bottomRight = 
                    mCountDownYOffsetBottomLeft;
            mTimeYOffset_topRight = (mCountUpYOffset_middle - textSizeMiddle );
            mClockVersionY = mBottomLeftHotSpotCenterY;

            // Hot-spot visibility and icons depend on ambient mode and timer state, so they are
            // refreshed before the bitmap height below is read.
            HotSpot.setHotSpotVisibilityAndBitmap(getResources(), isInAmbientMode(), mTimerStatus,
                    isTimerNotRunning(), shouldShowDoneInEnded()
                    );
            // The disc behind each bottom icon is 1.5 × the icon height across.
            mBitmapBackgroundCircleRadius = 1.5f * mBottomRightHotSpot.getBitmap().getHeight() / 2;


            // log display metrics once
            if ( ! mDynamicPositioningDone ) {
                Paint testPaint = new Paint();
                testPaint.setTextSize(textSizeMiddle);
                Paint.FontMetrics fontMetrics = testPaint.getFontMetrics();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Log.v("RefWatchFace:", String.format(
                        "\nDisplay metrics\n\tDensity scale=%f, densityDPI=%d, scaledDensity=%f\n"+
                        "\theightPixels=%d, widthPixels=%d, xdpi=%f, ydpi=%f\n"+
                        "\ttextSizeMiddle: Size(48dp)=%f, Height=%f, Goal band bottom=%f, Goal number size(25dp)=%f and %f\n"
                        , metrics.density, metrics.densityDpi, metrics.scaledDensity, metrics.heightPixels, metrics.widthPixels,
                        metrics.xdpi, metrics.ydpi,
                        textSizeMiddle, fontMetrics.descent - fontMetrics.ascent, mGoalBandBottomY, textSizeBottom, mTextSizeScore
                ) );
            }
            mDynamicPositioningDone = true;
        }

        private void drawHotSpots(Canvas canvas) {

            // Called again because updateTimersAndCheckTransitions may have changed the state
            // since the positions were set, and the colour step may have switched between dark and
            // light bitmaps.
            HotSpot.setHotSpotVisibilityAndBitmap(getResources(), isInAmbientMode(), mTimerStatus,
                    isTimerNotRunning(), shouldShowDoneInEnded()
                    );

            if (mBottomLeftHotSpot.isVisible()) {
                // draw touch circle if this hot spot was tapped
                if ( mFirstTappedHotSpot == mBottomLeftHotSpot ) {
                    // A pending first tap is shown as a larger touch circle centred on the
                    // hot-spot corner instead of the fill disc.
                    canvas.drawCircle( mOffsetX + mBottomLeftHotSpotCenterX, mOffsetY +
                            mBottomLeftHotSpotCenterY, mBottomLeftHotSpot.getHotSpotTouchRadius(), mHotSpotTouchPaint);
                } else {
                    // draw a fill circle behind the icon
                    float bitmapHalfHeight = mBottomLeftHotSpot.getBitmap().getHeight()/2;
                    // These are integer halves of the bitmap size, so odd sizes round down before
                    // conversion to float.
                    float bitmapHalfWidth = mBottomLeftHotSpot.getBitmap().getWidth()/2;

                    // The disc is centred on the icon: its left edge sits one padding in from the
                    // inset's left edge and its bottom one padding up from the inset's bottom.
                    canvas.drawCircle(mOffsetX +
                                mBottomLeftHotSpotCenterX +
                                mEdgePadding + bitmapHalfWidth,
                        mOffsetY +
                                mBottomLeftHotSpotCenterY - bitmapHalfHeight -
                                mEdgePadding,
                        mBitmapBackgroundCircleRadius,
                        mHotSpotFillPaint);
                }
                // drawBitmap places the top-left corner, so the icon's full height is subtracted
                // to make it rest one padding above the bottom edge.
                canvas.drawBitmap(mBottomLeftHotSpot.getBitmap(),
                    mOffsetX +
                        mBottomLeftHotSpotCenterX +
                        mEdgePadding ,
                    mOffsetY + mBottomLeftHotSpotCenterY - mBottomLeftHotSpot.getBitmap().getHeight() -
                    mEdgePadding,
                        mBitmapPaint);
            }
            if (mBottomRightHotSpot.isVisible()) {
                // draw touch circle if this hot spot was tapped
                if ( mFirstTappedHotSpot == mBottomRightHotSpot ) {
                        canvas.drawCircle( mOffsetX +
                            mBottomRightHotSpotCenterX, mOffsetY +
                            mBottomRightHotSpotCenterY, mBottomRightHotSpot.getHotSpotTouchRadius(),
                            mHotSpotTouchPaint);
                } else {
                    // draw a fill circle behind the icon
                    float bitmapHalfHeight = mBottomRightHotSpot.getBitmap().getHeight()/2;
                    float bitmapHalfWidth = mBottomRightHotSpot.getBitmap().getWidth()/2;

                    // Mirrors the bottom-left disc: centred on the icon, whose right edge sits one
                    // padding in from the inset's right edge.
                    canvas.drawCircle(mOffsetX +
                                    mBottomRightHotSpotCenterX -
                                    bitmapHalfWidth - mEdgePadding,
                            mOffsetY +
                                    mBottomRightHotSpotCenterY - bitmapHalfHeight -
                                    mEdgePadding,
                            mBitmapBackgroundCircleRadius,
                            mHotSpotFillPaint);
                }
                canvas.drawBitmap(mBottomRightHotSpot.getBitmap(),
                    mOffsetX +
                            mBottomRightHotSpotCenterX -
                        mBottomRightHotSpot.getBitmap().getWidth() - mEdgePadding,
                    mOffsetY +
                            mBottomRightHotSpotCenterY - mBottomRightHotSpot.getBitmap().getHeight() -
                            mEdgePadding, mBitmapPaint);
            }
        }

        /**
         * Draws the period number, the main timer in the middle, the secondary timer or hints at
         * the bottom, the wall clock or added time or sin bin or timeout at bottom right, and the
         * team bands with scores at the top.
         */
        private void drawTimerScreen(Canvas canvas, Rect bounds) {
            // Total game seconds: completed periods plus the current count-up. It drives the
            // count-up text and is sent with goal events.
            long t_seconds = mGameTimeSoFarSecs + mCountUpSecs;

            String timeoutsPad = String.format(":%02d", mTimeoutSec);

            // For example, 2745 s gives an up arrow followed by "45:45". Minutes are not capped,
            // so the count can pass 99.
            String countUpText = String.format("%s%02d:%02d",
                    mUpArrow,
                    TimeUnit.SECONDS.toMinutes(t_seconds),
                    t_seconds % TimeUnit.MINUTES.toSeconds(1));

            // The seconds use the absolute value so a negative remainder does not print a minus
            // sign inside the seconds field.
            String countDownText = String.format("%s%02d:%02d",
                    mDownArrow,
                    TimeUnit.SECONDS.toMinutes(mCountDownSecs),
                    Math.abs(mCountDownSecs % TimeUnit.MINUTES.toSeconds(1)));

            mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDynamicTextPaint.setTextSize(textSizeBottom);

            // Period number
            canvas.drawText(String.format("%d", mCurrentPeriodNum), 0 + mOffsetX + mEdgePadding, mOffsetY + mCountUpYOffset_middle, mDynamicTextPaint);

            // Game time in the middle
            if (mRefWatchSettings.getCountUpOrDown() < 0 || mTimerStatus == TimerStatus.INTERVAL) {
                // The countdown goes in the middle when the count-up/down setting is negative and
                // during the break; otherwise the count-up does.
                mCountDownPaint.setTextSize(textSizeMiddle);
                mCountDownPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // Bold marks a running clock, so only PAUSED is drawn in the normal weight.
                if (!(mTimerStatus == TimerStatus.PAUSED)) {
                    mCountDownPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                canvas.drawText(countDownText, mOffsetX + mCountUpXOffset_middle, mOffsetY + mCountUpYOffset_middle, mCountDownPaint);
            } else {
                // From 100 minutes on, the count-up drops to the smaller ambient-time size so the
                // wider text still fits.
                mCountUpPaint.setTextSize(TimeUnit.SECONDS.toMinutes(t_seconds) < 100 ? textSizeMiddle : textSizeAmbientTime);
                mCountUpPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                if (!(mTimerStatus == TimerStatus.PAUSED)) {
                    mCountUpPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                canvas.drawText(countUpText, mOffsetX + mCountUpXOffset_middle, mOffsetY + mCountUpYOffset_middle, mCountUpPaint);
            }
            // Both paints return to the bottom size because they are reused below for the
            // bottom-left timer.
            mCountUpPaint.setTextSize(textSizeBottom); // Restore after temporary
            mCountDownPaint.setTextSize(textSizeBottom); // Restore after temporary

            // During the break, the bottom line shows how to skip it, and the battery icon shows
            // if the battery is low.
            if (mTimerStatus == TimerStatus.INTERVAL) {
                mDynamicTextPaint.setTextSize(textSizeInstructions);

                canvas.drawText(
                        getResources().getString(R.string.skip_interval_hint),
                        0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                        mOffsetY + mCountDownYOffsetBottomLeft,
                        mDynamicTextPaint);
                drawBatteryWarningIfLow(canvas);
            } else if ((mTimerStatus == TimerStatus.ENDED) &&
                    (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())) {
                // After the last period, the bottom shows either a continue hint or, when done, a
                // report or add-periods hint with the next-game hint on a second line.
                if (shouldShowContinueInEnded()) {
                    mDynamicTextPaint.setTextSize(textSizeInstructions);
                    canvas.drawText(
                            getResources().getString(R.string.tap_to_continue_hint),
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mDynamicTextPaint);
                } else {
                    mDynamicTextPaint.setTextSize(textSizeInstructions);
                    if (RefWatchUtil.isRefWatchFree())
                        canvas.drawText(
                                getResources().getString(R.string.tap_to_add_periods),
                                0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                                (mOffsetY + mCountDownYOffsetBottomLeft),
                                mDynamicTextPaint);
                    else
                        canvas.drawText(
                                getResources().getString(R.string.tap_for_game_report),
                                0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                                (mOffsetY + mCountDownYOffsetBottomLeft),
                                mDynamicTextPaint);
                    canvas.drawText(
                            getResources().getString(R.string.double_tap_done_for_next_game),
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            (mOffsetY + mCountDownYOffsetBottomLeft + textSizeInstructions),
                            mDynamicTextPaint);
                }
            } else {
                // bottom left: the timer not shown in the middle
                if (mRefWatchSettings.getCountUpOrDown() < 0) {
                    // The bottom-left shows whichever timer is not in the middle; Football Pro
                    // leaves it empty and shows its timeout instead.
                    if (!RefWatchUtil.isRefWatchFootballPro())
                        canvas.drawText(countUpText,
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mCountUpPaint);  // render left
                } else {
                    if (!RefWatchUtil.isRefWatchFootballPro())
                        canvas.drawText(countDownText,
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mCountDownPaint);  // render left
                }

                mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                if (mTimerStatus == TimerStatus.PAUSED) {
                    // The reverse of the middle timer: the bottom-right text is bold while PAUSED.
                    mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {

                    // The wall clock takes the bottom-right spot before kickoff, after the end,
                    // and while a first bottom-right tap is pending.
                    if ((mTimerStatus == TimerStatus.NOT_STARTED) || (mTimerStatus == TimerStatus.ENDED) ||
                            (mFirstTappedHotSpot == mBottomRightHotSpot)) {
                        mDynamicTextPaint.setTextSize(textSizeSmall);

                        canvas.drawText(RefWatchUtil.timeMillisToDefaultShortTime(mTime.toMillis(false)),
                                mOffsetX + mAddedTimeXOffset_bottomRight,
                                mOffsetY + mAddedTimeYOffset_bottomRight,
                                mDynamicTextPaint);
                        if (mTimerStatus == TimerStatus.ENDED) {
                            drawBatteryWarningIfLow(canvas);
                        }
                    } else {
                        mDynamicTextPaint.setTextSize(textSizeBottom);

                        // Futsal Pro shows the sin bin here instead of added time: the number of
                        // running sin bins and the oldest one's remaining time, or a bare two
                        // minutes when none is running.
                        if (RefWatchUtil.isRefWatchFutsalPro()) {
                            long added_time_sin_bin_countdown = TimeUnit.MILLISECONDS.toSeconds(
                                mSinBinTimerMillis);

                            if ((mSinBinStartTimesMillis!=null) && (!mSinBinStartTimesMillis.isEmpty())) {
                                // Sin bin timers running: count and timer
                                if ((mTimerStatus == TimerStatus.PAUSED) || (mTimerStatus == TimerStatus.SUSPENDED)) {
                                    long pause_or_timer_millis;

                                    if (mPauseTime.toMillis(true) > mSinBinTimerMillis) {
                                        pause_or_timer_millis = mPauseTime.toMillis(true);
                                    } else {
                                        pause_or_timer_millis = mSinBinTimerMillis;
                                    }

                                    added_time_sin_bin_countdown += TimeUnit.MILLISECONDS.toSeconds(
                                            mTime.toMillis(true) - pause_or_timer_millis);
                                }
                                mDynamicTextPaint.setTextSize(textSizeSmall);

                                // Drawn as the count, the stopwatch glyph, then minutes and
                                // seconds; two sin bins with 95 s left on the oldest show as "2",
                                // the glyph and "1:35".
                                canvas.drawText(String.format("%d%s %d:%02d",
                                        mSinBinStartTimesMillis.size(), mStopWatchUnicode,
                                        TimeUnit.SECONDS.toMinutes(added_time_sin_bin_countdown),
                                        (added_time_sin_bin_countdown % TimeUnit.MINUTES.toSeconds(1))),
                                    mOffsetX + mAddedTimeXOffset_bottomRight, mOffsetY
                                    + mAddedTimeYOffset_bottomRight,
                                    mDynamicTextPaint);
                            } else {
                                canvas.drawText(String.format("%d:%02d",
                                    TimeUnit.SECONDS.toMinutes(added_time_sin_bin_countdown),
                                    (added_time_sin_bin_countdown % TimeUnit.MINUTES.toSeconds(1))),
                                    mOffsetX + mAddedTimeXOffset_bottomRight, mOffsetY +
                                    mAddedTimeYOffset_bottomRight,
                                    mDynamicTextPaint);
                            }
                        } else {
                            // Added time
                            canvas.drawText(String.format("+%d:%02d",
                                    TimeUnit.SECONDS.toMinutes(mAddedTimeSec),
                                    (mAddedTimeSec % TimeUnit.MINUTES.toSeconds(1))),
                                    mOffsetX + mAddedTimeXOffset_bottomRight,
                                    mOffsetY + mAddedTimeYOffset_bottomRight,
                                    mDynamicTextPaint);
                        }
                    }
                } else if (RefWatchUtil.isRefWatchFootballPro()) {
                    // Football Pro shows the timeout seconds under the middle timer in the large
                    // ambient size, and the wall clock centred just above the version line.
                    mDynamicTextPaint.setTextSize(textSizeAmbientTime);

                    // The timeout baseline sits one ambient-size line below the middle timer's
                    // baseline.
                    float timeoutsY = mCountUpYOffset_middle + textSizeAmbientTime;
                     canvas.drawText(timeoutsPad, (mOffsetX + mTimeoutX), (mOffsetY + timeoutsY),
                             mDynamicTextPaint);

                    mDynamicTextPaint.setTextSize(textSizeSmall);
                    mDynamicTextPaint.setTextAlign(Paint.Align.CENTER);

                    canvas.drawText(RefWatchUtil.timeMillisToDefaultShortTime(mTime.toMillis(false)),
                        mBounds.width() / 2, mOffsetY + mClockVersionY - mEdgePadding,
                        mDynamicTextPaint);
                    // The shared dynamic paint goes back to LEFT alignment because other helpers
                    // assume it.
                    mDynamicTextPaint.setTextAlign(Paint.Align.LEFT);
                }
                mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            // Team color bands
            Paint paint;
            // The home colour fills the left half of the band and the away colour the right half,
            // with a 5 px black line along the bottom.
            paint = new Paint();
            paint.setColor(mRefWatchSettings.getHomeTeamColor());
            canvas.drawRect(0, mGoalBandTopY,
                bounds.width()/2, mOffsetY+mGoalBandBottomY, paint);
            paint.setColor(mRefWatchSettings.getAwayTeamColor());
            canvas.drawRect(bounds.width()/2, mGoalBandTopY, bounds.width(),
                mOffsetY+mGoalBandBottomY, paint);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(5);
            canvas.drawLine(0, mOffsetY+mGoalBandBottomY, bounds.width(),
                mOffsetY+mGoalBandBottomY, paint);

            // Each team's score text is black on a light team colour (luminance above 0.5) and
            // white on a dark one.
            Paint homeTeamTextPaint = createTextPaint(
                    RefWatchUtil.luminanceFromColor(mRefWatchSettings.getHomeTeamColor()) > 0.5 ?
                            Color.BLACK : Color.WHITE);
            homeTeamTextPaint.setTextSize(mTextSizeScore);
            Paint awayTeamTextPaint = createTextPaint(
                    RefWatchUtil.luminanceFromColor(mRefWatchSettings.getAwayTeamColor()) > 0.5 ?
                            Color.BLACK : Color.WHITE);
            awayTeamTextPaint.setTextSize(mTextSizeScore);

            // In Free and Football Pro, both scores sit against the centre line with "-" and "+"
            // markers that match the tap areas in goalStringTapped; ambient mode replaces the
            // markers with spaces.
            if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchFootballPro()) {
                homeTeamTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.format(isInAmbientMode() ? "     %d    " : "  -  %d  + ",
                        mCurrentGame != null ? mCurrentGame.getmHomeTeamScore() : 0),
                    mBounds.centerX(), mOffsetY+mGoalBandBottomY-10, homeTeamTextPaint);
                awayTeamTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.format(isInAmbientMode() ? "     %d   " : "  -  %d  +",
                        mCurrentGame != null ? mCurrentGame.getmAwayTeamScore() : 0),
                    mBounds.centerX(), mOffsetY+mGoalBandBottomY-10, awayTeamTextPaint);
            } else {
                String leftScoreText = "";
                String rightScoreText = "";
                if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                    // Before kickoff and between periods, Soccer and Futsal Pro show an arrow
                    // beside the team that kicks off this period.
                    if (isTimerNotRunning()) {
                        // Kickoff arrow beside the team that kicks off
                        if (mKickoffThisPeriod == RefWatchSettings.Team.HOME) {
                            leftScoreText = "\u25C1";
                        } else if (mKickoffThisPeriod == RefWatchSettings.Team.AWAY) {
                            rightScoreText = "\u25B7";
                        }
                    } else if (RefWatchUtil.isRefWatchFutsalPro()) {
                        leftScoreText = Integer.toString(mCurrentGame.getHomeTeamFouls()) + " ";
                        rightScoreText = " " + Integer.toString(mCurrentGame.getAwayTeamFouls());
                    }
                }

                // While the Futsal clock runs, the scores sit at 46% and 54% of the width and the
                // foul counts, at 75% size, at 20% and 80%.
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    if (!isTimerNotRunning()) {
                        homeTeamTextPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getmHomeTeamScore() : 0),
                                mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10,
                                homeTeamTextPaint);

                        homeTeamTextPaint.setTextAlign(Paint.Align.LEFT);
                        homeTeamTextPaint.setTextSize(mTextSizeFouls);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getHomeTeamFouls() : 0),
                                mBounds.width() * .20f, mOffsetY + mGoalBandBottomY - 10,
                                homeTeamTextPaint);

                        awayTeamTextPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getmAwayTeamScore() : 0),
                                mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10,
                                awayTeamTextPaint);

                        awayTeamTextPaint.setTextAlign(Paint.Align.RIGHT);
                        awayTeamTextPaint.setTextSize(mTextSizeFouls);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getAwayTeamFouls() : 0),
                                mBounds.width() * .80f, mOffsetY + mGoalBandBottomY - 10,
                                awayTeamTextPaint);
                    } else {
                        // Stopped Futsal, like the default branch, prefixes the home score and
                        // suffixes the away score with the kickoff arrow strings.
                        homeTeamTextPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(String.format("%s%d", leftScoreText,  mCurrentGame != null ?
                                        mCurrentGame.getmHomeTeamScore() : 0),
                                mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10,
                                homeTeamTextPaint);
                        awayTeamTextPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(String.format("%d%s", mCurrentGame != null ?
                                        mCurrentGame.getmAwayTeamScore() : 0, rightScoreText),
                                mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10,
                                awayTeamTextPaint);
                    }
                } else {
                    homeTeamTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(String.format("%s%d", leftScoreText, mCurrentGame != null ?
                            mCurrentGame.getmHomeTeamScore() : 0),
                            mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10, homeTeamTextPaint);

                    awayTeamTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(String.format("%d%s", mCurrentGame != null ?
                            mCurrentGame.getmAwayTeamScore() : 0, rightScoreText),
                            mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10, awayTeamTextPaint);
                }
            }
        }

        /**
         * Draws the version line and one of four help texts, wrapped to at most six lines inside
         * the inset square.
         */
        private void drawHelpScreen(Canvas canvas) {
            drawVersionInfo(canvas);

            mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDynamicTextPaint.setTextSize(textSizeInstructions);

            String htmlText;

            // Any page number outside 1–4 is reset to page 1 before choosing the text.
            if (mHelpScreenNum < 1 || mHelpScreenNum > 4) {
                mHelpScreenNum = 1;
            }

            if (mHelpScreenNum == 1) {
                htmlText = getString(R.string.help_text1);
            } else if (mHelpScreenNum == 2) {
                htmlText = getString(R.string.help_text2);
            } else if (mHelpScreenNum == 3) {
                htmlText = getString(R.string.help_text3);
            } else {
                htmlText = getString(R.string.help_text4);
            }

            TextPaint textPaint = new TextPaint(mDynamicTextPaint);

            // The padding is cast to int before doubling, so 7.5 px of padding takes 14 px off the
            // width rather than 15.
            StaticLayout myStaticLayout = StaticLayout.Builder.obtain(htmlText,
                    0, htmlText.length(), textPaint,
                    mInsetWidth - (int) mEdgePadding*2)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setMaxLines(6).build();

            canvas.save();
            // The layout draws from its own origin, so the canvas is moved to the inset corner
            // plus padding and restored afterwards.
            canvas.translate(mOffsetX + mEdgePadding, mOffsetY + mEdgePadding);

            myStaticLayout.draw(canvas);
            canvas.restore();
        }

        /**
         * Draws the time, the date and the version. Paid variants add a rounded panel about the
         * next scheduled game or the battery; Free shows a fixed instruction message.
         */
        private void drawClockScreen(Canvas canvas) {

            mDynamicTextPaint.setTypeface(BOLD_TYPEFACE);
            mDynamicTextPaint.setTextSize(textSizeAmbientTime);
            canvas.drawText(RefWatchUtil.timeMillisToDefaultShortTime(mTime.toMillis(false)), mClockTimeX + mOffsetX + mEdgePadding,
                    mClockTimeY + mOffsetY, mDynamicTextPaint);
            // Draw the date.
            mDynamicTextPaint.setTypeface(NORMAL_TYPEFACE);
            mDynamicTextPaint.setTextSize(textSizeSmall);
            canvas.drawText(RefWatchUtil.dateToString(new Date()), mClockDateX + mOffsetX + mEdgePadding,
                    mClockDateY + mOffsetY, mDynamicTextPaint);

            drawVersionInfo(canvas);

            if (!RefWatchUtil.isRefWatchFree()) {
                String text = getResources().getString(R.string.tap_for_details);

                drawBatteryWarningIfLow(canvas);
                mNextGame = null;
                // Picks the earliest calendar game whose start plus the game window has not yet
                // passed, so a game stays listed for a while after its start.
                for (Game g : mGames) {
                    if ((g instanceof CalendarGame)) {
                        if (g.getStartTimeMillis() + RefWatchSettings.GAME_TIME_WINDOW_MILLIS >= System.currentTimeMillis()) {
                            if (mNextGame == null) {
                                mNextGame = (CalendarGame) g;
                            } else if (g.getStartTimeMillis() < mNextGame.getmScheduledStartMillis()) {
                                mNextGame = (CalendarGame) g;
                            }
                        }
                    }
                }
                // Ambient mode freezes the panel on the first screen.
                if (isInAmbientMode()) {
                    mNextScreenNum = 1;
                }
                mDynamicTextPaint.setTextSize(textSizeNextAt);
                // With no game due, the panel shows the charge warning if the battery is low,
                // otherwise a no-games message with the notification-days setting.
                if (mNextGame == null) {

                    if (isBatteryLow()) {
                        text = String.format(getResources().getString(R.string.charge_your_watch), mLastCheckedBatteryPct);
                    } else {
                        text = String.format(getString(R.string.game_not_available), mRefWatchSettings.getNotificationDays());
                    }
                    mNextScreenNum = 1;
                } else {

                    // For example, a game due in 2 h with a 30 min arrive-before gives a leave
                    // time of 2 h − (30 + 15) min = 75 min. A missing arrive-before value (−1 or
                    // less) counts as 30.
                    long timerToGameMillis = mNextGame.getmScheduledStartMillis() - System.currentTimeMillis();
                    int mins = mNextGame.getArriveBeforeMinutes();
                    if (mins <= -1) {
                        mins = 30;
                    }
                    long timerToLeaveMillis = timerToGameMillis - TimeUnit.MINUTES.toMillis(mins + 15);
                    // Screens cycle: 1-2 time to game, 3-4 location, 5-6 battery warning (skipped if not needed)
                    if (mNextScreenNum <= 2) {
                        // A day or more away shows only the remaining time; between 1 h and a day
                        // shows the start time and when to leave; under an hour shows a
                        // double-size countdown.
                        if (timerToGameMillis >= TimeUnit.HOURS.toMillis(24)) {
                            text = String.format("%s %s", getResources().getString(R.string.next_in_label), RefWatchUtil.remainingTimeToString(timerToGameMillis));
                        } else if (timerToGameMillis >= TimeUnit.HOURS.toMillis(1)) {
                            text = String.format("%s %s", getResources().getString(R.string.next_at_label),
                                    RefWatchUtil.timeMillisToDefaultShortTime(mNextGame.getmScheduledStartMillis()));
                            text += String.format("\n%s %s",
                                    getResources().getString((timerToLeaveMillis > 0) ? R.string.leave_in_label : R.string.leave_now_label),
                                    RefWatchUtil.remainingTimeToString(timerToLeaveMillis));
                        } else {
                            if ((mNextScreenNum == 1) && isBatteryLow()){
                                text = String.format(getResources().getString(R.string.charge_your_watch), mLastCheckedBatteryPct);
                            } else {
                                text = String.format("%s", RefWatchUtil.remainingTimeToString(timerToGameMillis));
                            }
                            mDynamicTextPaint.setTextSize(textSizeNextAt * 2);
                        }
                    } else if (mNextScreenNum <= 4) {
                        String location = mNextGame.getLocation();
                        if (location == null) {
                            location = "";
                        }
                        text = String.format("%s %s", getResources().getString(R.string.next_location), location);
                    } else if (mNextScreenNum <= 6) {
                        if (isBatteryLow() && (timerToGameMillis >= TimeUnit.HOURS.toMillis(1))) {
                            text = String.format(getResources().getString(R.string.charge_your_watch), mLastCheckedBatteryPct);
                        } else {
                            // Jumps from 5 to 7 (the increment below makes it 8, which wraps to
                            // 1), skipping the battery pages when no warning is needed.
                            mNextScreenNum += 2;
                        }
                    }
                    mNextScreenNum++;
                    if (mNextScreenNum > 7) {
                        mNextScreenNum = 1;
                    }
                    // The alarm starts once when the leave time comes within the next 5 minutes;
                    // once it has passed, vibration is cancelled and the alarm can start again for
                    // a later game.
                    if (timerToLeaveMillis <= TimeUnit.MINUTES.toMillis(5)
                            && timerToLeaveMillis >= 0 && !mDidStartLeaveByAlarm) {
                        startVibrate(LEAVE_BY_ALARM_PATTERN, NO_REPEAT);
                        mDidStartLeaveByAlarm = true;
                    } else if (timerToLeaveMillis < 0) {
                        cancelVibrate();
                        mDidStartLeaveByAlarm = false;
                    }
                }
                TextPaint textPaint = new TextPaint(mDynamicTextPaint);

                // The panel holds at most two lines, six paddings narrower than the inset square.
                StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint,
                        (mInsetWidth - ((int) mEdgePadding * 6)))
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setMaxLines(2)
                        .build();
                // The rounded fill behind the text is sized from the laid-out text height so that
                // it grows with a second line.
                canvas.drawRoundRect(mClockDateX + mOffsetX + mEdgePadding, mClockDateY + mOffsetY + (2 * (mEdgePadding)),
                        mClockDateX + mOffsetX + mEdgePadding + mInsetWidth - (4 * (mEdgePadding)),
                        mClockDateY + mOffsetY + (2 * mEdgePadding) + staticLayout.getHeight(),
                        10.0f, 10.0f, mInfoRectangleFillPaint);
                canvas.save();
                canvas.translate(mClockDateX + 2 * mEdgePadding + mOffsetX, mClockDateY + 2 * mEdgePadding + mOffsetY);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                // Free shows a fixed message of up to four lines in place of next-game details.
                mDynamicTextPaint.setTextSize(textSizeClockScreenInstructions);
                String text = getResources().getString(R.string.clock_screen_message);

                TextPaint textPaint = new TextPaint(mDynamicTextPaint);

                StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint,
                        (mInsetWidth - ((int) mEdgePadding * 2)))
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setMaxLines(4)
                        .build();
                canvas.save();
                canvas.translate(mClockDateX + mEdgePadding + mOffsetX, mClockDateY + mEdgePadding + mOffsetY);
                staticLayout.draw(canvas);
                canvas.restore();
            }

        }

        /**
         * Draws a centred battery icon above the version line when the cached level is below 50%:
         * the unknown icon in ambient mode, otherwise charging or alert depending on the charging
         * flag.
         */
        private void drawBatteryWarningIfLow(Canvas canvas) {
            if(isBatteryLow()) {
                Bitmap targetBitmap = null;
                if (isInAmbientMode()) {
                    targetBitmap = mBatteryUnknownBitmap;
                } else {
                    if (isBatteryCharging()) {
                        targetBitmap = mBatteryChargingBitmap;
                    } else {
                        targetBitmap = mBatteryAlertBitmap;
                    }
                }

                canvas.drawBitmap(targetBitmap,
                        (mBounds.width() / 2) - (targetBitmap.getWidth() / 2),
                        mOffsetY + mClockVersionY - textSizeVersionInfo - targetBitmap.getHeight() - mEdgePadding,
                        mBitmapPaint);
            }
        }

        /**
         * The version line is centred at mClockVersionY, the inset square's bottom edge; alignment
         * is put back to LEFT for later users of the shared paint.
         */
        private void drawVersionInfo(Canvas canvas) {
            mDynamicTextPaint.setTypeface(NORMAL_TYPEFACE);
            mDynamicTextPaint.setTextSize(textSizeVersionInfo);
            mDynamicTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getString(R.string.app_name) + " 4.7.11d", (mBounds.width() / 2), mOffsetY + mClockVersionY,
                    mDynamicTextPaint);
            mDynamicTextPaint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Chooses the background, text paints and hot-spot bitmap set for the current state;
         * ambient mode afterwards forces the dark-background paints.
         */
        private void setColorsFromColorSchemeAndTimerStatus() {

            Resources r = getResources();

            int darkBackgroundNumberColor = r.getColor(R.color.numbers_on_dark_background);
            int lightBackgroundNumberColor = r.getColor(R.color.numbers_on_light_background);

            switch (mTimerStatus) {
                case IN_ADDED_TIME:
                case RUNNING:
                    // The call also refreshes the low-frequency update rate from the power-mode
                    // setting. Only the colour power mode gets the white running background.
                    if (getPowerModeAndSetUpdateRate() == RefWatchSettings.PowerMode.COLOR && !isInAmbientMode()) {

                        mDynamicTextPaint = mTextLightPaint;
                        mCountUpPaint.setColor(r.getColor(R.color.count_up_green));
                        mCountDownPaint.setColor(r.getColor(R.color.count_down_red));
                        mBitmapPaint.setColor(lightBackgroundNumberColor);

                        mBackgroundPaint.setColor(r.getColor(R.color.background_white));
                        mHotSpotFillPaint.setColor(r.getColor(R.color.background_white));
                        // On a white background the dark bitmaps are used so the icons stay
                        // visible.
                        HotSpot.setDarkBitmaps();
                    } else {
                        mDynamicTextPaint = mTextDarkPaint;
                        mCountUpPaint.setColor(darkBackgroundNumberColor);
                        mCountDownPaint.setColor(darkBackgroundNumberColor);
                        mBitmapPaint.setColor(darkBackgroundNumberColor);
                        mBackgroundPaint.setColor(r.getColor(R.color.background_interactive));
                        mHotSpotFillPaint.setColor(r.getColor(R.color.hotspot_circle_fill));
                        HotSpot.setLightBitmaps();
                    }
                    break;
                case PAUSED:
                    int bgColor;
                    float luminance;
                    bgColor = mRefWatchSettings.getBackgroundPausedColor();
                    mBackgroundPaint.setColor(bgColor);
                    luminance = (float) RefWatchUtil.luminanceFromColor(bgColor);
                    // The paused background colour comes from settings, and its luminance decides
                    // between the light and dark paints and bitmaps.
                    if (luminance > .5) { //Background is light, so use the light-background paints
                        mDynamicTextPaint = mTextLightPaint;
                        mCountUpPaint.setColor(lightBackgroundNumberColor);
                        mCountDownPaint.setColor(lightBackgroundNumberColor);
                        mBitmapPaint.setColor(lightBackgroundNumberColor);
                        mHotSpotFillPaint.setColor(bgColor);
                        HotSpot.setDarkBitmaps();
                    } else {
                        mDynamicTextPaint = mTextDarkPaint;
                        mCountUpPaint.setColor(darkBackgroundNumberColor);
                        mCountDownPaint.setColor(darkBackgroundNumberColor);
                        mBitmapPaint.setColor(darkBackgroundNumberColor);
                        mHotSpotFillPaint.setColor(bgColor);
                        HotSpot.setLightBitmaps();
                    }
                    break;
                case EXPIRED:
                    mDynamicTextPaint = mTextDarkPaint;
                    mCountUpPaint.setColor(darkBackgroundNumberColor);
                    mCountDownPaint.setColor(darkBackgroundNumberColor);
                    mBitmapPaint.setColor(darkBackgroundNumberColor);
                    // EXPIRED uses the configured expired colour for the background and fill
                    // discs, with light text and bitmaps.
                    mBackgroundPaint.setColor(mRefWatchSettings.getBackgroundExpiredColor());
                    mHotSpotFillPaint.setColor(mBackgroundPaint.getColor());

                    HotSpot.setLightBitmaps();
                    break;
                default:
                    mDynamicTextPaint = mTextDarkPaint;
                    mCountUpPaint.setColor(darkBackgroundNumberColor);
                    mCountDownPaint.setColor(darkBackgroundNumberColor);
                    mBitmapPaint.setColor(darkBackgroundNumberColor);
                    if (mTimerStatus == TimerStatus.ENDED) {
                        mBackgroundPaint.setColor(r.getColor(R.color.background_ended));
                        mHotSpotFillPaint.setColor(mBackgroundPaint.getColor());
                    } else {
                        mBackgroundPaint.setColor(r.getColor(R.color.background_interactive));
                        mHotSpotFillPaint.setColor(r.getColor(R.color.hotspot_circle_fill));
                    }
                    HotSpot.setLightBitmaps();
            }
            // Ambient mode always uses dark-background text, whatever colour the state picked
            // above.
            if (isInAmbientMode()) {
                mDynamicTextPaint = mTextDarkPaint;
                mCountUpPaint.setColor(darkBackgroundNumberColor);
                mCountDownPaint.setColor(darkBackgroundNumberColor);
                mBitmapPaint.setColor(darkBackgroundNumberColor);
            }
        }

        /**
         * Resets the per-period counters, warnings, timeout and vibration, drops precise location,
         * and reapplies the period length for the current period; in period 1 it also starts a new
         * game with zero scores.
         */
        private void setNotStarted() {
            Log.d("RefWatchFace:", "Entering setNotStarted");
            mTimerStatus = TimerStatus.NOT_STARTED;
            mTimeoutStatus = TimerStatus.NOT_STARTED;
            cancelVibrate();
            setWakeLocksFromPowerModeAndTimerStatus(null);
            mAddedTimeSec = 0;
            mOriginalAddedTimeSec = 0;
            mSuspendedTimeSec = 0;
            mTimeoutSec = getCurrentTimeout();
            mCountUpSecs = 0;
            mTerminateGame = false;
            // Must come before the countdown below, so extra-time periods show the extra-time
            // length.
            setPeriodLengthToRegulationOrExtraTime();
            mCountDownSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();
            mEndOfRegulationWarned = false;
            mEndOfIntervalWarned = false;
            // Period 1 means a fresh game, whether from start-up, a wrap after the last period, or
            // the reset after ENDED.
            if (mCurrentPeriodNum == 1) {
                mCurrentGame = new WatchGame();
                mCurrentGame.zeroAwayTeamScore();
                mCurrentGame.zeroHomeTeamScore();
            }
            removeExactLocationCallback();
            setColorsFromColorSchemeAndTimerStatus();
        }


        /**
         * Starts or resumes the clock. From NOT_STARTED it records a period start and, in period
         * 1, sets up the game; from PAUSED or SUSPENDED it moves sin-bin starts later by the
         * stopped time. Every path ends in RUNNING with the start buzz.
         */
        private void setRunning() {
            Log.d("RefWatchFace:", "Entering setRunning");
            if (mCurrentGame == null) {
                mCurrentGame = new WatchGame();
            }
            if (mTimerStatus == TimerStatus.NOT_STARTED) { // possible for 1st period
                // Could be first period; more often beginning of period later in game
                if (mCurrentPeriodNum == 1) {
                    if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                        // Soccer and Futsal Pro drop back to the regulation period count at
                        // kickoff, undoing extra time left over from a previous game.
                        setNumberOfPeriodsToRegulation(); // In case changed PRO <--> regular and got this wrong
                    }
                    setPeriodLengthToRegulationOrExtraTime(); // In case reverted back from extra time to regulation
                    // The game's actual start, scores and team colours are set only at the first
                    // kickoff, and game time restarts at 0.
                    mCurrentGame.setActualStartMs();
                    mCurrentGame.zeroAwayTeamScore();
                    mCurrentGame.zeroHomeTeamScore();
                    mCurrentGame.setmAwayTeamColor(mRefWatchSettings.getAwayTeamColor());
                    mCurrentGame.setmHomeTeamColor(mRefWatchSettings.getHomeTeamColor());
                    mGameTimeSoFarSecs = 0;
                    // Array of sinbin times
                    mSinBinStartTimesMillis = new ArrayList<Long>();
                }

                // Start of period (could have been 1st or 2nd or .. period)
                mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PERIOD_START, mCountUpSecs+mGameTimeSoFarSecs, String.valueOf(mCurrentPeriodNum) + " (" + getTeamString(mKickoffThisPeriod) + ")");
                // The period record receives the Google account from settings and the period's
                // start and end battery levels; the end level is overwritten in
                // setIntervalOrEnded.
                mCurrentGame.addPeriod(mCurrentPeriodNum, mRefWatchSettings.getGoogleAccount(), false);
                mCurrentGame.setPeriodStartBattery(mCurrentPeriodNum, getBatteryPct());
                mCurrentGame.setPeriodEndBattery(mCurrentPeriodNum, getBatteryPct()); // at least something in here; otherwise update at end

                if (!RefWatchUtil.isRefWatchFree()) {
                    if (mLocationApiClient != null && mLocationApiClient.isConnected()) {
                        if (mSortedLocationList != null) {
                            // Keeps only the latest fix so the new period's location history
                            // starts close to kickoff.
                            mSortedLocationList.trimToLastPoint(); // only keep most recent point
                        }
                    }
                    checkCreateAndRequestLocationUpdates(); // Add location update at start of each period


                    // Fitness recording is subscribed at each period start when the first fitness
                    // menu item is enabled; failures are only logged.
                    if (mRefWatchSettings.isFitnessMenuItemSet(0)) {
                        boolean subscriptionsSuccess = subscribeFitnessSessions();
                        if (!subscriptionsSuccess) {
                            Log.w("RefWatchFace:", "Some subscriptions were not successful");
                        }
                    }
                }

                // Futsal-specific stuff for fouls
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    // Futsal fouls start from zero every period.
                    mCurrentGame.zeroHomeFouls();
                    mCurrentGame.zeroAwayFouls();

                    // Sin bins that began before the break are pushed later by the time since the
                    // break began, keeping their remaining time. For example, one started 30 s
                    // before a 5 min break still has 90 s left. Entries added after the break
                    // began restart now.
                    if (mSinBinStartTimesMillis != null && !mSinBinStartTimesMillis.isEmpty()) {
                        // Adjust sin bin times
                        for (int i = 0; i < mSinBinStartTimesMillis.size(); i++) {
                            long sinBinTime = mSinBinStartTimesMillis.get(i);

                            if (sinBinTime < mIntervalStartTime.toMillis(true)){
                                // preserve time remaining
                                mSinBinStartTimesMillis.set(i, sinBinTime + (mTime.toMillis(true) - mIntervalStartTime.toMillis(true)));
                            }
                            else{
                                // Didn't have sin bin time yet; set it now
                                mSinBinStartTimesMillis.set(i, mTime.toMillis(true));
                            }
                        }
                    }
                }
            } else if (mTimerStatus == TimerStatus.PAUSED || mTimerStatus == TimerStatus.SUSPENDED) { // these are analogous in that the time was stopped
                // Only a real pause records PAUSE_END; resuming from suspension has its
                // SUSPEND_END added by setResumed.
                if (mTimerStatus == TimerStatus.PAUSED) {
                    mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PAUSE_END, mCountUpSecs + mGameTimeSoFarSecs, "");
                }
                // Futsal: extrapolate sin bin time
                if (RefWatchUtil.isRefWatchFutsalPro() &&
                        mSinBinStartTimesMillis != null && !mSinBinStartTimesMillis.isEmpty()) {
                    for (int i = 0; i < mSinBinStartTimesMillis.size(); i++) {
                        long sinBinTime = mSinBinStartTimesMillis.get(i);
                        // SUSPENDED can only be reached from PAUSED, so mPauseTime is the start of
                        // the whole stoppage. Each sin bin started before it is pushed later by
                        // pause plus suspension; entries started during it restart now.
                        if ((((mTimerStatus == TimerStatus.PAUSED) || (mTimerStatus == TimerStatus.SUSPENDED)) && (sinBinTime < mPauseTime.toMillis(true)))) {
                            // preserve time remaining
                            mSinBinStartTimesMillis.set(i, sinBinTime + (mTime.toMillis(true) - mPauseTime.toMillis(true)));
                        } else {
                            mSinBinStartTimesMillis.set(i, mTime.toMillis(true));
                        }
                    }
                }
            }
            mTimerStatus = TimerStatus.RUNNING;

            // Any timeout ends whenever play starts or resumes.
            setTimeoutNotStarted(); // no timeouts yet

            setWakeLocksFromPowerModeAndTimerStatus(null);
            // Called directly so the next update is rescheduled from the new state.
            handleUpdateTimeMessage();

            // Start vibration
            cancelVibrate();
            // The previous alert, such as the paused loop, is cancelled first; otherwise
            // startVibrate would refuse to let this one-shot buzz replace a repeating one.
            startVibrate(STARTED_PATTERN, NO_REPEAT);

            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setPaused() {

            Log.d("RefWatchFace:", "Entering setPaused");
            mTimerStatus = TimerStatus.PAUSED;

            // Pausing also ends any running timeout and resets it to the play clock.
            setTimeoutNotStarted(); // todo: record if timeout paused here??

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage();

            // For Soccer this loops from its tail; for Football it is one short buzz.
            startVibrate(PAUSED_PATTERN, PAUSED_REPEAT);

            mPauseTime.setToNow();
            // The added time so far is kept as the base that paused seconds are added to.
            mAddedTimeWhenPausedSec = mAddedTimeSec;

            // The event is stamped with the total game seconds so the report can show when the
            // pause began.
            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PAUSE_START, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended
            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setSuspended() {
            Log.d("RefWatchFace:", "Entering setSuspended");

            mTimerStatus = TimerStatus.SUSPENDED;
            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage();

            cancelVibrate();
            // The loop started by the pause is cancelled first, so the one-shot transition buzz
            // can play.
            startVibrate(TRANSITION_PATTERN, NO_REPEAT);

            mSuspendTime.setToNow();
            // Saves the suspended total so this suspension adds to earlier ones.
            mSuspendedTimeWhenSuspendedSec = mSuspendedTimeSec; // save for timing end of interruption

            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.SUSPEND_START, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended
            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setResumed() {
            Log.d("RefWatchFace:", "Entering setResumed");

            // The suspension end is recorded before setRunning, which, coming from SUSPENDED, adds
            // no PAUSE_END event.
            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.SUSPEND_END, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended

            setRunning(); // use this end of interruption to signal beginning of running again
        }

        /**
         * Sets the IN_ADDED_TIME state.
         */
        private void setInAddedTime() {
            // Reached from updateTimersAndCheckTransitions when count-up reaches the period length
            // outside NFHS style and Football Pro.
            Log.d("RefWatchFace:", "Entering setInAddedTime");

            mTimerStatus = TimerStatus.IN_ADDED_TIME;
            setTimeoutNotStarted(); // no timeouts yet

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            // Restarts the update chain so the new state's one-second rate takes effect at once.
            updateTimerMessage(); // updates count up text

            startVibrate(TRANSITION_PATTERN, NO_REPEAT);
            setColorsFromColorSchemeAndTimerStatus();
        }

        /**
         * The non-INTERVAL/non-ENDED state after regular time expires--e.g., beep on old kitchen timer
         */
        private void setExpired() {
            // Clearing the timeout status stops timeout taps and timeout wake-lock handling until
            // play restarts.
            mTimerStatus = TimerStatus.EXPIRED;
            mTimeoutStatus = null;

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage(); // updates count up text
            // INFINITE (0) loops the expired pattern from its start until a tap reaches INTERVAL
            // or ENDED, where setIntervalOrEnded cancels it.
            startVibrate(EXPIRED_PATTERN, INFINITE); // repeat fixed pattern forever (until cancelled)
            setColorsFromColorSchemeAndTimerStatus();
        }

        /**
         * Set state INTERVAL after a period ends and move on to the next period.
         */
        private void setInterval() {
            // The period's end must be recorded before the period number advances, so
            // setIntervalOrEnded runs first and cyclePeriodAndKickoff afterwards.
            Log.d("RefWatchFace:", "Entering setInterval");


            mTimerStatus = TimerStatus.INTERVAL;
            mTimeoutStatus = null;
            setIntervalOrEnded();
            // The finished period's full length is added to game time, whatever added time was
            // played.
            mGameTimeSoFarSecs += mRefWatchSettings.getCurrentPeriodLengthSecs();

            cyclePeriodAndKickoff();
            mAddedTimeSec = 0;

            // The break countdown and the next period's sin-bin shift both measure from this
            // instant.
            mIntervalStartTime.setToNow();
            mCountUpSecs = 0; // default

            setColorsFromColorSchemeAndTimerStatus();
            setWakeLocksFromPowerModeAndTimerStatus(null);
        }

        /**
         * Records the last period's end, clears both kickoff fields and saves the period length so
         * a later continue into extra time can add it.
         */
        private void setEnded() {
            Log.d("RefWatchFace:", "Entering setEnded");
            mTimerStatus = TimerStatus.ENDED;
            mTimeoutStatus = null;

            setIntervalOrEnded();
            mKickoff = null;
            mKickoffThisPeriod = null;  // -- should make it so can't continue after end of game
            mPeriodLengthWhenEndedSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();

            setColorsFromColorSchemeAndTimerStatus();
            setWakeLocksFromPowerModeAndTimerStatus(null);
        }

        /**
         * Shared by INTERVAL and ENDED: stops the expiry vibration and precise location, then
         * closes out the current period in the game record and saves it to Fit, location items and
         * the data layer.
         */
        private void setIntervalOrEnded() {
            Log.d("RefWatchFace:", "Entering setIntervalOrEnded");


            updateTimerMessage(); // updates count up text
            cancelVibrate(); // may have been triggered by EXPIRED state

            removeExactLocationCallback();


            if (mCurrentGame != null) {
                mCurrentGame.setPeriodLengthSecs(mRefWatchSettings.getCurrentPeriodLengthSecs());
                mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PERIOD_END, mCountUpSecs + mGameTimeSoFarSecs, String.valueOf(mCurrentPeriodNum));
                mCurrentGame.setPeriodEnd(mCurrentPeriodNum);
                mCurrentGame.setPeriodEndBattery(mCurrentPeriodNum, getBatteryPct());
                mCurrentGame.setmAwayTeamColor(mRefWatchSettings.getAwayTeamColor());
                mCurrentGame.setmHomeTeamColor(mRefWatchSettings.getHomeTeamColor());
                // The game's actual end is stamped only after the final configured period.
                if (mCurrentPeriodNum >= mRefWatchSettings.getNumberOfPeriods()) {
                    mCurrentGame.setActualEndMs();
                }

                // Fit session, summary and location history need the period record that setRunning
                // created.
                final Period period = mCurrentGame.getPeriod(mCurrentPeriodNum);
                if ((period != null) && (!RefWatchUtil.isRefWatchFree())) {
                    insertFitSession(mCurrentGame, period);
                    if (mRefWatchSettings.isFitnessMenuItemSet(1)) {
                        computeSummaryFitnessData(period);
                    }
                    // Writes this period's location fixes to data items once they have been
                    // flushed.
                    flushAndUpdateLocationDataItems(mCurrentGame.getmGameID(), mCurrentPeriodNum);
                }
                // The game is written to the data layer only when the third fitness menu item is
                // set.
                if (mRefWatchSettings.isFitnessMenuItemSet(2)) {
                    updateDataMapAndGames();
                }
            }
        }

        /**
         * Ends the game, passing through EXPIRED to ENDED if needed.
         */
        private void terminateGame() {
            // Steps the clock through the tap transitions to a timed state: INTERVAL becomes
            // NOT_STARTED, then NOT_STARTED starts running; afterwards it jumps to EXPIRED and on
            // to ENDED.
            if (mTimerStatus == TimerStatus.INTERVAL) {
                changeTimerStateOnTap(mTimerStatus);
            }
            if (mTimerStatus == TimerStatus.NOT_STARTED) {
                changeTimerStateOnTap(mTimerStatus);  // get to a mode that can terminate
            }

            // Simulate double press to get to ENDED state.
            if (mTimerStatus != TimerStatus.ENDED) {
                // Going through setExpired first makes sure the timeout is cleared; setEnded then
                // stops the vibration it started.
                if (mTimerStatus != TimerStatus.EXPIRED) {
                    setExpired();
                }
                setEnded();
            }
        }

        /**
         * Returns the length in seconds of the interval before the given period.
         *
         * @param period
         * @return
         */
        // The character at index period - 2 of intervalPattern gives the interval in minutes; 'I' means the configured interval length
        private long getIntervalLengthSecs(int period) {
            // For example, entering period 3 reads index 1 of the pattern: '5' gives 300 s, and
            // 'I' uses the interval-length setting, also counted in minutes.
            String intervalPattern = mRefWatchSettings.getIntervalPattern();
            long intervalLengthSecs = 0;
            // This is reached from INTERVAL, after setInterval has advanced the period, so the
            // interval before period 2 reads index 0.
            if (intervalPattern.length() < period - 1) {
                Log.e("RefWatchFace:", String.format("getIntervalLengthSecs: intervalPattern %s not long enough (Period %d)", intervalPattern, period));
            } else {
                char interval = intervalPattern.charAt(period - 2);
                if (interval == 'I') {
                    intervalLengthSecs = mRefWatchSettings.getIntervalLength();
                } else {
                    // Characters with no numeric value give −1, clamped to a zero-length break.
                    intervalLengthSecs = Character.getNumericValue(interval);
                    if (intervalLengthSecs < 0) {
                        intervalLengthSecs = 0;
                    }
                }
            }
            return TimeUnit.MINUTES.toSeconds(intervalLengthSecs);
        }

        /**
         * Reads the sticky ACTION_BATTERY_CHANGED intent (registering a null receiver only returns
         * it), caches the level and updates the charging flag.
         */
        private float getBatteryPct() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = RefWatchFaceService.this.getBaseContext().registerReceiver(null, ifilter);
            float batteryPct = 100f;
            try {
                float level = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float scale = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Float division keeps fractions: a level of 74 on a scale of 200 gives 37.0%.
                batteryPct = 100f * level / scale; // yanked out "int" to avoid integer math

                Log.d("RefWatchFace:", String.format("Battery: Level=%.1f, Scale=%.1f, Pct=%.1f", level, scale, batteryPct));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging, so the charging icon shows while on the
                // charger.
                mIsBatteryCharging = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
            } catch (NullPointerException npe) {
                // batteryStatus may be null
                Log.d("RefWatchFace:", "NPE when getting battery level/scale");
            }


            // The result is cached even on failure, when it is the default 100%.
            mLastCheckedBatteryPct = batteryPct;
            return batteryPct;
        }

        private boolean isBatteryLow() {
            float batteryPct = mLastCheckedBatteryPct;
            // Reads the cached level and calls getBatteryPct only before the first reading, while
            // the cache still holds −1.
            batteryPct = (batteryPct < 0) ? getBatteryPct() : batteryPct; // set batteryPct based on calling getBatteryPct  (expensive)
            return (batteryPct < BATTERY_LOW_PCT);
        }

        private boolean isBatteryCharging() {
            return mIsBatteryCharging;
        }

        /**
         * Returns the localised team name for the period-start event, or "?" when no kickoff team
         * has been set.
         */
        private String getTeamString(RefWatchSettings.Team kickoff) {
            String res = "?"; // indicates that kickoff hasn't happened yet
            if (kickoff == RefWatchSettings.Team.HOME) {
                res = getString(R.string.home); // localized
            } else if (kickoff == RefWatchSettings.Team.AWAY) {
                res = getString(R.string.away); // localized
            }
            return res;
        }

        private void cyclePeriodAndKickoff() {
            // Advances the period and gives the kickoff to the other team; with no kickoff team
            // set, it stays unset.
            ++mCurrentPeriodNum;
            // cycle kickoff for next period
            if (mKickoffThisPeriod == RefWatchSettings.Team.HOME) {
                mKickoffThisPeriod = RefWatchSettings.Team.AWAY;
            } else if (mKickoffThisPeriod == RefWatchSettings.Team.AWAY) {
                mKickoffThisPeriod = RefWatchSettings.Team.HOME;
            }
        }

        /**
         * Writes the regulation count into the settings; this is a local override, not a value
         * received from the phone.
         */
        private void setNumberOfPeriodsToRegulation() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("NUMBER_OF_PERIODS",
                    RefWatchSettings.NUMBER_OF_REGULATION_PERIODS);

        }

        /**
         * Returns true when the key was consumed, either applied or deliberately ignored, so the
         * caller skips the generic update. Period lengths re-derive the current length, and
         * turning extra time off restores the regulation period count.
         */
        private boolean handlePeriodRelated(String key, int value) {
            boolean didHandle = true;
            // Derived values are ignored
            if ("KEY_CURRENT_PERIOD_LENGTH".equals(key)
                    || ((RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                    && "NUMBER_OF_PERIODS".equals(key))) {
                // The current period length is derived locally, and in Soccer and Futsal Pro so is
                // the period count, so values from the phone are dropped.
                Log.v("RefWatchFace:", String.format("\tIgnored derived value: %s (value=%d)", key, value));
            } else if ("PERIOD_LENGTH".equals(key)) {
                if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, value)) {
                    Log.v("RefWatchFace:", String.format("Config key = %s, mCurrentPeriodNum = %d (# Regulation  = %d); setting PeriodLength",
                            key, mCurrentPeriodNum, RefWatchSettings.NUMBER_OF_REGULATION_PERIODS));
                    setPeriodLengthToRegulationOrExtraTime();
                }
            } else if ((RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                    && "KEY_EXTRA_TIME_LENGTH".equals(key)) {
                if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, value)) {
                    setPeriodLengthToRegulationOrExtraTime();
                }
            } else if ((RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                    && "KEY_PLAY_EXTRA_TIME".equals(key)) {
                if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, value)) {

                    if (!mRefWatchSettings.isPlayExtraTime()) {
                        setNumberOfPeriodsToRegulation();
                    }
                }
            } else {
                didHandle = false;
            }
            return didHandle;
        }

        /**
         * Regulation length is applied first, then overridden by the extra-time length when Soccer
         * or Futsal Pro is past the regulation periods.
         */
        private void setPeriodLengthToRegulationOrExtraTime() {
            setPeriodLengthToRegulation();

            if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                if (mCurrentPeriodNum > RefWatchSettings.NUMBER_OF_REGULATION_PERIODS) {
                    setPeriodLengthToExtraTime();
                }
            }
        }

        private void setPeriodLengthToRegulation() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_CURRENT_PERIOD_LENGTH", mRefWatchSettings.getRegulationPeriodLengthSecs());
        }

        /**
         * Extra time adds exactly two periods to regulation.
         */
        private void setNumberOfPeriodsToExtraTime() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("NUMBER_OF_PERIODS",
                    RefWatchSettings.NUMBER_OF_REGULATION_PERIODS + 2);
        }

        /**
         * Extra-time length is kept in minutes and stored as seconds for the current period.
         */
        private void setPeriodLengthToExtraTime() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_CURRENT_PERIOD_LENGTH",
                    (int) TimeUnit.MINUTES.toSeconds(mRefWatchSettings.getExtraTimeLengthMins()));

        }

        /**
         * Only a NOT_STARTED timeout starts, so a repeated tap cannot restart a running one.
         */
        private void setTimeoutRunning() {
            if (mTimeoutStatus == TimerStatus.NOT_STARTED) {
                cancelVibrate(); // in case it's still going for expired
                startVibrate(STARTED_PATTERN, NO_REPEAT);
                mTimeoutStatus = TimerStatus.RUNNING;
                mTimeoutStarted.setToNow();

            }
        }

        /**
         * Plays the long alert once and points the timeout back at index 0 for the next one.
         */
        private void setTimeoutExpired(){
            mTimeoutStatus = TimerStatus.EXPIRED;
            startVibrate(TIMEOUT_EXPIRED_PATTERN, TIMEOUT_EXPIRED_NO_REPEAT);
            resetTimeoutToPlayClock();
        }

        /**
         * Cancels all vibration, re-arms the timeout warning and returns to the play-clock entry.
         */
        private void setTimeoutNotStarted(){
            cancelVibrate();
            mEndOfTimeoutWarned = false;
            mTimeoutStatus = TimerStatus.NOT_STARTED;
            resetTimeoutToPlayClock();
        }

        /**
         * Plays the long alert once and drops the oldest sin bin, so the next one starts counting
         * down.
         */
        private void setSinBinTimerExpired(){
            if ((mSinBinStartTimesMillis != null) && (mSinBinStartTimesMillis.size() > 0)) {
                startVibrate(TIMEOUT_EXPIRED_PATTERN, TIMEOUT_EXPIRED_NO_REPEAT);
                mSinBinStartTimesMillis.remove(0);
            }
        }

        /**
         * Ignores null patterns. A one-shot pattern is refused while a repeating one plays, so a
         * tap buzz cannot stop a pause or expiry loop; a repeating pattern always replaces what is
         * playing.
         */
        private void startVibrate(long[] newVibration, int newRepeat) {
            if (newVibration != null) {
                // A one-shot vibration does not interrupt a repeating one
                if ((mCurrentVibration == null)
                        || (!((newRepeat == NO_REPEAT) && (mCurrentRepeat != NO_REPEAT)))) {
                    mCurrentVibration = newVibration;
                    mCurrentRepeat = newRepeat;
                    mVibrator.vibrate(newVibration, newRepeat);
                }
            }
        }

        private void restartVibrate() {
            if ((mCurrentVibration != null) && !(mCurrentRepeat==NO_REPEAT)){
                mVibrator.vibrate(mCurrentVibration, mCurrentRepeat);
            }
        }

        /**
         * Stops the vibrator and forgets the current pattern, so any following pattern is
         * accepted.
         */
        private void cancelVibrate() {
            mVibrator.cancel();
            mCurrentVibration = null;
            mCurrentRepeat = NO_REPEAT;
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // The system's minute tick also runs an update, which reschedules the chain.
            handleUpdateTimeMessage();
        }

        /**
         * The chain runs only while the face is visible.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible();
        }

        /**
         * Removes any pending update and, if visible, posts one to run at once;
         * handleUpdateTimeMessage then keeps the chain going.
         */
        private void updateTimerMessage() {
            // Message 0 is the update-time message
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Redraws, updates counters and transitions, picks wake locks, and schedules the next
         * tick. The delay is aligned to the next whole second or low-frequency boundary, with
         * one-second ticks near the start and end of a period and near the end of a break.
         */
        private void handleUpdateTimeMessage() {
            long delayMs = mLowFrequencyUpdateRateMs;
            long timeMs = System.currentTimeMillis();

            invalidate();
            updateTimersAndCheckTransitions();

            if (shouldTimerBeRunning()) {
                long period_length_millis = 0;
                long countUpMillis = 0;
                long timeRemainingMillis = 0;

                setWakeLocksFromPowerModeAndTimerStatus(null);

                switch(mTimerStatus){
                    case PAUSED:
                    case IN_ADDED_TIME:
                    case EXPIRED:
                        // Aligns the tick to the next whole second: at a time ending in 567 ms the
                        // delay is 1000 − 567 = 433 ms.
                        delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                        break;
                    case INTERVAL:
                        // In the last minute of a break, ticks come every second and the bright
                        // wake lock keeps the screen on for the restart.
                        if (TimeUnit.SECONDS.toMillis(mCountDownSecs) <= HIGH_FREQUENCY_WINDOW_MS) {
                            delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                            setWakeLocksFromPowerModeAndTimerStatus(RefWatchSettings.PowerMode.MONOCHROME);
                        }
                        else {
                            delayMs = (isInAmbientMode()) ? mLowFrequencyUpdateRateMs : HIGH_FREQUENCY_UPDATE_RATE_MS;
                            delayMs = delayMs - (timeMs % delayMs);
                        }
                        break;
                    case RUNNING:
                        countUpMillis = TimeUnit.SECONDS.toMillis(mCountUpSecs);
                        period_length_millis = TimeUnit.SECONDS.toMillis(mRefWatchSettings.getCurrentPeriodLengthSecs());
                        timeRemainingMillis = period_length_millis - countUpMillis;

                        // The quiet middle of a period is more than 60 s after the start and more
                        // than 60 s before regulation ends.
                        if ((Math.abs(countUpMillis) > HIGH_FREQUENCY_WINDOW_MS) && (timeRemainingMillis > HIGH_FREQUENCY_WINDOW_MS)) {
                            // When the next low-frequency tick would overshoot the final minute,
                            // ambient mode sleeps exactly until that minute starts. For example,
                            // with a 60 s rate and 90 s left the delay is 30 s. Interactive mode
                            // switches to one-second ticks.
                            if (timeRemainingMillis - HIGH_FREQUENCY_WINDOW_MS < mLowFrequencyUpdateRateMs) {
                                if (isInAmbientMode()) {
                                    // Wake up when the high frequency window starts
                                    delayMs = timeRemainingMillis - HIGH_FREQUENCY_WINDOW_MS;
                                    setWakeLocksFromPowerModeAndTimerStatus(RefWatchSettings.PowerMode.DIMMED);
                                }
                                else {
                                    delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                                    setWakeLocksFromPowerModeAndTimerStatus(null);
                                }
                            }
                            else {
                                setWakeLocksFromPowerModeAndTimerStatus(null);
                                delayMs = (isInAmbientMode()) ? mLowFrequencyUpdateRateMs : HIGH_FREQUENCY_UPDATE_RATE_MS;
                                delayMs = delayMs - (timeMs % delayMs);
                            }
                        }
                        else {
                            // In the first and last minute of a period, updates come every second
                            // and at least MONOCHROME wake handling is requested.
                            delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                            setWakeLocksFromPowerModeAndTimerStatus(RefWatchSettings.PowerMode.MONOCHROME);
                        }
                        break;
                    default:
                        // Other states tick once a second when interactive and at the
                        // low-frequency rate in ambient mode, aligned to that interval.
                        delayMs = (isInAmbientMode()) ? mLowFrequencyUpdateRateMs : HIGH_FREQUENCY_UPDATE_RATE_MS;
                        delayMs = delayMs - (timeMs % delayMs);
                }

                // Rescheduled only while visible; once hidden the chain stops until
                // updateTimerMessage starts it again. A pending message is replaced, so time ticks
                // and restarts keep a single chain.
                mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * COLOR, MONOCHROME and DIMMED all give a 1 s rate; any other mode, such as POWER_SAVE,
         * gives 60 s.
         */
        private PowerMode getPowerModeAndSetUpdateRate() {
            PowerMode powerMode = mRefWatchSettings.getPowerMode();
            switch (powerMode) {
                case COLOR:
                case MONOCHROME:
                    mLowFrequencyUpdateRateMs = ALWAYS_ON_LOW_FREQUENCY_MS;
                    break;
                case DIMMED:
                    mLowFrequencyUpdateRateMs = DIMMED_LOW_FREQUENCY_MS;
                    break;
                default:
                    mLowFrequencyUpdateRateMs = POWER_SAVE_LOW_FREQUENCY_MS;
                    break;
            }
            return powerMode;
        }

        /**
         * A non-null MODE is a minimum requested by the update scheduling. While running, the
         * configured mode wins if it comes later in PowerMode's order.
         */
        private void setWakeLocksFromPowerModeAndTimerStatus(PowerMode MODE){
            switch (mTimerStatus){
                case INTERVAL:
                    // A forced mode during the break holds the screen bright; without one the
                    // break is handled like NOT_STARTED.
                    if (MODE != null){
                        smartReleaseWL(mPartialWakeLock);
                        if (isInAmbientMode()) {
                            // In ambient mode the bright lock is released and re-acquired, so
                            // ACQUIRE_CAUSES_WAKEUP wakes the screen again.
                            smartReleaseWL(mScreenBrightWakeLock);
                        }
                        smartAcquireWL(mScreenBrightWakeLock);
                        break;
                    }
                    // fall through
                case NOT_STARTED:
                    // A running or expired Football Pro timeout keeps the screen bright even while
                    // the clock is stopped.
                    if ((RefWatchUtil.isRefWatchFootballPro()) && ((mTimeoutStatus == TimerStatus.RUNNING) || (mTimeoutStatus == TimerStatus.EXPIRED))){
                        smartAcquireWL(mScreenBrightWakeLock);
                    }
                    else {
                        smartReleaseWL(mScreenBrightWakeLock);
                        smartReleaseWL(mPartialWakeLock);
                    }
                    break;
                case RUNNING:
                    if (MODE == null){
                        MODE = getPowerModeAndSetUpdateRate();
                    }
                    else {
                        PowerMode configuredMode = getPowerModeAndSetUpdateRate();
                        // Of the forced and configured modes, the one declared later in PowerMode
                        // is used.
                        if (MODE.compareTo(configuredMode) < 0){
                            MODE = configuredMode;
                        }
                    }

                    // COLOR and MONOCHROME hold the screen bright, DIMMED holds only the CPU, and
                    // any other mode holds nothing.
                    if ((MODE == PowerMode.MONOCHROME) || (MODE == PowerMode.COLOR)) {
                        smartReleaseWL(mPartialWakeLock);
                        if (isInAmbientMode()) {
                            smartReleaseWL(mScreenBrightWakeLock);
                        }
                        smartAcquireWL(mScreenBrightWakeLock);
                    }
                    else if (MODE == PowerMode.DIMMED){
                        smartReleaseWL(mScreenBrightWakeLock);
                        smartAcquireWL(mPartialWakeLock);
                    }
                    else {
                        smartReleaseWL(mScreenBrightWakeLock);
                        smartReleaseWL(mPartialWakeLock);
                    }
                    break;
                // Paused, added-time and expired states always hold the screen bright, waking it
                // from ambient mode and restarting the paused alert there.
                case PAUSED:
                case IN_ADDED_TIME:
                case EXPIRED:
                    smartReleaseWL(mPartialWakeLock);
                    if (isInAmbientMode()) {
                        smartReleaseWL(mScreenBrightWakeLock);
                        if (mTimerStatus == TimerStatus.PAUSED){
                            startVibrate(PAUSED_PATTERN,PAUSED_REPEAT);
                        }
                    }
                    smartAcquireWL(mScreenBrightWakeLock);
                    break;
                case SUSPENDED:
                case ENDED:
                default:
                    // Suspended and ended games hold no wake lock.
                    smartReleaseWL(mScreenBrightWakeLock);
                    smartReleaseWL(mPartialWakeLock);
                    break;
            }
        }

        private void smartReleaseWL(PowerManager.WakeLock wakeLock) {
            // Checking isHeld first keeps release from being called on a lock that is not held.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        private void smartAcquireWL(PowerManager.WakeLock wakeLock) {
            // Acquiring only when not held keeps the lock from being counted twice.
            if (!wakeLock.isHeld()){
                wakeLock.acquire();
            }
        }

        /**
         * Returns whether fine location is granted. If not, it opens the permission screen, but
         * only once until permission is found or that screen cannot be opened.
         */
        private boolean checkForLocationPermission(){
            int permissionCheckForLocation = ContextCompat.checkSelfPermission(
                    getBaseContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheckForLocation == PackageManager.PERMISSION_GRANTED){
                mHasAskedForLocationPermission = false;
                return true;
            }
            else {
                if (!mHasAskedForLocationPermission) {
                    Log.w("RefWatchFace:", "ACCESS_FINE_LOCATION not granted - asking for permission");
                    askForLocationPermission();
                }
                return false;
            }
        }
        /**
         * Opens the config activity in a fresh task, marked to check permissions; a toast is shown
         * if the activity cannot be resolved.
         */
        private void askForLocationPermission() {

            Intent startRefWatchIntent = new Intent(getBaseContext(), RefWatchWearableConfigActivity.class);
            startRefWatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startRefWatchIntent.putExtra("KEY_INTENT_CHECK_PERMISSIONS", "");

            if (startRefWatchIntent.resolveActivity(getPackageManager()) != null){
                Log.d("RefWatchFace:", "AskForLocationPermission: calling startActivity");
                mHasAskedForLocationPermission = true;
                startActivity(startRefWatchIntent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.use_long_press_hint), Toast.LENGTH_LONG).show();
                mHasAskedForLocationPermission = false;
            }
        }
        /**
         * Builds the Wearable client. On connect it registers this engine as data listener, loads
         * settings and, in paid variants, reloads games.
         */
        private GoogleApiClient buildDataClient(){
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(RefWatchFaceService.this);
            return builder.addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override  // ConnectionCallbacks
                        public void onConnected(Bundle connectionHint) {
                            Log.d("RefWatchFace:", "onConnected (Data): " + connectionHint);
                            Wearable.DataApi.addListener(mDataApiClient, Engine.this)
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(@NonNull Status status) {
                                            if (status.isSuccess()) {
                                                Log.d("RefWatchFace:", "Successfully added Wearable.DataApi Data Listener ");
                                            }
                                            else {
                                                Log.d("RefWatchFace:", "There was a problem adding the Wearable.DataApi Data Listener: : " +  status.getStatusCode() + " " + status.getStatusMessage());
                                            }
                                        }
                                    });

                            ConnectionResult hasConnected = mDataApiClient.getConnectionResult(Wearable.API);
                            Log.d("RefWatchFace:", String.format("Connection result: Wearable: %s", hasConnected.toString()));
                            // A failed Wearable connection result is shown as a toast, but
                            // settings are still requested below.
                            if (!hasConnected.isSuccess()) {
                                Toast toast = Toast.makeText(
                                        getBaseContext(),
                                        "Wearable " + hasConnected.toString(),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            // Settings are loaded first so the Google account is known before the
                            // games reload and fitness reconnect use it.
                            updateSettingsAndUiOnConnected();
                            if (!RefWatchUtil.isRefWatchFree()){
                                deleteAndReloadGames();
                            }
                        }
                        @Override  // ConnectionCallbacks
                        public void onConnectionSuspended(int cause) {
                            Log.d("RefWatchFace:", "onConnectionSuspended: " + cause);
                        }
                    })                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override  // OnConnectionFailedListener
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.d("RefWatchFace:", "onConnectionFailed: " + result.toString());
                            Toast toast = Toast.makeText(
                                    getBaseContext(),
                                    "RefWatchFace: Could not connect to Google Data Api: Error " + result.getErrorCode(),
                                    Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }).build();
        }

        /**
         * Builds the location client; on a successful connection it immediately applies the
         * location mode for the current state.
         */
        private GoogleApiClient buildLocationClient(){
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(RefWatchFaceService.this);
            return builder.addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override  // ConnectionCallbacks
                        public void onConnected(Bundle connectionHint) {
                            Log.d("RefWatchFace:", "onConnected (Location): " + connectionHint);
                            ConnectionResult hasConnected = mLocationApiClient.getConnectionResult(LocationServices.API);
                            Log.d("RefWatchFace:", String.format("Connection result: Location Services: %s", hasConnected.toString()));

                            if (hasConnected.isSuccess()){
                                checkCreateAndRequestLocationUpdates();
                            }
                        }
                        @Override  // ConnectionCallbacks
                        public void onConnectionSuspended(int cause) {
                            Log.w("RefWatchFace:", "onConnectionSuspended (Location): " + cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override  // OnConnectionFailedListener
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.w("RefWatchFace:", "onConnectionFailed (Location): " + result.toString());
                        }
                    }).build();
        }

        /**
         * Builds a fitness client for sessions, adding recording in paid variants, with the given
         * account or the default. On connect, recording subscriptions are removed if activity
         * recording is off.
         */
        private GoogleApiClient buildFitnessClient(final String accountName) {
            GoogleApiClient.Builder builder;

            Log.d("RefWatchFace:","Entering buildFitnessClient");
            builder = new GoogleApiClient.Builder(RefWatchFaceService.this)
                    .addApi(Fitness.SESSIONS_API)
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle connectionHint) {
                                    ConnectionResult sessionsResult =
                                            mFitnessApiClient.getConnectionResult(Fitness.SESSIONS_API);
                                    Log.d("RefWatchFace:", "Connection result:\n\t\tFitness Session: "
                                            + sessionsResult.toString());
                                    if (!RefWatchUtil.isRefWatchFree()) {
                                        ConnectionResult recordingResult =
                                                mFitnessApiClient.getConnectionResult(Fitness.RECORDING_API);
                                        Log.d("RefWatchFace:", String.format("\t\tFitness Sensors: %s" +
                                                        "\n\t\tRecording: %s\n\t\tHistory: %s",
                                                "Removed in 4.6.01k",
                                                recordingResult.toString(),
                                                "Removed in 4.6.01k"));
                                        if (!sessionsResult.isSuccess())
                                            Toast.makeText(getBaseContext(),
                                                    "Sessions " + sessionsResult,
                                                    Toast.LENGTH_LONG).show();
                                        if (!recordingResult.isSuccess())
                                            Toast.makeText(getBaseContext(),
                                                    "Recording " + recordingResult,
                                                    Toast.LENGTH_LONG).show();

                                        // When activity recording is switched off, any
                                        // subscriptions left from before are removed.
                                        if (!mRefWatchSettings.isFitnessMenuItemSet(0)) {
                                            unsubscribeFitnessSessions();
                                        }
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    Log.d("RefWatchFace:", "FitnessAPI onConnectionSuspended: " + i);
                                }
                            }
                    )
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d("RefWatchFace:", "onConnectionFailed (Fit): "
                                    +connectionResult.toString());
                            Toast.makeText(getBaseContext(),
                                    "RefWatchFace: Could not connect to Google Fitness Api: " +
                                            "Error " + connectionResult.getErrorCode(),
                                    Toast.LENGTH_LONG).show();
                            // A failed connection that can be resolved opens the config activity
                            // so the user can resolve it.
                            if (connectionResult.hasResolution()) {
                                openInAppOnConnectionFailed(connectionResult);
                            }
                        }
                    });

            // Recording API is not supported in our free app
            if (!RefWatchUtil.isRefWatchFree())
                builder.addApi(Fitness.RECORDING_API);

            // We must use an account in the paid app if one is specified
            if (!RefWatchUtil.isRefWatchFree() && !accountName.isEmpty()) {
                // A paid variant with a non-empty account builds for that account; otherwise the
                // default account is used.
                Log.d("RefWatchFace:","Building Fitness API using account "+accountName);
                builder.setAccountName(accountName);
            } else {
                Log.d("RefWatchFace:", "Building Fitness API using default account");
                builder.useDefaultAccount();
            }
            return builder.build();
        }

        private void logFitnessAPIState() {
            Log.d("RefWatchFace:", String.format("\tFitnessAPI is %s",
                    mFitnessApiClient.isConnecting()
                            ? "connecting"
                            : mFitnessApiClient.isConnected()
                            ? "connected"
                            : "unknown"));
        }

        /**
         * Fetches the settings data map. The callback with the item notes this node's id on first
         * use and applies local-only settings only when the item was written by this node.
         */
        private void updateSettingsAndUiOnConnected() {
            RefWatchUtil.sFetchAllDataMap(mDataApiClient, "/RefWatch/Settings",
                    new RefWatchUtil.FetchDataMapCallback() {
                        @Override
                        public void onDataMapFetched(DataMap dataMap) {
                            updateSettingsFromDataMap(dataMap, true);
                        }

                        @Override
                        public void onDataMapFetchedWithDataMapItem(DataMap dataMap,
                                                                    DataMapItem dataMapItem,
                                                                    String dataNode, String myNodeId)
                        {
                            if (mLocalNode == null)
                                mLocalNode = myNodeId;

                            // Local-only settings are taken only when the item came from this
                            // node.
                            updateSettingsFromDataMap(dataMap, dataNode != null && dataNode.equals(myNodeId));
                        }
                    });
        }

        /**
         * Applies settings changes and reloads games whenever a game item for the watch changes or
         * is deleted.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {

            for (DataEvent event : dataEventBuffer) {
                DataItem item = event.getDataItem();
                String itemPath = item.getUri().getPath();

                DataMapItem mapItem = DataMapItem.fromDataItem(item);
                DataMap dataMap = mapItem.getDataMap();

                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    if (itemPath.equals("/RefWatch/Settings")) {
                        // The URI host is the node that wrote the data item
                        String nodeName = item.getUri().getHost();
                        Log.v("RefWatchFace:", String.format("OnDataChanged from node %s (local node = %s):",
                                nodeName, mLocalNode == null ? "NULL" : mLocalNode));
                        // With this node's id still unknown, the change is treated as local, so
                        // local-only settings are applied.
                        boolean dataChangedOnThisNode = mLocalNode == null || mLocalNode.equals(nodeName);
                        updateSettingsFromDataMap(dataMap, dataChangedOnThisNode);
                    } else if (itemPath.startsWith(RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH) &&
                            !RefWatchUtil.isRefWatchFree()) {
                        // Any change under the watch games path reloads the whole list rather than
                        // merging one game.
                        deleteAndReloadGames();
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    if (itemPath.startsWith(RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH) &&
                            !RefWatchUtil.isRefWatchFree()) {
                        deleteAndReloadGames();
                    }
                }
            }
        }

        /**
         * Applies each key of a settings data map: string keys directly, card-code arrays read and
         * dropped, integer keys through the period rules and then the generic update. Afterwards
         * it redraws if anything changed and, in paid variants, checks the fitness account.
         */
        private void updateSettingsFromDataMap(DataMap dataMap, boolean myNode) {
            boolean didUpdateSetting = false;
            mRefWatchSettings.getGoogleAccount();

            Set<String> keys = dataMap.keySet();
            for (String configKey : keys) {
                int configValue = 1;

                // Keys come from the map's own key set, so this check never skips one.
                if (!dataMap.containsKey(configKey)) {
                    continue;
                }

                if (RefWatchSettings.isStringKey(configKey)) {
                    String valStr = dataMap.getString(configKey);
                    if (!mRefWatchSettings.didUpdateLocalSettingFromKeyValue(configKey, valStr)) {
                        Log.v("RefWatchFace:", String.format("\tUnchanged: %s (value=%s)", configKey, valStr));
                    } else {
                        Log.v("RefWatchFace:", "\tUpdated " + configKey + " -> " + valStr);
                        didUpdateSetting = true;
                    }
                } else if ("KEY_YELLOW_CARD_CODE".equals(configKey) ||
                           "KEY_RED_CARD_CODE".equals(configKey)) {
                    // Card settings are read but not applied
                    dataMap.getStringArray(configKey);
                } else {
                    // Handle setting as integers
                    configValue = dataMap.getInt(configKey);
                    // Local-only integer settings from another node are ignored so each watch
                    // keeps its own.
                    if (!myNode && RefWatchSettings.updateLocalOnly(configKey)) {
                        Log.v("RefWatchFace:", String.format("\tIgnoring non-local configKey %s, value %d",
                                configKey, configValue));
                    } else if (!handlePeriodRelated(configKey, configValue)) {
                        if (!mRefWatchSettings.didUpdateLocalSettingFromKeyValue(configKey, configValue)) {
                            Log.v("RefWatchFace:", String.format("\tUnchanged: %s (value=%d)", configKey, configValue));
                        } else {
                            Log.v("RefWatchFace:", "\tUpdated " + configKey + " -> " + configValue);
                            didUpdateSetting = true;
                        }
                    }
                }

                // Turning activity recording off also removes existing fitness subscriptions at
                // once.
                if (RefWatchSettings.KEY_RECORD_ACTIVITY.equals(configKey)) {
                    if (!mRefWatchSettings.isFitnessMenuItemSet(0)) {
                        unsubscribeFitnessSessions();
                    }
                }
            }

            // Redraws only when a setting actually changed.
            if (didUpdateSetting)
                invalidate();

            // If using the paid app, make sure we are connected using the correct Google Account
            if (!RefWatchUtil.isRefWatchFree()) {
                checkGoogleAccountAndReconnect();
            }
        }

        /**
         * Keeps the fitness client bound to the account in settings. The same account builds or
         * connects the client as needed; a different non-empty account replaces it; a change to an
         * empty account leaves the current client alone.
         */
        private void checkGoogleAccountAndReconnect() {
            if (RefWatchUtil.isRefWatchFree())
                return;     // Not supported in free app

            String newGoogleAccount = mRefWatchSettings.getGoogleAccount();
            if (mGoogleAccountName.isEmpty() && newGoogleAccount.isEmpty()) {
                Log.d("RefWatchFace:", "checkGoogleAccountAndReconnect: New and old accounts blank"
                        +" - will use default account");
            }

            if (mGoogleAccountName.equals(newGoogleAccount)) {
                // Updated accounts are the same as what we know already
                Log.d("RefWatchFace:", String.format(
                        "checkGoogleAccountAndReconnect: New and old accounts the same (%s)",
                        newGoogleAccount));
                // A client may not exist yet even though the account is unchanged, for example
                // both empty on the first call.
                if (mFitnessApiClient == null) {
                    Log.d("RefWatchFace:", "\tmFitnessApiClient=null - rebuilding");
                    mFitnessApiClient = buildFitnessClient(mGoogleAccountName);
                }
                if (!mFitnessApiClient.isConnected() &&
                    !mFitnessApiClient.isConnecting()) {
                    Log.d("RefWatchFace:", "\tFitnessAPI not connected/connecting"
                            +" - reconnecting");
                    mFitnessApiClient.connect();
                } else {
                    // We're already either connected or reconnecting
                    Log.d("RefWatchFace:", String.format("\tFitnessAPI %s - doing nothing",
                            mFitnessApiClient.isConnecting()
                                    ? "connecting"
                                    : mFitnessApiClient.isConnected()
                                    ? "connected"
                                    : "unknown"));
                }
            } else if (!newGoogleAccount.isEmpty()) {
                Log.d("RefWatchFace:", String.format(
                        "checkGoogleAccountAndReconnect: New (%s) " +
                                "and old (%s) accounts different",
                        newGoogleAccount, mGoogleAccountName));
                // Disconnect the existing client (if any)
                if (mFitnessApiClient != null && (mFitnessApiClient.isConnected()
                            || mFitnessApiClient.isConnecting())) {
                    Log.d("RefWatchFace:", "\tDisconnecting existing Fitness API Client (which was "
                            + (mFitnessApiClient.isConnecting()
                            ? "connecting)" : mFitnessApiClient.isConnected()
                            ? "connected)" : "unknown)"));
                    mFitnessApiClient.disconnect();
                }
                // The new account is recorded before building, so the next call sees it as
                // unchanged.
                mGoogleAccountName = newGoogleAccount;
                // Now build the Fitness Client using the desired account
                // and connect it
                Log.d("RefWatchFace:", "\tFitnessAPI building and connecting");
                mFitnessApiClient = buildFitnessClient(mGoogleAccountName);
                mFitnessApiClient.connect();
            }
        }

        /**
         * Empties the list and asks RefWatchWearUtil to refill it from the data layer, then
         * redraws.
         */
        private void deleteAndReloadGames() {
            Log.d("RefWatchFace:", "Clearing and reloading games...");
            mGames.clear();
            RefWatchWearUtil.updateGamesOnConnected(mDataApiClient, mGames, null, null);
            invalidate();
        }

        /**
         * Writes the current game to the data layer and puts it into the in-memory list.
         */
        private void updateDataMapAndGames() {
            updateDataItemFromGame(mCurrentGame);
            Game.addOrUpdateGame(mGames, mCurrentGame);
        }

        /**
         * Stores the game's map under its id on both the phone games path and the watch games
         * path, and adds the id to the games index.
         */
        private void updateDataItemFromGame(Game game) {
            if (game != null) {
                DataMap gameMap = game.buildDataMap();
                DataMap keyMap = new DataMap();

                // Game ID (String) is the key to the gameMap sub-DataMap
                keyMap.putDataMap(game.getmGameID(), gameMap);
                Log.v("RefWatchFace:", String.format("This game (#%s) size=%d; Game bundle size=%d",
                        game.getmGameID(), gameMap.toByteArray().length, keyMap.toByteArray().length));
                // Paths have the form games path / game id, one for each destination.
                String path = RefWatchUtil.PATH_FOR_GAMES.concat("/").concat(game.getmGameID());
                RefWatchUtil.mergeLocalDataMaps(mDataApiClient, keyMap, path);
                addToGamesIndex(game.getmGameID());
                // Also merge the data maps on the game-specific path for the watch
                String watchPath = RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH.concat("/").concat(game.getmGameID());
                RefWatchUtil.mergeLocalDataMaps(mDataApiClient, keyMap, watchPath);
                Log.v("RefWatchFace:", String.format(
                        "Wrote game #%s size=%d to %s and %s",
                        game.getmGameID(), gameMap.toByteArray().length, path,
                        watchPath));
            }
        }

        /**
         * Fetches the games index and adds the id to it if missing; a null id is ignored.
         */
        private void addToGamesIndex(final String addGameID) {
            if (addGameID == null) {
                return;
            }

            // Fetch the DataMap, which will be either empty or a list of previously transmitted games
            // See if it contains our game; if not, merge back with it added in
            RefWatchUtil.sFetchLocalDataMap(mDataApiClient, RefWatchUtil.PATH_FOR_GAMES_INDEX,
                    new RefWatchUtil.FetchDataMapCallback() {
                        @Override
                        public void onDataMapFetched(DataMap dataMap) {
                            addAndMergeBackGamesIndex(dataMap, addGameID);
                        }

                        @Override
                        public void onDataMapFetchedWithDataMapItem(DataMap dataMap,
                                                                    DataMapItem dataMapItem,
                                                                    String dataNode, String myNodeId) {
                            addAndMergeBackGamesIndex(dataMap, addGameID);
                        }
            });
        }

        /**
         * A missing map or missing list starts a new index. The index is written back only when
         * the id is not already in it.
         */
        private void addAndMergeBackGamesIndex(DataMap dataMap, String addGameID) {
            ArrayList<String> gameIDs;

            if (dataMap == null) {
                dataMap = new DataMap();
                gameIDs = new ArrayList<>();
            } else if ((gameIDs = dataMap.getStringArrayList("KEY_GAMES_INDEX")) ==
                    null) {
                gameIDs = new ArrayList<>();
            }
            if (!gameIDs.contains(addGameID)) {
                if (gameIDs.add(addGameID)) {
                    dataMap.putStringArrayList("KEY_GAMES_INDEX", gameIDs);
                    RefWatchUtil.putLocalDataMapOnPath(mDataApiClient, dataMap,
                            RefWatchUtil.PATH_FOR_GAMES_INDEX);
                }
            }
        }

        /**
         * Asks the fused provider to deliver pending fixes first, then writes the history for the
         * finished period once the flush completes, if a game still exists.
         */
        private void flushAndUpdateLocationDataItems(final String gameID, final int gamePeriod) {
            if (mLocationApiClient != null && mLocationApiClient.isConnected()
                    && mSortedLocationList != null) {
                LocationServices.FusedLocationApi.flushLocations(mLocationApiClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                // Check we have a game; if so, write out the sorted location history
                                if (mCurrentGame != null) {
                                    // The list's clone is handed to the background writer, and the
                                    // period and id are captured now, so fixes arriving afterwards
                                    // are not part of this batch.
                                    SortedLocationList sortedLocationList = (SortedLocationList) mSortedLocationList.clone();
                                    updateLocationDataItems(gameID, gamePeriod, sortedLocationList);
                                }
                            }

                        });
            }
        }

        private void updateLocationDataItems(final String gameID, final int gamePeriod,
                                             final SortedLocationList sortedLocationList) {

            Log.d("RefWatchFace:", "Writing locations for Game (Async)");

            // Nothing is written when there are no fixes.
            if (sortedLocationList == null || sortedLocationList.isEmpty())
                return;

            // The list may be very large
            // We should do this asynchronously to ensure we don't block the UI thread
            // Write the location history sublists to paths of the form
            //	[PATH_FOR_GAMES]/[GAME_ID]/[GAME_PERIOD]/<batch>
            new AsyncDBTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    long startTime = RefWatchUtil.logNanoTime("updateLocationDataItems(Async)", -1);
                    ArrayList<DataMap> wholeList = sortedLocationList.toArrayListOfDataMaps();
                    ArrayList<DataMap> splitList = new ArrayList<>(100);
                    int splitLogIndex = 0, wholeListStartIndex = 0, wholeListEndIndex;
                    DataMap splitLogDataMap = new DataMap();

                    // Writes the fixes in batches of 100. For example, 250 fixes become batches 0
                    // (0–99), 1 (100–199) and 2 (200–249) under the game id and period.
                    while (wholeListStartIndex < wholeList.size()) {
                        wholeListEndIndex = wholeListStartIndex + 100;
                        if (wholeListEndIndex > wholeList.size())
                            wholeListEndIndex = wholeList.size();
                        // Create a split list of up to 100 locations
                        splitList.clear();
                        // The batch list and data map are reused between iterations; each put
                        // replaces the previous batch's values.
                        splitList.addAll(wholeList.subList(wholeListStartIndex, wholeListEndIndex));
                        // Set up forms of the data map to write out
                        splitLogDataMap.putInt("4.5.02", 4601);
                        splitLogDataMap.putString("KEY_GAME_ID", gameID);
                        splitLogDataMap.putDataMapArrayList("KEY_LOCATION_HISTORY", splitList);
                        String path = RefWatchUtil.PATH_FOR_GAMES.concat("/").concat(gameID)
                                .concat("/").concat(Integer.toString(gamePeriod))
                                .concat("/").concat(Integer.toString(splitLogIndex));
                        Log.d("RefWatchFace:", String.format("Game %s, Period %d, batch %d; " +
                                        "%d Location DataMap ArrayList size=%d writing to %s",
                                gameID, gamePeriod, splitLogIndex,
                                wholeListEndIndex-wholeListStartIndex,
                                splitLogDataMap.toByteArray().length, path));
                        // Each batch gets its own path, ending in the batch index, so later
                        // batches do not overwrite earlier ones.
                        RefWatchUtil.putLocalDataMapOnPath(mDataApiClient, splitLogDataMap, path);
                        wholeListStartIndex = wholeListEndIndex;
                        splitLogIndex += 1;
                    }

                    RefWatchUtil.logNanoTime("updateLocationDataItems(Async)", startTime);
                    return null;
                }
            }.execute();
        }

        /**
         * Subscribes to activity, step, speed and location recording on a connected fitness
         * client. Returns false when the client is missing or disconnected or a call throws.
         */
        private boolean subscribeFitnessSessions() {
            Log.d("RefWatchFace:", "Entering subscribeFitnessSessions with mFitnessApiClient="
                    + (mFitnessApiClient == null
                        ? "null"
                        : mFitnessApiClient.toString()+" Connected="+mFitnessApiClient.isConnected()));
            boolean subscribed = false;
            if (mFitnessApiClient != null && mFitnessApiClient.isConnected()) {
                try {
                    subscribeFitnessType(DataType.TYPE_ACTIVITY_SAMPLE);
                    subscribeFitnessType(DataType.TYPE_STEP_COUNT_DELTA);
                    subscribeFitnessType(DataType.TYPE_SPEED);
                    subscribeFitnessType(DataType.TYPE_LOCATION_SAMPLE);
                    subscribed = true;
                } catch (SecurityException se) {
                    Log.w("RefWatchFace:", String.format("Security exception in subscribeFitnessType: %s",
                            se.getLocalizedMessage()));
                    // A security failure means location permission is missing, so the permission
                    // request is started.
                    checkForLocationPermission();
                } catch (IllegalArgumentException ile) {
                    Log.e("RefWatchFace:", "Illegal Argument exception (API not configured?): "
                            +ile.getLocalizedMessage());
                }
            }
            return subscribed;
        }

        /**
         * The subscription result arrives asynchronously and is only logged, so the caller's
         * success flag reflects that no exception was thrown, not the outcome.
         */
        private void subscribeFitnessType(final DataType dataType) {
            Fitness.RecordingApi.subscribe(mFitnessApiClient, dataType)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                Log.d("RefWatchFace:", "Successfully subscribed to Fitness Recording of data type "+dataType.getName());
                            } else {
                                Log.w("RefWatchFace:", "There was a problem subscribing to Fitness Recording of data type "+
                                        dataType.getName()+": "+status.getStatusCode()+" "+status.getStatusMessage());
                            }
                        }

                    });
        }

        /**
         * Lists every recording subscription on a connected client and unsubscribes each one
         * asynchronously, whatever its data type.
         */
        private void unsubscribeFitnessSessions() {
            Log.d("RefWatchFace:", "Entering unsubscribeFitnessSessions");
            if (mFitnessApiClient != null && mFitnessApiClient.isConnected()) {
                // List any current subscriptions for the watch face to this API
                // We're not concerned what the data type is
                Fitness.RecordingApi.listSubscriptions(mFitnessApiClient)
                    .setResultCallback(new ResultCallback<ListSubscriptionsResult>() {
                        @Override
                        public void onResult(@NonNull ListSubscriptionsResult listSubscriptionsResult) {
                            if (listSubscriptionsResult.getStatus().isSuccess()) {
                                Iterator<Subscription> subIter = listSubscriptionsResult.getSubscriptions().iterator();
                                while (subIter.hasNext()) {
                                    final Subscription sub = subIter.next();
                                    Fitness.RecordingApi.unsubscribe(mFitnessApiClient, sub)
                                            .setResultCallback(new ResultCallback<Status>() {
                                                @Override
                                                public void onResult(@NonNull Status status) {
                                                    if (status.isSuccess()) {
                                                        Log.v("RefWatchFace:", "Unsubscribed from " + sub.toString());
                                                    } else {
                                                        Log.w("RefWatchFace:", "Unable to unsubscribe from "+ sub.toString());
                                                    }
                                                }
                                            });
                                }
                            } else {
                                Log.e("RefWatchFace:", "unsubscribeFitnessSessions: unable to get subscription list");
                            }
                        }
                    });
            }
        }

        /**
         * Inserts a Google Fit session spanning the period's actual start and end, named from the
         * game start and period number. Runtime errors are logged and do not reach the caller.
         */
        private void insertFitSession(Game g, Period period) {

            try {
                // The name doubles as the session identifier, so each period of a game gets its
                // own id.
                final String sessionName = RefWatchUtil.timeMillisToDefaultShortDateTime(g.getStartTimeMillis())
                        + ": " + String.format(getResources().getString(R.string.fitness_period_label),
                            period.getPeriodNum());
                Session.Builder builder = new Session.Builder()
                        .setName(sessionName)
                        .setIdentifier(sessionName)
                        .setDescription(mCurrentGame.getDescription())
                        .setStartTime(period.getActualStartMillis(), TimeUnit.MILLISECONDS)
                        .setEndTime(period.getActualEndMillis(), TimeUnit.MILLISECONDS);

                // The running/jogging activity is set in Free, and in paid variants when activity
                // recording is off.
                if (RefWatchUtil.isRefWatchFree() || !mRefWatchSettings.isFitnessMenuItemSet(0)) {
                    builder.setActivity(FitnessActivities.RUNNING_JOGGING);
                }

                Session session = builder.build();

                // Build a session insert request
                SessionInsertRequest req = new SessionInsertRequest.Builder()
                        .setSession(session)
                        .build();

                // Insert in Google Fit:
                PendingResult<com.google.android.gms.common.api.Status> pr =
                        Fitness.SessionsApi.insertSession(mFitnessApiClient, req);

                pr.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                    if (status.isSuccess()) {
                        Log.d("RefWatchFace:", "Successfully inserted Session " + sessionName);
                    } else {
                        Log.d("RefWatchFace:", "There was a problem inserting the session " + sessionName
                                + ": " + status.getStatusCode() + " "
                                + status.getStatusMessage());
                    }
                    }});
            } catch (RuntimeException e) {
                Log.e("RefWatchFace:", "There was a runtime exception inserting the session: "
                        + e.getLocalizedMessage());
            }

        } // end insertFitSession
        /** Calculate distance and time at speed from the series of location fixes in this period
         * @param period to store summary data in
         */
        private void computeSummaryFitnessData(Period period) {

            // Adds up distance and time at each speed from the location fixes inside the period
            // and stores the totals in the period.
            if (period == null) {
                return;
            }
            Log.v("RefWatchFace:", String.format(
                        "Looking for times in this period from %d-%d",
                        period.getActualStartMillis(), period.getActualEndMillis()));

            // Speed buckets are cleared first so a recomputation does not add to earlier totals.
            period.zeroMillisAtSpeed();
            double totalDistance = 0.0;
            Location previousLoc = null;
            int numLocations = 0, numLocationsInFit = 0;

            if (mSortedLocationList == null) {
                return;
            }

            for (Location loc : mSortedLocationList) {
                // Only fixes inside the period with a reported accuracy of 100 m or better are
                // used.
                if (loc.getTime() >= period.getActualStartMillis() &&
                        loc.getTime() <= period.getActualEndMillis() &&
                        !(loc.getAccuracy() > 100.0F)) {
                    // If not the first point in this period, add distance and time at speed:
                    if (previousLoc != null) {
                        double delta = previousLoc.distanceTo(loc);
                        long timeElapsed = loc.getTime() - previousLoc.getTime();
                        // For example, 20 m in 4000 ms gives 20 / 4 = 5 m/s. Two fixes with the
                        // same timestamp give an infinite or NaN speed, which fails the check
                        // below and is dropped.
                        float speedMPS = (float) delta / (timeElapsed / (float) TimeUnit.SECONDS.toMillis(1));

                        // Segments faster than 9.8 m/s are skipped; the point still becomes the
                        // start of the next segment.
                        if (speedMPS <= 9.8F) {
                            period.addMillisAtSpeed(speedMPS, timeElapsed);
                            totalDistance += delta;
                            numLocations++;
                        }
                    }
                    // The totals are rewritten after each fix in range, so the final values are
                    // those after the last one.
                    period.setDistance((float) totalDistance);
                    period.setNumLocations(numLocations);
                    period.setNumLocationsInFit(numLocationsInFit);
                    previousLoc = loc;
                }
            }
        } // end computeSummaryFitnessData

        /**
         * See if we should request/disable appropriate precision location fixes based on user settings.
         */
        private void checkCreateAndRequestLocationUpdates() {

            // Switches the location request mode when the needed type changes; nothing happens
            // until the location client is connected.
            if (mLocationApiClient != null &&
                mLocationApiClient.isConnected()) {

                LocationFixType newTypeNeeded = typeOfLocationFixesToGet();
                LocationFixType currentType = typeOfCurrentLocationFix();
                if (newTypeNeeded != currentType) {
                    // The current request is removed first. When no fixes are running, the current
                    // type is null and the exact removal does nothing.
                    if (typeOfCurrentLocationFix() == LocationFixType.APPROX) {
                        removeApproxLocationCallback();
                    } else {
                        removeExactLocationCallback();
                    }

                    if (newTypeNeeded == LocationFixType.APPROX) {
                        connectApproxLocationCallback();
                    } else {
                        connectExactLocationCallbackIfRecordLocationOn(newTypeNeeded);
                    }
                }
                // If there are Exact Location fixes, override Power Mode
                if (!(newTypeNeeded == LocationFixType.APPROX)
                        && mRefWatchSettings.getPowerMode() == RefWatchSettings.PowerMode.POWER_SAVE) {
                    // Precise fixes override the power-save setting to DIMMED, so the CPU keeps
                    // running for them.
                    mRefWatchSettings.didUpdateLocalSettingFromKeyValue(
                            "POWER_MODE",
                            RefWatchSettings.PowerMode.DIMMED.ordinal());
                    Log.v("RefWatchFace:", String.format(
                            "Overrode Power Mode to %s because Exact Location fixes are on",
                            RefWatchSettings.PowerMode.DIMMED.toString()));
                }
            }

        } // end checkCreateAndRequestLocationUpdates()

        /**
         * Free, or the second fitness item turned off, always gets approximate fixes. Otherwise a
         * running game gets game-rate fixes, and a not-started game gets warm-up fixes near a
         * scheduled game or game-rate fixes while the timer face shows.
         */
        private LocationFixType typeOfLocationFixesToGet() {
            if (RefWatchUtil.isRefWatchFree() ||
                !mRefWatchSettings.isFitnessMenuItemSet(1)) {
                return LocationFixType.APPROX;
            }

            // For Google Fit, record a few points before the start of the game, so you
            // get fitness info about the warm-up:
            if (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED) {
                if (mTimerStatus == TimerStatus.NOT_STARTED) {

                    long now = System.currentTimeMillis();
                    // Warm-up recording starts 600 s (10 min) before the scheduled start and lasts
                    // until the game window after it ends.
                    long warmupMillis = TimeUnit.SECONDS.toMillis(600L);

                    // Start recording warm-up locations 10 minutes before the next scheduled game:
                    if (mNextGame != null &&
                            now > mNextGame.getScheduledStartMillis() - warmupMillis &&
                            now < mNextGame.getScheduledStartMillis() + RefWatchSettings.GAME_TIME_WINDOW_MILLIS) {
                        // EXACT_WARMUP requests a fix every 60 s instead of every 2 s.
                        return LocationFixType.EXACT_WARMUP;
                    } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER) &&
                            !isInAmbientMode()) {
                        // Timer button mode is showing. Get more fixes:
                        return LocationFixType.EXACT_GAME;
                    }
                }

                // The timer isn't running, so get only occasional location fixes:
                return LocationFixType.APPROX;

            } else {
                // Running, paused, added-time and expired states get game-rate fixes.
                return LocationFixType.EXACT_GAME;
            }
        } // end typeOfLocationFixesToGet()

        /**
         * @return Currently running type of location fix
         */
        private LocationFixType typeOfCurrentLocationFix() {

            // No location fixes being requested:
            if (mExactLocationCallback == null) {
                // No exact callback means either approximate fixes or none at all, which returns
                // null.
                if (mApproxLocationCallback == null) {
                    return null;
                } else {
                    return LocationFixType.APPROX;
                }
            }

            // Must be EXACT_GAME or EXACT_WARMUP:
            if (mExactLocationRequest == null) {
                return null;
            } // end if mExactLocationRequest == null

            // The type is inferred from the request interval: 2 s means game rate, anything else
            // means warm-up.
            if (mExactLocationRequest.getInterval() == TimeUnit.SECONDS.toMillis(2L)) {
                return LocationFixType.EXACT_GAME;
            } else {
                return LocationFixType.EXACT_WARMUP;
            }

        } // end typeOfCurrentLocationFix() 

        /**
         * Adjust frequency and accuracy of fixes as per settings & timer:
         * Fire off an event listener to get our own periodic location fixes.
         */
        private void connectExactLocationCallbackIfRecordLocationOn(
                final LocationFixType locationFixType) {
            // Returns early for Free, for a missing or disconnected client, and for an APPROX
            // request.
            if (RefWatchUtil.isRefWatchFree() ||
                mLocationApiClient == null ||
                !mLocationApiClient.isConnected() ||
                locationFixType == LocationFixType.APPROX) {
                return;
            }

            // Already on?
            if (mExactLocationCallback != null &&
                    mExactLocationRequest != null &&
                    locationFixType == LocationFixType.EXACT_GAME &&
                    typeOfCurrentLocationFix() == LocationFixType.EXACT_GAME) {
                // A game-rate request already running is left as it is; other cases build a new
                // request.
                return;
            }

            // Precise fixes are requested only when the second fitness menu item, location
            // recording, is enabled.
            if (mRefWatchSettings.isFitnessMenuItemSet(1)) {
                Log.d("RefWatchFace:", String.format(
                        "Entering connectExactLocationCallbackIfRecordLocationOn" +
                                " with mLocationApiClient=%s",
                        mLocationApiClient.toString()));
                try {
                    if (checkForLocationPermission()) {

                        // High accuracy with at most 2 m of movement between fixes. The interval
                        // is 2 s in game mode and 60 s in warm-up mode, with a 1 s fastest
                        // interval.
                        mExactLocationRequest = LocationRequest.create();
                        mExactLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        // Set the desired interval for active location updates:
                        mExactLocationRequest.setInterval(
                                TimeUnit.SECONDS.toMillis(2L));
                        if (locationFixType == LocationFixType.EXACT_WARMUP) {
                            mExactLocationRequest.setInterval(
                                    TimeUnit.SECONDS.toMillis(60L));
                        }

                        // Set the fastest rate for active location updates:
                        mExactLocationRequest.setFastestInterval(
                                TimeUnit.SECONDS.toMillis(1L));

                        // Set location change threshold:
                        mExactLocationRequest.setSmallestDisplacement(2.0F);

                        // Points don't have to be on a regular interval:
                        mExactLocationRequest.setMaxWaitTime(
                                TimeUnit.SECONDS.toMillis(2L));


                        // Set up the new callback's inline event handler
                        mExactLocationCallback = new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                final long now = System.currentTimeMillis();
                                for (Location loc : locationResult.getLocations()) {
                                    if (loc != null) {

                                        Log.v("RefWatchFace:", String.format(
                                            "onLocationResult(Exact): Now %d, Fix time %d; Lat %f, Long %f, Alt %f, Accuracy %f",
                                                now, loc.getTime(),
                                                loc.getLatitude(), loc.getLongitude(),
                                                loc.getAltitude(), loc.getAccuracy()));
                                        // Fixes go into the shared sorted list, which later feeds
                                        // the location batches and the fitness summary.
                                        if (mSortedLocationList != null) {
                                            mSortedLocationList.add(loc);
                                        }

                                    } else {
                                        Log.v("RefWatchFace:", String.format(
                                                "onLocationResult (Exact) called with null location"));
                                     }
                                } // end for all locations
                            }
                        };

                        if (mExactLocationCallback != null) {
                            // Request location updates, and add listener for result:
                            PendingResult<com.google.android.gms.common.api.Status> pendingResult =
                                    LocationServices.FusedLocationApi.requestLocationUpdates(mLocationApiClient,
                                            mExactLocationRequest, mExactLocationCallback, null);

                            pendingResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                                @Override
                                public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                    if (status.isSuccess()) {
                                        Log.d("RefWatchFace:",
                                                String.format("Successfully requested %s Exact Location updates",
                                                locationFixType.toString()));
                                    } else {
                                        Log.w("RefWatchFace:", "There was a problem requesting exact Location updates : "
                                                + status.getStatusCode() + " "
                                                + status.getStatusMessage());
                                        // A failed request clears the callback, so the next check
                                        // sees no exact fixes and tries again.
                                        mExactLocationCallback = null;
                                    }
                                }
                            });
                        } else {
                            Log.w("RefWatchFace:", "There was a problem requesting exact Location updates because mExactLocationCallback=null");
                        }

                    } // end if checkLocationPermission
                } catch (SecurityException se) {
                    Log.w("RefWatchFace:", "Unable to get last location or request updates: " + se.getLocalizedMessage());
                }
            } // end if record location is on

        } // end connectExactLocationCallbackIfRecordLocationOn()

        /**
         * Request fewer location fixes because the timer isn't running:
         * Fire off an event listener to get our own periodic location fixes.
         */
        private void connectApproxLocationCallback() {
            // Returns early for Free, for a missing or disconnected client, or when approximate
            // updates are already requested.
            if (RefWatchUtil.isRefWatchFree() ||
                    mLocationApiClient == null ||
                    !mLocationApiClient.isConnected() ||
                    mApproxLocationCallback != null) {
                return;
            }

            try {
                if (checkForLocationPermission()) {
                    // Balanced accuracy every 10 min, at most once a minute, delivered in batches
                    // of up to 10 min.
                    mApproxLocationRequest = LocationRequest.create();
                    mApproxLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    // Set the desired interval for active location updates:
                    mApproxLocationRequest.setInterval(
                            TimeUnit.SECONDS.toMillis(600L));

                    // Set the fastest rate for active location updates:
                    mApproxLocationRequest.setFastestInterval(
                            TimeUnit.SECONDS.toMillis(60L));

                    // Points don't have to be on a regular interval:
                    mApproxLocationRequest.setMaxWaitTime(
                            TimeUnit.SECONDS.toMillis(600L));

                    // Set up the new callback's inline event handler
                    mApproxLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            final long now = System.currentTimeMillis();
                            for (Location loc : locationResult.getLocations()) {
                                if (loc != null) {

                                    Log.v("RefWatchFace:", String.format(
                                            "onLocationResult(Approx): Now %d, Fix time %d; Lat %f, Long %f, Alt %f, Accuracy %f",
                                            now, loc.getTime(),
                                            loc.getLatitude(), loc.getLongitude(),
                                            loc.getAltitude(), loc.getAccuracy()));

                                    if (mSortedLocationList != null) {
                                        mSortedLocationList.add(loc);
                                    }

                                } else {
                                    Log.v("RefWatchFace:", String.format(
                                            "onLocationResult (Approx) called with null location"));
                                }
                            } // end for all locations
                        }
                    };

                    if (mApproxLocationCallback != null) {
                        // Request location updates, and add listener for result:
                        PendingResult<com.google.android.gms.common.api.Status> pendingResult =
                                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationApiClient,
                                        mApproxLocationRequest, mApproxLocationCallback, null);

                        pendingResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                            @Override
                            public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                // Prune location history:
                                if (mSortedLocationList != null) {
                                    // The history is pruned to the latest point when approximate
                                    // mode starts, so idle time does not fill the list.
                                    mSortedLocationList.trimToLastPoint();
                                }

                                if (status.isSuccess()) {
                                    Log.d("RefWatchFace:", "Successfully requested Approx. Location updates ");
                                } else {
                                    Log.w("RefWatchFace:", "There was a problem requesting Location updates : "
                                            + status.getStatusCode() + " "
                                            + status.getStatusMessage());
                                    // A failed request clears the callback so the next check
                                    // retries.
                                    mApproxLocationCallback = null;
                                }
                            }
                        });
                    } else {
                        Log.w("RefWatchFace:", "There was a problem requesting exact Location updates because mApproxLocationCallback=null");
                    }

                } // end if checkLocationPermission
            } catch (SecurityException se) {
                Log.w("RefWatchFace:", "Unable to get last location or request updates: " + se.getLocalizedMessage());
            }


        } // end connectApproxLocationCallback()

        /**
         * Turn off exact Location updates
         */
        private void removeExactLocationCallback() {
            // The provider is told to stop only when it can be reached; either way the callback is
            // forgotten, so the state reads as off.
            if (!RefWatchUtil.isRefWatchFree() &&
                    mLocationApiClient != null &&
                    mLocationApiClient.isConnected() &&
                    mExactLocationCallback != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mLocationApiClient, mExactLocationCallback);
                Log.i("RefWatchFace:", "Turned OFF Exact location fixes");
            }
            // Clearing the field is what makes typeOfCurrentLocationFix report that no precise
            // fixes are running.
            mExactLocationCallback = null;
        } // end removeExactLocationCallback()

        private void removeApproxLocationCallback() {
            if (!RefWatchUtil.isRefWatchFree() &&
                    mLocationApiClient != null &&
                    mLocationApiClient.isConnected() &&
                    mApproxLocationCallback != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mLocationApiClient, mApproxLocationCallback);
                Log.i("RefWatchFace:", "Turned OFF Approx. location fixes");
            }
            // As with exact fixes, the field is cleared even when no removal call could be made.
            mApproxLocationCallback = null;
        } // end removeApproxLocationCallback()

        /**
         * Opens the config activity on the screen selected by stringType.
         */
        private void openInApp(String stringType, String stringToHighlight) {

            // Opens the config activity in a fresh task on the settings screen, the games list, or
            // the goals-and-cards screen for one team; any other type does nothing.
            Intent openInAppIntent =
                    Intent.makeMainActivity(new ComponentName("com.quavoza.refwatch",
                            RefWatchWearableConfigActivity.class.getName()));

            openInAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Now display it in the UI:
            if (stringType.equals("KEY_INTENT_SETTINGS")) {
                // The extra's value is the localised settings header.
                openInAppIntent.putExtra("KEY_INTENT_SETTINGS", getString(R.string.settings_header));

                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.use_long_press_hint), Toast.LENGTH_LONG).show();
                }

            } else if (stringType.equals("KEY_INTENT_GAMES")) {
                // An empty id means no game is highlighted.
                openInAppIntent.putExtra("KEY_INTENT_GAMES", stringToHighlight == null ? "" : stringToHighlight);

                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.no_games_list), Toast.LENGTH_LONG).show();
                }
            } else if (stringType.equals("KEY_INTENT_GOALS_AND_CARDS")) {

                openInAppIntent.putExtra("KEY_INTENT_GOALS_AND_CARDS", stringToHighlight == null ? "" : stringToHighlight);

                // With no current game, the scores and fouls are sent as 0 and no events are sent.
                openInAppIntent.putExtra("KEY_TEAM", mKickoff == null ? "" : mKickoff.toString());
                // The goals screen gets the current scores, fouls, colours, period, clock state,
                // game time, kickoff data and event list; it sends edits back through the config
                // broadcasts.
                openInAppIntent.putExtra("HOME_TEAM_SCORE", mCurrentGame == null ? 0 : mCurrentGame.getmHomeTeamScore());
                openInAppIntent.putExtra("AWAY_TEAM_SCORE", mCurrentGame == null ? 0 : mCurrentGame.getmAwayTeamScore());
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    openInAppIntent.putExtra("KEY_HOME_TEAM_FOULS", mCurrentGame == null ? 0 : mCurrentGame.getHomeTeamFouls());
                    openInAppIntent.putExtra("KEY_AWAY_TEAM_FOULS", mCurrentGame == null ? 0 : mCurrentGame.getAwayTeamFouls());
                }
                openInAppIntent.putExtra("HOME_TEAM_COLOR", mRefWatchSettings.getHomeTeamColor());
                openInAppIntent.putExtra("AWAY_TEAM_COLOR", mRefWatchSettings.getAwayTeamColor());
                openInAppIntent.putExtra("KEY_PERIOD_NUM", mCurrentPeriodNum);
                openInAppIntent.putExtra("KEY_TIMER_STATUS", mTimerStatus.toString());
                openInAppIntent.putExtra("KEY_GAME_TIME_SECONDS", mGameTimeSoFarSecs + mCountUpSecs);
                openInAppIntent.putExtra("KEY_KICKOFF_DIRECTION", mKickoffDirection);
                // With no current game, the event list extra is null.
                openInAppIntent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGame == null ? null : mCurrentGame.getEvents());

                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.unable_to_show_goals_and_cards), Toast.LENGTH_LONG).show();
                }
            } // end if KEY_INTENT_GOALS_AND_CARDS

        } // end openInApp()

        // Shows the user how to resolve a failed Google Fit connection:
        private void openInAppOnConnectionFailed(ConnectionResult connectionResult) {
            // Only a resolvable failure is handed on; the activity receives the ConnectionResult
            // as a parcelable extra.
            if (!connectionResult.hasResolution()) {
                return;
            }

            Intent openInAppIntent =
                    Intent.makeMainActivity(new ComponentName("com.quavoza.refwatch",
                            RefWatchWearableConfigActivity.class.getName()));

            // Unlike openInApp, the existing task is not cleared.
            openInAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Now display it in the UI:
            openInAppIntent.putExtra("KEY_INTENT_FIT_CONNECTION_RESULT",
                    connectionResult);

            if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(openInAppIntent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.check_google_play_permissions),
                        Toast.LENGTH_LONG).show();
            }

        } // end openInAppOnConnectionFailed()

        /** Appends the player's number as text to the goal event
         */
        @Deprecated
        private void addPlayerNumber(String playerNum, String unsafePlayerNum) {
            // The bracketed number is passed to updateEvent for the GOAL_ADD event type.
            String numbered_goal = String.format(" (#%s)", unsafePlayerNum);
            if (mCurrentGame != null) {
                mCurrentGame.updateEvent(Event.EventType.GOAL_ADD, numbered_goal);
            }
        } // end addPlayerNumber

        // Same hot spot tapped again within 500 ms:
        private boolean isDoubleTap(HotSpot currentHotSpot,
                                    long currentTimeMillis,
                                    HotSpot previousHotSpot,
                                    long previousTimeMillis) {
            // A double tap is a second tap on the same non-null hot spot within 500 ms of the
            // first, by event time. For example, taps at 1000 and 1400 ms match, but taps at 1000
            // and 1600 ms do not.
            return (currentHotSpot != null && currentHotSpot == previousHotSpot &&
                    (currentTimeMillis - previousTimeMillis <= DOUBLE_TAP_TIME_MILLIS));
        }
    }

    /**
     * The three location modes: approximate every 10 min, exact every 2 s during a game, and exact
     * every 60 s during warm-up.
     */
    private enum LocationFixType { APPROX, EXACT_GAME, EXACT_WARMUP }
}
