package com.quavoza.refwatch;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private static final Typeface BOLD_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    enum TimerStatus {NOT_STARTED, RUNNING, PAUSED, SUSPENDED, IN_ADDED_TIME, EXPIRED, INTERVAL, ENDED}

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        Rect mBounds;

        float textSizeAmbientTime;
        float textSizeNextAt;
        float textSizeSmall;
        float textSizeVersionInfo;
        float textSizeClockScreenInstructions;

        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());
        long mAddedTimeSec;
        long mOriginalAddedTimeSec;
        WatchGame mCurrentGame = null;
        CalendarGame mNextGame = null;
        ArrayList<Game> mGames = new ArrayList<>(20);
        float mLastCheckedBatteryPct = -1;
        long mSuspendedTimeSec;
        Time mTime;
        long mCountUpSecs;
        long mCountDownSecs;
        int mNextScreenNum = 1;
        long mTimeoutSec;
        int mInsetWidth = 0;

        boolean mEndOfRegulationWarned = false;
        boolean mEndOfIntervalWarned = false;

        int mCurrentPeriodNum = 0;

        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        TimerStatus mTimeoutStatus = null;
        boolean mTerminateGame = false;

        final long[] LEAVE_BY_ALARM_PATTERN = {0L, 500L, 100L, 500L, 60000L, 500L, 100L, 500L, 60000L, 500L, 100L, 500L,
                60000L, 500L, 100L, 500L, 60000L, 500L, 100L, 500L, 100L, 500L, 100L, 500L};
        boolean mDidStartLeaveByAlarm = false;

        Paint mCountUpPaint;
        Paint mCountDownPaint;

        Bitmap mBatteryAlertBitmap;
        Bitmap mBatteryChargingBitmap;
        Bitmap mBatteryUnknownBitmap;

        Paint mBackgroundPaint;

        Paint mHotSpotFillPaint;

        float mClockTimeX;
        float mClockTimeY;
        float mClockDateX;
        float mClockDateY;
        float mClockVersionY;
        Paint mDynamicTextPaint;
        Paint mTextDarkPaint;
        Paint mTextLightPaint;
        Paint mInfoRectangleFillPaint;
        Paint mBitmapPaint;

        float mOffsetY = 0;
        float mOffsetX = 0;
        float mEdgePadding = 0;

        private void drawClockScreen(Canvas canvas) {

            // mDynamicTextPaint is one of two shared paints, not a copy. Size and typeface changes
            // here persist on that paint for later draws.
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
                // This picks the earliest calendar game whose start plus the game window has not
                // yet passed. A game that started recently still counts as next.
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
                // Ambient redraws always begin the cycle at the first screen.
                if (isInAmbientMode()) {
                    mNextScreenNum = 1;
                }
                mDynamicTextPaint.setTextSize(textSizeNextAt);
                if (mNextGame == null) {

                    if (isBatteryLow()) {
                        text = String.format(getResources().getString(R.string.charge_your_watch), mLastCheckedBatteryPct);
                    } else {
                        text = String.format(getString(R.string.game_not_available), mRefWatchSettings.getNotificationDays());
                    }
                    // With no upcoming game, the cycle stays on screen 1.
                    mNextScreenNum = 1;
                } else {

                    long timerToGameMillis = mNextGame.getmScheduledStartMillis() - System.currentTimeMillis();
                    int mins = mNextGame.getArriveBeforeMinutes();
                    // Any negative arrive-before value falls back to 30 minutes.
                    if (mins <= -1) {
                        mins = 30;
                    }
                    // The leave time is the arrive-before minutes plus a fixed 15 before kickoff.
                    // For example, 30 arrive-before minutes makes the leave time 45 minutes before
                    // the scheduled start.
                    long timerToLeaveMillis = timerToGameMillis - TimeUnit.MINUTES.toMillis(mins + 15);
                    // Screens cycle: 1-2 time to game, 3-4 location, 5-6 battery warning (skipped if not needed)
                    if (mNextScreenNum <= 2) {
                        // A day or more away shows only the remaining time. Between 1 and 24 hours
                        // it shows the start time and when to leave. Under an hour it shows a
                        // countdown at double size.
                        if (timerToGameMillis >= TimeUnit.HOURS.toMillis(24)) {
                            text = String.format("%s %s", getResources().getString(R.string.next_in_label), RefWatchUtil.remainingTimeToString(timerToGameMillis));
                        } else if (timerToGameMillis >= TimeUnit.HOURS.toMillis(1)) {
                            text = String.format("%s %s", getResources().getString(R.string.next_at_label),
                                    RefWatchUtil.timeMillisToDefaultShortTime(mNextGame.getmScheduledStartMillis()));
                            text += String.format("\n%s %s",
                                    getResources().getString((timerToLeaveMillis > 0) ? R.string.leave_in_label : R.string.leave_now_label),
                                    RefWatchUtil.remainingTimeToString(timerToLeaveMillis));
                        } else {
                            // Under an hour with low battery, screen 1 shows the charge warning
                            // and screen 2 shows the countdown.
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
                        // Inside the last hour the charge warning shows only on screen 1, so these
                        // screens are skipped.
                        if (isBatteryLow() && (timerToGameMillis >= TimeUnit.HOURS.toMillis(1))) {
                            text = String.format(getResources().getString(R.string.charge_your_watch), mLastCheckedBatteryPct);
                        } else {
                            // This skips the battery screens. From 5, adding 2 gives 7 and the
                            // increment below gives 8, which wraps to 1. This frame still shows
                            // the tap-for-details text.
                            mNextScreenNum += 2;
                        }
                    }
                    // Each redraw advances one screen, and the counter wraps from 8 back to 1.
                    // Screen 7 matches no branch, so it keeps the tap-for-details text.
                    mNextScreenNum++;
                    if (mNextScreenNum > 7) {
                        mNextScreenNum = 1;
                    }
                    // The flag makes the alarm start only once, on the first redraw inside the 5
                    // minutes before leave time, rather than on every redraw.
                    if (timerToLeaveMillis <= TimeUnit.MINUTES.toMillis(5)
                            && timerToLeaveMillis >= 0 && !mDidStartLeaveByAlarm) {
                        startVibrate(LEAVE_BY_ALARM_PATTERN, -1);
                        mDidStartLeaveByAlarm = true;
                    } else if (timerToLeaveMillis < 0) {
                        cancelVibrate();
                        mDidStartLeaveByAlarm = false;
                    }
                }
                // StaticLayout needs a TextPaint. This copies the shared dynamic paint with its
                // current size and typeface.
                TextPaint textPaint = new TextPaint(mDynamicTextPaint);

                // The text is capped at two lines. Its width is the inset less six paddings, while
                // the rounded box below is the inset less four paddings.
                StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint,
                        (mInsetWidth - ((int) mEdgePadding * 6)))
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setMaxLines(2)
                        .build();
                // The box height follows the laid-out text, so it grows to fit one or two lines.
                canvas.drawRoundRect(mClockDateX + mOffsetX + mEdgePadding, mClockDateY + mOffsetY + (2 * (mEdgePadding)),
                        mClockDateX + mOffsetX + mEdgePadding + mInsetWidth - (4 * (mEdgePadding)),
                        mClockDateY + mOffsetY + (2 * mEdgePadding) + staticLayout.getHeight(),
                        10.0f, 10.0f, mInfoRectangleFillPaint);
                canvas.save();
                canvas.translate(mClockDateX + 2 * mEdgePadding + mOffsetX, mClockDateY + 2 * mEdgePadding + mOffsetY);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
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

        private void drawBatteryWarningIfLow(Canvas canvas) {
            if(isBatteryLow()) {
                Bitmap targetBitmap = null;
                // In ambient mode the unknown-state icon is used and the charging state is not
                // checked.
                if (isInAmbientMode()) {
                    targetBitmap = mBatteryUnknownBitmap;
                } else {
                    if (isBatteryCharging()) {
                        targetBitmap = mBatteryChargingBitmap;
                    } else {
                        targetBitmap = mBatteryAlertBitmap;
                    }
                }

                // The icon is centred horizontally and sits one padding above the version text.
                canvas.drawBitmap(targetBitmap,
                        (mBounds.width() / 2) - (targetBitmap.getWidth() / 2),
                        mOffsetY + mClockVersionY - textSizeVersionInfo - targetBitmap.getHeight() - mEdgePadding,
                        mBitmapPaint);
            }
        }

        private void drawVersionInfo(Canvas canvas) {
            mDynamicTextPaint.setTypeface(NORMAL_TYPEFACE);
            mDynamicTextPaint.setTextSize(textSizeVersionInfo);
            mDynamicTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getString(R.string.app_name) + " 4.7.11d", (mBounds.width() / 2), mOffsetY + mClockVersionY,
                    mDynamicTextPaint);
            // The shared paint goes back to left alignment, which the other text draws assume.
            mDynamicTextPaint.setTextAlign(Paint.Align.LEFT);
        }

        private void setColorsFromColorSchemeAndTimerStatus() {

            Resources r = getResources();

            int darkBackgroundNumberColor = r.getColor(R.color.numbers_on_dark_background);
            int lightBackgroundNumberColor = r.getColor(R.color.numbers_on_light_background);

            switch (mTimerStatus) {
                case IN_ADDED_TIME:
                case RUNNING:
                    // A white background with coloured numbers appears only in colour power mode
                    // while interactive. Every other case uses the dark scheme.
                    if (getPowerModeAndSetUpdateRate() == RefWatchSettings.PowerMode.COLOR && !isInAmbientMode()) {

                        mDynamicTextPaint = mTextLightPaint;
                        mCountUpPaint.setColor(r.getColor(R.color.count_up_green));
                        mCountDownPaint.setColor(r.getColor(R.color.count_down_red));
                        mBitmapPaint.setColor(lightBackgroundNumberColor);

                        mBackgroundPaint.setColor(r.getColor(R.color.background_white));
                        mHotSpotFillPaint.setColor(r.getColor(R.color.background_white));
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
                    luminance = RefWatchUtil.luminanceFromColor(bgColor);
                    // Luminance is treated as 0 to 1. Above one half the background counts as
                    // light and gets dark-on-light text and bitmaps.
                    if (luminance > .5) { //Background is light, so use the light-background paints
                        mDynamicTextPaint = mTextLightPaint;
                        mCountUpPaint.setColor(lightBackgroundNumberColor);
                        mCountDownPaint.setColor(lightBackgroundNumberColor);
                        mBitmapPaint.setColor(lightBackgroundNumberColor);
                        // The hotspot fill matches the paused background so the hotspots blend in.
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
                    mBitmapPaint.setColor(lightBackgroundNumberColor);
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
            // Ambient mode always forces the dark-background text colours, whatever the timer
            // status. Background and hotspot colours keep the status choice.
            if (isInAmbientMode()) {
                mDynamicTextPaint = mTextDarkPaint;
                mCountUpPaint.setColor(darkBackgroundNumberColor);
                mCountDownPaint.setColor(darkBackgroundNumberColor);
                mBitmapPaint.setColor(darkBackgroundNumberColor);
            }
        }

        /**
         * Returns the timer to a fresh state for the current period, clearing added, suspended and
         * counted time.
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
            // The timeout count is reloaded for the period now being set up.
            mTimeoutSec = getCurrentTimeout();
            mCountUpSecs = 0;
            mTerminateGame = false;
            // This must run before the period length is read below, because it decides between
            // regulation and extra-time length.
            setPeriodLengthToRegulationOrExtraTime();
            mCountDownSecs = mRefWatchSettings.getCurrentPeriodLengthSecs();
            mEndOfRegulationWarned = false;
            mEndOfIntervalWarned = false;
            // A new game record with zeroed scores is created only for the first period. Later
            // periods keep the running game and its scores.
            if (mCurrentPeriodNum == 1) {
                mCurrentGame = new WatchGame();
                mCurrentGame.zeroAwayTeamScore();
                mCurrentGame.zeroHomeTeamScore();
            }
            removeExactLocationCallback();
            // Colours are set last because they depend on the status just set to NOT_STARTED.
            setColorsFromColorSchemeAndTimerStatus();
        }

    }
}
