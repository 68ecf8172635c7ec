/*
 * Keeps the media server's process-wide state in static fields: the device description file
 * DMS.xml, its UDN and friendly name, the root URL, both services, the settings store and the
 * access controller. Construction prepares the description first. If a stored copy exists, it
 * reads the UDN from it and rewrites the friendly name. Otherwise it generates a uuid UDN, fills
 * the bundled template's empty UDN and friendlyName elements and stores the result. It then
 * creates the content-directory and connection-manager services and loads the share flags. Static
 * helpers expose the URL, UDN, description bytes and access checks to the services, and stop
 * clears that state.
 */
package com.torletro.dms.access;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.spark.upnp.UpnpUtil;
import com.torletro.dms.spark.gena.SubscribeRequest;
import com.torletro.dms.spark.gena.SubscribeResponse;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.SettingsStore;
import com.torletro.dms.spark.util.StorageHelper;
import com.torletro.dms.spark.util.StreamUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The DMS core
 */
public final class MediaServerManager
{
  // Variables.
  
  static private JsBridge context = null;
  /**
   * Holds host:port/ with no scheme; it is empty until setRootUrl builds it and again after stop.
   */
  static private String serverUrl = "";
  
  /**
   * Holds the uuid: prefixed device identifier, either read from the stored description or freshly
   * generated.
   */
  static private String udn = "";
  static private String friendlyName = "";
  
  /**
   * These are static, so each new manager replaces those of the previous one, and the static
   * helpers reach them without an instance.
   */
  static ContentDirectoryService contentDirectory;
  static ConnectionManagerService connectionManager;
  static SettingsStore settings;
  static private AccessController accessControl = null;
  
  /**
   * These defaults apply only until the constructor loads the stored flags.
   */
  public boolean shareVideo = true;
  public boolean shareAudio = true;
  public boolean shareImage = true;

  //------------------------------------------------------------------------------------------------------------------
  
