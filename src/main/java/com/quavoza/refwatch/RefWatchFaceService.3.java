package com.quavoza.refwatch;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.widget.Toast;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {
    enum TimerStatus {
        NOT_STARTED,        // In period, no timer running
        RUNNING,            // In period, timer running
        PAUSED,             // In period, timer paused
        SUSPENDED,          // Timer suspended
        IN_ADDED_TIME,      // Timer running, but in added time
        EXPIRED,            // Timer expired. Goes to interval or end of game
        INTERVAL,           // In between periods
        ENDED,              // Game is ended
    }

    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener {

        long mAddedTimeSec;
        float mBottomLeftHotSpotCenterX;
        float mBottomLeftHotSpotCenterY;
        float mBottomRightHotSpotCenterX;
        float mBottomRightHotSpotCenterY;
        Rect mBounds;
        long mCountUpSecs;
        float mCountUpYOffset_middle;
        long[] mCurrentVibration;
        HotSpot mFirstTappedHotSpot;
        long mFirstTappedHotSpotAtTime;
        float mGoalBandBottomY;
        float mGoalBandTopY;
        long mOriginalAddedTimeSec;
        ArrayList<Long> mSinBinStartTimesMillis;
        Time mStartTime;
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(RefWatchFaceService.this.getResources());
        WatchGame mCurrentGame = null;
        CalendarGame mNextGame = null;

        int mHelpScreenNum = 1;

        final HotSpot mBottomLeftHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_LEFT);
        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);

        long mGameTimeSoFarSecs = 0L;
        long mPeriodLengthWhenEndedSecs = 0L;
        int mCurrentPeriodNum = 0;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        /**
         * When this is null, bottom-half taps fall through to the main timer.
         */
        TimerStatus mTimeoutStatus = null;
        boolean mTerminateGame = false;
        RefWatchSettings.Team mKickoff = null;
        RefWatchSettings.Team mKickoffThisPeriod = null;

        // Pattern is OFF, ON, OFF, ON...
        final long[] LEAVE_BY_ALARM_PATTERN = new long[]{0, 500, 100, 500, 60000, 500, 100, 500, 60000,
                500, 100, 500, 60000, 500, 100, 500, 60000, 500, 100, 500, 100, 500, 100, 500};

        float mOffsetY = 0.0F;
        float mOffsetX = 0.0F;

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Resources resources = RefWatchFaceService.this.getResources();
            HotSpot tappedHotSpot;

            switch (tapType) {
                case TAP_TYPE_TAP:
                    tappedHotSpot = whichHotSpotWasTapped(x, y);

                    // Goal taps, double taps and timer taps apply only when the bottom-right hot
                    // spot shows the timer.
                    if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER)) {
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
                                if (mTimerStatus == TimerStatus.PAUSED) {
                                    setSuspended();
                                } else if (mTimerStatus == TimerStatus.SUSPENDED) {
                                    setResumed();
                                } else {
                                    if (mTimerStatus == TimerStatus.NOT_STARTED) {
                                        // On double tap of the pause symbol in not-started state, advance one period
                                        if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                                            cyclePeriodAndKickoff();
                                            // Game time accumulates the periods skipped this way,
                                            // so score timestamps stay consistent with the period
                                            // shown.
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
                                    // Any other state, including ENDED after the rewind above,
                                    // resets the current period's timer to NOT_STARTED.
                                    setNotStarted();
                                }
                            } else if (tappedHotSpot == mBottomRightHotSpot) {
                                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro()) {
                                    // Step added time down to the previous whole minute, wrapping to the original below zero
                                    mAddedTimeSec = (long) (TimeUnit.MINUTES.toSeconds(1L) *
                                            Math.floor((mAddedTimeSec - 0.1) /
                                            TimeUnit.MINUTES.toSeconds(1L)));
                                    // Worked example: 180 s gives floor(179.9 / 60) = 2, so 120 s,
                                    // and 150 s also gives 120 s. The 0.1 makes an exact minute
                                    // drop a whole minute instead of staying put. 0 s gives -60,
                                    // which wraps back to mOriginalAddedTimeSec.
                                    if (mAddedTimeSec < 0) {
                                        mAddedTimeSec = mOriginalAddedTimeSec;
                                    }
                                } else if (RefWatchUtil.isRefWatchFutsalPro()) {
                                    Time now = new Time();
                                    now.setToNow();
                                    if (mSinBinStartTimesMillis != null) {
                                        // Each double tap appends one sin-bin start. Nothing is
                                        // recorded while the list is null.
                                        mSinBinStartTimesMillis.add(now.toMillis(true));
                                    }
                                }
                            }
                        } else if (tappedHotSpot != null) {    // No double tap or goal tap, so trigger hotspot action
                            // Hot spot single tap, time out any previous timer
                            clearHotSpotAndTimer();

                            // The mode can change only while the timer is stopped or suspended, so
                            // a running timer's display is never switched away.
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
                                // Opens a 500 ms window for a second tap. If none comes, the
                                // delayed message runs.
                                startHotSpotTimer(500L);
                            }
                        } else if (RefWatchUtil.isRefWatchFootballPro() && tapInBottomHalf(y)
                                && mTimeoutStatus != null) {
                            // In Football Pro, with a timeout active, bottom-half taps drive the
                            // timeout instead of the game timer.
                            changeTimeoutState(mTimeoutStatus);
                        } else {
                            // A tap outside both hot spots and the goal band runs the main timer
                            // state machine.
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
                                // Cycles the help page 1 -> 2 -> 3 -> 4 -> 1, which holds only
                                // while mHelpScreenNum stays in 1..4.
                                mHelpScreenNum = (mHelpScreenNum - 1 + 1) % 4 + 1;
                            }
                        } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.DATETIME)) {
                            if (tappedHotSpot == mBottomLeftHotSpot) {
                                // Tap in bottom-left corner always brings up settings, even with date/time
                                openInApp("KEY_INTENT_SETTINGS", null);
                            } else if (!RefWatchUtil.isRefWatchFree()) {
                                // An empty ID is passed when no next game is known.
                                openInApp("KEY_INTENT_GAMES",
                                        (mNextGame == null ? "" : mNextGame.getmGameID()));
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

            // Redraws after every tap command, including tap types that are otherwise ignored.
            invalidate();
        }

        Handler mHotSpotTapHandler = new Handler();

        /**
         * Returns the hot spot that contains the coordinates from a tap or touch event.
         *
         * @param tappedX x-coordinate
         * @param tappedY y-coordinate
         * @return the hot spot that is being tapped, null if it isn't in any hot spot
         */
        private HotSpot whichHotSpotWasTapped(int tappedX, int tappedY) {
            HotSpot tappedHotSpot = null;

            // Move screen x and y coordinates to adjusted values by subtracting offsets
            float adjustedX = tappedX - mOffsetX;
            // Hot-spot centers are in offset-adjusted coordinates. The left spot is checked first,
            // so it wins if the two touch radii overlap.
            float adjustedY = tappedY - mOffsetY;

            // Check the bottom left hot spot first, then the bottom right hot spot.
            if (mBottomLeftHotSpot.isVisibleAndInTouchRadius(adjustedX, adjustedY,
                    mBottomLeftHotSpotCenterX, mBottomLeftHotSpotCenterY)) {
                tappedHotSpot = mBottomLeftHotSpot;
            } else if (mBottomRightHotSpot.isVisibleAndInTouchRadius(adjustedX, adjustedY,
                    mBottomRightHotSpotCenterX, mBottomRightHotSpotCenterY)) {
                tappedHotSpot = mBottomRightHotSpot;
            }

            // Compared by reference, so the hot-spot buzz is skipped only while the current
            // vibration is this exact alarm array.
            if (tappedHotSpot != null && mCurrentVibration != LEAVE_BY_ALARM_PATTERN)
                startVibrate(HOT_SPOT_ACTIVATED_PATTERN, -1);

            return tappedHotSpot;
        }

        private boolean tapInBottomHalf(float tappedY) {
            // The offset is added to the stored middle instead of subtracting it from the tap,
            // which gives the same comparison.
            return tappedY >= mCountUpYOffset_middle + mOffsetY;
        }

        int mCurrentTimeoutIndex = 0;

        /**
         * @param delayMillis Time to wait before running the hot spot timer callback action.
         */
        private void startHotSpotTimer(long delayMillis) {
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
            // -1 marks that no first tap is pending.
            mFirstTappedHotSpotAtTime = -1;
        }

        /**
         * Timeouts and warnings are parallel by index, so each pair must keep the same length.
         * Index 0 is where resetTimeoutToPlayClock returns.
         */
        final long[] NFHS_TIMEOUTS = new long[] {25, 60};
        final long[] NFHS_WARNINGS = new long[] {5, 15};
        final long[] NCAA_TIMEOUTS = new long[] {40, 25, 60, 30};
        final long[] NCAA_WARNINGS = new long[] {15, 5, 15, 5};

        private void cycleTimeout() {
            // NFHS cycles 0 -> 1 -> 0, and NCAA cycles 0 -> 1 -> 2 -> 3 -> 0.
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
            // Any timer style other than the NFHS string selects the NCAA lists.
            return mRefWatchSettings.getTimerStyle().equals(RefWatchFaceService.this.getResources().getString(R.string.NFHS_timeout));
        }

        private long getCurrentTimeout() {
            long timeout = 0;
            long[] timeouts = (isNFHSTimeouts() ? NFHS_TIMEOUTS : NCAA_TIMEOUTS);
            // The index may have been set under the other list, for example NCAA index 3 read
            // against the two-entry NFHS list. That case yields 0 instead of an out-of-bounds
            // read.
            if (mCurrentTimeoutIndex < timeouts.length) {
                timeout = timeouts[mCurrentTimeoutIndex];
            }

            return timeout;
        }

        private long getTimeoutWarning() {
            long warning = 0;
            long[] warnings = (isNFHSTimeouts() ? NFHS_WARNINGS : NCAA_WARNINGS);
            if (mCurrentTimeoutIndex < warnings.length) {
                warning = warnings[mCurrentTimeoutIndex];
            }

            return warning;
        }

        private RefWatchSettings.Team goalStringTapped(int tappedX, int tappedY) {
            RefWatchSettings.Team selectedTeam = null;

            // Boundaries halfway between the screen edge and the center on each side
            float homeGoalXBoundary = mOffsetX + ((mBounds.exactCenterX()-mOffsetX) * 0.50f);
            // With mOffsetX 0 and center 160, the boundaries are 80 and 240. Taps below 80
            // decrement home, 80 to 159 increment home, 160 to 239 decrement away, and 240 or more
            // increment away.
            float awayGoalXBoundary = mBounds.exactCenterX() + ((mBounds.exactCenterX()-mOffsetX) * 0.50f);

            if (tappedY > mGoalBandTopY && tappedY < mOffsetY + mGoalBandBottomY) {
                // This is a goal TAP, not a double tap
                selectedTeam = (tappedX < mBounds.exactCenterX() ? RefWatchSettings.Team.HOME : RefWatchSettings.Team.AWAY);

                // In Free and Football Pro, tapping adjusts the team's score
                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchFootballPro()) {
                    // Scores change only with a loaded game and once play has begun, meaning
                    // anything but NOT_STARTED in period 1. They are stamped with
                    // mGameTimeSoFarSecs + mCountUpSecs.
                    if (mCurrentGame != null &&
                            (mTimerStatus != TimerStatus.NOT_STARTED || mCurrentPeriodNum != 1)) {
                        // Outer part of each side decrements, inner part increments
                        if (tappedX < homeGoalXBoundary) {
                            mCurrentGame.decrementHomeTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs);
                        } else if (tappedX < mBounds.exactCenterX()) {
                            String qualifier = "(" + getResources().getString(R.string.home) + ")";
                            mCurrentGame.incrementHomeTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs, qualifier);
                        } else if (tappedX < awayGoalXBoundary) {
                            mCurrentGame.decrementAwayTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs);
                        } else if (tappedX >= awayGoalXBoundary) {
                            String qualifier = "(" + getResources().getString(R.string.away) + ")";
                            mCurrentGame.incrementAwayTeamScore(mCurrentPeriodNum, mGameTimeSoFarSecs + mCountUpSecs, qualifier);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.record_goal_hint), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Non-null for every tap in the goal band, and onTapCommand then skips double-tap and
            // hot-spot handling. HOME is left of center and AWAY is at or right of it.
            return selectedTeam;
        }

        /**
         * An onTap has been detected. Change the state of the timer.
         */
        private void changeTimerStateOnTap(TimerStatus timerStatus) {
            // Change the state of the timer based on the current state
            switch (timerStatus) {
                case NOT_STARTED:
                    // Record the start time and start the timer running
                    mStartTime.setToNow();
                    setRunning();
                    break;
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
                case EXPIRED:
                    // The last period goes straight to ENDED, and earlier periods go to INTERVAL.
                    if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                        setInterval();
                    } else {
                        setEnded();
                    }
                    break;
                case INTERVAL:
                    setNotStarted();
                    break;

                case ENDED:
                    // Once the game is terminated, no further periods or extra time start, and the
                    // tap only opens settings or the games list.
                    if (!mTerminateGame) {
                        // For soccer and futsal, play extra time if needed
                        if (willPlayExtraTime()) {
                            // This must run before the period check below, so the added extra-time
                            // periods make that check pass and play continues.
                            setNumberOfPeriodsToExtraTime();
                            setPeriodLengthToExtraTime();
                        }

                        // When ENDED and touched and more periods expected, the timer goes to NOT_STARTED state
                        if (mCurrentPeriodNum < mRefWatchSettings.getNumberOfPeriods()) {
                            cyclePeriodAndKickoff();
                            // Adds the length of the finished period, so scores recorded later
                            // carry the elapsed game time.
                            mGameTimeSoFarSecs += mPeriodLengthWhenEndedSecs;
                            setNotStarted();
                            // The break skips opening settings or the games list while periods
                            // remain.
                            break;
                        }
                    }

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

        private boolean willPlayExtraTime() {
            // Requires the period number to equal the regulation count, so it turns false once
            // extra time has begun and extra time is not added twice.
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
         * Continue and Done are exact complements, so exactly one shows in ENDED.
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
                // EXPIRED and RUNNING both reset to NOT_STARTED, so a running timeout is
                // cancelled, not paused.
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

        final long[] HOT_SPOT_ACTIVATED_PATTERN = {0, 200};
    }
}
