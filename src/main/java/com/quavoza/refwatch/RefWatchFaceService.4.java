package com.quavoza.refwatch;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Renders the watch face for RefWatch
 */
public class RefWatchFaceService extends CanvasWatchFaceService {

    enum TimerStatus {
        /**
         * Default/initial state
         */
        NOT_STARTED,
        RUNNING,
        PAUSED,
        SUSPENDED,
        IN_ADDED_TIME,
        /**
         * Reached when the running period (including added time) has run out
         */
        EXPIRED,
        /**
         * Between regulation periods
         */
        INTERVAL,
        ENDED
    };

    /**
     * Sixty seconds, used as the warning threshold before the end of regulation and of an
     * interval.
     */
    private static final long HIGH_FREQUENCY_WINDOW_MS   = TimeUnit.SECONDS.toMillis(60);

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        long mCountUpSecs;
        long mCountDownSecs;
        long mAddedTimeSec;
        long mOriginalAddedTimeSec;
        Time mSuspendTime;
        long mSuspendedTimeSec;
        long mAddedTimeWhenPausedSec;
        long mSuspendedTimeWhenSuspendedSec;

        ArrayList<Long> mSinBinStartTimesMillis;
        long mSinBinTimerMillis;
        Time mTime;
        Time mStartTime;
        Time mIntervalStartTime;
        Time mPauseTime;
        Time mTimeoutStarted;

        float textSizeBottom;
        float textSizeMiddle;
        float mTextSizeScore;
        float mTextSizeFouls;

        long mTimeoutSec;

        Rect mBounds;
        Paint mBackgroundPaint;
        Paint mBitmapPaint;
        Paint mHotSpotFillPaint;
        Paint mHotSpotTouchPaint;
        float mBitmapBackgroundCircleRadius;
        HotSpot mFirstTappedHotSpot;

        float mTopLeftHotSpotCenterX;
        float mTopLeftHotSpotCenterY;
        float mBottomLeftHotSpotCenterX;
        float mBottomLeftHotSpotCenterY;
        float mBottomRightHotSpotCenterX;
        float mBottomRightHotSpotCenterY;

