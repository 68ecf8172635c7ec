/*
 * Runs startup work off the main thread, started by MainPage.onCreate through AsyncTask.execute:
 * it creates the auto-uploader singleton, starts the relay server, renames legacy media folders
 * for music, movies, pictures and downloads, and in debuggable builds turns on the extra loggers.
 */
package com.torletro.huf4android;

import android.os.AsyncTask;
import android.os.Environment;

import com.torletro.util2.Log2;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dms.spark.util.Logger;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.browse2.RelayServer;
import com.torletro.spark.upload.AutoUploader;

final class MainPage$4 extends AsyncTask {

	final MainPage page;

	MainPage$4(MainPage page) {
		super();
		this.page = page;
	}

	@Override
	protected final Object doInBackground(Object params[]) {

		// getInstance is called only for its side effect; the returned uploader is not kept.
		AutoUploader.getInstance(page.getApplicationContext());
		RelayServer.getInstance().start();

		MediaPaths.renameLegacyFolder(Environment.DIRECTORY_MUSIC);
		MediaPaths.renameLegacyFolder(Environment.DIRECTORY_MOVIES);
		MediaPaths.renameLegacyFolder(Environment.DIRECTORY_PICTURES);
		MediaPaths.renameLegacyFolder(Environment.DIRECTORY_DOWNLOADS);

		if (App.isDebuggable()) {
			DmrLogger.enable();
			Log2.init();
			Logger.init();
		}
		return null;
	}
}
