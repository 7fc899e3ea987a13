/*
 * Covers Main's screen. The status bars are re-read on each resume, the viewer button either opens
 * the store or shows a toast, the open button starts the viewer only when both data and viewer are
 * present, and back sends the task to the background.
 */
package com.valbetor.lm.kanjidicpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {

	@Test
	public void statusBarsFollowDataAndViewerOnResume() throws Exception {
		// The controller is kept so that pause and resume can be driven after the data and the
		// viewer change.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		assertEquals(0, progress(main, R.id.progbar_data));
		assertEquals(0, progress(main, R.id.progbar_viewer));

		makeData(PRIMARY, HONMON_SIZE);
		// Version 37 still leaves the viewer bar at 0, while the data bar already reads 100.
		installViewer(37);
		controller.pause().resume();
		assertEquals(100, progress(main, R.id.progbar_data));
		assertEquals(0, progress(main, R.id.progbar_viewer));

		installViewer(38);
		controller.pause().resume();
		assertEquals(100, progress(main, R.id.progbar_viewer));
	}

	@Test
	public void getViewerOpensStoreUnlessViewerIsThere() {
		Main main = startMain();
		click(main, R.id.button_viewer);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + Main.VIEWER_PKG, store.getDataString());

		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// store intent fails and Main must fall back to the no-market toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(main, R.id.button_viewer);
		assertEquals(main.getString(R.string.viewer_toast_no_market), ShadowToast.getTextOfLatestToast());

		installViewer(38);
		click(main, R.id.button_viewer);
		// The prefix is the versionName set by installViewer; no store intent is started once the
		// viewer is present.
		assertEquals("v2.5 " + main.getString(R.string.viewer_toast_already_installed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void openDictionaryStartsViewerOnlyWhenAllIsReady() throws Exception {
		Main main = startMain();
		click(main, R.id.button_launcher);
		assertEquals(main.getString(R.string.launcher_toast_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// Data under the secondary root is enough for the open button.
		makeData(secondary(), HONMON_SIZE);
		installViewer(38);
		click(main, R.id.button_launcher);
		IntentHandlerTest.assertSearchIntent(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backMovesTaskToBackWithoutFinishing() {
		Main main = startMain();
		// True means Main consumed the back key; the task moves to the background while the
		// activity stays alive.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}
}
