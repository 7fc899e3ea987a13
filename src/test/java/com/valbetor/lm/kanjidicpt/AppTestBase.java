/*
 * Shared base for the app's Robolectric tests. It builds data files of chosen sizes under a root,
 * registers a viewer package in the shadow package manager, starts Main, clicks views and drains
 * the main looper so posted work has run before assertions. PRIMARY is static state that is
 * cleared before and after every test; the secondary root is not cleared here. A typical install
 * test starts Main, clicks, then polls with waitForInstall until the spinner is gone.
 */
package com.valbetor.lm.kanjidicpt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app's tests share: the two data roots, the data files, the viewer app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final long CATALOGS_SIZE = 2048;
	/**
	 * Exact length the installed HONMON.ebz must have; one byte less is how the tests model a
	 * truncated install.
	 */
	static final long HONMON_SIZE = 6311143;
	/**
	 * Resolved once, when the class loads, from the path Main reports.
	 */
	static final File PRIMARY = new File(Main.getDestDirPathPri());

	/** The primary root is a real folder on this machine: no test finds or leaves one. */
	@Before
	@After
	public void removePrimary() {
		delete(PRIMARY);
	}

	/**
	 * Depth-first removal: listFiles gives null for a plain file or a missing path, which ends the
	 * recursion, and children go first because a non-empty directory cannot be deleted. Failures
	 * are ignored.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	static File secondary() {
		return new File(Main.getDestDirPathSec());
	}

	static File catalogs(File root) {
		return new File(root, "kanjidicpt/CATALOGS");
	}

	static File honmon(File root) {
		return new File(root, "kanjidicpt/kanjidic/DATA/HONMON.ebz");
	}

	/**
	 * Opening with "rw" creates each file and setLength gives it an exact length without writing
	 * content, so makeData(PRIMARY, HONMON_SIZE - 1) yields a data set one byte short.
	 */
	static void makeData(File root, long honmonSize) throws IOException {
		honmon(root).getParentFile().mkdirs();
		try (RandomAccessFile catalogs = new RandomAccessFile(catalogs(root), "rw");
				RandomAccessFile honmon = new RandomAccessFile(honmon(root), "rw")) {
			catalogs.setLength(CATALOGS_SIZE);
			honmon.setLength(honmonSize);
		}
	}

	/** Installs the viewer app, with its activity, in Robolectric's package manager. */
	static void installViewer(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = Main.VIEWER_PKG;
		// The tests pass 37 or 38; MainTest shows that only 38 fills the viewer status bar.
		info.versionCode = versionCode;
		// Main puts this name in its already-installed toast as "v2.5".
		info.versionName = "2.5";
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = Main.VIEWER_PKG;
		activity.name = Main.VIEWER_CLS;
		info.activities = new ActivityInfo[] {activity};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static int progress(Main main, int id) {
		return ((ProgressBar) main.findViewById(id)).getProgress();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted to the main thread, so that dialogs and toasts exist
		// before anyone asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, bounded, for the install thread to post its result, running the main looper. */
	static void waitForInstall(Main main) throws InterruptedException {
		View spinner = main.findViewById(R.id.spin_data);
		// One-minute ceiling. Each pass sleeps so the install thread can advance, then idles the
		// looper, because the result that hides the spinner arrives only through the main thread.
		long end = System.currentTimeMillis() + 60000;
		while (spinner.getVisibility() != View.GONE) {
			assertTrue("install still running", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
