/*
 * Routes at launch without showing a screen. If Main reports the data, the viewer app and its
 * version all ready, it opens the viewer search directly; otherwise it opens the Main setup
 * screen. Either way it then finishes.
 */
package com.valbetor.lm.kanjidicpt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class IntentHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		manageEverything();
	}

	private void manageEverything() {
		if (checkIfStartDict()) {
			Main.startViewer(this, Main.VIEWER_PKG, Main.VIEWER_CLS);
		}
		else {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
		}	
		// Zero animations so the hand-off shows no transition of this short-lived screen.
		overridePendingTransition(0, 0);
		finish();
	}

	private boolean checkIfStartDict() {
		return Main.checkEverythingReady(this, Main.getDestDirPathPri(), Main.getDestDirPathSec());
	}

}