  public MediaServerManager(String name_, JsBridge context_, AccessController ac)
  {
    friendlyName = name_;
    context = context_;
    
    byte[] desc = null;
    
    // The stored DMS.xml is reused only when a context exists and the file is present; otherwise
    // the bundled template is customized in the outer else branch.
    if (context != null && StorageHelper.fileExists(context.getActivity(), "DMS.xml"))
    {
      desc = readDescription();
      
      // An empty stored file falls through to the template path below, as if no file existed.
      if (desc.length > 0)
      {
        // Customize the name and UDN.
        String line = new String(desc);
        StringBuilder xmlData = new StringBuilder(line);
      
        int tagIndex = -1;
        int beginIndex = -1;
        int endIndex = -1;
        
        // Reads the text between the UDN tags so the device keeps its identity across restarts; an
        // empty element, where begin equals end, leaves udn unchanged.
        tagIndex = xmlData.indexOf("<UDN>");
      
        if (tagIndex != -1)
        {
          tagIndex += 5;
          beginIndex = tagIndex;
          tagIndex = xmlData.indexOf("</UDN>", beginIndex);
        
          endIndex = tagIndex;
          
          if (beginIndex != endIndex)
          {
            udn = xmlData.substring(beginIndex, endIndex);
          }
        }
      
        // Rewrites the friendlyName element of the stored file with the new name and saves the
        // file again.
        setFriendlyName(friendlyName);
      }
      else
      {
        // A new random UDN is generated only on the template paths and written into the template,
        // so the next start finds it in the stored file.
        udn = "uuid:" + UpnpUtil.createUuid();

        desc = MediaServerManager.readDescriptionResource("DMS.xml");

        // Customize the name and UDN.
        if (desc != null && desc.length != 0) {

          String line = new String(desc);
          StringBuilder xmlData = new StringBuilder(line);

          int tagIndex = -1;
          int beginIndex = -1;
          int endIndex = -1;

          // Customize the UDN.
          if (udn != "") {
            tagIndex = -1;
            beginIndex = -1;
            endIndex = -1;

            tagIndex = xmlData.indexOf("<UDN>");

            if (tagIndex != -1) {
              tagIndex += 5;
              beginIndex = tagIndex;
              tagIndex = xmlData.indexOf("</UDN>", beginIndex);

              if (tagIndex != -1) {
                endIndex = tagIndex;

                // The UDN is inserted only into an empty element: for <UDN></UDN> beginIndex and
                // endIndex are equal, so a template that already carries a UDN keeps it.
                if (beginIndex == endIndex) {
                  xmlData.replace(beginIndex, endIndex, udn);
                }
              }
            }
          }

          // Customize the name.
          if (friendlyName != null && friendlyName != "") {
            tagIndex = -1;
            beginIndex = -1;
            endIndex = -1;

            tagIndex = xmlData.indexOf("<friendlyName>");

            if (tagIndex != -1) {
              tagIndex += 14;
              beginIndex = tagIndex;
              tagIndex = xmlData.indexOf("</friendlyName>", beginIndex);

              if (tagIndex != -1) {
                endIndex = tagIndex;

                // Unlike the UDN, the friendlyName contents are replaced whatever they hold; for
                // <friendlyName>Old</friendlyName> the range covers Old, and <= also accepts an
                // empty element.
                if (beginIndex <= endIndex) {
                  xmlData.replace(beginIndex, endIndex, friendlyName);
                }
              }
            }
          }

          byte[] tmp = null;

          try {
            // Encodes as UTF-8 and falls back to the platform default charset if that encoding is
            // reported missing.
            tmp = xmlData.toString().getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            tmp = xmlData.toString().getBytes();
          }

          desc = tmp;

          // Storing the result lets later starts take the stored-file branch and reuse this UDN.
          saveDescription(desc);
        }
      }
    }
    else
    {
      // These are the same template steps as above; when context is null, saveDescription writes
      // nothing, so no description is kept for the next start.
      udn = "uuid:" + UpnpUtil.createUuid();
      
      desc = MediaServerManager.readDescriptionResource("DMS.xml");
      
      // Customize the name and UDN.
      if (desc != null && desc.length != 0)
      {
        
        String line = new String(desc);
        StringBuilder xmlData = new StringBuilder(line);
        
        int tagIndex = -1;
        int beginIndex = -1;
        int endIndex = -1;
        
        // Customize the UDN.
        if (udn != "")
        {
          tagIndex = -1;
          beginIndex = -1;
          endIndex = -1;
          
          tagIndex = xmlData.indexOf("<UDN>");
          
          if (tagIndex != -1)
          {
            tagIndex += 5;
            beginIndex = tagIndex;
            tagIndex = xmlData.indexOf("</UDN>", beginIndex);
            
            if (tagIndex != -1)
            {
              endIndex = tagIndex;
              
              if (beginIndex == endIndex)
              {
                xmlData.replace(beginIndex, endIndex, udn);
              }
            }
          }
        }
        
        // Customize the name.
        if (friendlyName != null && friendlyName != "")
        {
          tagIndex = -1;
          beginIndex = -1;
          endIndex = -1;
          
          tagIndex = xmlData.indexOf("<friendlyName>");
          
          if (tagIndex != -1)
          {
            tagIndex += 14;
            beginIndex = tagIndex;
            tagIndex = xmlData.indexOf("</friendlyName>", beginIndex);
            
            if (tagIndex != -1)
            {
              endIndex = tagIndex;
              
              if (beginIndex <= endIndex)
              {
                xmlData.replace(beginIndex, endIndex, friendlyName);
              }
            }
          }
        }
        
        byte[] tmp = null;
        
        try
        {
          tmp = xmlData.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          tmp = xmlData.toString().getBytes();
        }
        
        desc = tmp;
        
        saveDescription(desc);
      }
    }
    
    // Create services.
    contentDirectory = new ContentDirectoryService(context, this);
    connectionManager = new ConnectionManagerService(context, this);
    
    // context must be non-null here because the settings store is opened on its activity; stored
    // share flags override the defaults above.
    settings = new SettingsStore(context.getActivity(), "DMS-Setting");
    
    shareVideo = settings.getBoolean("ShareVideo", shareVideo);
    shareAudio = settings.getBoolean("ShareAudio", shareAudio);
    shareImage = settings.getBoolean("ShareImage", shareImage);
    
    // The access controller is assigned last, so resolveUri and isAllowed see no controller until
    // construction ends.
    accessControl = ac;
  }
  
