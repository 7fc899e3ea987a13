/*
 * Checks where IntentHandler, the launcher entry point, sends the user. With nothing installed it
 * starts Main. With data under the secondary root and viewer version 38, it sends the viewer's
 * search intent instead. In both cases it finishes itself.
 */
package com.valbetor.lm.kanjidicpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IntentHandlerTest extends AppTestBase {

	/** Starts the app as the launcher does, through the manifest's launcher activity. */
	static IntentHandler launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Proves the manifest's launcher entry is IntentHandler, so launch() matches what the home
		// screen does.
		assertEquals(IntentHandler.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(IntentHandler.class, intent).setup().get();
	}

	@Test
	public void opensSetupScreenWhenNothingIsInstalled() {
		IntentHandler handler = launch();
		assertEquals(Main.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void opensViewerWhenDataAndViewerAreThere() throws Exception {
		makeData(secondary(), HONMON_SIZE);
		installViewer(38);
		IntentHandler handler = launch();
		assertSearchIntent(shadowOf(handler).getNextStartedActivity());
		assertTrue(handler.isFinishing());
	}

	/**
	 * The search intent expected from both IntentHandler and Main's open button: an empty search
	 * key, the dictionary path extra and the wakeup flag set to true.
	 */
	static void assertSearchIntent(Intent intent) {
		assertEquals("com.mostlyunix.lexiqon.LQMEDIA_SEARCH", intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals("", intent.getStringExtra("lqmedia_search_key"));
		assertEquals("LexiqonMedia/kanjidicpt", intent.getStringExtra("lqmedia_search_dictpath"));
		assertTrue(intent.getBooleanExtra("lqmedia_search_wakeup", false));
	}
}
