// Stand-in for the Wear support library's BoxInsetLayout (not served): a FrameLayout that, on a
// round screen, pads its content into the square inscribed in the circle.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout
{
	// Each side of the inscribed square lies (1 - 1/sqrt 2) / 2 of the diameter in from the edge.
	private static final float BOX_FACTOR = 0.146447f;

	private boolean mRound;

	public BoxInsetLayout(Context context)
	{
		this(context, null);
	}

	public BoxInsetLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BoxInsetLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		if (insets.isRound() != mRound) {
			mRound = insets.isRound();
			requestLayout();
		}
		return super.onApplyWindowInsets(insets);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mRound) {
			int inset = (int) (BOX_FACTOR * Math.min(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec)));
			setPadding(inset, inset, inset, inset);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
