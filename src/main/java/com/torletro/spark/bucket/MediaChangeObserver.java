package com.torletro.spark.bucket;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.torletro.util.Logger;

import java.util.ArrayList;

/**
 * Monitor for changes of medias in the device's media store.
 * <br><br>
 * NOTE: this class needs to be initialized with init() before use.
 * 
 */
public class MediaChangeObserver {
	private static final String TAG = MediaChangeObserver.class.getSimpleName();
	private static MediaChangeObserver instance = null;
	/**
	 * Set on the looper thread once it starts, so it may still be null straight after init
	 * returns.
	 */
	Handler handler;
	
	private Context context;
	private ArrayList observers = null;
	private Thread thread;
	
	/**
	 * Runs its callback on the looper thread, for every change at or below the registered URI.
	 */
	final class UriObserver extends ContentObserver {
		final MediaChangeObserver cro;
		final ContentChangeListener callback;
		Uri uri;
		
		UriObserver(MediaChangeObserver cro, Handler handler, ContentChangeListener callback) {
			super(handler);
			this.cro = cro;
			this.callback = callback;
		}
		
		@Override public void onChange(boolean selfChange) {
			callback.onChanged();
		}
	}
	
	private MediaChangeObserver(Context context) {
		this.context = context;
		this.observers = new ArrayList();
		// Gives observer callbacks their own looper thread so they do not run on the caller's
		// thread.
		this.thread = new Thread(TAG+": Looper") {
			@Override public void run() {
				Looper.prepare();
				handler = new Handler();
				Looper.loop();
			}
		};
		this.thread.start();
	}
	
	/**
	 * Initialize ourselves.
	 */
	public static void init(Context context) {
		// Calling init again keeps the first instance and ignores the new context.
		if (MediaChangeObserver.instance == null) {
			MediaChangeObserver.instance = new MediaChangeObserver(context);
		}
	}
	
	/**
	 * Clean up. This should return to its original state, such that the next
	 * usage should retrieve a newly-created object.
	 */
	public static void release() {
		// Calling this before init, or twice, throws NullPointerException because instance is
		// null.
		MediaChangeObserver instance = MediaChangeObserver.instance;
		for (int i = 0; i < instance.observers.size(); i++) {
			UriObserver observer = (UriObserver) instance.observers.get(i);
			instance.context.getContentResolver().unregisterContentObserver(observer);
		}
		instance.thread.interrupt();
		// handler is null if the looper thread has not started yet, and then this line throws.
		instance.handler.getLooper().quit();
		
		MediaChangeObserver.instance = null;
	}
	
	/**
	 * Retrieves the initialized instance.
	 */
	public static MediaChangeObserver getInstance() {
		// Logs but still returns null, so callers such as registerObservers fail on first use.
		if (instance == null) {
			Logger.log("e", TAG, "MVPContentObserver hasn't been initialized.");
		}
		return instance;
	}
	
	/**
	 * Helper method for registering content observers.
	 */
	public final void registerAudioObserver(ContentChangeListener callback) {
		registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, callback);
	}
	
	/**
	 * Helper method for registering content observers.
	 */
	public final void registerVideoObserver(ContentChangeListener callback) {
		registerObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, callback);
	}
	
	/**
	 * Helper method for registering content observers.
	 */
	public final void registerImageObserver(ContentChangeListener callback) {
		registerObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, callback);
	}
	
	public final void registerObserver(Uri uri, ContentChangeListener callback) {
		// If the handler is not ready yet, the observer is built with a null handler and its
		// callbacks run without the looper thread.
		UriObserver observer = new UriObserver(this, this.handler, callback);
		observer.uri = uri;
		// Passing true also reports changes to URIs below this one, such as single media rows.
		context.getContentResolver().registerContentObserver(uri, true, observer);
		this.observers.add(observer);
	}
}