  /**
   * Resets the URL, context, UDN and name and stops both services; the settings, access controller
   * and share flags are left as they are.
   */
  public static void stop()
  {
    serverUrl = "";
    context = null;
    udn = "";
    friendlyName = "";

    if (contentDirectory != null)
    {
      contentDirectory.stop();
      contentDirectory = null;
    }

    if (connectionManager != null)
    {
      connectionManager.stop();
      connectionManager = null;
    }
  }
  
  /**
   * The share settings; each change is stored at once under the key the constructor reads.
   */
  public void setShareVideo(boolean share)
  {
    shareVideo = share;
    settings.putBoolean("ShareVideo", share);
    settings.save();
  }

  public void setShareAudio(boolean share)
  {
    shareAudio = share;
    settings.putBoolean("ShareAudio", share);
    settings.save();
  }

  public void setShareImage(boolean share)
  {
    shareImage = share;
    settings.putBoolean("ShareImage", share);
    settings.save();
  }

  /**
   * The getters read the stored value rather than the field and return defaultValue when the key
   * has never been saved.
   */
  public boolean getShareVideo(boolean defaultValue)
  {
    return settings.getBoolean("ShareVideo", defaultValue);
  }

  public boolean getShareAudio(boolean defaultValue)
  {
    return settings.getBoolean("ShareAudio", defaultValue);
  }

  public boolean getShareImage(boolean defaultValue)
  {
    return settings.getBoolean("ShareImage", defaultValue);
  }

  //------------------------------------------------------------------------------------------------------------------
  
  public static void setRootUrl(String ip, String port)
  {
    serverUrl = "";

    if (ip != "")
    {
      serverUrl = serverUrl.concat(ip);
  
      if (port != "")
      {
        serverUrl = serverUrl.concat(":").concat(port);
      }
      else
      {
        serverUrl = serverUrl.concat(":").concat("80");
      }
      
      serverUrl = serverUrl.concat("/");
      
      Logger.info("DMSEngine", "[setRootURL] DMS Location: http://" + serverUrl);
    }
  }
  
  public static String getRootUrl()
  {
    return serverUrl;
  }
  
  /**
   * A null or empty name becomes the default name, the friendlyName element is replaced whatever
   * it held, and the description is saved. Without a context, readDescription yields no bytes, no
   * tag is found and saveDescription writes nothing, so only the static name changes.
   */
  public static void setFriendlyName(String name)
  {
    if (name == null || name.length() == 0)
    {
      name = "Android MediaServer";
    }
    
    friendlyName = name;
    
    byte[] desc = readDescription();
    
    String line = new String(desc);
    StringBuilder xmlData = new StringBuilder(line);
        
    int tagIndex = -1;
    int beginIndex = -1;
    int endIndex = -1;
    
    tagIndex = xmlData.indexOf("<friendlyName>");
    
    if (tagIndex != -1)
    {
      tagIndex += 14;
      beginIndex = tagIndex;
      tagIndex = xmlData.indexOf("</friendlyName>", beginIndex);
      
      if (tagIndex != -1)
      {
        endIndex = tagIndex;
        
        xmlData.replace(beginIndex, endIndex, name);
      }
    }

    byte[] tmp = null;
    
    try
    {
      tmp = xmlData.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      tmp = xmlData.toString().getBytes();
    }
    
    desc = tmp;
    
    saveDescription(desc);
  }
  
  /**
   * Does nothing when either the bytes or the context is missing.
   */
  private static void saveDescription(byte[] desc)
  {
    if (desc != null && context != null)
    {
      StorageHelper.writeFile(context.getActivity(), "DMS.xml", desc);
    }
  }
  
