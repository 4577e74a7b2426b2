package com.quavoza.refwatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * The face's tap targets, one per screen corner. Each has a visibility and a bitmap that shows
 * what a (double) tap there does; the bottom-right one also has the screen mode it selects.
 */
class HotSpot {
    enum Position { TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT }

    enum HotSpotMode { TIMER, DATETIME, HELP }

    // Bitmaps by what a tap does, in the order of ICON_IDS.
    private static final int NEXT = 0, RESET = 1, SUSPEND = 2, RESUME = 3, DONE = 4, SETTINGS = 5,
            ADJUST = 6, CLOCK = 7, HELP = 8, TIMER = 9;
    private static final int[] ICON_IDS = {R.drawable.hs_next, R.drawable.hs_reset,
            R.drawable.hs_suspend, R.drawable.hs_resume, R.drawable.hs_done, R.drawable.hs_settings,
            R.drawable.hs_adjust, R.drawable.hs_clock, R.drawable.hs_help, R.drawable.hs_timer};

    private static final HotSpot[] sHotSpots = new HotSpot[Position.values().length];
    private static Bitmap[] sLightBitmaps;
    private static Bitmap[] sDarkBitmaps;
    private static boolean sDark;
    private static float sTouchRadius;

    private HotSpotMode mMode = HotSpotMode.TIMER;
    private boolean mVisible;
    private int mIcon = NEXT;

    private HotSpot() {
    }

    /** The one hot spot at this position, shared by every engine. */
    static synchronized HotSpot getInstance(Position position) {
        if (sHotSpots[position.ordinal()] == null) {
            sHotSpots[position.ordinal()] = new HotSpot();
        }
        return sHotSpots[position.ordinal()];
    }

    /** Loads the light (white) bitmaps and makes dark copies for light backgrounds. */
    static synchronized void loadBitmaps(Resources res) {
        sTouchRadius = res.getDimension(R.dimen.hot_spot_radius);
        sLightBitmaps = new Bitmap[ICON_IDS.length];
        sDarkBitmaps = new Bitmap[ICON_IDS.length];
        Paint dark = new Paint();
        dark.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < ICON_IDS.length; i++) {
            sLightBitmaps[i] = BitmapFactory.decodeResource(res, ICON_IDS[i]);
            sDarkBitmaps[i] = Bitmap.createBitmap(sLightBitmaps[i].getWidth(),
                    sLightBitmaps[i].getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(sDarkBitmaps[i]).drawBitmap(sLightBitmaps[i], 0, 0, dark);
        }
    }

    /** Dark bitmaps, for light backgrounds. */
    static void setDarkBitmaps() {
        sDark = true;
    }

    /** Light bitmaps, for dark backgrounds. */
    static void setLightBitmaps() {
        sDark = false;
    }

    /**
     * Shows the bottom hot spots except in ambient mode and picks their bitmaps: bottom left
     * shows what its double tap does (or settings on the clock and help screens), bottom right
     * the screen its tap goes to, or added time while the timer runs. Top left has no action.
     */
    static void setHotSpotVisibilityAndBitmap(Resources res, boolean ambient,
                                              RefWatchFaceService.TimerStatus status,
                                              boolean timerNotRunning, boolean showDoneInEnded) {
        if (sLightBitmaps == null) {
            loadBitmaps(res);
        }
        HotSpot left = getInstance(Position.BOTTOM_LEFT);
        HotSpot right = getInstance(Position.BOTTOM_RIGHT);
        boolean stopped = timerNotRunning || status == RefWatchFaceService.TimerStatus.SUSPENDED;
        getInstance(Position.TOP_LEFT).mVisible = false;
        left.mVisible = !ambient;
        right.mVisible = !ambient;
        if (!right.isMode(HotSpotMode.TIMER) && stopped) {
            left.mIcon = SETTINGS;
        } else if (status == RefWatchFaceService.TimerStatus.PAUSED) {
            left.mIcon = SUSPEND;
        } else if (status == RefWatchFaceService.TimerStatus.SUSPENDED) {
            left.mIcon = RESUME;
        } else if (status == RefWatchFaceService.TimerStatus.ENDED && showDoneInEnded) {
            left.mIcon = DONE;
        } else {
            left.mIcon = timerNotRunning ? NEXT : RESET;
        }
        if (!stopped) {
            right.mIcon = ADJUST;
        } else {
            right.mIcon = right.isMode(HotSpotMode.TIMER) ? CLOCK
                    : right.isMode(HotSpotMode.DATETIME) ? HELP : TIMER;
        }
    }

    boolean isMode(HotSpotMode mode) {
        return mMode == mode;
    }

    /** TIMER -> DATETIME -> HELP -> TIMER. */
    void cycleMode() {
        mMode = HotSpotMode.values()[(mMode.ordinal() + 1) % HotSpotMode.values().length];
    }

    Bitmap getBitmap() {
        return (sDark ? sDarkBitmaps : sLightBitmaps)[mIcon];
    }

    boolean isVisible() {
        return mVisible;
    }

    float getHotSpotTouchRadius() {
        return sTouchRadius;
    }

    /** True when visible and (x, y) lies within the touch radius of the centre (cx, cy). */
    boolean isVisibleAndInTouchRadius(float x, float y, float cx, float cy) {
        return mVisible && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= sTouchRadius * sTouchRadius;
    }
}
