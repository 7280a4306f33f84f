/*
 * Drives the app's first screen inside Robolectric with native graphics and then reports on it.
 * launch() calls AppDriver.startServers before the activity is resolved and built, so that call
 * has finished before any of the activity's lifecycle code runs. setup() then takes the activity
 * through create, start and resume, which lays its views out. start() reads the decor view twice:
 * once as a depth-first dump of its texts, and once drawn into a bitmap at its laid-out size.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way a device does: the launcher activity that the manifest names, with the
 * local replacements of stubs/ running. Prints the texts the screen shows and writes a screenshot to
 * target/start-screen.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		// The size comes from the decor view after setup() has laid it out, so at
		// w360dp-h640dp-xhdpi (2x density) a full-screen decor view gives 720 by 1280 pixels. A
		// width or height of zero would make createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Resolves the MAIN/LAUNCHER activity of this package through the package manager and starts it. */
	static Activity launch() throws ClassNotFoundException {
		AppDriver.startServers();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// Only the first match is used, and an app whose manifest declares no launcher activity
		// makes get(0) throw IndexOutOfBoundsException.
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	private static void printTexts(View view) {
		// Returns before recursing, so an INVISIBLE or GONE parent hides every text below it, even
		// children that are themselves VISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Prints the text if there is any, else the hint in brackets, else nothing; an empty
			// field with the hint "Email" prints as (Email).
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "(" + text.getHint() + ")" : "";
			if (!shown.isEmpty()) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
