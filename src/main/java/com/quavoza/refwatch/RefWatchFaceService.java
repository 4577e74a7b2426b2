package com.quavoza.refwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {


    private static final String TAG = "RefWatchFace:";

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
     */
    private static final long HIGH_FREQUENCY_WINDOW_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * A square inscribed in a circle has side diameter/√2 ≈ 0.707 × diameter. On a 320 px round
     * face, that is about 226 px.
     */
    private static final float SQUARE_IN_ROUND_PROPORTION = 0.707f;

    private static final long DOUBLE_TAP_TIME_MILLIS = 500;

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    private static class EngineHandler extends Handler {
        private final WeakReference<RefWatchFaceService.Engine> mWeakReference;

        public EngineHandler(RefWatchFaceService.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only a weak reference is held, so a queued MSG_UPDATE_TIME never keeps a discarded
            // Engine alive. If the engine is already gone, the message is dropped.
            RefWatchFaceService.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }


    enum TimerStatus {
        NOT_STARTED,
        RUNNING,
        PAUSED,
        SUSPENDED,
        IN_ADDED_TIME,
        EXPIRED,
        INTERVAL,
        ENDED
    }


    @Override
    public Engine onCreateEngine() {
        // Each call builds a fresh Engine with its own game and timer state.
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        final Handler mUpdateTimeHandler = new EngineHandler(this);
        Rect mBounds;
        Time mTime;
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mRegisteredConfigActivityMessageReceiver = false;

        /**
         * Built from the service's resources when the engine is created.
         */
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());

        float mOffsetMultiplier = 0.0f;
        int mHelpScreenNum;
        int mNextScreenNum;


        boolean mAmbient;
        boolean mLowBitAmbient;

        PowerManager.WakeLock mScreenBrightWakeLock;
        PowerManager.WakeLock mPartialWakeLock;

        boolean mDynamicPositioningDone;
        boolean mIsRound;
        float mInsetProportion;
        int mInsetWidth;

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

        float mCountUpXOffset_middle;
        float mCountUpYOffset_middle;
        float mTimeoutX;

        float mCountDownXOffsetBottomLeft;
        float mCountDownYOffsetBottomLeft;

        float mTopLeftHotSpotCenterX;
        float mTopLeftHotSpotCenterY;
        float mBottomLeftHotSpotCenterX;
        float mBottomLeftHotSpotCenterY;
        float mBottomRightHotSpotCenterX;
        float mBottomRightHotSpotCenterY;

        float mGoalBandTopY;
        float mGoalBandBottomY;

        float mHotSpotRadius;
        float mHotSpotBorderWidth;
        float mHotSpotBorderDash;


        private String mLocalNode = null;

        Paint mBackgroundPaint;

        Paint mHotSpotFillPaint;
        Paint mInfoRectangleFillPaint;
        Paint mHotSpotTouchPaint;
        Paint mTextDarkPaint;
        Paint mCountUpPaint;
        Paint mCountDownPaint;
        Paint mTextLightPaint;
        Paint mDynamicTextPaint;

        RefWatchUtil.TimeStyle mTimeStyle;
        final HotSpot mTopLeftHotSpot = HotSpot.getInstance(HotSpot.Position.TOP_LEFT);
        final HotSpot mBottomLeftHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_LEFT);
        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);


        float textSizeClockScreenInstructions;
        float textSizeBottom;

        float textSizeInstructions;

        float textSizeMiddle;
        float textSizeSmall;
        float textSizeNextAt;

        float mTextSizeScore;
        float mTextSizeFouls;

        float textSizeAmbientTime;
        float textSizeVersionInfo;

        static final int INFINITE = 0;
        static final float BATTERY_LOW_PCT = 50;

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The zone comes from the broadcast's "time-zone" extra. clear() resets the fields
                // in that zone, so setToNow() is needed to fill them again.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        final BroadcastReceiver mConfigActivityMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This runs before any field below changes, so whatever it computes sees the state
                // as it was before this intent.
                updateTimersAndCheckTransitions();
                // This is reset on every broadcast, so only ACTION_TERMINATED in this same intent
                // can make the check at the end terminate the game.
                mTerminateGame = false;
                ArrayList gameEvents = intent.getParcelableArrayListExtra("KEY_GAME_EVENTS");
                String team = intent.getStringExtra("KEY_TEAM");

                if (intent.getAction().equals("ACTION_GOAL_ADD") || intent.getAction().equals("ACTION_GOAL_SUBTRACT")) {
                    // -1 marks a missing extra, so each score is applied independently and an
                    // absent one keeps its old value.
                    int h = intent.getIntExtra("HOME_TEAM_SCORE", -1);
                    int a = intent.getIntExtra("AWAY_TEAM_SCORE", -1);
                    if (h != -1 && mCurrentGame != null)
                        mCurrentGame.setmHomeTeamScore(h);
                    if (a != -1 && mCurrentGame != null)
                        mCurrentGame.setmAwayTeamScore(a);
                } else if (RefWatchUtil.isRefWatchFutsalPro() && (intent.getAction().equals("ACTION_FOUL_ADD") || intent.getAction().equals("ACTION_FOUL_SUBTRACT"))) {
                    // Unlike the scores, a missing foul extra defaults to 0 and passes the >= 0
                    // check, so it sets that team's fouls to 0.
                    int hf = intent.getIntExtra("KEY_HOME_TEAM_FOULS", 0);
                    int af = intent.getIntExtra("KEY_AWAY_TEAM_FOULS", 0);
					if (mCurrentGame != null) {
						if (hf >= 0) mCurrentGame.setHomeTeamFouls(hf);
						if (af >= 0) mCurrentGame.setAwayTeamFouls(af);
					}
                } else if (intent.getAction().equals("ACTION_YELLOW_CARD")) {
                    // only the events are replaced
                } else if (intent.getAction().equals("ACTION_RED_CARD")) {
                    if (RefWatchUtil.isRefWatchFutsalPro()) {
                        Time now = new Time();
                        now.setToNow();
                        // A red card's start time is recorded only once the list exists. Otherwise
                        // the card still updates the events but starts no sin-bin timer.
                        if (mSinBinStartTimesMillis  != null)
                            mSinBinStartTimesMillis.add(now.toMillis(true));
                    }
                } else if (intent.getAction().equals("ACTION_TERMINATED")) {
                    mTerminateGame = true;
                } else if (intent.getAction().equals("ACTION_OTHER")) {
                    // only the events are replaced
                } else if (intent.getAction().equals("ACTION_KICKOFF")) {
                    if (intent.getExtras().containsKey("KEY_TEAM")) {
                        // Any value other than the HOME name, including a null team, is taken as
                        // AWAY.
                        mKickoff = RefWatchSettings.Team.HOME.toString().equals(team) ? RefWatchSettings.Team.HOME : RefWatchSettings.Team.AWAY;
                        mKickoffThisPeriod = mKickoff;
                    }
                    if (intent.getExtras().containsKey("KEY_KICKOFF_DIRECTION"))
                        mKickoffDirection = intent.getStringExtra("KEY_KICKOFF_DIRECTION");
                } else {
                    // Unrecognised actions discard the events, so the game's event list is
                    // replaced only for the actions handled above.
                    gameEvents = null;
                }

                // Events are replaced for every recognised action, goals and fouls included.
                // Nothing happens while no game is current.
                if (gameEvents != null && mCurrentGame != null) {
                    mCurrentGame.replaceEvents(gameEvents);
                    updateDataMapAndGames();
                }

                // Termination comes after the events are replaced, so the terminated game's final
                // events are stored first.
                if (mTerminateGame) {
                    terminateGame();
                }

            }
        };

        float mEdgePadding;
        float mOffsetY;
        float mOffsetX;

        long mLowFrequencyUpdateRateMs;
        GoogleApiClient mDataApiClient = null;
        GoogleApiClient mFitnessApiClient = null;
        float mLastCheckedBatteryPct;
        boolean mIsBatteryCharging;

        private String mGoogleAccountName;
        private SortedLocationList mSortedLocationList;

        private GoogleApiClient mLocationApiClient;
        private LocationRequest mApproxLocationRequest;
        private LocationCallback mApproxLocationCallback;
        private LocationRequest mExactLocationRequest;
        private LocationCallback mExactLocationCallback;

        private boolean mHasAskedForLocationPermission;


        WatchGame mCurrentGame;
        CalendarGame mNextGame;
        ArrayList<Game> mGames;

        ArrayList<Long> mSinBinStartTimesMillis ;
        long mSinBinTimerMillis;



        int mCurrentRepeat;
        long[] mCurrentVibration;

        Time mStartTime;
        Time mIntervalStartTime;


        Time mPauseTime;
        Time mSuspendTime;

        Time mTimeoutStarted;

        long mTimeoutSec;
        long mOriginalAddedTimeSec;
        long mAddedTimeSec;
        long mCountDownSecs;
        long mCountUpSecs;

        long mAddedTimeWhenPausedSec;
        long mSuspendedTimeSec;
        long mSuspendedTimeWhenSuspendedSec;

        HotSpot mFirstTappedHotSpot;
        long mFirstTappedHotSpotAtTime;

        Handler mHotSpotTapHandler;

        Runnable mShowHotSpotTapMessage;

        /**
         * 2 minutes = 120000 ms.
         */
        final long SIN_BIN_TIME_MILLIS = TimeUnit.MINUTES.toMillis(2);
        /**
         * Each warning entry pairs with the timeout at the same index, so each timeout array and
         * its warning array must stay the same length.
         */
        final long NFHS_TIMEOUTS[] = {25, 60};
        final long NFHS_WARNINGS[] = {5, 15};
        final long NCAA_TIMEOUTS[] = {40,   25,   60,   30};
        final long NCAA_WARNINGS[] = {15,   5,    15,   5};
        /**
         * Selects the entry in the timeout and warning arrays and starts at the first pair.
         */
        int mCurrentTimeoutIndex = 0;
        boolean mEndOfRegulationWarned;
        boolean mEndOfIntervalWarned;
        boolean mEndOfTimeoutWarned;


        long mGameTimeSoFarSecs;
        long mPeriodLengthWhenEndedSecs;
        int mCurrentPeriodNum;

        TimerStatus mTimerStatus;
        TimerStatus mTimeoutStatus;

        boolean mTerminateGame;
        RefWatchSettings.Team mKickoff;
        String mKickoffDirection;
        RefWatchSettings.Team mKickoffThisPeriod;

        static final int NO_REPEAT = -1;
        static final int TIMEOUT_EXPIRED_NO_REPEAT = -1;
        /**
         * As a repeat index into PAUSED_PATTERN_SOCCER, 20 points at its 1000 ms gap. After the
         * first pass, the pattern loops 1000 off, 500 on, 100 off, 500 on indefinitely. -1 plays a
         * pattern once.
         */
        static final int PAUSED_REPEAT_SOCCER = 20;
        static final int PAUSED_REPEAT_FOOTBALL = -1;

        Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        /**
         * Vibrator patterns are an initial delay followed by alternating on/off durations in ms.
         * Here that gives two 200 ms buzzes 100 ms apart, then a 1 s pause.
         */
        final long EXPIRED_PATTERN[] = {0, 200, 100, 200, 1000};
        final long TRANSITION_PATTERN[] = {0, 500, 500, 500, 500, 500};

        final long STARTED_PATTERN[] = {0, 250};
        final long HOT_SPOT_ACTIVATED_PATTERN[] = {0, 200};
        /**
         * One 2 s buzz. The trailing 0 adds no pause.
         */
        final long TIMEOUT_WARNING_PATTERN[] = {0, 2000, 0};
        /**
         * Five double pulses, each followed by a 1 s gap.
         */
        final long TIMEOUT_EXPIRED_PATTERN[] = {
                0, 200, 100, 200, 1000, 200, 100, 200, 1000,
                200, 100, 200, 1000, 200, 100, 200, 1000,
                200, 100, 200, 1000, };
        /**
         * Stays null until a sport-specific paused pattern is chosen.
         */
        long[] PAUSED_PATTERN = null;
        int PAUSED_REPEAT = 0;

        final long PAUSED_PATTERN_SOCCER[] = {0, 500, 100, 500, 4000, 500,
                100, 500, 4000, 500, 100, 500, 4000,
                500, 100, 500, 4000, 500, 100, 500, 1000, 500, 100, 500};

        /**
         * This is the same array object as STARTED_PATTERN, not a copy, so changing an element of
         * either changes both.
         */
        final long PAUSED_PATTERN_FOOTBALL[] = STARTED_PATTERN;

        /**
         * Four 500/100/500 double pulses 60 s apart, then a final burst of four 500 ms pulses.
         */
        final long LEAVE_BY_ALARM_PATTERN[] = { // 12 pulses, 24 parts.
                0, 500, 100, 500, 60000, 500,
                100, 500, 60000, 500, 100, 500, 60000,
                500, 100, 500, 60000, 500, 100, 500, 100,
                500, 100, 500, };

        boolean mDidStartLeaveByAlarm;

        Paint mBitmapPaint;
        Bitmap mBatteryChargingBitmap;
        Bitmap mBatteryAlertBitmap;
        Bitmap mBatteryUnknownBitmap;
        float mBitmapBackgroundCircleRadius;
        String mCheckMark;
        String mStopWatchUnicode;
        String mUpArrow;
        String mDownArrow;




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

            // The 12/24-hour choice is read from the system setting once, when the engine is
            // built.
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


            // -1 marks that no battery level has been read yet.
            mLastCheckedBatteryPct = -1.0f;

            // 20 is only the initial capacity. The list grows beyond it.
            mGames = new ArrayList<>(20);
            mCurrentGame = null;

            mNextGame = null;


            mHotSpotTapHandler = new Handler();

            // Shown after a single tap on a hot spot. The hint names what a double tap would do in
            // the current timer state.
            mShowHotSpotTapMessage = new Runnable() {
                @Override
                public void run() {
                    String doubleTapMessage;

                    // HotSpots are compared by identity, so mFirstTappedHotSpot must hold one of
                    // these final field instances.
                    if (mFirstTappedHotSpot == mBottomLeftHotSpot) {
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
                        if (RefWatchUtil.isRefWatchFutsalPro()) {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_start_sin_bin);
                        } else {
                            doubleTapMessage = getString(com.quavoza.refwatch.R.string.double_tap_adjust);
                        }
                    }

                    Toast toast = Toast.makeText(getBaseContext(), doubleTapMessage, Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.TOP, 0, (int) mOffsetY);

                    // The toast appears only when watch hints are enabled, but the tap is cleared
                    // and the face redrawn either way.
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

        final boolean isNFHSStyle() {
            // Futsal Pro always counts as NFHS style, whatever timer style is set.
            return getString(R.string.NFHS_NCAA).equals(mRefWatchSettings.getTimerStyle()) || RefWatchUtil.isRefWatchFutsalPro();
        }

        /**
         * NOT_STARTED counts as not running, except in Football Pro while a timeout is running or
         * expired.
         */
        boolean isTimerNotRunning() {
            return mTimerStatus == TimerStatus.INTERVAL ||
                    mTimerStatus == TimerStatus.ENDED ||
                    (mTimerStatus == TimerStatus.NOT_STARTED &&
                            (!RefWatchUtil.isRefWatchFootballPro() || (mTimeoutStatus != TimerStatus.RUNNING && mTimeoutStatus != TimerStatus.EXPIRED)));
        }


        /**
         * Anti-aliased sans-serif text paint in the given colour. Size and alignment are left to
         * the caller.
         */
        private Paint createTextPaint(int textColor) {
            Paint paint = new Paint();
            paint.setColor(textColor);
            paint.setTypeface(NORMAL_TYPEFACE);
            paint.setAntiAlias(true);
            return paint;
        }




    }
}
