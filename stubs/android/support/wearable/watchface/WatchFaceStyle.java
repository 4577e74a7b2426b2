// Stand-in for the Wear support library's WatchFaceStyle (not served): the style a face asks its
// host for. It only keeps the values; the stand-in host has no system UI to apply them to.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle
{
	public static final int PEEK_MODE_SHORT = 1;
	public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
	public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

	public final int ambientPeekMode;
	public final int cardPeekMode;
	public final int backgroundVisibility;
	public final int statusBarGravity;
	public final boolean showSystemUiTime;
	public final boolean acceptsTapEvents;

	private WatchFaceStyle(Builder b)
	{
		ambientPeekMode = b.mAmbientPeekMode;
		cardPeekMode = b.mCardPeekMode;
		backgroundVisibility = b.mBackgroundVisibility;
		statusBarGravity = b.mStatusBarGravity;
		showSystemUiTime = b.mShowSystemUiTime;
		acceptsTapEvents = b.mAcceptsTapEvents;
	}

	public static class Builder
	{
		private int mAmbientPeekMode;
		private int mCardPeekMode;
		private int mBackgroundVisibility;
		private int mStatusBarGravity;
		private boolean mShowSystemUiTime = true;
		private boolean mAcceptsTapEvents;

		/**
		 * The service is ignored here; the library's builder keeps the service's component in the
		 * style it builds.
		 */
		public Builder(Service service)
		{
		}

		public Builder setAmbientPeekMode(int mode)
		{
			mAmbientPeekMode = mode;
			return this;
		}

		public Builder setCardPeekMode(int mode)
		{
			mCardPeekMode = mode;
			return this;
		}

		public Builder setBackgroundVisibility(int visibility)
		{
			mBackgroundVisibility = visibility;
			return this;
		}

		public Builder setStatusBarGravity(int gravity)
		{
			mStatusBarGravity = gravity;
			return this;
		}

		public Builder setShowSystemUiTime(boolean show)
		{
			mShowSystemUiTime = show;
			return this;
		}

		public Builder setAcceptsTapEvents(boolean accepts)
		{
			mAcceptsTapEvents = accepts;
			return this;
		}

		public WatchFaceStyle build()
		{
			return new WatchFaceStyle(this);
		}
	}
}
