/*
 * The launch is followed screen by screen until none starts for eight seconds. The last screen is
 * then drawn into a bitmap and written as a PNG. The preference files are copied in before the
 * launch and out after it.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** ./run.sh start: launches the app from its launcher, follows the screens it opens, prints the last one and saves it as target/screen.png.
 * The app's preferences are kept in target/app-data between runs, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

	@Test
	public void start() throws Exception {
		File saved = new File("target/app-data");
		// The folder holding the shared preference files, found through the file of the PREFERENCE
		// preferences.
		File prefs = ctx.getSharedPreferencesPath("PREFERENCE").getParentFile();
		copy(saved, prefs);
		Activity screen = launch();
		Intent next;
		// Each started screen is built and set up in turn; 8000 ms without a new one ends the
		// walk.
		while ((next = nextStarted(8000)) != null) {
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(c, next).setup().get();
		}
		View root = screen.getWindow().getDecorView();
		// Drawing a real image needs the native graphics mode set on the class.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (saved as target/screen.png)");
		copy(prefs, saved);
	}

	private static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles();
		// On a first run the saved folder does not exist yet, and nothing is copied.
		if (files == null) return;
		to.mkdirs();
		for (File f : files)
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
