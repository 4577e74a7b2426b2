package com.quavoza.refwatch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {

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

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        float mTextSizeScore;
        float mTextSizeFouls;
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());
        WatchGame mCurrentGame = null;

        /**
         * Valid values are 1..4; drawHelpScreen resets anything else to 1.
         */
        int mHelpScreenNum = 1;

        int mInsetWidth = 0;
        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);

        float textSizeInstructions;

        long mGameTimeSoFarSecs = 0;
        long mCountUpSecs;
        long mCountDownSecs;
        long mTimeoutSec;
        long mSinBinTimerMillis;
        ArrayList<Long> mSinBinStartTimesMillis;

        int mCurrentPeriodNum = 0;

        Time mTime;
        Time mPauseTime;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        RefWatchSettings.Team mKickoffThisPeriod = null;
        float mOffsetY = 0;
        float mOffsetX = 0;

        float mCountUpXOffset_middle;
        float mCountUpYOffset_middle;

        float mEdgePadding = 0;

        HotSpot mFirstTappedHotSpot;
        long mAddedTimeSec;

        String mStopWatchUnicode;

        float textSizeMiddle;   // middle of screen text size
        float textSizeSmall;
        float textSizeBottom;   // bottom left periods / bottom right added time
        float textSizeAmbientTime;

        String mUpArrow;
        String mDownArrow;

        Rect mBounds;

        float mAddedTimeXOffset_bottomRight;
        float mAddedTimeYOffset_bottomRight;
        float mCountDownXOffsetBottomLeft;
        float mCountDownYOffsetBottomLeft;
        float mTimeoutX;
        float mClockVersionY;

        float mGoalBandTopY;
        float mGoalBandBottomY;

        Paint mDynamicTextPaint;
        Paint mCountUpPaint;
        Paint mCountDownPaint;

        /**
         * Draws the running-game screen: period number, main and secondary timers, bottom hints or
         * clock, team color bands and scores. Text sizes, typefaces and alignment on the shared
         * paints are changed along the way and reset where later draws rely on them.
         */
        private void drawTimerScreen(Canvas canvas, Rect bounds) {
            // Total elapsed game time is the earlier periods plus the current count-up, e.g. 2700
            // + 125 = 2825 s.
            long t_seconds = mGameTimeSoFarSecs + mCountUpSecs;

            long timeoutMens = mTimeoutSec;
            // Timeout seconds only, e.g. 30 gives ":30". Values of 100 or more print three digits.
            String timeoutsPad = String.format(":%02d", timeoutMens);

            // Minutes are not wrapped into hours, e.g. 3725 s shows as 62:05 after the up arrow.
            String inGameXpad = String.format("%s%02d:%02d",
                    mUpArrow,
                    TimeUnit.SECONDS.toMinutes(t_seconds),
                    t_seconds % TimeUnit.MINUTES.toSeconds(1));

            String inGameCpad = String.format("%s%02d:%02d",
                    mDownArrow,
                    TimeUnit.SECONDS.toMinutes(mCountDownSecs),
                    Math.abs(mCountDownSecs % TimeUnit.MINUTES.toSeconds(1)));

            mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDynamicTextPaint.setTextSize(textSizeBottom);

            // Period number
            canvas.drawText(String.format("%d", mCurrentPeriodNum), 0 + mOffsetX + mEdgePadding, mOffsetY + mCountUpYOffset_middle, mDynamicTextPaint);

            // Game time in the middle
            if (mRefWatchSettings.getCountUpOrDown() < 0 || mTimerStatus == TimerStatus.INTERVAL) {
                // The countdown takes the middle when the setting is negative or during the
                // interval.
                mCountDownPaint.setTextSize(textSizeMiddle);
                mCountDownPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // Bold while running; a paused timer is drawn at normal weight.
                if (!(mTimerStatus == TimerStatus.PAUSED)) {
                    mCountDownPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                canvas.drawText(inGameCpad, mOffsetX + mCountUpXOffset_middle, mOffsetY + mCountUpYOffset_middle, mCountDownPaint);
            } else {
                // Three-digit minutes switch to textSizeAmbientTime, e.g. 6000 s shows as 100:00.
                mCountUpPaint.setTextSize(TimeUnit.SECONDS.toMinutes(t_seconds) < 100 ? textSizeMiddle : textSizeAmbientTime);
                mCountUpPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                if (!(mTimerStatus == TimerStatus.PAUSED)) {
                    mCountUpPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                canvas.drawText(inGameXpad, mOffsetX + mCountUpXOffset_middle, mOffsetY + mCountUpYOffset_middle, mCountUpPaint);
            }
            // The bottom-left timer below reuses these paints, so the size set temporarily for the
            // middle must go back to textSizeBottom before that draw.
            mCountUpPaint.setTextSize(textSizeBottom); // Restore after temporary
            mCountDownPaint.setTextSize(textSizeBottom); // Restore after temporary

            if (mTimerStatus == TimerStatus.INTERVAL) {
                mDynamicTextPaint.setTextSize(textSizeInstructions);

                canvas.drawText(
                        getResources().getString(R.string.skip_interval_hint),
                        0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                        mOffsetY + mCountDownYOffsetBottomLeft,
                        mDynamicTextPaint);
                // During the interval the battery warning shares the screen with the skip hint.
                drawBatteryWarningIfLow(canvas);
            } else if ((mTimerStatus == TimerStatus.ENDED) &&
                    (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro())) {
                if (shouldShowContinueInEnded()) {
                    mDynamicTextPaint.setTextSize(textSizeInstructions);
                    canvas.drawText(
                            getResources().getString(R.string.tap_to_continue_hint),
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mDynamicTextPaint);
                } else {
                    mDynamicTextPaint.setTextSize(textSizeInstructions);
                    // The free build offers adding periods; the pro builds offer the game report.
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
                    // Second hint line, one instruction-text height below the first.
                    canvas.drawText(
                            getResources().getString(R.string.double_tap_done_for_next_game),
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            (mOffsetY + mCountDownYOffsetBottomLeft + textSizeInstructions),
                            mDynamicTextPaint);
                }
            } else {
                // bottom left: the timer not shown in the middle
                if (mRefWatchSettings.getCountUpOrDown() < 0) {
                    // The Football Pro build shows no secondary timer in the bottom left.
                    if (!RefWatchUtil.isRefWatchFootballPro())
                        canvas.drawText(inGameXpad,
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mCountUpPaint);  // render left
                } else {
                    if (!RefWatchUtil.isRefWatchFootballPro())
                        canvas.drawText(inGameCpad,
                            0 + mOffsetX + mEdgePadding + mCountDownXOffsetBottomLeft,
                            mOffsetY + mCountDownYOffsetBottomLeft,
                            mCountDownPaint);  // render left
                }

                mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // The opposite of the middle timer: the bottom-right text is bold only while
                // paused.
                if (mTimerStatus == TimerStatus.PAUSED) {
                    mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {

                    // This is a reference comparison: the bottom-right hotspot is the single
                    // instance from HotSpot.getInstance, so only that object matches. Before
                    // kickoff, after the end, or when it was tapped first, the wall clock replaces
                    // the added-time display.
                    if ((mTimerStatus == TimerStatus.NOT_STARTED) || (mTimerStatus == TimerStatus.ENDED) ||
                            (mFirstTappedHotSpot == mBottomRightHotSpot)) {
                        mDynamicTextPaint.setTextSize(textSizeSmall);

                        canvas.drawText(RefWatchUtil.timeMillisToDefaultShortTime(mTime.toMillis(false)),
                                mOffsetX + mAddedTimeXOffset_bottomRight,
                                mOffsetY + mAddedTimeYOffset_bottomRight,
                                mDynamicTextPaint);
                        // Battery warning only once the game has ended.
                        if (mTimerStatus == TimerStatus.ENDED) {
                            drawBatteryWarningIfLow(canvas);
                        }
                    } else {
                        mDynamicTextPaint.setTextSize(textSizeBottom);

                        if (RefWatchUtil.isRefWatchFutsalPro()) {
                            long added_time_sin_bin_countdown = TimeUnit.MILLISECONDS.toSeconds(
                                mSinBinTimerMillis);

                            // The list can be null before any sin bin is recorded. An empty list
                            // falls through to the plain timer.
                            if ((mSinBinStartTimesMillis!=null) && (!mSinBinStartTimesMillis.isEmpty())) {
                                // Sin bin timers running: count and timer
                                if ((mTimerStatus == TimerStatus.PAUSED) || (mTimerStatus == TimerStatus.SUSPENDED)) {
                                    long pause_or_timer_millis;

                                    // While paused or suspended, the seconds from whichever is
                                    // later, the pause time or mSinBinTimerMillis, up to mTime are
                                    // added to the displayed value.
                                    if (mPauseTime.toMillis(true) > mSinBinTimerMillis) {
                                        pause_or_timer_millis = mPauseTime.toMillis(true);
                                    } else {
                                        pause_or_timer_millis = mSinBinTimerMillis;
                                    }

                                    added_time_sin_bin_countdown += TimeUnit.MILLISECONDS.toSeconds(
                                            mTime.toMillis(true) - pause_or_timer_millis);
                                }
                                mDynamicTextPaint.setTextSize(textSizeSmall);

                                // Count, stopwatch symbol, then m:ss, e.g. two entries and 95 s
                                // give 2, mStopWatchUnicode, then 1:35.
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
                    mDynamicTextPaint.setTextSize(textSizeAmbientTime);

                    // Timeouts sit one ambient text line below the middle timer's baseline.
                    float lowerCairns = mCountUpYOffset_middle + textSizeAmbientTime;
                     canvas.drawText(timeoutsPad, (mOffsetX + mTimeoutX), (mOffsetY + lowerCairns),
                             mDynamicTextPaint);

                    mDynamicTextPaint.setTextSize(textSizeSmall);
                    mDynamicTextPaint.setTextAlign(Paint.Align.CENTER);

                    canvas.drawText(RefWatchUtil.timeMillisToDefaultShortTime(mTime.toMillis(false)),
                        mBounds.width() / 2, mOffsetY + mClockVersionY - mEdgePadding,
                        mDynamicTextPaint);
                    // Back to LEFT, since the other draws with this shared paint assume left
                    // alignment.
                    mDynamicTextPaint.setTextAlign(Paint.Align.LEFT);
                }
                // Resets the bold-when-paused typeface so it does not carry into later draws.
                mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            // Team color bands
            Paint paint;
            paint = new Paint();
            paint.setColor(mRefWatchSettings.getHomeTeamColor());
            // The home color fills the left half and the away color the right half. The bottom
            // edge follows mOffsetY, but the top edge does not.
            canvas.drawRect(0, mGoalBandTopY,
                bounds.width()/2, mOffsetY+mGoalBandBottomY, paint);
            paint.setColor(mRefWatchSettings.getAwayTeamColor());
            canvas.drawRect(bounds.width()/2, mGoalBandTopY, bounds.width(),
                mOffsetY+mGoalBandBottomY, paint);
            paint.setColor(Color.BLACK);
            // A 5 px black line separates the bands from the content below.
            paint.setStrokeWidth(5);
            canvas.drawLine(0, mOffsetY+mGoalBandBottomY, bounds.width(),
                mOffsetY+mGoalBandBottomY, paint);

            // Black text on light team colors (luminance above 0.5), white on dark ones.
            Paint textPaint1 = createTextPaint(
                    RefWatchUtil.luminanceFromColor(mRefWatchSettings.getHomeTeamColor()) > 0.5 ?
                            Color.BLACK : Color.WHITE);
            textPaint1.setTextSize(mTextSizeScore);
            Paint textPaint2 = createTextPaint(
                    RefWatchUtil.luminanceFromColor(mRefWatchSettings.getAwayTeamColor()) > 0.5 ?
                            Color.BLACK : Color.WHITE);
            textPaint2.setTextSize(mTextSizeScore);

            if (RefWatchUtil.isRefWatchFree() || RefWatchUtil.isRefWatchFootballPro()) {
                textPaint1.setTextAlign(Paint.Align.RIGHT);
                // Both scores are anchored at centerX, home right-aligned and away left-aligned,
                // so they meet in the middle. Interactive mode adds the - and + markers; ambient
                // mode puts spaces in their place.
                canvas.drawText(String.format(isInAmbientMode() ? "     %d    " : "  -  %d  + ",
                        mCurrentGame != null ? mCurrentGame.getmHomeTeamScore() : 0),
                    mBounds.centerX(), mOffsetY+mGoalBandBottomY-10, textPaint1);
                textPaint2.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.format(isInAmbientMode() ? "     %d   " : "  -  %d  +",
                        mCurrentGame != null ? mCurrentGame.getmAwayTeamScore() : 0),
                    mBounds.centerX(), mOffsetY+mGoalBandBottomY-10, textPaint2);
            } else {
                String leftScoreText = "";
                String rightScoreText = "";
                if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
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

                // Futsal while running: scores at 46% and 54% of the width, fouls at 20% and 80%
                // in the smaller fouls size.
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    if (!isTimerNotRunning()) {
                        textPaint1.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getmHomeTeamScore() : 0),
                                mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint1);

                        textPaint1.setTextAlign(Paint.Align.LEFT);
                        // The size changes only after the home score is drawn, because the same
                        // paint draws both the score and the fouls.
                        textPaint1.setTextSize(mTextSizeFouls);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getHomeTeamFouls() : 0),
                                mBounds.width() * .20f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint1);

                        textPaint2.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getmAwayTeamScore() : 0),
                                mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint2);

                        textPaint2.setTextAlign(Paint.Align.RIGHT);
                        textPaint2.setTextSize(mTextSizeFouls);
                        canvas.drawText(String.format("%d",
                                mCurrentGame != null ? mCurrentGame.getAwayTeamFouls() : 0),
                                mBounds.width() * .80f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint2);
                    } else {
                        textPaint1.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(String.format("%s%d", leftScoreText,  mCurrentGame != null ?
                                        mCurrentGame.getmHomeTeamScore() : 0),
                                mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint1);
                        textPaint2.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(String.format("%d%s", mCurrentGame != null ?
                                        mCurrentGame.getmAwayTeamScore() : 0, rightScoreText),
                                mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10,
                                textPaint2);
                    }
                } else {
                    textPaint1.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(String.format("%s%d", leftScoreText, mCurrentGame != null ?
                            mCurrentGame.getmHomeTeamScore() : 0),
                            mBounds.width() * .46f, mOffsetY + mGoalBandBottomY - 10, textPaint1);

                    textPaint2.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(String.format("%d%s", mCurrentGame != null ?
                            mCurrentGame.getmAwayTeamScore() : 0, rightScoreText),
                            mBounds.width() * .54f, mOffsetY + mGoalBandBottomY - 10, textPaint2);
                }
            }
        }

        /**
         * Draws version info and then help page mHelpScreenNum (1..4), wrapped to the inset width
         * and inset by the edge padding.
         */
        private void drawHelpScreen(Canvas canvas) {
            drawVersionInfo(canvas);

            mDynamicTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDynamicTextPaint.setTextSize(textSizeInstructions);

            String htmlText;

            // Any value outside 1..4 wraps back to the first screen, so callers can simply
            // increment.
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

            // A copy, so the layout picks up the size and typeface just set without sharing the
            // paint object.
            TextPaint textPaint = new TextPaint(mDynamicTextPaint);

            // (int) binds tighter than *, so the padding is truncated before doubling, e.g. 7.6
            // becomes 7*2 = 14 px. Text beyond six lines is cut off.
            StaticLayout myStaticLayout = StaticLayout.Builder.obtain(htmlText,
                    0, htmlText.length(), textPaint,
                    mInsetWidth - (int) mEdgePadding*2)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setMaxLines(6).build();

            // save/restore keeps the translate from shifting anything drawn afterwards.
            canvas.save();
            canvas.translate(mOffsetX + mEdgePadding, mOffsetY + mEdgePadding);

            myStaticLayout.draw(canvas);
            canvas.restore();
        }

    }
}
