// Stand-in for the Wear support library's CanvasWatchFaceService (not served): the watch-face host.
// Nothing attaches the engine to a wallpaper window here; a start program (or test) plays the host:
// it calls the engine's callbacks and, after invalidate(), draw(Canvas) to run onDraw.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WallpaperService
{
	public static final int TAP_TYPE_TOUCH = 0;
	public static final int TAP_TYPE_TOUCH_CANCEL = 1;
	public static final int TAP_TYPE_TAP = 2;
	public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

	@Override
	public abstract Engine onCreateEngine();

	public class Engine extends WallpaperService.Engine
	{
		private boolean mVisible;
		private boolean mAmbient;
		private boolean mDrawWanted;
		private WatchFaceStyle mWatchFaceStyle;

		public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle)
		{
			mWatchFaceStyle = watchFaceStyle;
		}

		public WatchFaceStyle getWatchFaceStyle()
		{
			return mWatchFaceStyle;
		}

		@Override
		public void onApplyWindowInsets(WindowInsets insets)
		{
		}

		public void onPropertiesChanged(Bundle properties)
		{
		}

		public void onTimeTick()
		{
		}

		// The host passes the new state here; the engine's overrides call super first.
		public void onAmbientModeChanged(boolean inAmbientMode)
		{
			mAmbient = inAmbientMode;
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			mVisible = visible;
		}

		@Override
		public boolean isVisible()
		{
			return mVisible;
		}

		@Override
		public boolean isInAmbientMode()
		{
			return mAmbient;
		}

		public void onTapCommand(int tapType, int x, int y, long eventTime)
		{
		}

		public void onDraw(Canvas canvas, Rect bounds)
		{
		}

		/** Asks the host for a frame; the host sees it through isDrawWanted(). */
		public void invalidate()
		{
			mDrawWanted = true;
		}

		public boolean isDrawWanted()
		{
			return mDrawWanted;
		}

		/** Host side: draws one frame into canvas, with the whole canvas as bounds. */
		public void draw(Canvas canvas)
		{
			mDrawWanted = false;
			onDraw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
		}
	}
}
