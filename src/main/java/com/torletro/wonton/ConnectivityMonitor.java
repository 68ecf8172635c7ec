/*
 * Listens for system media, Wi-Fi, connectivity and power broadcasts and passes them on, either to
 * a JavaScript function through JsBridge or to java.util.Observer objects through three
 * ObservableEvent channels. One shared instance is created by getInstance, whose constructor
 * registers all four receivers, and each getInstance call adds one to a reference count. release
 * takes one away and, at zero, unregisters the receivers and drops the shared instance. Media and
 * Wi-Fi broadcasts reach JavaScript only after setBroadcastReceivedCallback has stored a function
 * name, and that name is read and written under lock because the JavaScript-facing setters and the
 * receivers can run on different threads.
 */
package com.torletro.wonton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;
import com.torletro.util.Logger;

import java.util.Observer;

/**
 * Media broadcast monitor for app
 */
public class ConnectivityMonitor implements Releasable{

	final String logTag = ConnectivityMonitor.class.getSimpleName(); 
	private static ConnectivityMonitor sharedInstance = null;
	/**
	 * Number of getInstance calls not yet matched by release; the receivers stay registered while
	 * it is above zero.
	 */
	private static int refCount = 0;
	private BroadcastReceiver mediaReceiver;
    private BroadcastReceiver wifiReceiver;
	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver connectivityReceiver;
	Context context;
	/**
	 * Guards broadcastCallback between the receivers and the JavaScript-facing setters.
	 */
	Object lock = new Object();
	JsBridge jsCallback;
	/**
	 * Name of the JavaScript function that gets media and Wi-Fi broadcasts; null means nothing is
	 * forwarded to JavaScript.
	 */
	String broadcastCallback = null;
	/**
	 * Observer channels: batteryEvents and wifiEvents publish null, networkEvents publishes a
	 * Boolean.
	 */
	ObservableEvent batteryEvents=null;
	ObservableEvent wifiEvents=null;
	ObservableEvent networkEvents=null;
    
	
	 /**
	  * The add and delete pairs below attach observers to the three channels; notifications only
	  * arrive while the receivers are registered, between the first getInstance and the last
	  * release.
	  */
	 public void addObserverBatteryEvent(Observer observer) {
		 this.batteryEvents.addObserver(observer);
	 }
	 public void deleteObserverBatteryEvent(Observer observer) {
		 this.batteryEvents.deleteObserver(observer);
	 }
	 public void addObserverWiFiEvent(Observer observer) {
		 this.wifiEvents.addObserver(observer);
	 }
	 public void deleteObserverWiFiEvent(Observer observer) {
		 this.wifiEvents.deleteObserver(observer);
	 }
	 public void addNetworkObserver(Observer observer) {
		 this.networkEvents.addObserver(observer);
	 }
	 public void deleteNetworkObserver(Observer observer) {
		 this.networkEvents.deleteObserver(observer);
	 }
	 /**
	  * Runs once per shared instance, from getInstance, and registers all four receivers on the
	  * given context.
	  */
	 private ConnectivityMonitor(Context context, JsBridge callback){ 
		batteryEvents = new ObservableEvent(this);
		wifiEvents = new ObservableEvent(this);
		this.context = context;
		this.jsCallback = callback;
		
		mediaReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log("d", logTag, "mReceiver Received " + action);
                String mediaPath = null;
                // The callback name is checked under lock so a concurrent unset cannot clear it
                // between the check and the call; the message array starts with the broadcast
                // action.
                synchronized(lock){
                	if(broadcastCallback!=null){
                		String msg[] = null; 
                		if(mediaPath!=null)
                		{
                			msg = new String[2];
	                		msg[0] = action;
	                		msg[1] = mediaPath;
                		}
                		else
                		{
                			msg = new String[1];
	                		msg[0] = action;
                		}
                		if(jsCallback!=null)
                			jsCallback.CallJSFunction(broadcastCallback, msg);
                	}
                }
            }
        };
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // An intent filter with a data scheme matches only intents that carry data of that scheme,
        // and the media actions carry file: URIs, so without this line they would not be
        // delivered.
        mediaFilter.addDataScheme("file");
        this.context.registerReceiver(mediaReceiver, mediaFilter);

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log("d", logTag, "mWifiReceiver Received " + action);
                WifiManager wifiManager = (WifiManager) ConnectivityMonitor.this.context.getSystemService(Context.WIFI_SERVICE);
                StringBuilder wifiInfoStr = new StringBuilder(256);
                // Builds a small JSON object such as {"isConnected":true,"wifiState":3} from the
                // network info extra and the Wi-Fi state read at this moment.
                if (action.equals("android.net.wifi.STATE_CHANGE")) {
                    NetworkInfo nwInfo =
                        (NetworkInfo) intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                    wifiInfoStr.append("{\"isConnected\":").append(nwInfo.isConnected()).append(",");
                    wifiInfoStr.append("\"wifiState\":").append(wifiManager.getWifiState()).append("}");

                }
                // JavaScript gets the action followed by the JSON text.
                String[] msg = null;
                String wifiInfo = wifiInfoStr.toString();
                synchronized(lock) {
                    if (broadcastCallback != null) {
                        msg = null;
                        if (wifiInfo != null) {
                            msg = new String[2];
                            msg[0] = action;
                            msg[1] = wifiInfo;
                        } else {
                            msg = new String[1];
                            msg[0] = action;
                        }
                        if (jsCallback != null) {
                            jsCallback.CallJSFunction(broadcastCallback, msg);
                        }
                    }
                }
                // Observers are notified after the JavaScript call and outside the lock, whether
                // or not a callback name is set, and they get null rather than the JSON.
                wifiEvents.publish(null);
            }
        };
        this.context.registerReceiver(wifiReceiver, wifiFilter);

		networkEvents = new ObservableEvent(this);
		IntentFilter networkEventFilter = new IntentFilter();
		networkEventFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity;
				// The extra defaults to false when missing, so observers get true only when the
				// broadcast reports that connectivity is lost.
				noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				networkEvents.publish(noConnectivity);
			}
		};
		this.context.registerReceiver(connectivityReceiver, networkEventFilter);

		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
		batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// All four battery actions publish the same null message, so observers cannot tell
				// from the argument which one arrived.
				String action = intent.getAction();
				if(action.equals(Intent.ACTION_BATTERY_LOW)){
					batteryEvents.publish(null);
				} else if(action.equals(Intent.ACTION_BATTERY_OKAY)){
					batteryEvents.publish(null);
				} else if(action.equals(Intent.ACTION_POWER_CONNECTED)){
					batteryEvents.publish(null);
				} else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
					batteryEvents.publish(null);
				}
			}
		};
		
		this.context.registerReceiver(batteryReceiver, batteryFilter);
	 }
	    
    /**
     * Each call adds one reference, which must be matched by one release. Only the first call's
     * context is used; on later calls a non-null callback replaces the stored bridge, while null
     * leaves it as it is.
     */
    public static ConnectivityMonitor getInstance(Context context, JsBridge callback){
    	refCount++;
    	if(sharedInstance==null){
    		sharedInstance = new ConnectivityMonitor(context, callback);
        }else{
        	if(callback!=null){
        		sharedInstance.jsCallback = callback;
        	}
        }
        return sharedInstance;
    }
    
    @Override
    public void release(){
    	refCount--;
    	if(refCount<0)
    		Log.w(logTag, "release() refCount<0");
    	if(refCount==0){
    		context.unregisterReceiver(mediaReceiver);
            context.unregisterReceiver(wifiReceiver);
    		context.unregisterReceiver(connectivityReceiver);
    		context.unregisterReceiver(batteryReceiver);
    		synchronized(lock){
    			broadcastCallback = null;
    		}
	    	context = null;
	        jsCallback = null;
	    	sharedInstance = null;
    	}
    }
    
    
    /**
     * Called from JavaScript to choose the function that gets media and Wi-Fi broadcasts; a later
     * call replaces the earlier name.
     */
    @JavascriptInterface
    public void setBroadcastReceivedCallback(String callbackId){
    	synchronized(lock){
	        broadcastCallback = callbackId;
    	}
    }
	
    /**
     * The argument is ignored: any call clears the current name, whichever function it names.
     */
    @JavascriptInterface
    public void unsetBroadcastReceivedCallback(String callbackId){
    	synchronized(lock){
	        broadcastCallback = null;
    	}
    }
    
}