        float mCountUpYOffset_middle;
        float mCountDownYOffsetBottomLeft;
        float mAddedTimeYOffset_bottomRight;
        float mTimeYOffset_topRight;
        float mClockVersionY;
        float mGoalBandTopY;
        float mGoalBandBottomY;

        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());

        boolean mDynamicPositioningDone = false;
        float mInsetProportion = 1;
        int mInsetWidth = 0;
        float mOffsetMultiplier = 0;

        final HotSpot mBottomLeftHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_LEFT);
        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);

        final long SIN_BIN_TIME_MILLIS = TimeUnit.MINUTES.toMillis(2);
        boolean mEndOfRegulationWarned = false;
        boolean mEndOfIntervalWarned = false;
        boolean mEndOfTimeoutWarned = false;
        int mCurrentPeriodNum = 0;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;    // status of main clock
        /**
         * Null until a timeout is used; checkTimeoutTransition treats it like a timeout that has
         * not started.
         */
        TimerStatus mTimeoutStatus = null;

        final long[] TRANSITION_PATTERN = new long[] {0, 500, 500, 500, 500, 500};
        final long[] TIMEOUT_WARNING_PATTERN = {0, 2000, 0};

        float mOffsetY = 0;
        float mOffsetX = 0;
        float mEdgePadding = 0;

        /**
         * Updates the timers from the current time and checks whether we've crossed over to the next state,
         * like RUNNING -> EXPIRED
         */
        private void updateTimersAndCheckTransitions() {
            // Taken once so every timer in this update is measured against the same instant.
            mTime.setToNow();   // sync up with current time

            switch (mTimerStatus) {
                case NOT_STARTED:
                    // put default value
                    mCountDownSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();
                    checkTimeoutTransition();
                    break;

                case RUNNING:
                case IN_ADDED_TIME:
                case PAUSED:
                case EXPIRED:
                    if ( mTimerStatus == TimerStatus.PAUSED ) { // time spent paused counts as added time
                        // Time spent paused is added on top of the added time held when the pause
                        // began. For example, 30 s held at pause plus 45 s paused gives 75 s; the
                        // original added time follows it while paused.
                        mAddedTimeSec = mAddedTimeWhenPausedSec + TimeUnit.MILLISECONDS.toSeconds(
                                mTime.toMillis(true) - mPauseTime.toMillis(true));
                        mOriginalAddedTimeSec = mAddedTimeSec;

                        checkTimeoutTransition();
                    }
                    if (mStartTime == null) {
                        mCountUpSecs = TimeUnit.MILLISECONDS.toSeconds( mTime.toMillis(true));
                    } else {
                        // Elapsed seconds since start, minus time spent suspended. For example,
                        // 1200 s since start with 90 s suspended gives 1110 s.
                        mCountUpSecs = TimeUnit.MILLISECONDS.toSeconds(
                                mTime.toMillis(true) - mStartTime.toMillis(true)
                                ) - mSuspendedTimeSec;
                    }
                    if ( isNFHSStyle() ){
                        // nfhs timers keep AddedTime separate from game clock
                        mCountUpSecs = mCountUpSecs - mAddedTimeSec;
                    }
                    long countDownFromPeriodLength = mRefWatchSettings.getCurrentPeriodLengthSecs() - mCountUpSecs;
                    // The countdown includes added time except on Soccer Pro or Futsal Pro when
                    // the style is NFHS, or when counting up with added time excluded. For
                    // example, a 2700 s period with 2600 s counted up and 120 s added shows 220 s
                    // with added time and 100 s without.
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
                        // Warns once per period, 60 s before regulation ends. Soccer, futsal and
                        // free builds measure from the count-up. Football measures from the
                        // countdown, which may include added time.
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
                            startVibrate(TRANSITION_PATTERN, -1);
                        }
                        // Reaching the period length moves RUNNING to IN_ADDED_TIME, except for
                        // football and NFHS style, which never enter that state.
                        if ( RefWatchUtil.isRefWatchFootballPro() ) {
                            // football has no added time state
                        } else if ( mTimerStatus == TimerStatus.RUNNING &&
                                !isNFHSStyle() &&
                                mCountUpSecs >= mRefWatchSettings.getCurrentPeriodLengthSecs() ){
                            // transition to Added time
                            setInAddedTime();

                        }
                    }
                    if (RefWatchUtil.isRefWatchFutsalPro()) {
                        checkSinBinExpired();
                    }
                    break;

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
                    // Warns once when 60 s or less of the interval remain.
                    if ( ( ! mEndOfIntervalWarned ) &&
                            mCountDownSecs <= TimeUnit.MILLISECONDS.toSeconds(HIGH_FREQUENCY_WINDOW_MS) ) {
                        mEndOfIntervalWarned = true;
                        startVibrate(TRANSITION_PATTERN, -1);
                    }
                    // Clamped to zero so the interval never shows negative time before the state
                    // returns to NOT_STARTED for the next period.
                    if ( mCountDownSecs <= 0) {
                        mCountDownSecs = 0;
                        setNotStarted();
                    } else if ( mCountDownSecs <= 3) {
                        // vibrate in the last three seconds
                        startVibrate(TRANSITION_PATTERN, -1);
                    }
                    break;
                case ENDED:
                default:
                    break;
            }
            // Runs on every update, whatever the timer state.
            checkCreateAndRequestLocationUpdates();
        }

        /**
         * Only football tracks a timeout. A null or unstarted timeout status falls through to
         * showing the full timeout length.
         */
        private void checkTimeoutTransition() {
            if ( RefWatchUtil.isRefWatchFootballPro() ) {
                if ( mTimeoutStatus == TimerStatus.EXPIRED ) {
                    mTimeoutSec = 0;
                } else if ( mTimeoutStatus == TimerStatus.RUNNING ) {
                    mTimeoutSec = getCurrentTimeout() -
                            TimeUnit.MILLISECONDS.toSeconds(
                                    mTime.toMillis(true) - mTimeoutStarted.toMillis(true));

                    // Warns once when the remaining timeout drops to the warning threshold, then
                    // expires at zero or below.
                    if (( ! mEndOfTimeoutWarned ) && ( mTimeoutSec <= getTimeoutWarning() )) {
                        mEndOfTimeoutWarned = true;
                        startVibrate(TIMEOUT_WARNING_PATTERN, -1);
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
                // Null or empty means no one is in the sin bin, so the full 120000 ms is shown.
                if ( (mSinBinStartTimesMillis == null) || mSinBinStartTimesMillis.isEmpty()) {
                    // not in sin bin. Display max amount
                    mSinBinTimerMillis = SIN_BIN_TIME_MILLIS;
                } else {
                    // based on target time minus elapsed time of the oldest tracked start
                    mSinBinTimerMillis = SIN_BIN_TIME_MILLIS -
                                (mTime.toMillis(true) - mSinBinStartTimesMillis.get(0));
                    // A sin bin only expires while the clock runs, is in added time or has
                    // expired. While paused or suspended the value can drop to zero or below
                    // without triggering expiry.
                    if ((mTimerStatus == TimerStatus.RUNNING || mTimerStatus == TimerStatus.IN_ADDED_TIME || mTimerStatus == TimerStatus.EXPIRED) &&
                            mSinBinTimerMillis <= 0 ) {
                        setSinBinTimerExpired();
                    }
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Positions must be set before drawing. Colors are chosen after the timers update so a
            // transition in this frame shows straight away.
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

            // The clock face replaces the timer only when the timer is not running or is
            // suspended, or in ambient mode after the match has ended. The help screen follows the
            // same condition.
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

        private void setElementPositionsFromCanvas(Canvas canvas, Rect bounds) {
            float hotSpotCenterHorizontalOffset_left = 0;
            float hotSpotCenterVerticalOffset_top = 0;
            this.mBounds = bounds;

            mTopLeftHotSpotCenterX = hotSpotCenterHorizontalOffset_left;
            mTopLeftHotSpotCenterY = hotSpotCenterVerticalOffset_top;

            mBottomLeftHotSpotCenterX = hotSpotCenterHorizontalOffset_left;
            mBottomLeftHotSpotCenterY = mInsetProportion * canvas.getHeight();

            mBottomRightHotSpotCenterX = mInsetProportion * canvas.getWidth();
            mBottomRightHotSpotCenterY = mInsetProportion * canvas.getHeight();

            // futsal uses a narrower horizontal offset
            mOffsetX = (RefWatchUtil.isRefWatchFutsalPro()
                    ? 4.0f/5 : 1) * mOffsetMultiplier * canvas.getWidth();

            mOffsetY = mOffsetMultiplier * canvas.getHeight();
            mInsetWidth = (int) (mInsetProportion * canvas.getWidth());
            // Half the inset height less two edge paddings. For example, 320 px high with no inset
            // and 5 px padding gives 150 px.
            mCountUpYOffset_middle = mInsetProportion * canvas.getHeight()/2 - mEdgePadding * 2;
            mGoalBandTopY = 0;
            mGoalBandBottomY = mCountUpYOffset_middle
                - textSizeMiddle * 1.05f
            ;
            // Shrinks the score text when the bottom text size would exceed 85% of the goal band
            // height. For example, a band of 100 px gives a threshold of 85 px and a score size of
            // 75 px.
            if ( textSizeBottom > (mGoalBandBottomY + mOffsetY) * .85f) {
                // shrink the goal text to make room in the band
                mTextSizeScore = (mGoalBandBottomY + mOffsetY) * .75f;
            } else {
                // just use the normal sized number for band height
                mTextSizeScore = textSizeBottom;
            }
            mTextSizeFouls = mTextSizeScore * .75f;
            // The countdown baseline sits 1.1 bottom text heights below the middle line. Added
            // time shares this baseline.
            mCountDownYOffsetBottomLeft = mCountUpYOffset_middle  // represents baseline
                + textSizeBottom * 1.10f
            ;
            mAddedTimeYOffset_bottomRight = 
                    mCountDownYOffsetBottomLeft;
            mTimeYOffset_topRight = (mCountUpYOffset_middle - textSizeMiddle );
            mClockVersionY = mBottomLeftHotSpotCenterY;

            HotSpot.setHotSpotVisibilityAndBitmap(getResources(), isInAmbientMode(), mTimerStatus,
                    isTimerNotRunning(), shouldShowDoneInEnded()
                    );
            // Uses the bitmap chosen just above, so it must follow setHotSpotVisibilityAndBitmap.
            // At 1.5 times half the height, the fill circle extends a quarter of the icon's height
            // past each edge.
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

            // Visibility and bitmaps are set again here because updateTimersAndCheckTransitions
            // may have changed the status since setElementPositionsFromCanvas set them.
            HotSpot.setHotSpotVisibilityAndBitmap(getResources(), isInAmbientMode(), mTimerStatus,
                    isTimerNotRunning(), shouldShowDoneInEnded()
                    );

            if (mBottomLeftHotSpot.isVisible()) {
                // draw touch circle if this hot spot was tapped
                if ( mFirstTappedHotSpot == mBottomLeftHotSpot ) {
                    canvas.drawCircle( mOffsetX + mBottomLeftHotSpotCenterX, mOffsetY +
                            mBottomLeftHotSpotCenterY, mBottomLeftHotSpot.getHotSpotTouchRadius(), mHotSpotTouchPaint);
                } else {
                    // draw a fill circle behind the icon
                    float bitmapHalfHeight = mBottomLeftHotSpot.getBitmap().getHeight()/2;
                    float bitmapHalfWidth = mBottomLeftHotSpot.getBitmap().getWidth()/2;

                    // Centred on the icon, which sits one edge padding right of and above the
                    // bottom-left hot spot corner.
                    canvas.drawCircle(mOffsetX +
                                mBottomLeftHotSpotCenterX +
                                mEdgePadding + bitmapHalfWidth,
                        mOffsetY +
                                mBottomLeftHotSpotCenterY - bitmapHalfHeight -
                                mEdgePadding,
                        mBitmapBackgroundCircleRadius,
                        mHotSpotFillPaint);
                }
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

                    // Mirrors the left side: the icon's right edge sits one edge padding left of
                    // the hot spot's centre X.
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
    }
}
