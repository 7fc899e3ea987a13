/*
 * Launches the app through IntentHandlerTest.launch, prints the intent it started, and, when that
 * intent names a component, opens Main with it and prints each status bar's progress and each
 * button's label. It does not extend AppTestBase, so the primary root is neither cleared nor left
 * empty by it.
 */
package com.valbetor.lm.kanjidicpt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric as the launcher does (mvn test -Dtest=Start) and
 * prints what it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		IntentHandler handler = IntentHandlerTest.launch();
		Intent next = shadowOf(handler).getNextStartedActivity();
		System.out.println("IntentHandler started " + next + ", finishing: " + handler.isFinishing());
		// An intent with no explicit component stops the run here, so only a component intent
		// reaches Main.
		if (next.getComponent() == null) return;
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		for (int id : new int[] {R.id.progbar_data, R.id.button_data, R.id.progbar_viewer, R.id.button_viewer, R.id.button_launcher}) {
			Object view = main.findViewById(id);
			// The id list mixes buttons and status bars, and instanceof picks which of the two
			// casts to use.
			System.out.println(view instanceof Button ? "[" + ((Button) view).getText() + "]"
					: "status bar: " + ((ProgressBar) view).getProgress());
		}
	}
}
