/*
 * Application subclass that keeps itself in a static field so any code can reach the app context,
 * resources, a main-thread Handler, package version data, a lazily created NetworkManager and a
 * map of activities keyed by DialogType. onCreate stores the instance first, then optionally
 * starts logcat recording, loads ad config, starts analytics, builds the Handler and may set up
 * the Facebook SDK. The resource helpers return false, 0 or null until the instance exists, and
 * runOnMainThread does nothing until the Handler exists.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.torletro.ads.AdConfigManager;
import com.torletro.network2.NetworkManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.GaEventTracker;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.LogcatRecorder;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.HashMap;

public class App extends MultiDexApplication
{
	/**
	 * Set in onCreate and null before it, which is why the context and resource helpers below
	 * check it.
	 */
	private static App instance                         = null;
	/**
	 * Built in onCreate from the main looper; runOnMainThread drops work while this is still null.
	 */
	private static Handler mainHandler                  = null;
	public static final String fileSeparator            = File.separator;
	public static final String lineSeparator            = System.getProperty( "line.separator" );
	public static boolean       isEnabled               = true;
	static NetworkManager services                      = null;
	/**
	 * Raw map from DialogType keys to activities; binding a key again replaces the activity stored
	 * before.
	 */
	final static HashMap activityMap                    = new HashMap();
	@Override
	public void onCreate(){
		super.onCreate();
		// Assigned before the rest of startup, because getResBoolean below reaches resources
		// through this instance.
		instance    = this;
		// The log-cache preference is the same one the bug report screen toggles, so recording
		// resumes on each launch while it is on.
		if ( ApplicationPreferences.getInstance( this ).isEnableLogCache() )
		{
			LogcatRecorder.getInstance( this ).startLogcatProcess();
		}
		AdConfigManager.loadContainer( this );
		GaEventTracker.init( this );

		mainHandler = new Handler( getMainLooper() );
		// A VerifyError thrown while the Facebook SDK is set up is swallowed, so startup goes on
		// without it.
		try
		{
			// The Facebook SDK is set up only when this resource flag reads false.
			if ( !getResBoolean( R.integer.CONFIG_IS_BUNDLE_VER ) )
			{
				FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
				FacebookSdk.sdkInitialize(getApplicationContext());
			}
		}
		catch ( VerifyError e ) {}
	}
	
	public static App getInstance()
	{
		return instance;
	}
	public static Context getAppContext()
	{
		return instance == null ? null : instance.getApplicationContext();
	}
	public static Resources getAppResources()
	{
		Context context = getAppContext();
		return context == null ? null : context.getResources();
	}
	@Override
	protected void attachBaseContext( Context base )
	{
		super.attachBaseContext( base );
		// Installed in attachBaseContext, before onCreate, so classes kept in secondary dex files
		// can be loaded during startup.
		MultiDex.install(this);		
	}
	public static boolean getResBoolean( int id )
	{
		Resources res = getAppResources();
		// Falls back to false when there is no instance yet; the sibling helpers fall back to 0 or
		// null the same way.
		return res == null ? false : res.getBoolean( id );
	}
	public static int getResInteger( int id )
	{
		Resources res = getAppResources();
		return res == null ? 0 : res.getInteger( id );
	}
	public static String getResString( int id )
	{
		Resources res = getAppResources();
		return res == null ? null : res.getString( id );
	}
	public static String getResString( int id, Object ... args )
	{
		Resources res = getAppResources();
		return res == null ? null : res.getString( id, args );
	}
	/**
	 * Runs the target at once when the caller is already on the main looper's thread, otherwise
	 * posts it to the queue.
	 */
	public static void runOnMainThread( Runnable target )
	{
		if ( mainHandler != null )
		{
			if ( Thread.currentThread() != mainHandler.getLooper().getThread() )
			{
				mainHandler.post( target );
			}
			else
			{
				target.run();
			}
		}
	}
	
	public static boolean isDebuggable() {
		// True when the FLAG_DEBUGGABLE bit is set in the application flags.
		return (0 != (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	/**
	 * Debuggable builds always count as ready. Otherwise the folder "torletro/" plus the version
	 * name's first word must exist on external storage. For example, "1.2 beta" checks
	 * "torletro/1.2".
	 */
	public static boolean isDataFolderReady() {
		boolean ready = true;
		if (!isDebuggable()) {
			StringBuilder builder = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/torletro/");
			String version = getVersionName();
			if (TextUtils.isEmpty(version)) {
				// With a null or empty version name the check falls to the "torletro/" folder
				// itself.
				version = "";
			} else {
				// Only the part of the version name before the first space is used
				int indexOf = version.indexOf(" ");
				if (indexOf >= 0) {
					version = version.substring(0, indexOf);
				}
			}
			ready = new File(builder.append(version).toString()).exists();
		}
		return ready;
	}
	
	/**
	 * The string is resolved on the calling thread, and only the toast itself is shown on the main
	 * thread.
	 */
	public static void showToast(int stringResId) {
		final String text = getResString(stringResId);
		runOnMainThread(new Runnable() {
			@Override
			public final void run() {
				Toast.makeText(App.getAppContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Returns "" when the package lookup fails, whereas getVersionName returns null in that case
	 * or when there is no context.
	 */
	public static String getVersionNameSafe()
	{
		String versionName = "";
		try
		{
			versionName = App.getInstance().getApplicationContext().getPackageManager().getPackageInfo(App.getInstance().getApplicationContext().getPackageName(), 0).versionName;
		}
		catch ( PackageManager.NameNotFoundException nnf ) {}
		return versionName;
	}
	
	/**
	 * Null when no context is available or the package lookup fails.
	 */
	public static String getVersionName() {
		String name = null;
		Context context = getAppContext();
		if (context != null) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				name = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return name;
	}
	
	/**
	 * Zero when no context is available or the package lookup fails.
	 */
	public static int getVersionCode() {
		int code = 0;
		Context context = getAppContext();
		if (context != null) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				code = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return code;
	}
	
	/**
	 * Only the first call builds the manager; contexts passed in later calls are ignored.
	 */
	public static void initServices( Context context )
	{
		if ( services == null )
		{
			services = new NetworkManager( context );
		}
	}
	
	/**
	 * Builds the manager from the application instance when initServices has not run yet.
	 */
	public static NetworkManager getServices()
	{
		if ( services == null )
		{
			initServices( instance );
		}
		return services;
	}
	
	public static void bindActivity( DialogType key, Activity a )
	{
		activityMap.put(key, a);
	}
	
	/**
	 * Null when no activity was bound under this key.
	 */
	public static Activity getBoundActivity( DialogType key )
	{		
		return (Activity)activityMap.get( key );
	}
	
	public Pair pair;
}
