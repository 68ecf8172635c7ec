/*
 * Holds the renderer's identity and playback state in static fields and keeps the device
 * description XML, DMR.xml, in app storage through the host. The constructor either builds DMR.xml
 * from the bundled template, putting in a fresh UDN and the friendly name, or reads the UDN back
 * from a saved copy; it then creates the three services. Each player-side setter stores its value
 * and pushes it to AVTransportService or RenderingControlService, so the constructor must run
 * before any setter. stopServices stops and clears the services and resets the identity fields.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.event.SubscribeRequest;
import com.torletro.dmr.spark.upnp.event.SubscribeResponse;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.IoUtil;

import java.io.File;
import java.io.InputStream;

public final class DmrEngine {
	static AVTransportService avTransportService = null;
	static ConnectionManagerService connectionManagerService = null;
	static RenderingControlService renderingControlService = null;
	
	private static com.torletro.bridge.JsBridge host = null;
	
	private static String rootUrl = "";
	private static String udn = "";
	private static String friendlyName = "";
	private static String playbackState = "NO_MEDIA_PRESENT";
	private static String playbackStatus = "OK";
	private static String playbackStatusDetail = "OK";
	private static String playMode = "NORMAL";
	private static int playSpeed = 1;
	private static int duration = 0;
	private static int position = 0;
	private static int volume = 0;
	private static boolean mute = false;
	
	public boolean dirty = false;
	
	public DmrEngine(String friendlyName, com.torletro.bridge.JsBridge jsBridge) {
		DmrEngine.friendlyName = friendlyName;
		host = jsBridge;
		
		byte[] xmlInfo;
		// A new description is built when there is no host, no saved DMR.xml, or a saved file that
		// reads as empty. Otherwise the UDN already in the saved file is reused.
		if(host == null || !com.torletro.dmr.spark.util.RandomUtil.exists(host.getActivity(), "DMR.xml")
				|| (xmlInfo = loadDescription()).length == 0) {
			udn = "uuid:" + com.torletro.dmr.spark.upnp.UuidGenerator.generate();
			byte[] dmrInfo = loadDescriptionFile("DMR.xml");
			if(dmrInfo != null && dmrInfo.length != 0) {
				StringBuilder dmrInfoStr = new StringBuilder(new String(dmrInfo));
				// This is a reference comparison. udn was just built by concatenation, so it is
				// not the "" literal and this branch runs.
				if(udn != "") {
					int startIndex = dmrInfoStr.indexOf("<UDN>");
					int endIndex;
					// startIndex is moved past "<UDN>", which is 5 characters long. The UDN is
					// written only into an empty element: for example, "<UDN></UDN>" gives
					// endIndex equal to startIndex.
					if(startIndex != -1 && (endIndex = dmrInfoStr.indexOf("</UDN>", (startIndex += 5))) != -1) {
						if(endIndex == startIndex) {
							dmrInfoStr.replace(startIndex, endIndex, udn);
						}
					}
				}
				
				// friendlyName here is the constructor parameter. Because endIndex >= startIndex
				// is the only check, it replaces any existing text in the element; 14 is the
				// length of "<friendlyName>".
				if(friendlyName != "") {
					int startIndex = dmrInfoStr.indexOf("<friendlyName>");
					int endIndex;
					if(startIndex != -1 && (endIndex = dmrInfoStr.indexOf("</friendlyName>", (startIndex += 14))) != -1) {
						if(endIndex >= startIndex) {
							dmrInfoStr.replace(startIndex, endIndex, friendlyName);
						}
					}
				}
				
				byte[] updatedDMRInfo;
				try {
					// Java always supports UTF-8, so the fallback to the platform charset only
					// satisfies the checked exception.
					updatedDMRInfo = dmrInfoStr.toString().getBytes("UTF-8");
				} catch (java.io.UnsupportedEncodingException localUE) {
					updatedDMRInfo = dmrInfoStr.toString().getBytes();
				}
				// Save the final xml file
				saveDescription(updatedDMRInfo);
			}
			
		} else {
			// Takes the UDN from the text between <UDN> and </UDN> in the saved description. For
			// example, "<UDN>uuid:abc</UDN>" gives "uuid:abc", and an empty element leaves udn
			// unchanged.
			StringBuilder xml = new StringBuilder(new String(xmlInfo));
			int startIndex = xml.indexOf("<UDN>");
			int endIndex;
			
			if(startIndex != -1) {
				startIndex += 5;
				endIndex = xml.indexOf("</UDN>", startIndex);
				if(startIndex != endIndex)
					udn = xml.substring(startIndex, endIndex);
			}
			
			// Rewrites the saved description with the given name, or with "Android DMR" when the
			// name is null or empty.
			setFriendlyName(friendlyName);
		}
		
		// The setter methods below call these services directly, so they need these fields to be
		// non-null.
		avTransportService = new AVTransportService(host, this);
		connectionManagerService = new ConnectionManagerService(host, this);
		renderingControlService = new RenderingControlService(host, this);
	}
	
	/**
	 * Clears host first. After that, loadDescription returns an empty array and saveDescription
	 * does nothing until a new engine is built.
	 */
	public static void stopServices() {
		rootUrl = "";
		host = null;
		
		if(avTransportService != null) {
			avTransportService.stop();
			avTransportService = null;
		}
		
		if(connectionManagerService != null) {
			connectionManagerService.stop();
			connectionManagerService = null;
		}
		
		if(renderingControlService != null) {
			renderingControlService.stop();
			renderingControlService = null;
		}
		
		udn = "";
		friendlyName = "";
	}
	
	/**
	 * Builds "address:port/" with no scheme, using port 80 when the port is empty; for example,
	 * ("myhost", "") gives "myhost:80/". The comparisons with "" are by reference, so only the ""
	 * literal counts as empty, and an empty address leaves rootUrl as "".
	 */
	public static void setRootUrl(String hostAddress, String hostPort) {
		rootUrl = "";
		if(hostAddress != "") {
			rootUrl = rootUrl.concat(hostAddress);
			
			// 有指定port話
			if(hostPort != "")
				rootUrl = rootUrl.concat(":").concat(hostPort);
			else
				rootUrl += ":" + "80";
			
			rootUrl += "/";
			DmrLogger.info("DMREngine", "["+ "setRootURL"+"] DMR Location: http://" + rootUrl);
		}
	}
	
	public static void setFriendlyName(String newName) {
		// Set DMR friendly name
		if(newName == null||newName.length() == 0) {
			newName = "Android DMR";
		}
		
		DmrEngine.friendlyName = newName;
		
		// Update the desc xml
		byte[] dmrInfo = DmrEngine.loadDescription();
		StringBuilder dmrInfoStr = new StringBuilder(new String(dmrInfo));
		{
			int startIndex = dmrInfoStr.indexOf("<friendlyName>");
			int endIndex;
			// Replaces whatever text the element holds. If either tag is missing, the description
			// is saved unchanged.
			if(startIndex != -1 && (endIndex = dmrInfoStr.indexOf("</friendlyName>", (startIndex += 14))) != -1) {
				dmrInfoStr.replace(startIndex, endIndex, newName);
			}
		}
		
		byte[] updatedDMRInfo = null;
		try {
			updatedDMRInfo = dmrInfoStr.toString().getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException localUE) {
			updatedDMRInfo = dmrInfoStr.toString().getBytes();
		}
		
		DmrEngine.saveDescription(updatedDMRInfo);
	}
	
	/**
	 * Does nothing when desc is null or no host is set.
	 */
	private static void saveDescription(byte[] desc) {
		if(desc != null && host != null) {
			com.torletro.dmr.spark.util.RandomUtil.writeFile(host.getActivity(), "DMR.xml", desc);
		}
	}
	
	public static String getUdn() {
		return udn;
	}
	
	public static boolean isRootPath(String path) {
		return path.equals("/");
	}
	
	/**
	 * Returns an empty array when no host is set; otherwise returns the whole saved DMR.xml.
	 */
	public static byte[] loadDescription() {
		return host == null ? new byte[0] : IoUtil.readStream(com.torletro.dmr.spark.util.RandomUtil.openFile(host.getActivity(), "DMR.xml"));
	}
	
	public static byte[] loadDescriptionFile(String filePathIn) {
		// Read from the app assets when available, otherwise from the file system
		InputStream is = null;
		String filePath = "description/";
		// Drops one leading slash and resolves the name under "description/". For example,
		// "/DMR.xml" becomes "description/DMR.xml".
		filePath += (filePathIn.startsWith("/"))?(filePathIn.substring(1, filePathIn.length())):filePathIn;
		
		if(com.torletro.dmr.spark.util.RandomUtil.isAndroid())
		{
			// On Android, a missing host or a missing asset both give an empty array rather than
			// null.
			if(host == null || (is = com.torletro.dmr.spark.util.RandomUtil.openAsset(host.getActivity(), filePath)) == null) {
				return new byte[0];
			}
			
			return IoUtil.readStream(is);
		} else {
			File fe = new File(filePath);
			if(fe.exists()) {
				return IoUtil.readFile(filePath);
			} else {
				return new byte[0];
			}
		}
	}
	
	/**
	 * Answers a subscription request with HTTP 412 Precondition Failed and an empty body.
	 */
	static void setPreconditionFailed(SubscribeRequest request) {
		SubscribeResponse response = new SubscribeResponse();
		response.statusCode = 412;
		response.setContentLength(0L);
		request.setResponse(response);
	}
	
	// ==== DMR Callback Methods -- Start =========
	public static void setPlaybackState(String playbackState) {
		DmrEngine.playbackState = playbackState;
		avTransportService.updatePlaytState(playbackState);
	}
	
	public static void setPlaybackStatus(String playbackStatus) {
		DmrEngine.playbackStatus = playbackStatus;
		avTransportService.updatePlaytStatus(playbackStatus);
	}
	
	/**
	 * Maps the detail name, ignoring case, to the numeric code string sent to AVTransportService.
	 * Access_Denied and File_Not_Found both give "950", and any unknown name gives "1".
	 */
	public static void setPlaybackStatusDetail(String playbackStatusDetail) {
		DmrEngine.playbackStatusDetail = playbackStatusDetail;
		if (playbackStatusDetail.equalsIgnoreCase("OK"))
			avTransportService.updatePlayStatusDetail("0");
		else if (playbackStatusDetail.equalsIgnoreCase("Decode_Error"))
			avTransportService.updatePlayStatusDetail("948");
		else if (playbackStatusDetail.equalsIgnoreCase("Unsupported_File_Format"))
			avTransportService.updatePlayStatusDetail("951");
		else if (playbackStatusDetail.equalsIgnoreCase("Connection_Timeout"))
			avTransportService.updatePlayStatusDetail("949");
		else if (playbackStatusDetail.equalsIgnoreCase("Access_Denied"))
			avTransportService.updatePlayStatusDetail("950");
		else if (playbackStatusDetail.equalsIgnoreCase("File_Not_Found"))
			avTransportService.updatePlayStatusDetail("950");
		else if (playbackStatusDetail.equalsIgnoreCase("Wifi_Disabled"))
			avTransportService.updatePlayStatusDetail("946");
		else if (playbackStatusDetail.equalsIgnoreCase("DMS_Disconnected"))
			avTransportService.updatePlayStatusDetail("918");
		else 
			avTransportService.updatePlayStatusDetail("1");
	}
	
	public static void setPlayMode(String playMode) {
		DmrEngine.playMode = playMode;
		avTransportService.updatePlayMode(playMode);
	}

	public static void setPlaySpeed(int playSpeed) {
		DmrEngine.playSpeed = playSpeed;
		avTransportService.updatePlaySpeed(playSpeed);
	}
	
	public static void setDuration(int duration) {
		DmrEngine.duration = duration;
		// The raw int is stored as is, and AVTransportService receives the text produced by
		// RandomUtil.formatTime.
		String str = com.torletro.dmr.spark.util.RandomUtil.formatTime(duration);
		avTransportService.updateDuration(str);
	}

	public static void setPosition(int position) {
		DmrEngine.position = position;
		String str = com.torletro.dmr.spark.util.RandomUtil.formatTime(position);
		avTransportService.updatePosition(str);
	}

	public static void setVolume(int volume) {
		DmrEngine.volume = volume;
		// RenderingControlService raises a change only when the new volume differs from its
		// current value.
		renderingControlService.updateVolume(volume);
	}
	
	public static void setMute(boolean mute) {
		DmrEngine.mute = mute;
		renderingControlService.updateMute(mute);
	}
	
	public static String getPlaybackState() {
		return DmrEngine.playbackState;
	}
	
	public static String getPlaybackStatus() {
		return playbackStatus;
	}
	
	public static String getPlaybackStatusDetail() {
		return playbackStatusDetail;
	}
	
	public static String getPlayMode() {
		return playMode;
	}
	
	public static int getPlaySpeed() {
		return DmrEngine.playSpeed;
	}
	
	public static int getDuration() {
		return DmrEngine.duration;
	}

	public static int getPosition() {
		return DmrEngine.position;
	}
	
	public static int getVolume() {
		return DmrEngine.volume;
	}
	
	public static boolean isMute() {
		return DmrEngine.mute;
	}
	
	/**
	 * True only when a duration is known (greater than zero) and the position lies in 0..duration
	 * inclusive. For example, with duration 300, position 300 is valid and 301 is not; while
	 * duration is 0, every position is invalid.
	 */
	public static boolean isValidPosition(int position) {
		if ( (DmrEngine.duration > 0) && 
			 (position >= 0) && 
			 (position <= DmrEngine.duration) )
			return true;
		
		return false;
	}
}
