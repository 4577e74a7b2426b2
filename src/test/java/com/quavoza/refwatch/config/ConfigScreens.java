/*
 * Base for the config activity tests: each test starts the activity with an intent shaped like the
 * face's and then drives it by what the screen shows. Before each test, background tasks are set
 * to run in line and every data item is deleted; start builds and shows the activity; idle
 * advances the main looper so taps and data layer writes settle. The helpers find the shown list,
 * its rows by position or label and the colour a row's circle draws, and settingsItem reads back
 * what the screens wrote. After each test any started activity is paused, stopped and destroyed.
 */
package com.quavoza.refwatch.config;

import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.RefWatchWearableConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the config activity by intent as the face does, and taps its views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public abstract class ConfigScreens
{
	ActivityController<RefWatchWearableConfigActivity> mController;
	RefWatchWearableConfigActivity mActivity;

	@Before
	public void emptyDataLayer()
	{
		// Background tasks run in line, so idling the main looper settles each data layer round trip.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The prefix filter on the root path removes every item, so settings or games written by
		// an earlier test cannot leak in.
		Wearable.DataApi.deleteDataItems(null, Uri.parse("wear:/"), DataApi.FILTER_PREFIX);
		idle();
	}

	@After
	public void stop()
	{
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	void start(Bundle extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefWatchWearableConfigActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup takes the activity through create, start, resume and becoming visible, so the
		// first menu exists before the looper is idled.
		mController = Robolectric.buildActivity(RefWatchWearableConfigActivity.class, intent).setup();
		mActivity = mController.get();
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static DataMap settingsItem()
	{
		DataItemBuffer items = Wearable.DataApi.getDataItems(null, Uri.parse("wear:/RefWatch/Settings"), DataApi.FILTER_LITERAL).await();
		// With no item yet at the literal settings path an empty map is returned, so reads of
		// unwritten keys get the map's defaults.
		return items.getCount() == 0 ? new DataMap() : DataMapItem.fromDataItem(items.get(0)).getDataMap();
	}

	static <T extends View> T find(View v, Class<T> type)
	{
		// Depth-first, returning the first match that is itself visible; only the view's own
		// visibility is checked, not its parents'.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	WearableListView list()
	{
		return find(mActivity.getWindow().getDecorView(), WearableListView.class);
	}

	/** The shown list's row at a position, bound by scrolling to it. */
	View row(int i)
	{
		WearableListView list = list();
		// Scrolling first makes the list bind a holder for the position; without the idle the
		// holder may be absent and itemView would fail.
		list.scrollToPosition(i);
		idle();
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	List<String> labels()
	{
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			labels.add(find(row(i), TextView.class).getText().toString());
		}
		return labels;
	}

	private View row(String label)
	{
		int i = labels().indexOf(label);
		if (i < 0) {
			// fail throws, so a missing label stops the test and reports the labels that were
			// shown.
			fail("no " + label + " in " + labels());
		}
		return row(i);
	}

	void tap(String... labels)
	{
		for (String label : labels) {
			row(label).performClick();
			// Idling after each tap lets the menu change land before the next label is looked up,
			// so one call can walk through several menus.
			idle();
		}
	}

	/** Colour drawn at the centre of the row's circle. */
	int fill(String label)
	{
		CircledImageView circle = find(row(label), CircledImageView.class);
		// The circle is drawn into an ARGB bitmap of its own size and the centre pixel read back,
		// which relies on the native graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
		circle.draw(new Canvas(bitmap));
		return bitmap.getPixel(circle.getWidth() / 2, circle.getHeight() / 2);
	}

	int color(int id)
	{
		return mActivity.getColor(id);
	}
}