  /**
   * Get the UDN.
   */
  public static String getUdn()
  {
    return udn;
  }
  
  /**
   * Returns an empty array when there is no context; otherwise it reads the stored DMS.xml.
   */
  public static byte[] readDescription()
  {
    if (context == null)
    {
      return new byte [0];
    }
    
    return StreamUtil.readStream(StorageHelper.openFile(context.getActivity(), "DMS.xml"));
  }
  
  /**
   * Maps path to description/path after dropping one leading slash, so /DMS.xml and DMS.xml both
   * give description/DMS.xml. In asset mode it reads the packaged asset through the context;
   * otherwise it reads a file at that relative path. It returns an empty array when nothing is
   * found or there is no context.
   */
  public static byte[] readDescriptionResource(String path)
  {
    // Read the server description.
    
    byte[] desc = new byte[0];
    
    String fullPath = "description/".concat(path.startsWith("/") ? path.substring(1, path.length()) : path);
    
    if (StorageHelper.isAssetMode())
    {
      if (context != null)
      {
        InputStream is = StorageHelper.openAsset(context.getActivity(), fullPath);
        
        if (is != null)
        {
          desc = StreamUtil.readStream(is);
        }
      }
    }
    else
    {
      File file = new File(fullPath);
      
      if (file.exists())
      {
        desc = StreamUtil.readFile(fullPath);
      }
    }
    
    return desc;
  }
  
  /**
   * Forwards to the content directory and does nothing after stop has cleared it.
   */
  public static void requestAccess(boolean callback)
  {
    if (contentDirectory != null)
      contentDirectory.invokeAccessReq(callback);
    
    return;
  }
  
  
  /**
   * Yields an empty string when no access controller was given.
   */
  protected static String resolveUri(String uri)
  {
    return accessControl == null ? "" : accessControl.getMacAddress(uri);
  }
  
  /**
   * Whether the name has an unexpired entry; an expired entry is removed.
   */
  protected static boolean isAllowed(String ip)
  {
    boolean result = false;
    
    // The result is false when there is no controller or the ip is null or empty.
    if (accessControl != null)
    {
      AccessController controller = accessControl;
      
      if (ip != null && ip.length() != 0)
      {
        AccessList list = controller.accessList;
        AccessEntry entry = null;
        
        // Only the first entry whose name matches, ignoring case, is checked.
        for (int count = 0; count < list.size(); ++count)
        {
          AccessEntry candidate = list.get(count);
          
          if (candidate.name.toLowerCase().equals(ip.toLowerCase()))
          {
            entry = candidate;
            break;
          }
        }
        
        if (entry != null)
        {
          // An entry that expires exactly now still counts as allowed, because only an expiry
          // strictly before the current time removes it.
          if (entry.expiry < System.currentTimeMillis())
          {
            controller.accessList.remove(entry);
            
            return result;
          }
          
          result = true;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Ignored when no access controller was given.
   */
  protected static void allowAccess(String ip)
  {
    if (accessControl != null)
      accessControl.allow(ip);
    
    return;
  }

  //------------------------------------------------------------------------------------------------------------------
  
  static void sendPreconditionFailed(SubscribeRequest request)
  {
    // Answers a subscription with status 412 and a zero timeout.
    SubscribeResponse response = new SubscribeResponse();
    
    response.statusCode = 412;
    response.setTimeout(0);
    
    request.post(response);
  }
  
  /**
   * Get LocalPlayToUri
   */
  public static String getLocalPlayToUri(String uri, String macAddress) {
	  
      // Both URI lookups delegate to the content directory and return an empty string once stop
      // has cleared it.
      return contentDirectory != null ? contentDirectory.getLocalPlayToUri(uri, macAddress) : "";
  }
  
  /**
   * Get LocalAlbumArtUri
   */
  public static String getLocalAlbumArtUri(String uri, String macAddress) {
      return contentDirectory != null ? contentDirectory.getLocalAlbumArtUri(uri, macAddress) : "";
  }

}
