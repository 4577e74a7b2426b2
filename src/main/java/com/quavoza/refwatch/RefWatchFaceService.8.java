package com.quavoza.refwatch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchSettings.PowerMode;
import com.quavoza.refwatch.common.RefWatchUtil;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {
    private static final long ALWAYS_ON_LOW_FREQUENCY_MS = TimeUnit.SECONDS.toMillis(1L);
    private static final long DIMMED_LOW_FREQUENCY_MS = TimeUnit.SECONDS.toMillis(1L);
    private static final long POWER_SAVE_LOW_FREQUENCY_MS =  TimeUnit.MINUTES.toMillis(1L);
    private static final long HIGH_FREQUENCY_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Width of the windows at the start and end of a period, and at the end of an interval, where
     * updates run every second.
     */
    private static final long HIGH_FREQUENCY_WINDOW_MS = TimeUnit.SECONDS.toMillis(60L);

    /**
     * Used both for the match timer and for the timeout timer.
     */
    enum TimerStatus {NOT_STARTED, RUNNING, PAUSED, SUSPENDED, IN_ADDED_TIME, EXPIRED, INTERVAL, ENDED }

    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener {

        final Handler mUpdateTimeHandler = new EngineHandler(this);
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());

        boolean mEndOfTimeoutWarned = false;
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        /**
         * Null until a timeout is first set.
         */
        TimerStatus mTimeoutStatus = null;
        long mCountUpSecs;
        long mCountDownSecs;
        long[] mCurrentVibration;
        int mCurrentRepeat;

        PowerManager.WakeLock mPartialWakeLock;
        PowerManager.WakeLock mScreenBrightWakeLock;

        Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        /**
         * Vibrator patterns alternate off and on durations starting with an off time, so this
         * buzzes at once: five groups of 200 on, 100 off, 200 on, 1000 off, 7.5 s in total.
         */
        final long[] TIMEOUT_EXPIRED_PATTERN= {0, 200,100,200,1000, 200,100,200,1000,200,100,200,1000,200,100,200,1000,200,100,200,1000};

        long[] PAUSED_PATTERN = null;
        int PAUSED_REPEAT = 0;
        ArrayList<Long> mSinBinStartTimesMillis;

        /**
         * Plays the alert once, then puts the timeout display back on the play clock.
         */
        private void setTimeoutExpired(){
            mTimeoutStatus = TimerStatus.EXPIRED;
            startVibrate(TIMEOUT_EXPIRED_PATTERN, -1);
            resetTimeoutToPlayClock();
        }

        private void setTimeoutNotStarted(){
            cancelVibrate();
            mEndOfTimeoutWarned = false;
            mTimeoutStatus = TimerStatus.NOT_STARTED;
            resetTimeoutToPlayClock();
        }

        /**
         * Does nothing for a null or empty list; otherwise drops the earliest entry at index 0.
         */
        private void setSinBinTimerExpired(){
            if ((mSinBinStartTimesMillis != null) && (mSinBinStartTimesMillis.size() > 0)) {
                startVibrate(TIMEOUT_EXPIRED_PATTERN, -1);
                mSinBinStartTimesMillis.remove(0);
            }
        }

        /**
         * A null pattern is ignored. A repeating pattern always replaces the current one; a
         * one-shot only plays if nothing repeating is active.
         */
        private void startVibrate(long[] newVibration, int newRepeat) {
            if (newVibration != null) {
                // A one-shot vibration does not interrupt a repeating one
                if ((mCurrentVibration == null)
                        || (!((newRepeat == -1) && (mCurrentRepeat != -1)))) {
                    mCurrentVibration = newVibration;
                    mCurrentRepeat = newRepeat;
                    mVibrator.vibrate(newVibration, newRepeat);
                }
            }
        }

        /**
         * Only repeating patterns are replayed; a one-shot that already played is not repeated.
         */
        private void restartVibrate() {
            if ((mCurrentVibration != null) && !(mCurrentRepeat==-1)){
                mVibrator.vibrate(mCurrentVibration, mCurrentRepeat);
            }
        }

        /**
         * Resetting the repeat to -1 marks that nothing repeating is active, so the next one-shot
         * can play.
         */
        private void cancelVibrate() {
            mVibrator.cancel();
            mCurrentVibration = null;
            mCurrentRepeat = -1;
        }

        long mLowFrequencyUpdateRateMs = ALWAYS_ON_LOW_FREQUENCY_MS;

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            handleUpdateTimeMessage();
        }

        /**
         * Updates run only while the face is visible.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible();
        }

        /**
         * Removing pending messages first keeps two delayed chains from running at once.
         */
        private void updateTimerMessage() {
            // Message 0 is the update-time message
            mUpdateTimeHandler.removeMessages(0);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(0);
            }
        }

        private void handleUpdateTimeMessage() {
            long delayMs = mLowFrequencyUpdateRateMs;
            long timeMs = System.currentTimeMillis();

            invalidate();
            updateTimersAndCheckTransitions();

            if (shouldTimerBeRunning()) {
                long period_length_millis = 0;
                long countUpMillis = 0;
                long timeRemainingMillis = 0;

                // Called with null first so every status gets its default locks; some branches
                // below call again with a stronger mode.
                setWakeLocksFromPowerModeAndTimerStatus(null);

                switch(mTimerStatus){
                    case PAUSED:
                    case IN_ADDED_TIME:
                    case EXPIRED:
                        // Aligns the next tick to the next whole second, e.g. timeMs ending in 678
                        // ms gives a delay of 322 ms.
                        delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                        break;
                    case INTERVAL:
                        // In the last 60 s of the interval countdown, ticks come every second and
                        // the screen lock is taken.
                        if (TimeUnit.SECONDS.toMillis(mCountDownSecs) <= HIGH_FREQUENCY_WINDOW_MS) {
                            delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                            setWakeLocksFromPowerModeAndTimerStatus(RefWatchSettings.PowerMode.MONOCHROME);
                        }
                        else {
                            // Ambient ticks use the power-mode rate, aligned to its boundary; a 60
                            // 000 ms rate lands on whole minutes.
                            delayMs = (isInAmbientMode()) ? mLowFrequencyUpdateRateMs : HIGH_FREQUENCY_UPDATE_RATE_MS;
                            delayMs = delayMs - (timeMs % delayMs);
                        }
                        break;
                    case RUNNING:
                        countUpMillis = TimeUnit.SECONDS.toMillis(mCountUpSecs);
                        period_length_millis = TimeUnit.SECONDS.toMillis(mRefWatchSettings.getCurrentPeriodLengthSecs());
                        timeRemainingMillis = period_length_millis - countUpMillis;

                        // Both tests hold only outside the first 60 s of counting and before the
                        // last 60 s of the period; otherwise the window branch below ticks every
                        // second.
                        if ((Math.abs(countUpMillis) > HIGH_FREQUENCY_WINDOW_MS) && (timeRemainingMillis > HIGH_FREQUENCY_WINDOW_MS)) {
                            // True when the 60 s window opens before the next low-frequency tick,
                            // e.g. 100 000 ms remaining leaves 40 000 ms, under a 60 000 ms
                            // power-save rate.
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
                            // Near the period start or end, or past the end, ticks come every
                            // second with at least the MONOCHROME lock.
                            delayMs = HIGH_FREQUENCY_UPDATE_RATE_MS - (timeMs % HIGH_FREQUENCY_UPDATE_RATE_MS);
                            setWakeLocksFromPowerModeAndTimerStatus(RefWatchSettings.PowerMode.MONOCHROME);
                        }
                        break;
                    default:
                        delayMs = (isInAmbientMode()) ? mLowFrequencyUpdateRateMs : HIGH_FREQUENCY_UPDATE_RATE_MS;
                        delayMs = delayMs - (timeMs % delayMs);
                }

                // Rescheduled only while visible; once hidden the chain stops until
                // updateTimerMessage starts it again.
                mUpdateTimeHandler.sendEmptyMessageDelayed(0, delayMs);
            }
        }

        /**
         * Side effect: sets mLowFrequencyUpdateRateMs, which later branches of the same tick read.
         * COLOR, MONOCHROME and DIMMED all use 1 s; any other mode uses 1 min.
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
         * A null MODE means use the configured power mode; a non-null MODE is a requested minimum,
         * and for INTERVAL any non-null MODE takes the bright lock.
         */
        private void setWakeLocksFromPowerModeAndTimerStatus(PowerMode MODE){
            switch (mTimerStatus){
                case INTERVAL:
                    if (MODE != null){
                        smartReleaseWL(mPartialWakeLock);
                        // In ambient mode the bright lock is released and acquired again in the
                        // same call rather than left held.
                        if (isInAmbientMode()) {
                            smartReleaseWL(mScreenBrightWakeLock);
                        }
                        smartAcquireWL(mScreenBrightWakeLock);
                        break;
                    }
                    // fall through
                case NOT_STARTED:
                    // Football Pro keeps the screen bright while a timeout is running or expired,
                    // even before the match timer starts.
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
                        PowerMode mode1 = getPowerModeAndSetUpdateRate();
                        // Enum compareTo follows declaration order, so the later-declared of the
                        // requested and configured PowerMode wins; reordering PowerMode changes
                        // which lock is taken.
                        if (MODE.compareTo(mode1) < 0){
                            MODE = mode1;
                        }
                    }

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
                    smartReleaseWL(mScreenBrightWakeLock);
                    smartReleaseWL(mPartialWakeLock);
                    break;
            }
        }

        /**
         * Checking isHeld keeps release from being called on a lock that is not held.
         */
        private void smartReleaseWL(PowerManager.WakeLock mWakeLock) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        /**
         * Acquiring only when not held keeps one release enough to free the lock.
         */
        private void smartAcquireWL(PowerManager.WakeLock mWakeLock) {
            if (!mWakeLock.isHeld()){
                mWakeLock.acquire();
            }
        }

        //Location

        private GoogleApiClient mLocationApiClient = null;

        /**
         * A granted permission clears the asked flag, so a later revocation prompts again.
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
                // Asks only once until the flag is cleared, so each tick does not relaunch the
                // activity.
                if (!mHasAskedForLocationPermission) {
                    Log.w("RefWatchFace:", "ACCESS_FINE_LOCATION not granted - asking for permission");
                    askForLocationPermission();
                }
                return false;
            }
        }

        private boolean mHasAskedForLocationPermission = false;
        private void askForLocationPermission() {

            Intent startRefWatchIntent = new Intent(getBaseContext(), RefWatchWearableConfigActivity.class);
            // NEW_TASK is required when starting an activity from a service context.
            startRefWatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startRefWatchIntent.putExtra("KEY_INTENT_CHECK_PERMISSIONS", "");

            // When no activity resolves, a hint is shown instead, and the flag stays false so a
            // later check tries again.
            if (startRefWatchIntent.resolveActivity(getPackageManager()) != null){
                Log.d("RefWatchFace:", "AskForLocationPermission: calling startActivity");
                mHasAskedForLocationPermission = true;
                startActivity(startRefWatchIntent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.use_long_press_hint), Toast.LENGTH_LONG).show();
                mHasAskedForLocationPermission = false;
            }
        }

        //Google Data API
        GoogleApiClient mDataApiClient = null;
        private GoogleApiClient buildDataClient(){
            GoogleApiClient.Builder mDataApiClientBuilder = new GoogleApiClient.Builder(RefWatchFaceService.this);
            GoogleApiClient googleClient;
            googleClient = mDataApiClientBuilder.addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override  // ConnectionCallbacks
                        public void onConnected(Bundle connectionHint) {
                            Log.d("RefWatchFace:", "onConnected (Data): " + connectionHint);
                            // The listener is added on every connect, including reconnects.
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
                            if (!hasConnected.isSuccess()) {
                                Toast toast = Toast.makeText(
                                        getBaseContext(),
                                        "Wearable " + hasConnected.toString(),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            updateSettingsAndUiOnConnected();
                            // Only non-free builds delete and reload games.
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
            return googleClient;
        }

        private GoogleApiClient buildLocationClient(){
            GoogleApiClient.Builder mLocationApiClientBuilder = new GoogleApiClient.Builder(RefWatchFaceService.this);
            GoogleApiClient googleClient;
            googleClient = mLocationApiClientBuilder.addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override  // ConnectionCallbacks
                        public void onConnected(Bundle connectionHint) {
                            Log.d("RefWatchFace:", "onConnected (Location): " + connectionHint);
                            ConnectionResult hasConnected = mLocationApiClient.getConnectionResult(LocationServices.API);
                            Log.d("RefWatchFace:", String.format("Connection result: Location Services: %s", hasConnected.toString()));

                            // Location updates are requested only when the Location API connected
                            // successfully.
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
            return googleClient;
        }

    }
}
