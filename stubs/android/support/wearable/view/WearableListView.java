// Stand-in for the Wear support library's WearableListView (not served), built on the served
// RecyclerView: a vertical list that reports item taps to a ClickListener, taps above the first
// item as onTopEmptyRegionClick, scrolls to OnScrollListeners, and tells item views that implement
// OnCenterProximityListener whether they are the item nearest the list's centre.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class WearableListView extends RecyclerView
{
	public interface ClickListener
	{
		void onClick(ViewHolder viewHolder);

		void onTopEmptyRegionClick();
	}

	public interface OnScrollListener
	{
		void onScroll(int scroll);

		void onAbsoluteScrollChange(int scroll);

		void onScrollStateChanged(int scrollState);

		void onCentralPositionChanged(int centralPosition);
	}

	public interface OnCenterProximityListener
	{
		void onCenterPosition(boolean animate);

		void onNonCenterPosition(boolean animate);
	}

	public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder>
	{
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	private ClickListener mClickListener;
	private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
	private int mCentralPosition = NO_POSITION;

	public WearableListView(Context context)
	{
		this(context, null);
	}

	public WearableListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public WearableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLayoutManager(new LinearLayoutManager(context));
		final View.OnClickListener itemClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mClickListener != null) {
					mClickListener.onClick((ViewHolder) getChildViewHolder(v));
				}
			}
		};
		addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener()
		{
			@Override
			public void onChildViewAttachedToWindow(View view)
			{
				view.setOnClickListener(itemClick);
			}

			@Override
			public void onChildViewDetachedFromWindow(View view)
			{
				view.setOnClickListener(null);
			}
		});
		// Scrolling here stops wherever the gesture or fling ends; the Wear library's list settles
		// the nearest item onto the centre when scrolling stops.
		super.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				int offset = computeVerticalScrollOffset();
				for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
					l.onScroll(dy);
					l.onAbsoluteScrollChange(offset);
				}
				updateCentralItem(true);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
					l.onScrollStateChanged(newState);
				}
			}
		});
	}

	public void setClickListener(ClickListener clickListener)
	{
		mClickListener = clickListener;
	}

	public void addOnScrollListener(OnScrollListener listener)
	{
		mScrollListeners.add(listener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		updateCentralItem(false);
	}

	// A tap (no drag) on empty space above the first item.
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getActionMasked() == MotionEvent.ACTION_UP && mClickListener != null
				&& getScrollState() == SCROLL_STATE_IDLE && findChildViewUnder(e.getX(), e.getY()) == null) {
			View first = getChildCount() > 0 ? getChildAt(0) : null;
			if (first == null || (getChildAdapterPosition(first) == 0 && e.getY() < first.getTop())) {
				mClickListener.onTopEmptyRegionClick();
			}
		}
		return super.onTouchEvent(e);
	}

	private void updateCentralItem(boolean animate)
	{
		int center = getHeight() / 2;
		View central = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - center);
			if (distance < best) {
				best = distance;
				central = child;
			}
		}
		int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
		boolean changed = position != mCentralPosition;
		if (animate && !changed) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof OnCenterProximityListener) {
				if (child == central) {
					((OnCenterProximityListener) child).onCenterPosition(animate);
				} else {
					((OnCenterProximityListener) child).onNonCenterPosition(animate);
				}
			}
		}
		if (changed) {
			mCentralPosition = position;
			for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
				l.onCentralPositionChanged(position);
			}
		}
	}
}
