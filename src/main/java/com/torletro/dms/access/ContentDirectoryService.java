/*
 * Serves a UPnP ContentDirectory over the device media store as a fixed tree: root "0", the
 * category containers "1", "2" and "3", and items whose IDs are a letter prefix followed by a
 * media store row id. executeAction runs Browse only for clients whose MAC is already allowed. An
 * unknown client's request is parked in accessRequest and announced to JS, and invokeAccessReq
 * later hands it to AccessRequestThread. Browse queries MediaQueryHelper with columns taken from
 * the property maps trimmed by Filter, then returns escaped DIDL-Lite whose resource URIs point
 * back at this server. streamingMediaContent answers those URIs: it posts thumbnails inline and
 * streams files and audio art through HttpStreamingTask on a small thread pool.
 */
package com.torletro.dms.access;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.upnp.ActionArguments;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.didl.DidlItem;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.StorageHelper;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlElement;
import com.torletro.bridge.JsBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ContentDirectoryService extends UPnPService {

	/**
	 * IDs of the fixed containers. Root "0" holds the three category containers, and every
	 * category reports "0" as its parent.
	 */
	public static final String ID_ROOT   = "0";
    public static final String ID_PICTURE = "1";
    public static final String ID_MUSIC = "2";
    public static final String ID_VIDEO = "3";
    
    /**
     * An item ID is one of these letters followed by the media store row id, so "P42" is image row
     * 42. Browse strips the letter with substring(1), and the item builders add it back.
     */
    public static final String ID_PREFIX_PICTURE = "P";
    public static final String ID_PREFIX_MUSIC = "M";
    public static final String ID_PREFIX_VIDEO = "V";
    
    /**
     * These folder names form the first URI path segment that buildMediaUri writes and
     * streamingMediaContent parses. TN is the middle segment for thumbnails, as in
     * Pictures/TN/42.jpg.
     */
    public static final String FOLDERNAME_IMAGE = "Pictures";
    public static final String FOLDERNAME_AUDIO = "Music";
    public static final String FOLDERNAME_VIDEO = "Video";
    public static final String FOLDERNAME_THUMB = "TN";
    
    /**
     * Each map goes from a UPnP property name such as "dc:title" to the media store column holding
     * it. initPropertyMap fills the maps, and every other method reads them, so it has to run
     * first.
     */
    public static HashMap basePropertyMap;
    public static HashMap imagePropertyMap;
    public static HashMap audioPropertyMap;
    public static HashMap videoPropertyMap;
    /**
     * Holds the Filter-trimmed map for the current Browse. Browse sets it right before each item
     * query, and the build*Item methods read it and remove keys from it, so it must be set before
     * any item is built.
     */
    public static HashMap m_currentPropertyMap;
    
    /**
     * Only the first three variables are added to stateVariables for eventing. The others are
     * returned only by the Get* actions.
     */
    private static final StateVariable systemUpdateIDProperty = new StateVariable("SystemUpdateID", "Id", 0);;
    private static final StateVariable containerUpdateIDsProperty = new StateVariable("ContainerUpdateIDs", "Id", "");
    private static final StateVariable transferIDsProperty = new StateVariable("TransferIDs", "Id", "");
    private static final StateVariable searchCapabilitiesProperty = new StateVariable("SearchCapabilities", "SearchCaps", "upnp:class,@refID");
    /**
     * Browse checks SortCriteria against a literal copy of this list, so both have to change
     * together.
     */
    private static final StateVariable sortCapabilitiesProperty = new StateVariable("SortCapabilities", "SortCaps", "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration");
    
    private static final StateVariable sharingStatusProperty = new StateVariable("A_ARG_TYPE_SharingStatus", "SharingStatus", 1);
    private static final StateVariable progressProperty = new StateVariable("A_ARG_TYPE_Progress", "Progress", "0");

    private MediaQueryHelper mediaProvider;
    
    /**
     * The queue holds one waiting task, and the pool runs at most two. A third concurrent execute
     * throws RejectedExecutionException, which streamingMediaContent catches and answers with an
     * internal error.
     */
    private static ArrayBlockingQueue threadPoolQueue = new ArrayBlockingQueue<Runnable>(1);
    private static ThreadPoolExecutor threadPool = null;
    /**
     * Streaming tasks known to this service. streamingMediaContent scans and adds to it only
     * inside synchronized(clientThreads).
     */
    Vector clientThreads;
    
    /**
     * The single Browse waiting for the user's decision, or null when none waits.
     * AccessRequestThread and invokeAccessReq reset it to null.
     */
    protected ActionRequest accessRequest;
    
    public static final String SCPDURL = "MediaServer_ContentDirectory/scpd.xml";
    public static final String controlURL = "MediaServer_ContentDirectory/control";
    public static final String eventSubURL = "MediaServer_ContentDirectory/event";
    public final static String serviceType = "urn:schemas-upnp-org:service:ContentDirectory:1";   
    
    public ContentDirectoryService(JsBridge bridge, MediaServerManager serverController) {
        super(bridge, serverController);
        accessRequest = null;
        clientThreads = new Vector(2);
        
    	// Eventing settings kept by the base class. This service turns off LastChange and adds
    	// three state variables below.
    	minNotifyInterval = 2000;
		namespace = "urn:schemas-upnp-org:event-1-0" + "/CDS/";
        timer = new Timer("CDS Eventing Timer");
        sendLastChange = false;

        stateVariables.add(systemUpdateIDProperty);
        stateVariables.add(containerUpdateIDsProperty);
        stateVariables.add(transferIDsProperty);
        
        mediaProvider = new MediaQueryHelper(context.getActivity());
        // These set the SQL selections on mime_type and _data that the typed queries read back.
        // The video selection is stored through setClientName and read as clientName, the audio
        // one through setServerName as serverName, and the image one through setDeviceId as
        // deviceId. Audio also requires is_music = 1.
        MediaQueryHelper.setClientName("(mime_type = 'video/mp4' and (_data like '%.mp4' or _data like '%.m4v')) or _data like '%.3gp' or _data like '%.3gpp'");
        MediaQueryHelper.setServerName(" ((mime_type = 'audio/x-wav') or (mime_type = 'audio/mpeg' and _data like '%.mp3') or (mime_type = 'audio/mp4' and _data like '%.m4a')) and is_music = 1");
        MediaQueryHelper.setDeviceId("mime_type = 'image/bmp' or mime_type = 'image/x-ms-bmp' or mime_type = 'image/jpeg' or mime_type = 'image/png'");
        
        initPropertyMap();
       
        final int coreThreadCount = 2;
        final int maxThreadCount = 2;
        final int liveTime = 5;
        // The pool is static and is rebuilt by every constructor call, always on the same one-slot
        // queue.
        threadPool = new ThreadPoolExecutor(coreThreadCount, maxThreadCount, liveTime, TimeUnit.SECONDS, threadPoolQueue);
    }
    
    /**
     * Every typed map starts as a copy of the four base keys and then adds columns from index 4 of
     * its projection. This assumes each projection lists the base columns at indexes 0 to 3 in the
     * same order as BASIC_PROJECTION. The size constants are only initial capacities.
     */
    public final void initPropertyMap() {
    	final int baseProperySize = 4;
        basePropertyMap = new HashMap(baseProperySize);
        basePropertyMap.put("id", MediaQueryHelper.BASIC_PROJECTION[0]);
        basePropertyMap.put("data", MediaQueryHelper.BASIC_PROJECTION[1]);
        basePropertyMap.put("mime_type", MediaQueryHelper.BASIC_PROJECTION[2]);
        basePropertyMap.put("dc:title", MediaQueryHelper.BASIC_PROJECTION[3]);
        
        final int imageProperySize = 8;
        imagePropertyMap = new HashMap(imageProperySize);
        imagePropertyMap.putAll(basePropertyMap);
        imagePropertyMap.put("dc:date", MediaQueryHelper.IMAGE_PROJECTION[4]);
        imagePropertyMap.put("res@size", MediaQueryHelper.IMAGE_PROJECTION[5]);
        imagePropertyMap.put("dc:creator", MediaQueryHelper.IMAGE_PROJECTION[6]);
        imagePropertyMap.put("dc:description", MediaQueryHelper.IMAGE_PROJECTION[7]);
        imagePropertyMap.put("upnp:albumArtURI", MediaQueryHelper.IMAGE_PROJECTION[8]);
 
        final int audioProperySize = 10;
        audioPropertyMap = new HashMap(audioProperySize);
        audioPropertyMap.putAll(basePropertyMap);
        audioPropertyMap.put("dc:date", MediaQueryHelper.AUDIO_PROJECTION[4]);
        audioPropertyMap.put("res@size", MediaQueryHelper.AUDIO_PROJECTION[5]);
        audioPropertyMap.put("res@duration", MediaQueryHelper.AUDIO_PROJECTION[6]);
        audioPropertyMap.put("upnp:album", MediaQueryHelper.AUDIO_PROJECTION[7]);
        audioPropertyMap.put("upnp:artist", MediaQueryHelper.AUDIO_PROJECTION[8]);

        final int videoProperySize = 13;
        videoPropertyMap = new HashMap(videoProperySize);
        videoPropertyMap.putAll(basePropertyMap);
        videoPropertyMap.put("dc:date", MediaQueryHelper.VIDEO_PROJECTION[4]);
        videoPropertyMap.put("res@size", MediaQueryHelper.VIDEO_PROJECTION[5]);
        videoPropertyMap.put("res@duration", MediaQueryHelper.VIDEO_PROJECTION[6]);
        videoPropertyMap.put("upnp:album", MediaQueryHelper.VIDEO_PROJECTION[7]);
        videoPropertyMap.put("upnp:artist", MediaQueryHelper.VIDEO_PROJECTION[8]);
        videoPropertyMap.put("dc:creator", MediaQueryHelper.VIDEO_PROJECTION[9]);
        videoPropertyMap.put("dc:description", MediaQueryHelper.VIDEO_PROJECTION[10]);
        videoPropertyMap.put("dc:language", MediaQueryHelper.VIDEO_PROJECTION[11]);
        videoPropertyMap.put("res@resolution", MediaQueryHelper.VIDEO_PROJECTION[12]);
        videoPropertyMap.put("upnp:albumArtURI", MediaQueryHelper.VIDEO_PROJECTION[13]);
    	
    }
    
    /**
     * Named after the UPnP action, because AccessRequestThread and the base class find it by that
     * name. The request needs exactly six arguments, or it gets 402. The ObjectID must be the
     * root, or a category or item whose type is currently shared. For example, "M17" while audio
     * sharing is off gives 701. Errors are reported through out.limit and out.label. On success,
     * limit is left untouched and the four output arguments go into out.store.
     */
    public final AccessSettings Browse(ActionArguments input) {
        AccessSettings out = new AccessSettings();
        if(input.size() != 6) {
        	out.limit = 402;
        } else {
            String ObjectID     = input.getArgument("ObjectID").getData().value;
            // Item IDs are matched by prefix, so any ID starting with P, M or V passes when its
            // type is shared, even before a lookup shows the row exists.
            boolean proID = (ObjectID.equals(ID_ROOT)
            		|| (ObjectID.equals(ID_PICTURE) && controller.shareImage)
            		|| (ObjectID.equals(ID_MUSIC) && controller.shareAudio)
            		|| (ObjectID.equals(ID_VIDEO) && controller.shareVideo)
            		|| (ObjectID.startsWith(ID_PREFIX_PICTURE) && controller.shareImage)
            		|| (ObjectID.startsWith(ID_PREFIX_MUSIC) && controller.shareAudio)
            		|| (ObjectID.startsWith(ID_PREFIX_VIDEO) && controller.shareVideo));
            if(proID == false) {
            	out.limit = 701;
            	out.label = ErrorMessages.getErrorMessage(out.limit);
            } else {
	            String BrowseFlag   = input.getArgument("BrowseFlag").getData().value;
	            
	            proID = (BrowseFlag.equals("BrowseMetadata") || BrowseFlag.equals("BrowseDirectChildren"));
	            if(proID == false) {
	            	out.limit = 402;
	            	out.label = "BrowseFlag is invalid.";
	            } else {
	            	String Filter = input.getArgument("Filter").getData().value;
	        		int StartingIndex  = input.getArgument("StartingIndex").getIntValue();
	        		int RequestedCount  = input.getArgument("RequestedCount").getIntValue();
	        		String SortCriteria = input.getArgument("SortCriteria").getData().value;

	        		// Start to check 'SortCriteria'
	        		if(SortCriteria != null && SortCriteria.length() != 0) {
	        			String[] sorts = SortCriteria.split(",");
	                	boolean finded = true;
	                	for(int i=0; i<sorts.length; i++) {
	                		String sortBy = sorts[i].trim();
	                		if(sortBy.startsWith("+") || sortBy.startsWith("-")) {
	                			sortBy = sortBy.substring(1, sortBy.length());
	                		}
	                		
	                		finded = false;
	                		StringTokenizer st = new StringTokenizer("dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration", ",");
	                		while (st.hasMoreTokens()) {
	                			if(sortBy.equals(st.nextToken())) {
	                			    finded = true;
	                			    break;
	                			}
	                		}
	                		
	                		if(!finded) {
	                			break;
	                		}
	                	}
	                	
	                	proID = finded;
	                	if(!finded) {
	                		out.limit = 709;
	                		out.label = ErrorMessages.getErrorMessage(out.limit);
	                	}
	        		} else {
	        			proID = true;
	        		}
	        		
	        		if(proID == true) {
	        			// Start to return 'Result'
	        			XmlElement didl_lite = new XmlElement("DIDL-Lite");
	        			didl_lite.setNamespaceAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
	        			didl_lite.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
	        			didl_lite.addNamespace("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
	        			
	        			int NumberReturned = 0;
	        			int TotalMatches = 0;
	        			// BrowseMetadata describes only the object itself, so the counts are
	        			// always 1 once a container or item is found.
	        			if(BrowseFlag.equals("BrowseMetadata")) {
	        				String eType = "";
	        				if(ObjectID.equals(ID_ROOT)||ObjectID.equals(ID_PICTURE)||ObjectID.equals(ID_MUSIC)||ObjectID.equals(ID_VIDEO)){
	        					eType = "Container";
	        				}else if(ObjectID.startsWith(ID_PREFIX_PICTURE)||ObjectID.startsWith(ID_PREFIX_MUSIC)||ObjectID.startsWith(ID_PREFIX_VIDEO)){
	        					eType = "Item";
	        				}
	        				
	        				//Container
	        				if(eType.equals("Container")) {
	        					XmlElement de = null;
            					
	            				if(ObjectID.equals(ID_ROOT)) {
                					de = new XmlElement("container");
                					de.setAttribute("id", ID_ROOT);
                					de.setAttribute("parentID", "-1");
                					// childCount is computed only when the Filter is "*" or
                					// mentions childCount. For the root it counts the shared
                					// categories, so sharing video and audio gives 2.
                					if(Filter.indexOf("*")>=0 || Filter.indexOf("childCount")>=0){
	                					int i = 0;
	                					if(controller.shareVideo) i++;
	                					if(controller.shareAudio) i++;
	                					if(controller.shareImage) i++;
	                					
										de.setAttribute("childCount", String.valueOf(i));
                					}
                					de.setAttribute("restricted", "1");
                					XmlElement temp_xe;
                					temp_xe = new XmlElement("dc", "title");
                					temp_xe.setText("Root");
                					de.addChild(temp_xe);
                					temp_xe = new XmlElement("upnp", "class");
                					temp_xe.setText("object.container");
                					de.addChild(temp_xe);
            					}else if(ObjectID.equals(ID_PICTURE)) {
                					de = buildImageContainer(Filter);               					
                				} else if(ObjectID.equals(ID_MUSIC)){          
            						de = buildAudioContainer(Filter);
            					} else if(ObjectID.equals(ID_VIDEO)) {
            						de = buildVideoContainer(Filter);
                				}
	                			
	                			if(de == null) {
			                		out.limit = 701;
			                		out.label = ErrorMessages.getErrorMessage(out.limit);
			                		return out;
	                			}
	                			didl_lite.addChild(de);
	        				} else {  
	        					//Item
	        					Cursor cursor = null;
	        					String type = "";
	        					if(ObjectID.startsWith(ID_PREFIX_PICTURE)){
	        						type = "Image";
	        					}
	        					else if(ObjectID.startsWith(ID_PREFIX_MUSIC)){
	        						type = "Audio";
	        					}
	        					else if(ObjectID.startsWith(ID_PREFIX_VIDEO)){
	        						type = "Video";
	        					}
	        					
	        					if(ObjectID.startsWith(ID_PREFIX_PICTURE)||ObjectID.startsWith(ID_PREFIX_MUSIC)||ObjectID.startsWith(ID_PREFIX_VIDEO)){
	        						// Drops the one-letter prefix to get the store row id, so "V5"
	        						// becomes "5".
	        						ObjectID = ObjectID.substring(1);
								}
	        					
	        					if(type.equals("Image")) {
			        				// The filtered map goes into the static field because
			        				// buildImageItem and the other item builders read it instead
			        				// of taking it as a parameter.
			        				m_currentPropertyMap = filterProperties(imagePropertyMap, Filter);
	        						cursor = mediaProvider.queryImageById(ObjectID, valuesOf(m_currentPropertyMap)); 
	        					} else if(type.equals("Audio")) {
			        				m_currentPropertyMap = filterProperties(audioPropertyMap, Filter);
		        					cursor = mediaProvider.queryAudioById(ObjectID, valuesOf(m_currentPropertyMap)); 
	        					} else if(type.equals("Video")) {
			        				m_currentPropertyMap = filterProperties(videoPropertyMap, Filter);
	        						cursor = mediaProvider.queryVideoById(ObjectID, valuesOf(m_currentPropertyMap)); 
	        					}
	        					
		        				// An empty or null cursor means the row is gone, which answers
		        				// 701. The cursor is closed first so it is not left open on this
		        				// early return.
		        				if(cursor == null || cursor.getCount() == 0) {
		        					if(cursor != null) {
		        						cursor.close();
		        					}
			                		out.limit = 701;
			                		out.label = ErrorMessages.getErrorMessage(out.limit);
			                		return out;
               					}
		        				
		        				XmlElement di = null;
					    		if(type.equals("Image")) {
						        	di = buildImageItem(ObjectID, cursor, 0);
						        } else if(type.equals("Audio")) {
						        	di = buildAudioItem(ObjectID, cursor, 0);
						        } else if(type.equals("Video")) {
						        	di = buildVideoItem(ObjectID, cursor, 0); 
							    }
								
		        				cursor.close();
								didl_lite.addChild(di);
	        				}

		        			NumberReturned = 1;
		        			TotalMatches = 1;   
	        			}
	        			//BrowseDirectChildren
	        			else{
	        				String eType = "";
	        				// Children are chosen by the first character. "0" lists the
	        				// categories, and "1", "2" or "3" list the media of that type. An item
	        				// ID such as "P5" matches none of them and yields an empty result.
	        				if(ObjectID.startsWith(ID_ROOT)){
	        					eType = "Root";
	        				}else if(ObjectID.startsWith(ID_PICTURE)){
	        					eType = "Image";
	        				}else if(ObjectID.startsWith(ID_MUSIC)){
	        					eType = "Audio";
	        				}else if(ObjectID.startsWith(ID_VIDEO)){
	        					eType = "Video";
	        				}
	        				
	        				if(eType.equals("")) {
			        			NumberReturned = 0;
			        			TotalMatches = 0;
	        				} else if(eType.equals("Root")) {
	        					// Root children are added in the order video, audio, image, and
	        					// each is added only if its type is shared.
	        					NumberReturned = 0;
	        					if(controller.shareVideo){
	        						didl_lite.addChild(buildVideoContainer(Filter));
	        						NumberReturned++;
	        					}
	        					if(controller.shareAudio){
	        						didl_lite.addChild(buildAudioContainer(Filter));
	        						NumberReturned++;
	        					}
	        					if(controller.shareImage){
	        						didl_lite.addChild(buildImageContainer(Filter));
	        						NumberReturned++;
	        					}
	
	        					TotalMatches = NumberReturned;
	        				} else {
	        					
	        					// Start to query database
	        					Cursor cursor = null;
	        		        	String query_order = null;
	        		        	if(eType.equals("Image")) {
			        				m_currentPropertyMap = filterProperties(imagePropertyMap, Filter);
	        		        		query_order = buildOrderBy(SortCriteria, m_currentPropertyMap);
	        		        		// The query projects only the filtered columns, restricts rows
	        		        		// with the type's selection, and sorts with the ORDER BY
	        		        		// clause built from SortCriteria. That clause is null when
	        		        		// nothing remains to sort on.
	        		        		cursor = mediaProvider.queryMediaObject("Image", valuesOf(m_currentPropertyMap), 
	        		        				MediaQueryHelper.deviceId, query_order);
	        		        	} else if(eType.equals("Audio")) {
			        				m_currentPropertyMap = filterProperties(audioPropertyMap, Filter);
	        		        		query_order = buildOrderBy(SortCriteria, m_currentPropertyMap);
	        		        		cursor = mediaProvider.queryMediaObject("Audio", valuesOf(m_currentPropertyMap), 
	        		        				MediaQueryHelper.serverName, query_order);
	        		        	} else if(eType.equals("Video")) {
			        				m_currentPropertyMap = filterProperties(videoPropertyMap, Filter);
	        		        		query_order = buildOrderBy(SortCriteria, m_currentPropertyMap);
	        		        		cursor = mediaProvider.queryMediaObject("Video", valuesOf(m_currentPropertyMap), 
	        		        				MediaQueryHelper.clientName, query_order);
	        		        	}
	        					
	        		        	if(cursor != null) {
	        		        		// RequestedCount 0 means all rows. The count then becomes an
	        		        		// exclusive end index that is clamped to the cursor size. For
	        		        		// 25 rows, StartingIndex 20 and RequestedCount 10, the end is
	        		        		// 30, clamped to 25, so rows 20 to 24 are returned with
	        		        		// NumberReturned 5 and TotalMatches 25. A StartingIndex at or
	        		        		// past the end returns nothing.
	        		        		RequestedCount = (RequestedCount==0) ? cursor.getCount() : RequestedCount;
	        		        		RequestedCount = StartingIndex + RequestedCount;

	        		        		if(RequestedCount > cursor.getCount()) {
	        		        			RequestedCount = cursor.getCount();
	        		        		}

	        		        		if(eType.equals("Image")) {
	        		        			for(int i = StartingIndex; i<RequestedCount; i++) {
	        		        				// The item's store id comes from the id column of row
	        		        				// i, and the item builder adds the type letter to it.
	        		        				String identifier = MediaQueryHelper.getCursorString(cursor, i, (String)basePropertyMap.get("id"));
	        		        				
											didl_lite.addChild(buildImageItem(identifier, cursor, i));
											NumberReturned++;
								    	}
								    } else if(eType.equals("Audio")) {
        		        				for(int i = StartingIndex; i<RequestedCount; i++) {
        		        					String identifier = MediaQueryHelper.getCursorString(cursor, i, (String)basePropertyMap.get("id"));
        		        					
											didl_lite.addChild(buildAudioItem(identifier, cursor, i));
											NumberReturned++;
								    	}
								    } else if(eType.equals("Video")) {
        		        				for(int i = StartingIndex; i<RequestedCount; i++) {
        		        					String identifier = MediaQueryHelper.getCursorString(cursor, i, (String)basePropertyMap.get("id"));
        		        					
											didl_lite.addChild(buildVideoItem(identifier, cursor, i));
											NumberReturned++;
								    	}
								    }
	        		        		
	        		        		TotalMatches = cursor.getCount();
	        		        		cursor.close();
	        		        	} else {
	        		        		TotalMatches = 0;
	        		        		NumberReturned = 0;
	        		        	}
	        				}
	        			}
	        			
	        			// The DIDL-Lite document is escaped because it travels as the text value
	        			// of the Result argument.
	        			StringBuilder result = new StringBuilder(didl_lite.toString());
	        			result = XmlUtil.escapeXml(result);
	        			out.store.setArgument("Result", result.toString());
	        			out.store.setArgument("NumberReturned", String.valueOf(NumberReturned));
	        			out.store.setArgument("TotalMatches", String.valueOf(TotalMatches));
	        			out.store.setArgument("UpdateID", "1"); 
	        		}
                }
            }
        }
        return out;
    }

    /**
     * Each Get* action returns the state variable's current argument as its only output, and the
     * image/audio/video sharing status action also returns progress.
     */
    public final AccessSettings GetSearchCapabilities(ActionArguments input) {
        AccessSettings out = new AccessSettings();
        out.store.add(searchCapabilitiesProperty.argument);
        return out;
    }
    
    public final AccessSettings GetSortCapabilities(ActionArguments input) {
        AccessSettings out = new AccessSettings();
        out.store.add(sortCapabilitiesProperty.argument);
        return out;
    }
	
    public final AccessSettings GetSystemUpdateID(ActionArguments input) {
        AccessSettings out = new AccessSettings();
        out.store.add(systemUpdateIDProperty.argument);
        return out;
    }
    
    public final AccessSettings GetSharingStatus(ActionArguments input) {
        AccessSettings out = new AccessSettings();
        out.store.add(sharingStatusProperty.argument);
        out.store.add(progressProperty.argument);
        return out;
    }
    
    @Override
    public final void executeAction(ActionRequest action) {
    /* A Browse request from a client that is not allowed yet is held
     * until the user allows or denies it; other requests run directly. */
        if(action.getActionName().equals("Browse")) {
        	String mac;
        	
        	if(action == null) {
        		mac = "";
        	} else {
        		mac = "";
        		// The remote address is resolved to a MAC, because permission is granted and
        		// checked per MAC. The MAC is also set as a request header when found.
        		String address = action.getRemoteAddress();
	        	if (address.length() > 0) {
	        		mac = MediaServerManager.resolveUri(address);
	        		
	        		if(mac.length() > 0) {
	        			action.setHeader("MacAddress", mac);
	        		}
	        	}
        	}

            // Without a MAC the client can be neither approved nor asked about, so it is refused
            // at once.
            if (mac.length() == 0) {
				sendError(action, 501, "");
				return;
            }

            // An allowed client still waits for approval while storage is unavailable.
            if(MediaServerManager.isAllowed(mac) && StorageHelper.isAvailable(context.getActivity())) {
        		super.executeAction(action);
        		return;
        	}
        
        	// only one request can wait for the user's decision
        	if (accessRequest != null) {
        		sendError(action, 501, "");
        		return;
        	}
    	    // The parked request keeps its MAC so that AccessRequestThread can allow it later.
    	    accessRequest = action;
    	    accessRequest.macAddress = mac;
    		try {
				// An 80-second read timeout and keep-alive hold the connection open while the user
				// decides. If it closes first, invokeAccessReq reports "Fail: Socket Timeout".
				accessRequest.connection.socket.setSoTimeout(80000);
				setKeepAlive(accessRequest, true);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}	
        	
        	// ask JS to userCall 'allow' or 'deny'
            ActionArguments output = new ActionArguments();
            output.setArgument("FriendlyName", friendlyName(accessRequest));
            output.setArgument("MacAddress", mac);
            // DeviceName falls back to the remote socket address only when the client sent no
            // FriendlyName header. Otherwise it is empty.
            if(friendlyName(accessRequest).equals(""))
            	output.setArgument("DeviceName", accessRequest.connection.socket.getRemoteSocketAddress().toString());
            else
            	output.setArgument("DeviceName", "");	     
            notifyJsCallback("AccessNotification", output);
            return;
        }
        // Actions other than Browse need no approval.
        super.executeAction(action);
    }
    
    /**
     * Returns the FriendlyName header value, or "" when the header is absent.
     */
    static String friendlyName(ActionRequest getInput){
        String friendlyName = "";
    	if( getInput.hasHeader("FriendlyName") )
             friendlyName = getInput.getHeaderValue("FriendlyName");
        return friendlyName;
    }
    
    /**
     * Returns true only when the request, its connection and its socket are all present and the
     * option was set. Any exception is printed and gives false.
     */
    protected static boolean setKeepAlive(HttpRequest accessRequest, boolean on) {
    	boolean success = false;
    	try{
        	if (accessRequest != null){
        		if(accessRequest.connection != null){
        			Socket socket = accessRequest.connection.socket;
	    		    if(socket != null){
	    		        socket.setKeepAlive(on);
	    		        success = true;
	    		    }
        		}
				
        	}
        }catch(SocketException e){
        	e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        }
        return success;
     }
    
    /**
     * Delivers the user's decision for the parked request and does nothing when none waits. A
     * socket that is already closed, for example after the 80-second timeout, is reported as a
     * failure and dropped without starting the thread.
     */
    public final void invokeAccessReq(boolean allow) {
        if(accessRequest != null) {
        	if(accessRequest.connection.socket.isClosed()) {
        		setKeepAlive(accessRequest, false);
                ActionArguments output = new ActionArguments();
                String status = "Fail: Socket Timeout";
                output.setArgument("Status", status);
                notifyJsCallback("AllowRequest", output);
                accessRequest = null;
        	} else {
                // Passes this as both owner and reflective target, so the approved action runs on
                // this service's own methods.
                new AccessRequestThread(this, allow, this).start();
	        }
        }
    }

    /**
     * Events only on a real change. Setting 3 when the value is already 3 changes nothing and
     * notifies no one.
     */
    public final void updateSystemUpdateID(int systemUpdateID) {
        if(systemUpdateIDProperty.argument.getIntValue() != systemUpdateID) {
            systemUpdateIDProperty.setIntValue(systemUpdateID);
            addPropertyChange(systemUpdateIDProperty);
        	notifyPropertyChange();
        }
    }

    /**
     * These values are only served through GetSharingStatus. Changing them sends no event.
     */
    public final void updateSharingStatus(int status) {
    	sharingStatusProperty.setIntValue(status);
    }
    
    public final void updateProgress(String progress) {
    	progressProperty.setValue(progress);
    }
    
    private static String buildMediaUri(String type, String oid, String ext) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(MediaServerManager.getRootUrl());
    	if(type.equals("Image")) {
    		sb.append(FOLDERNAME_IMAGE);
    	} else if(type.equals("Audio")) {
        	sb.append(FOLDERNAME_AUDIO);
        } else if(type.equals("Video")) {
        	sb.append(FOLDERNAME_VIDEO);
        }
		sb.append("/").append(oid).append(".").append(ext);
		
		return sb.toString();
    }
    
    private static String buildThumbnailUri(String type, String oid) {
    	 StringBuilder sb = new StringBuilder();
    	 sb.append("http://").append(MediaServerManager.getRootUrl());
    	 if(type.equals("Image")) {
             sb.append(FOLDERNAME_IMAGE);
         } else if(type.equals("Audio")) {
        	 sb.append(FOLDERNAME_AUDIO);
         } else if(type.equals("Video")) {
        	 sb.append(FOLDERNAME_VIDEO);
         }
    	 sb.append("/"); 
    	 sb.append(FOLDERNAME_THUMB);
    	 sb.append("/").append(oid).append(".jpg");
    	 return sb.toString();
    }
	/**
	 * The container query runs only when the Filter asks for childCount. It then counts every row
	 * matching the image selection, and a null cursor counts as 0.
	 */
	private XmlElement buildImageContainer(String Filter) {
		XmlElement container = new XmlElement("container");
		container.setAttribute("id", ID_PICTURE);
		container.setAttribute("parentID", ID_ROOT);
		if(Filter.indexOf("*")>=0 ||Filter.indexOf("childCount")>=0){
			Cursor cursor = mediaProvider.queryMediaObject("Image", 
					MediaQueryHelper.IMAGE_PROJECTION, MediaQueryHelper.deviceId, null);
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		
		XmlElement temp_xe;
		temp_xe = new XmlElement("dc", "title");
		temp_xe.setText(FOLDERNAME_IMAGE);
		container.addChild(temp_xe);
		temp_xe = new XmlElement("upnp", "class");
		temp_xe.setText("object.container");
		container.addChild(temp_xe);
		
		return container;
	}
	
	private XmlElement buildAudioContainer(String Filter) {
		XmlElement container = new XmlElement("container");
		container.setAttribute("id", ID_MUSIC);
		container.setAttribute("parentID", ID_ROOT);
		if(Filter.indexOf("*")>=0 ||Filter.indexOf("childCount")>=0){
			Cursor cursor = mediaProvider.queryMediaObject("Audio", 
					MediaQueryHelper.AUDIO_PROJECTION, MediaQueryHelper.serverName, null);
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		XmlElement temp_xe;
		temp_xe = new XmlElement("dc", "title");
		temp_xe.setText(FOLDERNAME_AUDIO);
		container.addChild(temp_xe);
		temp_xe = new XmlElement("upnp", "class");
		temp_xe.setText("object.container");
		container.addChild(temp_xe);
		
		return container;
	}
	
	private XmlElement buildVideoContainer(String Filter) {
		XmlElement container = new XmlElement("container");
		container.setAttribute("id", ID_VIDEO);
		container.setAttribute("parentID", ID_ROOT);
		if(Filter.indexOf("*")>=0 ||Filter.indexOf("childCount")>=0){
			Cursor cursor = mediaProvider.queryMediaObject("Video", 
					MediaQueryHelper.VIDEO_PROJECTION, MediaQueryHelper.clientName, null);
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		XmlElement temp_xe;
		temp_xe = new XmlElement("dc", "title");
		temp_xe.setText(FOLDERNAME_VIDEO);
		container.addChild(temp_xe);
		temp_xe = new XmlElement("upnp", "class");
		temp_xe.setText("object.container");
		container.addChild(temp_xe);
		
		return container;
	}
	
	/**
	 * Reads the file path through the full imagePropertyMap rather than the trimmed map, so the
	 * data column is still found after an earlier item has removed "data". The album art URI
	 * replaces the file name with TN/<id>.jpg, so .../Pictures/42.png becomes
	 * .../Pictures/TN/42.jpg.
	 */
	private static XmlElement buildImageItem(String ObjectID, Cursor cursor, int index) {	
    	DidlItem item = new DidlItem(ID_PREFIX_PICTURE + ObjectID, ID_PICTURE);
		item.setObjectClass("object.item.imageItem.photo");

		String data = MediaQueryHelper.getCursorString(cursor, index, (String)imagePropertyMap.get("data"));
		String ext = StorageHelper.getExtension(data);
		String imagePath = buildMediaUri("Image", ObjectID, ext);
		item.setResourceUri(imagePath);
		item.setResourceAttribute("protocolInfo", MediaQueryHelper.getProtocolInfo(cursor, index));
		String tPath = imagePath.substring(0, imagePath.lastIndexOf("/")+1) + FOLDERNAME_THUMB + "/" + ObjectID + ".jpg";
		item.setProperty("upnp:albumArtURI", tPath);
        
        // These keys are already written as the resource or art URI, so they are removed before
        // fillItemProperties. The removal changes the shared map, so later items in the same page
        // find them already gone.
        m_currentPropertyMap.remove("id");
    	m_currentPropertyMap.remove("data");
    	m_currentPropertyMap.remove("mime_type");
        m_currentPropertyMap.remove("upnp:albumArtURI");
        fillItemProperties(item, m_currentPropertyMap, cursor, index);

		return item;
	}
    
    /**
     * Not static, because only audio checks the provider for album art before advertising a
     * thumbnail. ObjectID must parse as a long.
     */
    private XmlElement buildAudioItem(String ObjectID, Cursor cursor, int index) {	
    	DidlItem item = new DidlItem(ID_PREFIX_MUSIC + ObjectID, ID_MUSIC);
		item.setObjectClass("object.item.audioItem.musicTrack");
		
		String data = MediaQueryHelper.getCursorString(cursor, index, (String)audioPropertyMap.get("data"));
		String ext = StorageHelper.getExtension(data);
		String audioPath = buildMediaUri("Audio", ObjectID, ext);
		item.setResourceUri(audioPath);
		item.setResourceAttribute("protocolInfo", MediaQueryHelper.getProtocolInfo(cursor, index));
		if(mediaProvider.hasAudioAlbumArt(Long.parseLong(ObjectID))) {
			String tPath = audioPath.substring(0, audioPath.lastIndexOf("/")+1) + FOLDERNAME_THUMB + "/" + ObjectID + ".jpg";
			item.setProperty("upnp:albumArtURI", tPath);
		}

    	m_currentPropertyMap.remove("id");
    	m_currentPropertyMap.remove("data");
    	m_currentPropertyMap.remove("mime_type");
        fillItemProperties(item, m_currentPropertyMap, cursor, index);

		return item;
	}
    
    private static XmlElement buildVideoItem(String ObjectID, Cursor cursor, int index) {	
    	DidlItem item = new DidlItem(ID_PREFIX_VIDEO + ObjectID, ID_VIDEO);
		item.setObjectClass("object.item.videoItem");

		String data = MediaQueryHelper.getCursorString(cursor, index, (String)videoPropertyMap.get("data"));
		String ext = StorageHelper.getExtension(data);
		String videoPath = buildMediaUri("Video", ObjectID, ext);
		item.setResourceUri(videoPath);
		item.setResourceAttribute("protocolInfo", MediaQueryHelper.getProtocolInfo(cursor, index));
		String tPath = videoPath.substring(0, videoPath.lastIndexOf("/")+1) + FOLDERNAME_THUMB + "/" + ObjectID + ".jpg";
		item.setProperty("upnp:albumArtURI", tPath);

    	m_currentPropertyMap.remove("id");
    	m_currentPropertyMap.remove("data");
    	m_currentPropertyMap.remove("mime_type");
		m_currentPropertyMap.remove("upnp:albumArtURI");
        fillItemProperties(item, m_currentPropertyMap, cursor, index);        

		return item;
	}    
    
    /**
     * Writes each remaining property from the row at index. Duration is stored in milliseconds and
     * passed as seconds, so 215000 becomes 215. Date is stored in seconds and passed as
     * milliseconds. A null value is set unchanged.
     */
    private static void fillItemProperties(DidlItem item, HashMap propertyMap, Cursor cursor, int index) {        
        String[] choice = new String[propertyMap.size()];
        choice = (String[]) (propertyMap.keySet().toArray(choice));

        for(int i=0; i<choice.length; i++) {
        	String property = MediaQueryHelper.getCursorString(cursor, index, (String)propertyMap.get(choice[i]));
        	if(property != null && choice[i].equals("res@duration")) {
        		property = StorageHelper.formatDuration(Integer.parseInt(property)/1000);
        	} else if(property != null && choice[i].equals("dc:date")) {
        		property = StorageHelper.formatDate(Long.parseLong(property)*1000);
        	}
        	
    		item.setProperty(choice[i], property);
        }
    }
    
    // convert input 'propertyList' into a map for query
    private static HashMap filterProperties(HashMap propertyMap, String propertyList) {
    	HashMap ftproperty = new HashMap();
    	
    	if(propertyList.equals("*")) {
    		ftproperty.putAll(propertyMap);
    	} else {
            String[] choice = propertyList.split(",");
            ftproperty.putAll(basePropertyMap);
            for(int i=0; i<choice.length; i++) {
            	String key = choice[i].trim();
            	
            	if(ftproperty.containsKey(key)) {
            		continue;
            	}
            	
            	String value = (String)propertyMap.get(key);
            	if(value != null) {
            		ftproperty.put(key, value);
            	}
            }
    	}
    	
    	return ftproperty;
    }
    
    /**
     * The projection order follows HashMap iteration, so columns are always read back by name,
     * never by position.
     */
    private static String[] valuesOf(HashMap map) {
    	String[] values = new String[map.size()];
    	values = (String[]) (map.values().toArray(values));
    	return values;
    }
    
    // builds the SQL order clause for a UPnP SortCriteria
    private static String buildOrderBy(String SortCriteria, HashMap propertyMap) {
    	String orderBy = null;
    	if(SortCriteria != null && SortCriteria.length() != 0) {
            String[] choice = SortCriteria.split(",");
    		StringBuilder sb = new StringBuilder();
    		for(int i=0; i<choice.length; i++) {
    			String property = choice[i].trim();
    			String orderType = "";
    			if(property.startsWith("+")) {
    				orderType = "";
    				property = property.substring(1);
    			}else if(property.startsWith("-")) {
    				orderType = "DESC";
    				property = property.substring(1);
    			}
    			
    			if(propertyMap.containsKey(property)) {
    				sb.append((String)propertyMap.get(property));
    				if(orderType.length() > 0) {
    					sb.append(" ").append(orderType);
    				}
    				sb.append(",");
    			}
    		}
    		
    		if(sb.length() != 0) {
    			// Removes the comma left after the last column.
    			sb.setLength(sb.length()-",".length());
    			orderBy = sb.substring(0, sb.length());
    		}
    	}
    	
    	return orderBy;
    }
    
    /**
     * Falls back to the files table when the typed query finds nothing. The "?lpt=1" suffix makes
     * streamingMediaContent serve the file even when its type is not shared. Returns "" when no
     * cursor is available.
     */
    public final String getLocalPlayToUri(String type, String oid) {
    	StringBuilder sb = new StringBuilder();
    	
    	Cursor cursor = null;

    	if(type.equals("Image")) {
    		cursor = mediaProvider.queryImageById(oid, (String[])null); 
    	} else if(type.equals("Audio")) {
    		cursor = mediaProvider.queryAudioById(oid, null); 
    	} else if(type.equals("Video")) {
    		cursor = mediaProvider.queryVideoById(oid, null); 
    	}
    	
    	if(cursor == null || cursor.getCount() == 0 ) {
    		if(cursor != null) cursor.close();
    		cursor = mediaProvider.queryFileById(oid, null);
    	}
    	
    	if(cursor != null) {
    		String data = MediaQueryHelper.getCursorString(cursor, 0, (String)basePropertyMap.get("data"));
    		sb.append(buildMediaUri(type, oid, StorageHelper.getExtension(data))).append("?lpt=1");
    		cursor.close();
    	}
		
		return sb.toString();
    }
    
    /**
     * Audio gets a thumbnail URI only when the provider has album art for it. Images get one
     * whenever the query returns a cursor. Video and other types get "".
     */
    public final String getLocalAlbumArtUri(String type, String oid) {
    	StringBuilder sb = new StringBuilder();
    	
    	if(type.equals("Audio")) {
    		Cursor cursor = mediaProvider.queryAudioById(oid, null); 
    		boolean hasAA = mediaProvider.hasAudioAlbumArt(Long.parseLong(oid));
    		
    		if(cursor != null && hasAA == true) {
    			cursor.close();
    			Logger.log("ContentDirectory", "[getLocalAlbumArtUri] audio albumArt = " + buildThumbnailUri(type, oid));
    			return buildThumbnailUri(type, oid);
    		}
    		if(cursor != null) {
    			cursor.close();
    		}
    		
    	} else if(type.equals("Image")) {
    		
    		Cursor cursor = mediaProvider.queryImageById(oid, (String[])null); 
    		if(cursor != null) { 
    			cursor.close();
    			Logger.log("ContentDirectory", "[getLocalAlbumArtUri] image albumArt = " + buildThumbnailUri(type, oid));
    			return buildThumbnailUri(type, oid);
    		}
    		
    	} else if(type.equals("Video")) {
    	}
		
		return sb.toString(); // not supported
    }
    
    /**
     * The first segment must be a folder name, so the URI is expected without a leading slash.
     * "Music/17.mp3" matches, while "/Music/17.mp3" splits to an empty first segment and does not.
     */
    public final boolean isContentDirectoryURI(String uri) {
    	String[] uri_segments = uri.split("/");
    	if(uri_segments!=null && uri_segments.length>0){
    		if(uri_segments[0].equals(FOLDERNAME_IMAGE) || uri_segments[0].equals(FOLDERNAME_AUDIO) 
    				|| uri_segments[0].equals(FOLDERNAME_VIDEO))
    			return true;
    	}
		return false;
	}
	
    /**
     * Removes the query string but records local play when "lpt=1" appears after "?". The path
     * must then have two or three segments, such as "Music/17.mp3" or "Music/TN/17.jpg". Anything
     * else gets 400.
     */
    public final void streamingMediaContent(HttpRequest request, String realuri) {
        //split URI here
        boolean isLocalPlayTo = false;
        int pos1 = realuri.indexOf("?");
        if(pos1 != -1){
        	int pos2 = realuri.indexOf("lpt=1", pos1+1);
        	if(pos2 != -1){
        		isLocalPlayTo = true;
        	}
        	realuri = realuri.substring(0, pos1);
        }
    	String[] uri_segments = realuri.split("/");
    	if(!(uri_segments.length>1 && uri_segments.length<=3)){
			request.sendStatus(400);
			return;
    	}
    	
    	byte[] content = new byte[]{};
    	HashMap map = new HashMap();
    	String type = "";
    	String name_folder = uri_segments[0];
    	if(name_folder.equals(FOLDERNAME_IMAGE))
    		type = "Image";
    	else if(name_folder.equals(FOLDERNAME_AUDIO))
    		type = "Audio";
    	else if(name_folder.equals(FOLDERNAME_VIDEO))
    		type = "Video";
    	
    	// Unless the request is for local play, the folder's type must be shared. An unknown
    	// folder gives type "" and therefore 404.
    	if(!(isLocalPlayTo) && !(type.equals("Image") && controller.shareImage) 
        		&& !(type.equals("Audio") && controller.shareAudio)
        		&& !(type.equals("Video") && controller.shareVideo)){
        	Logger.log("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
        	request.sendStatus(404);
        	return;
        }
         
        //requesting thumbnail or streaming
         boolean isTN = false;
         if( uri_segments.length == 3 ){ // /CollectionFolder/TN/objectID.jpg
        	if(uri_segments[1].equals(FOLDERNAME_THUMB))
        		isTN = true;
        	else{
        		Logger.log("ContentDirectory", "[streamingMediaContent] wrong uri, return 400 bad request.");
 				request.sendStatus(400);
 				return;
        	}
         }
         // A full-size image directly under Pictures counts like a thumbnail for the transfer-mode
         // checks.
         boolean isRootImageFolder = false;
         if( uri_segments.length == 2 ){ //  /CollectionFolder/objectID.jpeg
        	if(uri_segments[0].equals(FOLDERNAME_IMAGE))
        		isRootImageFolder = true;
         }
         
         // split objectID and fileExtension
         String name_file = uri_segments[uri_segments.length-1];
         // The object ID is the file name before its last dot. A name without a dot leaves oid as
         // "".
         int pos = name_file.lastIndexOf(".");
         String oid = ""; // objectID
         String ext = "";
         if(pos != -1) {
        	 oid = name_file.substring(0, pos);
         }
         
         Cursor cursor = null;
         if(type.equalsIgnoreCase("Image")) {
        	 cursor = mediaProvider.queryImageById(oid, (String[])null);
         } else if(type.equalsIgnoreCase("Audio")) {
        	 cursor = mediaProvider.queryAudioById(oid, null);
         } else if(type.equalsIgnoreCase("Video")) {
        	 cursor = mediaProvider.queryVideoById(oid, null);
         } else {
        	 Logger.log(MediaQueryHelper.TAG, "[getMediaCursor] Query Type is not correct !");
         }
         // A typed query that is empty or null falls back to the files table.
         if(cursor == null || cursor.getCount() == 0) {
        	 if(cursor != null) cursor.close();
        	 cursor = mediaProvider.queryFileById(oid, null);
         }
		         
         // Only a null cursor stops here, and an empty cursor from the files table continues.
         if(cursor == null) {
        	Logger.log("ContentDirectory", "[streamingMediaContent] cannot query this item, return 404 not found.");
        	request.sendStatus(404);
        	return;
         }
         HashMap typePropertyMap = null;
         if(type.equals("Image")){
        	typePropertyMap = imagePropertyMap;
         }else if(type.equals("Audio")){
        	typePropertyMap = audioPropertyMap;
         }else if(type.equals("Video")){
        	typePropertyMap = videoPropertyMap;
         }
         HttpResponse2 response = new HttpResponse2();
         response.statusCode = 200;
         
         // support requesting the content features of a media resource
         final String CONTENT_FEATURES_TAG = "getcontentFeatures.dlna.org";
         final String CONTENT_FEATURES_ALLOWED_VALUE = "1";
         // The content-features header must be exactly "1". The value sent back is field 3 of the
         // item's protocolInfo. The folder must appear after position 0 of the request URI, as in
         // "/Video/5.mp4". Otherwise the request gets 400.
         if(request.hasHeader(CONTENT_FEATURES_TAG)) {
        	 if(!request.getHeaderValue(CONTENT_FEATURES_TAG).equals(CONTENT_FEATURES_ALLOWED_VALUE)){
        		 request.sendStatus(400);
        		 cursor.close();
        		 return;
        	 }
        	 String contentFeatures;
        	 if(request.getUri().indexOf(FOLDERNAME_IMAGE) > 0){
        		 contentFeatures = mediaProvider.getProtocolInfoField("Image", oid, 3);
        	 } else if(request.getUri().indexOf(FOLDERNAME_VIDEO) > 0){
        		 contentFeatures = mediaProvider.getProtocolInfoField("Video", oid, 3);
        		 // When the X-AV-Physical-Unit-Info header contains that token and protocolInfo
        		 // field 2 names video/mpeg, a fixed content-features string replaces the stored
        		 // one.
        		 if(request.hasHeader("X-AV-Physical-Unit-Info") && request.getHeaderValue("X-AV-Physical-Unit-Info").indexOf("BRAVIA") >= 0
        				 && mediaProvider.getProtocolInfoField("Video", oid, 2).indexOf("video/mpeg") >= 0) {
        			 contentFeatures = "DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        		 }
        	 } else if(request.getUri().indexOf(FOLDERNAME_AUDIO) > 0 ){
        		 contentFeatures = mediaProvider.getProtocolInfoField("Audio", oid, 3);
        	 } else {
        		 request.sendStatus(400);
        		 cursor.close();
        		 return;
        	 }

        	 response.setHeader(CONTENT_FEATURES_TAG, contentFeatures);
         }
         
        // support transfer mode
        final String TRANSFER_MODE_TAG = "transferMode.dlna.org";
        // The requested transfer mode is echoed. Streaming a thumbnail or root image gives 406,
        // and so does interactive mode for other media. Interactive mode together with
        // realTimeInfo gives 400.
        if(request.hasHeader(TRANSFER_MODE_TAG)){
        	response.setHeader(TRANSFER_MODE_TAG, request.getTransferMode());
        	String transferMode = request.getTransferMode();

        	if(transferMode.equalsIgnoreCase("streaming") && (isTN || isRootImageFolder) ){
        		request.sendStatus(406);
        		cursor.close();
        		return;
        	}
        	
           	if(transferMode.equalsIgnoreCase("interactive") && !(isTN || isRootImageFolder)){
          		request.sendStatus(406);
          		cursor.close();
          		return;
        	}
        	
        	if(transferMode.equalsIgnoreCase("interactive") && request.hasHeader("realTimeInfo.dlna.org")){
	        	request.sendStatus(400);
	        	cursor.close();
	        	return;
        	}
        }
        
         // Audio thumbnails come as a stream from the provider, so they go through
         // HttpStreamingTask like full files. The length is taken from available() and stays 0 if
         // that fails.
         if(isTN && type.equals("Audio")){ // Thumbnail
        	InputStream is = null;
        	is = mediaProvider.getAudioAlbumArt(oid);

            if(is == null) {
           	 Logger.log("ContentDirectory", "[streamingMediaContent] cannot get audio thumbnail, return 404 not found.");
       		 request.sendStatus(404);
       		 cursor.close();
             return;
        	}
            response.setContentType("image/jpeg");
            int length = 0;
            try {
			    length = is.available();
			} catch (IOException e) {
				// length stays 0
			}
			response.setContentLength(length);
            response.contentStream = is;
      	 
        	try {
        		Logger.log("ContentDirectory", "[streamingMediaContent] Current request: " + request.getUri() + 
            			", ip: " + request.getRemoteAddress() + ":" + request.getRemotePort());
            	// A task matching an existing client is started on its own new thread outside the
            	// pool, so it does not count against the pool limit.
            	synchronized(clientThreads) {
	        		for(int i=0; i<clientThreads.size(); i++) {
	        			HttpStreamingTask ht = (HttpStreamingTask)clientThreads.get(i);
	        			if(ht.isSameRequest(request)) {
	        				Logger.log("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
	        				setKeepAlive(request, true);
	        				ht = new HttpStreamingTask(this, request, response);
	        				clientThreads.add(ht);
	        				new Thread(ht).start();  
	        				cursor.close();
	        				return;
	        			}
	        		}        	
            	}
            	
	            // Limit the maximum count of thread pool to avoid some issues.
	            if(threadPool.getActiveCount() >= 2 ) {
	        		Logger.log("ContentDirectory", "[streamingMediaContent][Audio] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
	        		request.sendInternalError("Active count of thread pool is greater than max pool size!");
	        		cursor.close();
	        		return;
	            }

	            // A client that already closed the connection is dropped without a reply.
	            if(!request.connection.isOpen()) {
	            	cursor.close();
            		return;
	            }
        	
        		setKeepAlive(request, true);
	            HttpStreamingTask ht = new HttpStreamingTask(this, request, response);
	            synchronized(clientThreads) {
	            	clientThreads.add(ht);
	            }
	            // Throws RejectedExecutionException when both threads are busy and the one queue
	            // slot is taken, which the catch below answers with an internal error.
	            threadPool.execute(ht);
           } catch(RejectedExecutionException e) {
	           	Logger.log("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. ("+request.getUri()+")");
	           	request.sendInternalError("Thread pool and waiting queue are full.");
           }
        	 
         }
         
         else if(isTN) { // image or video thumbnail
         	// Image and video thumbnails must be requested as "<id>.jpg" and are loaded fully into
         	// memory and posted in one response. The ID must parse as a long.
         	boolean canStreamBitmap = false;
         	if(name_file.length() > 4) {
         		canStreamBitmap = name_file.endsWith(".jpg");
         	}
         	if(canStreamBitmap) {
	        	ByteArrayOutputStream bout = mediaProvider.getThumbnailByteArray(type, Long.parseLong(oid));
	        	if(bout == null) {
		        	Logger.log(MediaQueryHelper.TAG, "[loadThumbnail] bout == null");
		        	content = new byte[0];
		        } else {
		        	content = bout.toByteArray();
		        }
         	}
              
         	
       // Empty bytes, including a name not ending in .jpg, give 404.
       if(content.length == 0) {  
    	   Logger.log("ContentDirectory", "[streamingMediaContent] cannot get image thumbnail (size = 0), return 404 not found.");
           request.sendStatus(404);
           cursor.close();
           return;
    	} else{
    		response.setContentType("image/jpeg");
            response.setContent(content, true);
            response.setContentLength(content.length);
            boolean rst = request.post(response);
            if(rst != true) {
            	Logger.log("ContentDirectory", "[streamingMediaContent] Send thumbnail error!");
            }
           
    	}
        	 
        }else{// not thumbnail and not audio thumbnail
        	 // The content type comes from the mime_type column of the first row.
        	 response.setContentType(MediaQueryHelper.getCursorString(cursor, 0, 
        		 (String)typePropertyMap.get("mime_type")));
        	 
        	 boolean canStreamFile = false;
        	 
        	 // The requested extension must match the end of the stored file path. "Video/5.mp4"
        	 // streams only when the path ends in "mp4", and a mismatch ends in 404.
        	 if(!(ext = StorageHelper.getExtension(name_file)).equals("")) {
	        	 String dataPath = MediaQueryHelper.getCursorString(cursor, 0, (String)basePropertyMap.get("data"));
	        	 if(dataPath!=null && dataPath.endsWith(ext)) {
		        	 canStreamFile = true;
	        	 }
        	 }

        	 InputStream is = null;
        	// The typed media URI is tried first and the files table second.
        	if(canStreamFile) { 
        		if(type.equalsIgnoreCase("Image")) {
        			is = mediaProvider.openMediaStream(oid, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		} else if(type.equalsIgnoreCase("Audio")) {
        			is = mediaProvider.openMediaStream(oid, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        		} else if(type.equalsIgnoreCase("Video")) {
        			is = mediaProvider.openMediaStream(oid, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        		}
        		if(is == null) {
        			// fall back to the files table
        			is = mediaProvider.openMediaStream(oid, MediaQueryHelper.FILES_URI);
        		}
        	}
        	
            if(is == null) {
           	 Logger.log("ContentDirectory", "[streamingMediaContent] cannot get this item, return 404 not found.");
        		 request.sendStatus(404);
        		 cursor.close();
                 return;
        	}
            
        	// Content-Length comes from the stored size column. It must be numeric, because it is
        	// parsed as a long.
        	response.setContentLength(Long.parseLong(MediaQueryHelper.getCursorString(cursor, 0, 
         		(String)typePropertyMap.get("res@size"))));
        	response.contentStream = is;
        	 
        	 try {
        		Logger.log("ContentDirectory", "[streamingMediaContent] Current request: " + request.getUri() + 
            			", ip: " + request.getRemoteAddress() + ":" + request.getRemotePort());
            	synchronized(clientThreads) {
	        		for(int i=0; i<clientThreads.size(); i++) {
	        			HttpStreamingTask ht = (HttpStreamingTask)clientThreads.get(i);
	        			if(ht.isSameRequest(request)) {
	        				Logger.log("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
	        				setKeepAlive(request, true);
	        				ht = new HttpStreamingTask(this, request, response);
	        				clientThreads.add(ht);
	        				new Thread(ht).start();  
	        				cursor.close();
	        				return;
	        			}
	        		}        	
            	}
            	
	            // Limit the maximum count of thread pool to avoid some issues.
	            if(threadPool.getActiveCount() >= 2 ) {
	        		Logger.log("ContentDirectory", "[streamingMediaContent] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
	        		request.sendInternalError("Active count of thread pool is greater than max pool size!");
	        		cursor.close();
	        		return;
	            }

	            if(!request.connection.isOpen()) {
	            	cursor.close();
            		return;
	            }
        	
        		setKeepAlive(request, true);
	            HttpStreamingTask ht = new HttpStreamingTask(this, request, response);
	            synchronized(clientThreads) {
	            	clientThreads.add(ht);
	            }
	            threadPool.execute(ht);
	        } catch(RejectedExecutionException e) {
	           	Logger.log("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. ("+request.getUri()+")");
	           	request.sendInternalError("Thread pool and waiting queue are full.");
	        }
        }
         
         // Reached after an inline thumbnail was posted or after a streaming task was queued. Both
         // paths close the cursor here.
         cursor.close();
         return;
    }
}
