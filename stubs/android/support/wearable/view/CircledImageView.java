// Stand-in for the Wear support library's CircledImageView (not served): an ImageView that draws a
// filled circle (with an optional border) behind its image. From XML it reads the app attributes
// circle_color, circle_radius, circle_border_color and circle_border_width where the app declares them.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Attributes are found by name among the app's own resources, so one the app does not declare is
 * skipped and keeps its default; the Wear library declares these attributes itself.
 */
public class CircledImageView extends ImageView
{
	private static final String[] ATTR_NAMES = { "circle_color", "circle_radius", "circle_border_color", "circle_border_width" };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mCircleColor = Color.BLACK;
	private float mCircleRadius;
	private int mBorderColor = Color.BLACK;
	private float mBorderWidth;

	public CircledImageView(Context context)
	{
		this(context, null);
	}

	public CircledImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircledImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (attrs == null) {
			return;
		}
		// The attributes belong to the app's resources, so they are looked up by name.
		Resources res = context.getResources();
		int[] ids = new int[ATTR_NAMES.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = res.getIdentifier(ATTR_NAMES[i], "attr", context.getPackageName());
		}
		int[] sorted = ids.clone();
		Arrays.sort(sorted);
		int undeclared = 0;
		while (undeclared < sorted.length && sorted[undeclared] == 0) {
			undeclared++;
		}
		sorted = Arrays.copyOfRange(sorted, undeclared, sorted.length);
		TypedArray a = context.obtainStyledAttributes(attrs, sorted, defStyle, 0);
		for (int i = 0; i < ids.length; i++) {
			int index = ids[i] == 0 ? -1 : Arrays.binarySearch(sorted, ids[i]);
			if (index < 0 || !a.hasValue(index)) {
				continue;
			}
			if (i == 0) {
				mCircleColor = a.getColor(index, mCircleColor);
			} else if (i == 1) {
				mCircleRadius = a.getDimension(index, mCircleRadius);
			} else if (i == 2) {
				mBorderColor = a.getColor(index, mBorderColor);
			} else {
				mBorderWidth = a.getDimension(index, mBorderWidth);
			}
		}
		a.recycle();
	}

	public void setCircleColor(int color)
	{
		mCircleColor = color;
		invalidate();
	}

	public float getCircleRadius()
	{
		return mCircleRadius;
	}

	// Also the "circleRadius" property that ObjectAnimator drives.
	public void setCircleRadius(float radius)
	{
		if (radius != mCircleRadius) {
			mCircleRadius = radius;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int diameter = (int) Math.ceil(2 * (mCircleRadius + mBorderWidth));
		setMeasuredDimension(resolveSize(Math.max(diameter, getMeasuredWidth()), widthMeasureSpec),
				resolveSize(Math.max(diameter, getMeasuredHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		if (mCircleRadius > 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mCircleColor);
			canvas.drawCircle(cx, cy, mCircleRadius, mPaint);
			if (mBorderWidth > 0) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(mBorderWidth);
				mPaint.setColor(mBorderColor);
				canvas.drawCircle(cx, cy, mCircleRadius + mBorderWidth / 2, mPaint);
			}
		}
		super.onDraw(canvas);
	}
}
