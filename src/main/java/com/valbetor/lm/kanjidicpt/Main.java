/*
 * Sets up and launches a dictionary: it unpacks the bundled zip asset onto external storage, opens
 * the store page of the viewer app, and starts the viewer once both are ready. Readiness comes
 * from static checks (two files of exact size under one of two storage roots, the viewer activity
 * present, its version code at or above the minimum), which IntentHandler reuses. Installation
 * runs on a background thread while mInstallThread is non-null. ExtractZipListener posts progress
 * to the UI thread, and the outcome appears as a dialog. onResume resets both progress bars to 0
 * or 100 from the same checks.
 */
package com.valbetor.lm.kanjidicpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Main extends Activity {
    
	/**
	 * Subdirectory under the storage root that the zip is unpacked into; checkDataInstalled and
	 * startViewer build their paths from it.
	 */
	private static final String LM_CONTENTS_DIR_NAME = "kanjidicpt";
	/**
	 * Asset holding the zip archive; installData opens it twice for each extraction attempt.
	 */
	private static final String DATA_ASSET_FILENAME = "kanjidicpt.zip.mp3";
	protected static final String DEST_DIR_NAME = "LexiqonMedia";
	/**
	 * Primary and secondary storage roots, filled in onCreate; checks and installs try the primary
	 * first and fall back to the secondary.
	 */
	private String mDestDirPathPri;
	private String mDestDirPathSec;
	
	/**
	 * Dialog ids handled in onCreateDialog: overwrite confirmation, install success and install
	 * failure.
	 */
	private static final int ID_DIALOG_DATA_INSTALL_OVERWRITE = 0;
	private static final int ID_DIALOG_DATA_INSTALL_SUCCESS = 1;
	private static final int ID_DIALOG_DATA_INSTALL_FAIL = 2;
	
	/**
	 * A viewer version code below this counts as not installed for the viewer button, the viewer
	 * progress bar and the launch check.
	 */
	private static final int MIN_LEXIQON_VERSION_CODE = 38;
	
	protected static final String VIEWER_CLS = "com.mostlyunix.lexiqon.Andic";
	protected static final String VIEWER_PKG = "com.mostlyunix.lexiqon";
	private static final String VIEWER_URI = "market://details?id="+VIEWER_PKG;
	
	private Button mButtonData;
	private Button mButtonViewer;
	private Button mButtonLauncher;
	
    private ProgressBar mProgressBarData;
    private ProgressBar mProgressBarDataSpin;
	private ProgressBar mProgressBarViewer;
	
    /**
     * Non-null while an install is running; the data button uses it to refuse a second concurrent
     * install.
     */
    private Thread mInstallThread;

    
    protected static String getDestDirPathPri() {
    		return "/sdcard/" + DEST_DIR_NAME;
    }
    
    /**
     * Platform external storage root, tried when the fixed primary root fails.
     */
    protected static String getDestDirPathSec() {
    		return Environment.getExternalStorageDirectory().getPath() + "/" + DEST_DIR_NAME;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mDestDirPathPri = getDestDirPathPri();
        mDestDirPathSec = getDestDirPathSec();
        Log.d("onCreate()", "mDestDirPathPri: "+mDestDirPathPri);
        Log.d("onCreate()", "mDestDirPathSec: "+mDestDirPathSec);
        
        mButtonData = findViewById(R.id.button_data);
        mProgressBarData = findViewById(R.id.progbar_data);
        mProgressBarDataSpin = findViewById(R.id.spin_data);
        
        mButtonViewer = findViewById(R.id.button_viewer);
        mProgressBarViewer = findViewById(R.id.progbar_viewer);
        
        mButtonLauncher = findViewById(R.id.button_launcher);

        // Busy gives a toast, missing data installs at once, and present data asks before
        // overwriting.
        mButtonData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mInstallThread != null) {
					Toast.makeText(Main.this, getString(R.string.data_toast_please_wait), Toast.LENGTH_SHORT).show();
				}
				else if (!checkDataInstalled(mDestDirPathPri, mDestDirPathSec))
					installDataBackground();
				else
					showDialog(ID_DIALOG_DATA_INSTALL_OVERWRITE);
			}
		});
        
        mButtonViewer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Counts as installed only when the activity exists and the version is at least
				// the minimum. An older copy, or -1 from a failed lookup, leads to the store page
				// instead.
				boolean bFound = checkPackageInstalled(Main.this, VIEWER_PKG, VIEWER_CLS);
				int versionCode = getSoftwareVersionCode(Main.this, VIEWER_PKG);
				if ( bFound && ( versionCode >= MIN_LEXIQON_VERSION_CODE ) ) {
					Toast.makeText(Main.this,
							"v"+getSoftwareVersion(VIEWER_PKG)+" "+getString(R.string.viewer_toast_already_installed),
							Toast.LENGTH_SHORT).show();
				}
				else {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(VIEWER_URI));
					// If no app can open the store URI, startActivity throws and a toast is shown
					// instead.
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Main.this, getString(R.string.viewer_toast_no_market), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
        mButtonLauncher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launches only when data, viewer and version all pass; this screen finishes after
				// handing off.
				if (!checkEverythingReady(Main.this, mDestDirPathPri, mDestDirPathSec)) {
					Toast.makeText(Main.this, getString(R.string.launcher_toast_fail), Toast.LENGTH_LONG).show();
				}
				else {
					startViewer(Main.this, VIEWER_PKG, VIEWER_CLS);
					Main.this.finish();
				}
			}
		});
        
    }
    
    /**
     * Checks run in order and stop at the first failure; static so IntentHandler can call it
     * without a Main instance.
     */
    protected static boolean checkEverythingReady(Context context, String destDirPathPri, String destDirPathSec) {
		if (!checkDataInstalled(destDirPathPri, destDirPathSec)) return false;
		if (!checkPackageInstalled(context, VIEWER_PKG, VIEWER_CLS)) return false;
		if (!checkSoftwareVersionCodeOK(context)) return false;
		return true;
	}
    
    protected static boolean checkSoftwareVersionCodeOK(Context context) {
        return getSoftwareVersionCode(context, VIEWER_PKG) >= MIN_LEXIQON_VERSION_CODE; 
	}

	/**
	 * Data counts as installed only if both files exist with exactly the expected byte counts
	 * under the same root. For example, a right-size CATALOGS under the primary root with a
	 * truncated HONMON.ebz fails there, and the secondary root is then checked on its own, so one
	 * good file in each root does not pass.
	 */
	private static boolean checkDataInstalled(String destDirPathPri, String destDirPathSec) {
    	boolean bCatalog = checkFileExist (
    			destDirPathPri +"/"+LM_CONTENTS_DIR_NAME + "/" + "CATALOGS", 2048);
    	boolean bHonmon = checkFileExist (
    			destDirPathPri +"/"+LM_CONTENTS_DIR_NAME + "/" + "kanjidic/DATA/HONMON" + ".ebz", 6311143);
    	if (bCatalog && bHonmon) return true;
    	
    	bCatalog = checkFileExist (
    			destDirPathSec +"/"+LM_CONTENTS_DIR_NAME + "/" + "CATALOGS", 2048);
    	bHonmon = checkFileExist (
    			destDirPathSec +"/"+LM_CONTENTS_DIR_NAME + "/" + "kanjidic/DATA/HONMON" + ".ebz", 6311143);
        return (bCatalog && bHonmon);
	}

	/**
	 * A missing file and a file of any other length both give false, so a partly written file is
	 * not accepted.
	 */
	private static boolean checkFileExist(String path, long sizeExpected) {
    	Log.d("checkFileExist()", "path: "+path+" sizeExpected: "+sizeExpected);
		File file = new File(path);
		if (!file.exists()) {
			Log.d("checkFileExist()", "false: not exist");
			return false;
		}
		if (file.length() == sizeExpected) {
			Log.d("checkFileExist()", "true");
			return true;
		}
		Log.d("checkFileExist()", "false: not expected size");
		return false;
	}

	private void installDataBackground() {
		// Callers check mInstallThread first; this throw enforces that precondition.
		if (mInstallThread != null) throw new IllegalStateException();
		mProgressBarDataSpin.setVisibility(View.VISIBLE);
		// Extraction runs off the UI thread; the spinner is hidden and a result dialog is shown
		// back on the UI thread.
		mInstallThread = new Thread(new Runnable() {
			public void run() {
				final boolean bSuccessFin = installData();
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressBarDataSpin.setVisibility(View.GONE);
						if (bSuccessFin)
							showDialog(ID_DIALOG_DATA_INSTALL_SUCCESS);
						else
							showDialog(ID_DIALOG_DATA_INSTALL_FAIL);
					}
				});
				// Cleared after the result is posted, so the data button accepts a new install
				// once this thread finishes.
				mInstallThread = null;
			}
		});
		mInstallThread.start();
	}

	/**
	 * synchronized lets only one installData run at a time on this activity. Each attempt needs
	 * two fresh streams, one to count entries and one to extract, since a zip stream cannot be
	 * rewound. If the attempt under the primary root fails, it reopens the asset and retries under
	 * the secondary root; a failure there too becomes an IOException, which turns into false.
	 */
	private synchronized boolean installData() {
		try {
			InputStream is4count = getAssets().open(DATA_ASSET_FILENAME);
			InputStream is4extract = getAssets().open(DATA_ASSET_FILENAME);
			ExtractZipListener listener = new ExtractZipListener(mProgressBarData);
			// The listener is shared across both attempts; the retry resets the bar to 0 because
			// extractZipFile starts by reporting 0.
			if (!extractZipFile(is4count, is4extract, mDestDirPathPri, listener)) {
				// the failed attempt has consumed both streams
				is4count.close();
				is4extract.close();
				is4count = getAssets().open(DATA_ASSET_FILENAME);
				is4extract = getAssets().open(DATA_ASSET_FILENAME);
				if (!extractZipFile(is4count, is4extract, mDestDirPathSec, listener)) {
					is4count.close();
					is4extract.close();
					throw new IOException(); 
				}
			}
			is4count.close();
			is4extract.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume lets the bars reflect changes made while away, such as
		// installing the viewer from the store.
		updateUIStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy()", "hello");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bSuperToo = true;
		// Back sends the whole task to the background instead of finishing this activity, and the
		// key is reported as handled; other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.moveTaskToBack(true);
			break;
		default:
			bSuperToo = super.onKeyDown(keyCode, event);
		}
		return bSuperToo;
	}
	
	/**
	 * The bars act as done or not-done indicators: 100 when a check passes, 0 otherwise.
	 */
	private void updateUIStatus() {
		boolean bFound;
		int versionCode;
		
		bFound = checkDataInstalled(mDestDirPathPri, mDestDirPathSec);
		mProgressBarData.setProgress(bFound ? 100 : 0);
			
		bFound = checkPackageInstalled(this, VIEWER_PKG, VIEWER_CLS);
		if (!bFound) {
			mProgressBarViewer.setProgress(0);
		} else {
			versionCode = getSoftwareVersionCode(this, VIEWER_PKG);
			if (versionCode < MIN_LEXIQON_VERSION_CODE) mProgressBarViewer.setProgress(0);
			else mProgressBarViewer.setProgress(100);
		}
	}

	/**
	 * Presence is tested by asking the package manager for the activity info of the exact
	 * component; a NameNotFoundException means absent and leaves the result false.
	 */
	protected static boolean checkPackageInstalled(Context context, String pkgName, String clsName) {
		PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER);
	    boolean bFound = false;
		try {
			ComponentName cn;
			cn = new ComponentName(pkgName, clsName);
			packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
			intent.setComponent(cn);
			bFound = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Class not found
		}
		return bFound;
	}
	
	/**
	 * Returns -1 when the package is absent, which is below the minimum, so callers treat it as
	 * not installed.
	 */
	protected static int getSoftwareVersionCode(Context context, String pkgName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			//Package not found for some reason
			Log.d("Lexiqon", "Package name not found", e);
			return -1;
		}
	}
	
	private String getSoftwareVersion(String pkgName) {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Package not found for some reason
			Log.d("Lexiqon", "Package name not found", e);
			return null;
		}
	}
	
	/**
	 * Starts the viewer through a custom search action, passing an empty search key, the data
	 * directory relative to the storage root, and a wake-up flag.
	 */
	protected static void startViewer(Context context, String pkgName, String clsName) {
	    Intent intent = new Intent("com.mostlyunix.lexiqon.LQMEDIA_SEARCH");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("lqmedia_search_key", "");
	    // This path is relative to the storage root that holds DEST_DIR_NAME.
	    intent.putExtra("lqmedia_search_dictpath", DEST_DIR_NAME+"/"+LM_CONTENTS_DIR_NAME);
	    intent.putExtra("lqmedia_search_wakeup", true);
		context.startActivity(intent);
	}

	/**
	 * Works in two passes: the first counts every entry, files and directories alike, so the
	 * second can report progress as a percentage. Any exception in either pass gives false, and
	 * files already written stay on disk.
	 */
	public boolean extractZipFile(InputStream is4count, InputStream is4extract, String destDirPath, ExtractZipListener listener) {
		ZipEntry zipentry;
		File newdir;
		int cFiles = 0;
		int iFilesExtracted = 0;
		int iProgress;
		
		newdir = new File(destDirPath);
		// Creates the root and any missing parents. The result is not checked, so a failure only
		// shows when opening an output file throws.
		newdir.mkdirs();
		if (listener != null) listener.updateProgress(0);
		
		//count total number of files
        try (ZipInputStream zipinputstream = new ZipInputStream(is4count)) {
			for (zipentry = zipinputstream.getNextEntry(); zipentry != null; zipentry = zipinputstream.getNextEntry()) {
				cFiles++;
			}
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        Log.d("extractZipFile()", "Extracting to "+destDirPath);
		try (ZipInputStream zipinputstream = new ZipInputStream(is4extract)) {
			for (zipentry = zipinputstream.getNextEntry(); zipentry != null; zipentry = zipinputstream.getNextEntry()) {
				String entryname = zipentry.getName();
				boolean bIsDir = zipentry.isDirectory();
				Log.d("getZipFiles()", "(debug) entryname: "+entryname+" bIsDir: "+bIsDir);
				
				if (!bIsDir) {
					// Copies the current entry in 4096-byte chunks; read returns -1 at the end of
					// the entry, which ends the loop.
					try (FileOutputStream fileoutputstream = new FileOutputStream(destDirPath + "/" + entryname)) {
						byte[] buf = new byte[4096];
						int len;
						while ((len = zipinputstream.read(buf)) > 0) {
							fileoutputstream.write(buf, 0, len);
						}
					}
					zipinputstream.closeEntry();
				}
				else {
					newdir = new File(destDirPath + "/" + entryname);
					newdir.mkdirs();
				}
				
				// Directories are counted too, matching the first pass.
				iFilesExtracted++;
				if (listener != null) {
					// For example, with 8 entries, after the 3rd: 100f*3/8 = 37.5, cast to 37; the
					// last entry gives exactly 100. With 0 entries the loop never runs, so no
					// division happens.
					iProgress = (int)(100f * iFilesExtracted / cFiles);
					listener.updateProgress(iProgress);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Bridges the extraction thread to the UI: each update is posted with runOnUiThread because
	 * the bar must be changed on the UI thread.
	 */
	private class ExtractZipListener {
		private ProgressBar mProgressBar; 
		public ExtractZipListener(ProgressBar pb) {
			// A null bar is rejected at construction, so later updates cannot fail on the UI
			// thread.
			if (pb == null) throw new IllegalStateException();
			mProgressBar = pb;
		}
		public void updateProgress(int progress) {
			final int iProgressFin = progress;
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("updateProgress()", "iProgressFin: "+iProgressFin); 
					mProgressBar.setProgress(iProgressFin);
				}
			});
		}
	}
	
	/**
	 * The showDialog mechanism calls this the first time an id is shown and reuses that dialog
	 * afterwards. Yes in the overwrite dialog starts installDataBackground and No just cancels;
	 * unknown ids give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		
		AlertDialog.Builder alertBuilder;
		
		switch (id) {
		case ID_DIALOG_DATA_INSTALL_OVERWRITE:
			alertBuilder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.data_alert_overwrite))
				.setPositiveButton(getString(R.string.alert_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							installDataBackground();
						}
					})
				.setNegativeButton(getString(R.string.alert_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			return alertBuilder.create();
		case ID_DIALOG_DATA_INSTALL_SUCCESS:
			alertBuilder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.data_alert_success))
				.setPositiveButton(getString(R.string.alert_ok), null);
			return alertBuilder.create();
		case ID_DIALOG_DATA_INSTALL_FAIL:
			alertBuilder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.data_alert_fail))
				.setPositiveButton(getString(R.string.alert_ok), null);
			return alertBuilder.create();
		}
		return null;
	}
}
