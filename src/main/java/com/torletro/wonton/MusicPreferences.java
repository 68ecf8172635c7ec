/*
 * Stores a music folder name per SD card name, keyed by the card name, through BasePreferences
 * under the name "CLCloudMusicPreferences", and reads all stored entries back as a map. One shared
 * instance comes from the synchronized getInstance. The map it returns is one static
 * ConcurrentHashMap that getMusicFolderPathMap refills, so every caller gets the same object.
 */
package com.torletro.wonton;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicPreferences extends BasePreferences {
	private final static String LOG_TAG = MusicPreferences.class.getSimpleName();
	
	private static MusicPreferences instance = null;
	
	public static synchronized MusicPreferences getInstance(Context context) {
		if(instance == null) {
			instance = new MusicPreferences(context);
		}
		return instance;
	}
	
	private MusicPreferences(Context context){
		super(context, "CLCloudMusicPreferences");
	}
	private static ConcurrentHashMap musicFolderPaths = null;
	
	public void setMusicFolderPath(String sdCardName, String folderName) {
		putString(sdCardName, folderName);
	}
	
	/**
	 * Writes each pair of the given map to the store; the static map is created if needed but not
	 * filled here, so it shows these writes only after getMusicFolderPathMap runs.
	 */
	public void setMusicFolderPathMap(ConcurrentHashMap musicFolderPathMap) {
		if (musicFolderPaths == null) {
			musicFolderPaths = new ConcurrentHashMap();
		}
		Iterator iter = musicFolderPathMap.keySet().iterator();
		while (iter.hasNext()) {

			String sdCardName = (String) iter.next();
			putString(sdCardName,(String)musicFolderPathMap.get(sdCardName));
		}		
		
	}
	
	@SuppressWarnings("unchecked")
	public ConcurrentHashMap getMusicFolderPathMap() {
		Map file = getAll();
		if (musicFolderPaths == null) {
			musicFolderPaths = new ConcurrentHashMap();
		}
		Iterator iter = file.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String nodeName = (String) entry.getKey();
			String value = entry.getValue().toString();
			if(nodeName!=null && value!=null){			
				musicFolderPaths.put(nodeName, value);
			}	
		}
		return musicFolderPaths;
	}

}
