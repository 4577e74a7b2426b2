package com.quavoza.refwatch.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.RefWatchFaceService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Plays the watch-face host for the face's start and tests: a 320x320 round, visible face. */
public class FaceHost {
    public static final int SIZE = 320;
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
        GoogleApiClient client = get("mDataApiClient");
        while (!screen().equals("TIMER")) {
            ReflectionHelpers.callInstanceMethod(get("mBottomRightHotSpot"), "cycleMode");
        }
        Wearable.DataApi.deleteDataItems(client, Uri.parse("wear:/"), DataApi.FILTER_PREFIX);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        idle(0);
    }
}
