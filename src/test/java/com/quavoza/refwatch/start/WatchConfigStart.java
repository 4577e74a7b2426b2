/*
 * Launches the watch settings activity on a round 320 dp screen with a plain intent, draws its
 * laid-out window into a bitmap saved as PNG, then prints every visible label.
 */
package com.quavoza.refwatch.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavoza.refwatch.RefWatchWearableConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch settings screen as the face does (an intent with no extras opens the settings
 * menu), saves target/watch-config.png and prints the labels shown.
 * Run: mvn -B -q test -Dtest=WatchConfigStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class WatchConfigStart
{
	@Test
	public void start() throws Exception
	{
		// An explicit intent with no extras, as the face sends it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefWatchWearableConfigActivity.class);
		RefWatchWearableConfigActivity activity = Robolectric.buildActivity(RefWatchWearableConfigActivity.class, intent).setup().get();
		// idle drains posted work, so the menu is filled before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, here from the 320 dp qualifiers at
		// mdpi.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/watch-config.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shown on target/watch-config.png (" + root.getWidth() + "x" + root.getHeight() + "):");
		print(root);
	}

	/**
	 * Unlike the phone printer, this checks only a view's own visibility, so text placed off
	 * screen is printed too. Each line is indented by two spaces, and a group that is not visible
	 * hides all its children.
	 */
	private static void print(View v)
	{
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
