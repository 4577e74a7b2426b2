package com.quavoza.refwatch.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.quavoza.refwatch.RefWatchFaceService;
import com.quavoza.refwatch.common.RefWatchUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Plays the watch-face host for the face's start and tests: a 320x320 round, visible face. */
public class FaceHost {
    public static final int SIZE = 320;
    /** Tap points: the middle (no hot spot, below the goal band) and the bottom hot spots. */
    public static final int MID_X = 160, MID_Y = 200, LEFT_X = 70, RIGHT_X = 250, HOT_Y = 250;
    public final RefWatchFaceService service;
    public final CanvasWatchFaceService.Engine engine;
    public final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);

    public FaceHost() {
        // Background work (data-layer fetches) runs in line, so idle() sees it finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(RefWatchFaceService.class);
        engine = ((CanvasWatchFaceService) service).onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        idle(0);
        draw();
    }

    /** Runs the host's pending work, with the clock moved on by ms. */
    public void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public Bitmap draw() {
        engine.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A tap at (x, y), as the host reports it, then a frame. */
    public void tap(int x, int y) {
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, x, y, SystemClock.uptimeMillis());
        draw();
    }

    /** Two taps 100 ms apart, then the rest of the double-tap window. */
    public void doubleTap(int x, int y) {
        tap(x, y);
        idle(100);
        tap(x, y);
        idle(600);
    }

    public void tapMiddle() {
        tap(MID_X, MID_Y);
    }

    /** Writes one setting to /RefWatch/Settings in the data layer, as the settings screens do. */
    public void setting(String key, int value) {
        RefWatchUtil.updateSingleSettingToDataItem((GoogleApiClient) get("mDataApiClient"), value, key);
        idle(0);
    }

    /** A field of the face's engine, e.g. "mTimerStatus". */
    public <T> T get(String field) {
        return ReflectionHelpers.getField(engine, field);
    }

    public String status() {
        return String.valueOf((Object) get("mTimerStatus"));
    }

    /** The screen the bottom-right hot spot selects: TIMER, DATETIME or HELP. */
    public String screen() {
        return String.valueOf((Object) ReflectionHelpers.getField(get("mBottomRightHotSpot"), "mMode"));
    }

    /** What the timer screen shows, as text. */
    public String describe() {
        return String.format("status=%s screen=%s period=%d countUp=%ds countDown=%ds added=%ds",
                status(), screen(), (int) get("mCurrentPeriodNum"), (long) get("mCountUpSecs"),
                (long) get("mCountDownSecs"), (long) get("mAddedTimeSec"));
    }

    /** Hides the face and empties the shared data layer, so the next face starts afresh. */
    public void close() {
        while (!screen().equals("TIMER")) {
            ReflectionHelpers.callInstanceMethod(get("mBottomRightHotSpot"), "cycleMode");
        }
        RefWatchUtil.deleteDataItems((GoogleApiClient) get("mDataApiClient"), "/RefWatch");
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        idle(0);
    }
}
