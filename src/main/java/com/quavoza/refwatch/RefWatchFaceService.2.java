package com.quavoza.refwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import java.util.TimeZone;

public class RefWatchFaceService extends CanvasWatchFaceService {
    /**
     * Static, so the single instance is shared by every engine.
     */
    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);

    enum TimerStatus {
        NOT_STARTED, RUNNING, PAUSED, SUSPENDED, IN_ADDED_TIME,
        EXPIRED, INTERVAL, ENDED
    }

    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener {
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        Time mTime;
        Paint mTextDarkPaint;
        Paint mTextLightPaint;
        Paint mBackgroundPaint;
        Paint mCountUpPaint;
        Paint mCountDownPaint;

        boolean mRegisteredTimeZoneReceiver = false;
        boolean mRegisteredConfigActivityMessageReceiver = false;
        boolean mLowBitAmbient;
        float textSizeSmall;
        float textSizeMiddle;
        float textSizeBottom;
        float textSizeNextAt;
        float textSizeInstructions;
        float textSizeClockScreenInstructions;
        float textSizeVersionInfo;
        float textSizeAmbientTime;
        float mCountUpXOffset_middle;
        float mCountDownXOffsetBottomLeft;
        float mCountDownYOffsetBottomLeft;
        float mTimeoutX;
        float mTimeXOffset_topRight;
        float mTimeYOffset_topRight;

        float mAddedTimeXOffset_bottomRight;
        float mAddedTimeYOffset_bottomRight;

        float mClockDateX;
        float mClockDateY;
        float mClockTimeX;
        float mClockTimeY;
        float mClockVersionX;
        float mClockVersionY;
        float mClockNextGameX;
        float mClockNextGameY;

        //Goal Band
        float mGoalBandTopY;
        float mGoalBandBottomY;


        boolean mIsRound = false;
        boolean mAmbient;

        // Circle around hot spots
        float mHotSpotRadius;
        float mHotSpotBorderWidth;
        float mHotSpotBorderDash;
        Paint mHotSpotTouchPaint;
        Paint mHotSpotFillPaint;

        float mInsetProportion = 1.0f;
        float mOffsetMultiplier = 0.0f;  //space left on each side to fit text into rectangle of inset size

        float mTopLeftHotSpotCenterX;
        float mTopLeftHotSpotCenterY;
        float mBottomLeftHotSpotCenterX;
        float mBottomLeftHotSpotCenterY;
        float mBottomRightHotSpotCenterX;
        float mBottomRightHotSpotCenterY;

        Paint mInfoRectangleFillPaint;
        Paint mBitmapPaint;
        Paint mDynamicTextPaint;

        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);
        int mCurrentPeriodNum = 0;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        Time mStartTime;
        Time mIntervalStartTime;
        Time mTimeoutStarted;
        Time mPauseTime;

        Time mSuspendTime;
        long mAddedTimeSec;
        long mSuspendedTimeSec;
        long mTimeoutSec;

        String mUpArrow;
        String mDownArrow;
        String mCheckMark;
        String mStopWatchUnicode;

        /**
         * Passed with a repeat argument of 0 whenever ambient mode is entered while EXPIRED.
         */
        final long[] EXPIRED_PATTERN = {0, 200, 100, 200, 1000};
        /**
         * Stays null, and PAUSED_REPEAT stays 0, unless onCreate matches one of the app variants.
         */
        long[] PAUSED_PATTERN = null;

        int PAUSED_REPEAT = 0;

        final long[] PAUSED_PATTERN_SOCCER = {0, 500, 100, 500, 4000, 500, 100,
                500, 4000, 500, 100, 500, 4000, 500, 100, 500, 4000, 500, 100,
                500, 1000, 500, 100, 500};

        final long[] PAUSED_PATTERN_FOOTBALL = STARTED_PATTERN;

        PowerManager.WakeLock mScreenBrightWakeLock;
        PowerManager.WakeLock mPartialWakeLock;

        Bitmap mBatteryUnknownBitmap;
        Bitmap mBatteryAlertBitmap;
        Bitmap mBatteryChargingBitmap;

        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Time.clear resets every field and sets the new zone. setToNow must follow it, or
                // mTime would hold cleared fields until the next update.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        float mOffsetY = 0;
        float mOffsetX = 0;
        float mEdgePadding = 0;

        GoogleApiClient mDataApiClient = null;
        private GoogleApiClient mLocationApiClient = null;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Tap events must be accepted for the hot spots to receive touches. The system clock
            // is hidden because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(RefWatchFaceService.this)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.RIGHT)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            Resources resources = RefWatchFaceService.this.getResources();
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

            // The count paints have the same color as the dark text but use the bold sans-serif
            // face.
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
            // This is the same Paint object, not a copy. A size or anti-alias change on
            // mTextDarkPaint also applies to mDynamicTextPaint while they are still linked.
            mDynamicTextPaint = mTextDarkPaint;

            HotSpot.loadBitmaps(getResources());

            mBatteryAlertBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_alert_white_36dp);
            mBatteryChargingBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_charging_full_white_36dp);
            mBatteryUnknownBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_battery_unknown_white_36dp);

            // The Time objects exist only after this point. The time-zone receiver and
            // onVisibilityChanged rely on onCreate having run first.
            mTime = new Time();
            mStartTime = new Time();
            mIntervalStartTime = new Time();
            mPauseTime = new Time();
            mSuspendTime = new Time();
            mTimeoutStarted = new Time();
            mAddedTimeSec = 0;
            mSuspendedTimeSec = 0;

            mTimeoutSec = 0;

            // Periods are counted from 1. This replaces the field default of 0.
            mCurrentPeriodNum = 1;

            mUpArrow = resources.getString(R.string.up_arrow);
            mDownArrow = resources.getString(R.string.down_arrow);
            mCheckMark = resources.getString(R.string.check_mark);

            mStopWatchUnicode = resources.getString(R.string.stopwatch);

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps
            // it on. Both locks use the same tag.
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
                PAUSED_PATTERN = PAUSED_PATTERN_SOCCER;
                // 20 is an index inside the 24-entry soccer pattern. The football variant passes
                // -1 instead.
                PAUSED_REPEAT = 20;
            } else if (RefWatchUtil.isRefWatchSoccerPro() || RefWatchUtil.isRefWatchFutsalPro()) {
                PAUSED_PATTERN = PAUSED_PATTERN_SOCCER;
                PAUSED_REPEAT = 20;

            } else if (RefWatchUtil.isRefWatchFootballPro()) {
                PAUSED_PATTERN = PAUSED_PATTERN_FOOTBALL;
                PAUSED_REPEAT = -1;
            }

            // The data client is built for every variant. The location client is built only for
            // the paid variants.
            mDataApiClient = buildDataClient();
            if (!RefWatchUtil.isRefWatchFree()) {
                mLocationApiClient = buildLocationClient();
            }

            // This runs after every default above is set, so whatever state it sets takes
            // precedence.
            setNotStarted();
        }

        @Override
        public void onDestroy() {

            // Release only if held. Releasing a reference-counted wake lock that is not held
            // throws.
            if (mScreenBrightWakeLock.isHeld()) {
                mScreenBrightWakeLock.release();
            }

            if (mPartialWakeLock.isHeld()) {
                mPartialWakeLock.release();
            }

            // Message id 0 is the periodic time update
            mUpdateTimeHandler.removeMessages(0);
            // unregisterReceiver throws if the receiver was never registered. The config receiver
            // is only registered for non-free variants.
            if (mRegisteredConfigActivityMessageReceiver) {
                RefWatchFaceService.this.unregisterReceiver(mConfigActivityMessageReceiver);
            }

            // The location client exists only for non-free variants. Its callbacks are removed
            // before the client is disconnected.
            if (mLocationApiClient != null) {
                removeApproxLocationCallback();
                removeExactLocationCallback();
                mLocationApiClient.disconnect();
            }
            // The base class is torn down last, after all resources above are released.
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // connect() does nothing if the client is already connected or connecting, so
                // repeated visibility changes are harmless.
                if (mDataApiClient != null) {
                    mDataApiClient.connect();
                }
                // Only connect if not already connected. This client is kept connected across
                // hidden periods and disconnected only in onDestroy.
                if (mLocationApiClient != null && !mLocationApiClient.isConnected()) {
                    mLocationApiClient.connect();
                }

                getPowerModeAndSetUpdateRate();
                registerReceivers();
                // The time-zone receiver is only registered while visible, so a zone change made
                // while hidden is picked up here instead.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

            } else {
                unregisterReceiver();
                // The listener can only be removed through a connected client, so removal comes
                // before disconnect.
                if (mDataApiClient != null && mDataApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mDataApiClient, this);
                    mDataApiClient.disconnect();
                }
            }
            // Runs on both branches so the timer message follows the new visibility.
            updateTimerMessage();
        }

        private void registerReceivers() {
            // The flag makes repeated calls harmless. Registering the same receiver twice would
            // need two unregisters.
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                RefWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            }
            if (!RefWatchUtil.isRefWatchFree()) {
                // Once registered, the config receiver stays registered until onDestroy. Hiding
                // the face does not remove it.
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

        /**
         * Only the time-zone receiver is removed here. The config receiver is left in place.
         */
        private void unregisterReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                RefWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            }

        }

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


            mTextDarkPaint.setTextSize(textSizeMiddle);

            mOffsetX = res.getDimension(mIsRound ? R.dimen.offset_x_round : R.dimen.offset_x_square);
            mOffsetY = res.getDimension(mIsRound ? R.dimen.offset_y_round : R.dimen.offset_y_square);
            mEdgePadding = res.getDimension(mIsRound ? R.dimen.edge_padding : R.dimen.edge_padding);

            // On round screens 0.707 (about 1/√2) is the side of the largest square that fits in
            // the circle, as a fraction of the diameter. For example, 0.5 × (1 − 0.707) ≈ 0.146,
            // so about 14.6% of the width is left on each side. Square screens get 1.0 and a
            // multiplier of 0.
            mInsetProportion = (mIsRound ? 0.707f : 1.0f);
            mOffsetMultiplier = 0.5f * (1.0f - mInsetProportion);   //space left on each side to fit into inset rectangle.
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Defaults to false when the property is absent.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Only redraw on a real change, because the callback can repeat the same mode.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                    // Only applied on low-bit ambient displays. Anti-aliasing is off in ambient
                    // and back on when interactive.
                    mTextDarkPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }
            // This sits outside the mode-change check, so the vibration starts again on every
            // ambient callback while PAUSED or EXPIRED.
            if (inAmbientMode) {
                if (mTimerStatus == TimerStatus.PAUSED)
                    startVibrate(PAUSED_PATTERN, PAUSED_REPEAT);
                else if (mTimerStatus == TimerStatus.EXPIRED)
                    startVibrate(EXPIRED_PATTERN, 0);
                // Only when the timer has not started and the bottom-right hot spot is in TIMER
                // mode.
                if (mTimerStatus == TimerStatus.NOT_STARTED && mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER)) {
                    removeExactLocationCallback();
                }

            } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.DATETIME)) {
                // Refreshed only when leaving ambient with the bottom-right hot spot showing the
                // date and time.
                getBatteryPct();
            }

            updateTimerMessage();

        }

    }
}
