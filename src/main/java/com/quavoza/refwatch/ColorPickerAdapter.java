/*
 * Supplies one ImageView per entry of RefWatchUtil.sGetColorsAsArray, filled with that color. The
 * entry equal to mSelectedColor shows a check mark. Tapping a swatch reports the old and new color
 * to the ExpandableGameAdapter and then moves the selection, which redraws every swatch.
 */
package com.quavoza.refwatch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavoza.refwatch.common.RefWatchUtil;

public class ColorPickerAdapter extends BaseAdapter {
    private int mSelectedColor;
    private Context mContext;
    private ExpandableGameAdapter mEGA;

    /**
     * Leaves mContext and mEGA unset, yet getView uses mContext when it creates a view and uses
     * mEGA on a tap.
     */
    public ColorPickerAdapter() {
        super();
    }

    public ColorPickerAdapter(@NonNull Context context, ExpandableGameAdapter gameAdapter) {
        mContext = context;
        mEGA = gameAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public int getCount() {
        return RefWatchUtil.sGetColorsAsArray().length;
    }

    @Override
    public Object getItem(int position) {
        return RefWatchUtil.sGetColorsAsArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        // The click listener is attached only when a view is first created. A recycled view keeps
        // that listener and relies on the tag being reset below for its current position.
        if (convertView == null) {

            imageView = new ImageView(mContext);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pass the old selection before replacing it, so mEGA receives both the
                    // previous and the new color. The tag holds the index the view shows now.
                    mEGA.setNewColor(ColorPickerAdapter.this.mSelectedColor,
                            getColorAtIndex((Integer) view.getTag()));
                    setSelectedColor(getColorAtIndex((Integer) view.getTag()));
                }
            });

        } else {
            imageView = (ImageView) convertView;
        }

        if (mSelectedColor == RefWatchUtil.sGetColorsAsArray()[position]) {
            // Light colors (luminance above 0.5) get a black check and darker ones a white check,
            // so the mark stays visible.
            double luminance = RefWatchUtil.luminanceFromColor(mSelectedColor);
            imageView.setImageResource(luminance > 0.5 ? R.drawable.ic_done_black_36dp : R.drawable.ic_done_white_36dp);
        } else {
            // Clears any check mark left on a recycled view.
            imageView.setImageResource(android.R.color.transparent);
        }

        imageView.setBackgroundColor(getColorAtIndex(position));
        imageView.setTag(position);

        return imageView;
    }

    /**
     * Returns 0 for any index outside the array, for example -1 or the array length.
     */
    private int getColorAtIndex(int index) {
        if ((index >= 0) && (index < RefWatchUtil.sGetColorsAsArray().length)) {
            return RefWatchUtil.sGetColorsAsArray()[index];
        } else {
            return 0;
        }
    }

    void setSelectedColor(int color) {
        mSelectedColor = color;
        // Redraws every swatch so the check mark moves from the old color to the new one.
        notifyDataSetChanged();
    }
}
