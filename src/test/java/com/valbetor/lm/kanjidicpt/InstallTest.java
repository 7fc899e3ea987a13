/*
 * Drives Main's data install end to end. Pressing the data button starts a background install
 * shown by a spinner; each test waits with waitForInstall, then checks the file lengths on disk,
 * the data status bar and the result dialog. The cases cover a fresh install under the primary
 * root, the overwrite prompt, fallback to the secondary root when the primary is blocked, failure
 * when both are blocked, and a short file that counts as missing.
 */
package com.valbetor.lm.kanjidicpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InstallTest extends AppTestBase {

	/**
	 * Exact lengths, so a partly written file fails the check.
	 */
	static void assertInstalled(File root) {
		assertEquals(CATALOGS_SIZE, catalogs(root).length());
		assertEquals(HONMON_SIZE, honmon(root).length());
	}

	static void assertSpinner(Main main, int visibility) {
		assertEquals(visibility, main.findViewById(R.id.spin_data).getVisibility());
	}

	static ShadowAlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog);
	}

	/**
	 * Clicks a button on the latest dialog and idles the looper so the button's handler has run.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installExtractsArchiveUnderPrimaryRoot() throws Exception {
		Main main = startMain();
		click(main, R.id.button_data);
		assertSpinner(main, View.VISIBLE);
		// A second press while the install runs must only bring the please-wait toast.
		click(main, R.id.button_data);
		assertEquals(main.getString(R.string.data_toast_please_wait), ShadowToast.getTextOfLatestToast());

		waitForInstall(main);
		assertInstalled(PRIMARY);
		assertEquals(100, progress(main, R.id.progbar_data));
		assertEquals(main.getString(R.string.data_alert_success), shownDialog().getTitle());
	}

	@Test
	public void installedDataIsOverwrittenOnlyOnYes() throws Exception {
		// A full data set is already present, so the first press asks before overwriting instead
		// of starting.
		makeData(PRIMARY, HONMON_SIZE);
		Main main = startMain();
		click(main, R.id.button_data);
		assertEquals(main.getString(R.string.data_alert_overwrite), shownDialog().getMessage());
		// No dismisses the prompt and leaves the spinner hidden, so nothing was started.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertSpinner(main, View.GONE);

		click(main, R.id.button_data);
		press(AlertDialog.BUTTON_POSITIVE);
		assertSpinner(main, View.VISIBLE);
		waitForInstall(main);
		assertEquals(main.getString(R.string.data_alert_success), shownDialog().getTitle());
	}

	@Test
	public void installFallsBackToSecondaryRootThenFails() throws Exception {
		// A plain file where the kanjidicpt directory must go makes the primary root unusable.
		PRIMARY.mkdirs();
		assertTrue(new File(PRIMARY, "kanjidicpt").createNewFile());
		Main main = startMain();
		click(main, R.id.button_data);
		waitForInstall(main);
		assertInstalled(secondary());
		assertEquals(main.getString(R.string.data_alert_success), shownDialog().getTitle());

		// The base class never clears the secondary root, so the test empties it itself and then
		// blocks it the same way, leaving no root to install into.
		delete(new File(secondary(), "kanjidicpt"));
		assertTrue(new File(secondary(), "kanjidicpt").createNewFile());
		main = startMain();
		click(main, R.id.button_data);
		waitForInstall(main);
		assertEquals(main.getString(R.string.data_alert_fail), shownDialog().getMessage());
	}

	@Test
	public void truncatedDataCountsAsNotInstalled() throws Exception {
		// One byte short: the bar reads 0 and the press starts the install at once with no
		// overwrite prompt, and afterwards the file has its full length.
		makeData(PRIMARY, HONMON_SIZE - 1);
		Main main = startMain();
		assertEquals(0, progress(main, R.id.progbar_data));
		click(main, R.id.button_data);
		assertSpinner(main, View.VISIBLE);
		waitForInstall(main);
		assertInstalled(PRIMARY);
	}
}
