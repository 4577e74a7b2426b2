package com.quavoza.refwatch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {

    /**
     * States shared by the main game timer and by the timeout timer in mTimeoutStatus; the timeout
     * only uses NOT_STARTED and RUNNING here, and null means no timeout applies.
     */
    enum TimerStatus {
        NOT_STARTED,
        RUNNING,
        PAUSED,
        SUSPENDED,
        IN_ADDED_TIME,
        EXPIRED,
        INTERVAL, // pause for period end
        ENDED
    }

    private class Engine extends CanvasWatchFaceService.Engine  implements DataApi.DataListener {

        RefWatchSettings mRefWatchSettings = new RefWatchSettings(RefWatchFaceService.this.getResources());

        WatchGame mCurrentGame = null;

        // Battery
        float mLastCheckedBatteryPct = -1f;
        boolean mIsBatteryCharging = false;

        /* ~~~~~ Time keeping vars ~~~~~ */
        Time mTime;

        Time mSuspendTime; // record time when SUSPENDED begins
        long mCountUpSecs;

        /**
         * Seconds added since start of first period.
         * Does *not* include time in  IN_ADDED_TIME, INTERVAL, or ENDED states
         */
        long mGameTimeSoFarSecs = 0;                 // Time in game _before_ this period
        long mPeriodLengthWhenEndedSecs = 0;        //  " in period

        int mCurrentPeriodNum = 0; // 0 = not started, 1..TOTAL_NUMBER_OF_PERIODS,  TOTAL_NUMBER_OF_PERIODS+1.. extra time,

        long mAddedTimeSec;
        long mSuspendedTimeSec;
        long mAddedTimeWhenPausedSec;
        long mSuspendedTimeWhenSuspendedSec;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        TimerStatus mTimeoutStatus = null;
        Time mTimeoutStarted;
        RefWatchSettings.Team mKickoff = null;
        // Keep track of who got the kickoff for this period.
        // When period is ended, then this "switches" to the other team
        RefWatchSettings.Team mKickoffThisPeriod = null;
        final long[] EXPIRED_PATTERN = {0, 200, 100, 200, 1000};
        final long[] TRANSITION_PATTERN = {0, 500, 500, 500, 500, 500};
        final long[] STARTED_PATTERN = {0, 250};

        // todo: Remove so there is no pause
        long[] PAUSED_PATTERN = null;
        int PAUSED_REPEAT = 0;

        Time mPauseTime;
        /**
         * Start times are moved forward by the length of each stoppage, so "now minus start"
         * counts only running time and the time left in the sin bin is kept.
         */
        ArrayList<Long> mSinBinStartTimesMillis; // Sin bin start times in ms
        Time mIntervalStartTime;

        private SortedLocationList mSortedLocationList = new SortedLocationList();
        private GoogleApiClient mLocationApiClient = null;


        /**
         * Also entered from setResumed, so the SUSPENDED branch below must read mTimerStatus
         * before it is overwritten further down.
         */
        private void setRunning() {
            Log.d("RefWatchFace:", "Entering setRunning");
            if (mCurrentGame == null) {
                mCurrentGame = new WatchGame();
            }
            // Game-wide reset happens only on NOT_STARTED in period 1; later periods also arrive
            // here as NOT_STARTED and keep their score and sin bins.
            if (mTimerStatus == TimerStatus.NOT_STARTED) { // possible for 1st period
                // Could be first period; more often beginning of period later in game
                if (mCurrentPeriodNum == 1) {
                    if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                        setNumberOfPeriodsToRegulation(); // In case changed PRO <--> regular and got this wrong
                    }
                    // Period length is reset before any event is recorded, so period 1 never keeps
                    // an extra-time length from an earlier game.
                    setPeriodLengthToRegulationOrExtraTime(); // In case reverted back from extra time to regulation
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
                mCurrentGame.addPeriod(mCurrentPeriodNum, mRefWatchSettings.getGoogleAccount(), false);
                mCurrentGame.setPeriodStartBattery(mCurrentPeriodNum, getBatteryPct());
                // The end battery is written now as well, so a period that never reaches
                // setIntervalOrEnded still has a value.
                mCurrentGame.setPeriodEndBattery(mCurrentPeriodNum, getBatteryPct()); // at least something in here; otherwise update at end

                if (!RefWatchUtil.isRefWatchFree()) {
                    if (mLocationApiClient != null && mLocationApiClient.isConnected()) {
                        if (mSortedLocationList != null) {
                            // Location points from the previous period are dropped before new
                            // updates are requested for this one, keeping only the latest fix.
                            mSortedLocationList.trimToLastPoint(); // only keep most recent point
                        }
                    }
                    checkCreateAndRequestLocationUpdates(); // Add location update at start of each period


                    if (mRefWatchSettings.isFitnessMenuItemSet(0)) {
                        boolean subscriptionsSuccess = subscribeFitnessSessions();
                        if (!subscriptionsSuccess) {
                            Log.w("RefWatchFace:", "Some subscriptions were not successful");
                        }
                    }
                }

                // Futsal-specific stuff for fouls
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    mCurrentGame.zeroHomeFouls();
                    mCurrentGame.zeroAwayFouls();

                    // mTime is read as the current moment. A sin bin started before the interval
                    // is moved later by the interval's length, e.g. started 60 s before a 600 s
                    // interval, its start moves 600 s on, so 60 s still counts as served.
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
                if (mTimerStatus == TimerStatus.PAUSED) {
                    mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PAUSE_END, mCountUpSecs + mGameTimeSoFarSecs, "");
                }
                // Futsal: extrapolate sin bin time
                if (RefWatchUtil.isRefWatchFutsalPro() &&
                        mSinBinStartTimesMillis != null && !mSinBinStartTimesMillis.isEmpty()) {
                    // Same shift as above, but the stoppage runs from mPauseTime; a start at or
                    // after the pause moment is reset to now.
                    for (int i = 0; i < mSinBinStartTimesMillis.size(); i++) {
                        long sinBinTime = mSinBinStartTimesMillis.get(i);
                        if ((((mTimerStatus == TimerStatus.PAUSED) || (mTimerStatus == TimerStatus.SUSPENDED)) && (sinBinTime < mPauseTime.toMillis(true)))) {
                            // preserve time remaining
                            mSinBinStartTimesMillis.set(i, sinBinTime + (mTime.toMillis(true) - mPauseTime.toMillis(true)));
                        } else {
                            mSinBinStartTimesMillis.set(i, mTime.toMillis(true));
                        }
                    }
                }
            }
            // Set only after both branches, because each branch chooses its work from the state
            // being left.
            mTimerStatus = TimerStatus.RUNNING;

            setTimeoutNotStarted(); // no timeouts yet

            setWakeLocksFromPowerModeAndTimerStatus(null);
            handleUpdateTimeMessage();

            // Start vibration
            cancelVibrate();
            startVibrate(STARTED_PATTERN, -1);

            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setPaused() {

            Log.d("RefWatchFace:", "Entering setPaused");
            mTimerStatus = TimerStatus.PAUSED;

            // Starting a pause also clears any running timeout.
            setTimeoutNotStarted(); // todo: record if timeout paused here??

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage();

            startVibrate(PAUSED_PATTERN, PAUSED_REPEAT);

            // setRunning later uses mPauseTime to shift sin bin start times over the stopped span.
            mPauseTime.setToNow();
            // Snapshot of added time at the pause start, so the stoppage can be measured against
            // it.
            mAddedTimeWhenPausedSec = mAddedTimeSec;

            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PAUSE_START, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended
            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setSuspended() {
            Log.d("RefWatchFace:", "Entering setSuspended");

            mTimerStatus = TimerStatus.SUSPENDED;
            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage();

            cancelVibrate();
            startVibrate(TRANSITION_PATTERN, -1);

            mSuspendTime.setToNow();
            // Snapshot at the suspend start, used to time the end of the interruption.
            mSuspendedTimeWhenSuspendedSec = mSuspendedTimeSec; // save for timing end of interruption

            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.SUSPEND_START, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended
            setColorsFromColorSchemeAndTimerStatus();
        }

        private void setResumed() {
            Log.d("RefWatchFace:", "Entering setResumed");

            // Logged before setRunning so SUSPEND_END comes before the run restarts; mTimerStatus
            // is still SUSPENDED, so setRunning takes its stopped-clock branch.
            mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.SUSPEND_END, mCountUpSecs + mGameTimeSoFarSecs, ""); // add empty event for when pause was/ended

            setRunning(); // use this end of interruption to signal beginning of running again
        }

        /**
         * Sets the IN_ADDED_TIME state.
         */
        private void setInAddedTime() {
            Log.d("RefWatchFace:", "Entering setInAddedTime");

            mTimerStatus = TimerStatus.IN_ADDED_TIME;
            setTimeoutNotStarted(); // no timeouts yet

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage(); // updates count up text

            startVibrate(TRANSITION_PATTERN, -1);
            setColorsFromColorSchemeAndTimerStatus();
        }

        /**
         * The non-INTERVAL/non-ENDED state after regular time expires--e.g., beep on old kitchen timer
         */
        private void setExpired() {
            mTimerStatus = TimerStatus.EXPIRED;
            mTimeoutStatus = null;

            setWakeLocksFromPowerModeAndTimerStatus(null); // do forcefully; remove if not needed
            updateTimerMessage(); // updates count up text
            // Repeat index 0 keeps vibrating until cancelVibrate; setIntervalOrEnded cancels it
            // when the period is closed.
            startVibrate(EXPIRED_PATTERN, 0); // repeat fixed pattern forever (until cancelled)
            setColorsFromColorSchemeAndTimerStatus();
        }

        /**
         * Set state INTERVAL after a period ends and move on to the next period.
         */
        private void setInterval() {
            Log.d("RefWatchFace:", "Entering setInterval");


            mTimerStatus = TimerStatus.INTERVAL;
            mTimeoutStatus = null;
            // Must run before the game time is added and the period advanced: the PERIOD_END event
            // and period records use the period being closed and the time before it.
            setIntervalOrEnded();
            // Adds the configured length, not the time actually counted, e.g. two 45-minute
            // periods give 5400 s at the start of period 3.
            mGameTimeSoFarSecs += mRefWatchSettings.getCurrentPeriodLengthSecs();

            cyclePeriodAndKickoff();
            mAddedTimeSec = 0;

            // setRunning measures from this moment to shift sin bins across the interval.
            mIntervalStartTime.setToNow();
            // The next period counts up from zero; its game time comes from mGameTimeSoFarSecs.
            mCountUpSecs = 0; // default

            setColorsFromColorSchemeAndTimerStatus();
            setWakeLocksFromPowerModeAndTimerStatus(null);
        }

        private void setEnded() {
            Log.d("RefWatchFace:", "Entering setEnded");
            mTimerStatus = TimerStatus.ENDED;
            mTimeoutStatus = null;

            // Unlike setInterval, the period number is not advanced, so the final period stays
            // current.
            setIntervalOrEnded();
            mKickoff = null;
            mKickoffThisPeriod = null;  // -- should make it so can't continue after end of game
            // Length of the last period is kept after the game ends.
            mPeriodLengthWhenEndedSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();

            setColorsFromColorSchemeAndTimerStatus();
            setWakeLocksFromPowerModeAndTimerStatus(null);
        }

        private void setIntervalOrEnded() {
            Log.d("RefWatchFace:", "Entering setIntervalOrEnded");


            updateTimerMessage(); // updates count up text
            // The EXPIRED vibration repeats until cancelled here.
            cancelVibrate(); // may have been triggered by EXPIRED state

            removeExactLocationCallback();


            if (mCurrentGame != null) {
                mCurrentGame.setPeriodLengthSecs(mRefWatchSettings.getCurrentPeriodLengthSecs());
                mCurrentGame.addEvent(mCurrentPeriodNum, Event.EventType.PERIOD_END, mCountUpSecs + mGameTimeSoFarSecs, String.valueOf(mCurrentPeriodNum));
                mCurrentGame.setPeriodEnd(mCurrentPeriodNum);
                mCurrentGame.setPeriodEndBattery(mCurrentPeriodNum, getBatteryPct());
                mCurrentGame.setmAwayTeamColor(mRefWatchSettings.getAwayTeamColor());
                mCurrentGame.setmHomeTeamColor(mRefWatchSettings.getHomeTeamColor());
                // Actual end time is stamped only once the last configured period closes.
                if (mCurrentPeriodNum >= mRefWatchSettings.getNumberOfPeriods()) {
                    mCurrentGame.setActualEndMs();
                }

                final Period period = mCurrentGame.getPeriod(mCurrentPeriodNum);
                if ((period != null) && (!RefWatchUtil.isRefWatchFree())) {
                    insertFitSession(mCurrentGame, period);
                    if (mRefWatchSettings.isFitnessMenuItemSet(1)) {
                        computeSummaryFitnessData(period);
                    }
                    flushAndUpdateLocationDataItems(mCurrentGame.getmGameID(), mCurrentPeriodNum);
                }
                // Not nested under the period check, so it runs even when no Period record exists.
                if (mRefWatchSettings.isFitnessMenuItemSet(2)) {
                    updateDataMapAndGames();
                }
            }
        }

        /**
         * Ends the game, passing through EXPIRED to ENDED if needed.
         */
        private void terminateGame() {
            // A tap is applied first in INTERVAL and NOT_STARTED, so the game is in a state that
            // can be ended.
            if (mTimerStatus == TimerStatus.INTERVAL) {
                changeTimerStateOnTap(mTimerStatus);
            }
            if (mTimerStatus == TimerStatus.NOT_STARTED) {
                changeTimerStateOnTap(mTimerStatus);  // get to a mode that can terminate
            }

            // Simulate double press to get to ENDED state.
            if (mTimerStatus != TimerStatus.ENDED) {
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
            String intervalPattern = mRefWatchSettings.getIntervalPattern();
            long intervalLengthSecs = 0;
            if (intervalPattern.length() < period - 1) {
                Log.e("RefWatchFace:", String.format("getIntervalLengthSecs: intervalPattern %s not long enough (Period %d)", intervalPattern, period));
            } else {
                char interval = intervalPattern.charAt(period - 2);
                if (interval == 'I') {
                    intervalLengthSecs = mRefWatchSettings.getIntervalLength();
                } else {
                    intervalLengthSecs = Character.getNumericValue(interval);
                    if (intervalLengthSecs < 0) {
                        intervalLengthSecs = 0;
                    }
                }
            }
            return TimeUnit.MINUTES.toSeconds(intervalLengthSecs);
        }

        private float getBatteryPct() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing; the sticky battery broadcast is just returned,
            // and it may be null.
            Intent batteryStatus = RefWatchFaceService.this.getBaseContext().registerReceiver(null, ifilter);
            // Stays 100 if the broadcast is missing, and that value is still cached below.
            float batteryPct = 100f;
            try {
                float level = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float scale = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Float division, e.g. level 37 and scale 100 give 37.0 rather than 0 from integer
                // math.
                batteryPct = 100f * level / scale; // yanked out "int" to avoid integer math

                Log.d("RefWatchFace:", String.format("Battery: Level=%.1f, Scale=%.1f, Pct=%.1f", level, scale, batteryPct));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Full counts as charging; the flag changes only when the broadcast could be read.
                mIsBatteryCharging = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
            } catch (NullPointerException npe) {
                // batteryStatus may be null
                Log.d("RefWatchFace:", "NPE when getting battery level/scale");
            }


            mLastCheckedBatteryPct = batteryPct;
            return batteryPct;
        }

        private boolean isBatteryLow() {
            float batteryPct = mLastCheckedBatteryPct;
            // A negative cached value means no reading yet, so only then is the battery queried;
            // otherwise the last reading is used, however old.
            batteryPct = (batteryPct < 0) ? getBatteryPct() : batteryPct; // set batteryPct based on calling getBatteryPct  (expensive)
            return (batteryPct < 50);
        }

        private boolean isBatteryCharging() {
            return mIsBatteryCharging;
        }

        private String getTeamString(RefWatchSettings.Team kickoff) {
            // Null or any other value gives "?".
            String res = "?"; // indicates that kickoff hasn't happened yet
            if (kickoff == RefWatchSettings.Team.HOME) {
                res = getString(R.string.home); // localized
            } else if (kickoff == RefWatchSettings.Team.AWAY) {
                res = getString(R.string.away); // localized
            }
            return res;
        }

        private void cyclePeriodAndKickoff() {
            // The period always advances; a null kickoff team stays null.
            ++mCurrentPeriodNum;
            // cycle kickoff for next period
            if (mKickoffThisPeriod == RefWatchSettings.Team.HOME) {
                mKickoffThisPeriod = RefWatchSettings.Team.AWAY;
            } else if (mKickoffThisPeriod == RefWatchSettings.Team.AWAY) {
                mKickoffThisPeriod = RefWatchSettings.Team.HOME;
            }
        }

        private void setNumberOfPeriodsToRegulation() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("NUMBER_OF_PERIODS",
                    RefWatchSettings.NUMBER_OF_REGULATION_PERIODS);

        }

        /**
         * Returns false for keys not handled here, so other handling can be tried.
         */
        private boolean handlePeriodRelated(String key, int value) {
            boolean didHandle = true;
            // Derived values are ignored
            if ("KEY_CURRENT_PERIOD_LENGTH".equals(key)
                    || ((RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())
                    && "NUMBER_OF_PERIODS".equals(key))) {
                Log.v("RefWatchFace:", String.format("\tIgnored derived value: %s (value=%d)", key, value));
            } else if ("PERIOD_LENGTH".equals(key)) {
                // Length is recomputed only when the stored setting reports a change.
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

                    // Turning extra time off puts the period count back to regulation; turning it
                    // on does not change the count here.
                    if (!mRefWatchSettings.isPlayExtraTime()) {
                        setNumberOfPeriodsToRegulation();
                    }
                }
            } else {
                didHandle = false;
            }
            return didHandle;
        }

        private void setPeriodLengthToRegulationOrExtraTime() {
            // Regulation is always set first, so leaving extra time falls back correctly.
            setPeriodLengthToRegulation();

            if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                // Only PRO builds use the extra-time length, and only after the regulation
                // periods.
                if (mCurrentPeriodNum > RefWatchSettings.NUMBER_OF_REGULATION_PERIODS) {
                    setPeriodLengthToExtraTime();
                }
            }
        }

        private void setPeriodLengthToRegulation() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_CURRENT_PERIOD_LENGTH", mRefWatchSettings.getRegulationPeriodLengthSecs());
        }

        private void setNumberOfPeriodsToExtraTime() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("NUMBER_OF_PERIODS",
                    RefWatchSettings.NUMBER_OF_REGULATION_PERIODS + 2);
        }

        private void setPeriodLengthToExtraTime() {
            mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_CURRENT_PERIOD_LENGTH",
                    (int) TimeUnit.MINUTES.toSeconds(mRefWatchSettings.getExtraTimeLengthMins()));

        }

        private void setTimeoutRunning() {
            // Starts only from NOT_STARTED; calls when already RUNNING or null do nothing.
            if (mTimeoutStatus == TimerStatus.NOT_STARTED) {
                cancelVibrate(); // in case it's still going for expired
                startVibrate(STARTED_PATTERN, -1);
                mTimeoutStatus = TimerStatus.RUNNING;
                mTimeoutStarted.setToNow();

            }
        }

    }
}
