/*
 * Grants the calendar and location permissions and registers a calendar provider holding one
 * event. It then launches RefWatch through its whole lifecycle, draws the laid-out window into a
 * PNG, and prints the visible on-screen text in layout order. Background tasks run on the calling
 * thread, so the calendar reads are done before the screen is drawn.
 */
package com.quavoza.refwatch.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavoza.refwatch.RefWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProviderStandIn;

/**
 * Starts the phone companion as the phone would: the calendar app holds one game for tomorrow,
 * the user has granted the permissions, and the launcher starts RefWatch on its first page.
 * Saves target/phone.png and prints the text shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// AsyncTasks run at once on the calling thread instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Registers the provider class under the calendar authority, so the resolver's calendar
		// URIs reach it.
		Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarContract.AUTHORITY);
		ContentResolver cr = app.getContentResolver();
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Referee");
		calendar.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		long calendarID = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, calendar));
		// The game starts one day ahead and lasts 90 minutes.
		long start = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
		ContentValues game = new ContentValues();
		game.put(Events.CALENDAR_ID, calendarID);
		game.put(Events.TITLE, "Referee: U12 league #refwatch");
		game.put(Events.EVENT_LOCATION, "Riverside Park, pitch 2");
		game.put(Events.DESCRIPTION, "Home v Away");
		game.put(Events.DTSTART, start);
		game.put(Events.DTEND, start + TimeUnit.MINUTES.toMillis(90));
		cr.insert(Events.CONTENT_URI, game);

		// setup runs the activity through create, start, resume and visible. idle then drains
		// posted work so the lists are filled before drawing.
		RefWatch activity = Robolectric.buildActivity(RefWatch.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The decor view has been laid out by now, so its size sets the bitmap size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/phone.png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(root);
	}

	/**
	 * Prints the text of each visible TextView, depth first. Views that are hidden, not shown or
	 * zero-width are skipped along with their children. A TextView whose left edge lies at or past
	 * the root's width is left out, which drops pages placed off screen to the right.
	 */
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE || !view.isShown() || view.getWidth() == 0)
			return;
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && at[0] < view.getRootView().getWidth())
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
