/*
 * Receives commands named by string from page JavaScript, decodes their JSON-array parameters into
 * a positional argument array and forwards each one to a UpnpMediaServerManager created with the
 * bridge. Most commands act on static members of that manager, while start, stop, restart, status
 * and the list request go through the instance. Only the getters and status queries set a return
 * string. The other commands return null, as does any call whose parameters fail to parse. release
 * unregisters the manager's wifi receiver and clears the reference.
 */
package com.torletro.dms.access;

import android.webkit.JavascriptInterface;

import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;
import com.torletro.dms.json.JsonList;
import com.torletro.dms.json.JsonParseException;
import com.torletro.dms.spark.util.Logger;

import java.util.concurrent.RejectedExecutionException;

public class NativeBridge implements Releasable {
  private JsBridge activity = null;
  private UpnpMediaServerManager dmsService = null;
  
  public NativeBridge(JsBridge activity_)
  {
    activity = activity_;
    
    // One manager is created per bridge and used for every call.
    dmsService = new UpnpMediaServerManager(activity);
  }
  
  @JavascriptInterface
  public String callNativeUPnPMethod(String methodName, String params)
  {
    String returnValue = null;
    
    try
    {
      // params must be a JSON array; a parse failure is caught below and the call returns null.
      JsonList jArray = new JsonList(params);
      Object[] args = null;
      
      // args stays null for an empty array, so each command that reads arguments needs at least as
      // many elements as it indexes.
      int argsCount = jArray.values.size();
      
      if (argsCount > 0)
      {
        args = new Object[argsCount];
      }
      
      for (int count = 0; count < argsCount; ++count)
      {
        args[count] = jArray.get(count);
      }
      
      // Commands are matched by exact, case-sensitive name; an unknown name does nothing and
      // returns null.
      if (methodName.equals("startDMS"))
      {
        String friendlyName = args[0].toString();
        String port = args[1].toString();
        
        dmsService.startDms(friendlyName, port);
      }
      else if (methodName.equals("stopDMS"))
      {
        dmsService.stopDmsAsync(Boolean.TRUE);
      }
      else if (methodName.equals("startHTTPServer"))
      {
        String portNumber = args[0].toString();
        // The Boolean casts need JSON true or false in that slot; any other type fails with
        // ClassCastException, which is not caught here.
        Boolean enableLogcat = (Boolean)args[1];
        
        dmsService.startHttpServer(portNumber, enableLogcat);
      }
      else if (methodName.equals("stopHTTPServer"))
      {
        dmsService.stopHttpServer();
      }
      else if (methodName.equals("modifyServerName"))
      {
        String name = args[0].toString();
        UpnpMediaServerManager service = dmsService;
        
        // The name changes only while the core exists; otherwise the call is ignored.
        if (UpnpMediaServerManager.dmsCore != null)
        {
          MediaServerManager.setFriendlyName(name);
          service.dmsName = name;
        }
      }
      
      else if (methodName.equals("restartDMS"))
      {
        String name = args[0].toString();
        
        dmsService.restartDms(name);
      }
      else if (methodName.equals("setShareVideo"))
      {
        Boolean share = (Boolean)args[0];

        UpnpMediaServerManager.setShareVideo(share);
      }
      else if (methodName.equals("setShareAudio"))
      {
        Boolean share = (Boolean)args[0];

        UpnpMediaServerManager.setShareAudio(share);
      }
      else if (methodName.equals("setShareImage"))
      {
        Boolean share = (Boolean)args[0];

        UpnpMediaServerManager.setShareImage(share);
      }
      else if (methodName.equals("getShareVideo"))
      {
        Boolean defaultValue = (Boolean)args[0];

        // The getters return the strings true or false.
        returnValue = String.valueOf(UpnpMediaServerManager.getShareVideo(defaultValue));
      }
      else if (methodName.equals("getShareAudio"))
      {
        Boolean defaultValue = (Boolean)args[0];

        returnValue = String.valueOf(UpnpMediaServerManager.getShareAudio(defaultValue));
      }
      else if (methodName.equals("getShareImage"))
      {
        Boolean defaultValue = (Boolean)args[0];

        returnValue = String.valueOf(UpnpMediaServerManager.getShareImage(defaultValue));
      }
      else if (methodName.equals("allowDevice"))
      {
        String macAddress = args[0].toString();

        UpnpMediaServerManager.addAllowedMac(macAddress);
      }
      else if (methodName.equals("blockDevice"))
      {
        String macAddress = args[0].toString();

        UpnpMediaServerManager.removeAllowedMac(macAddress);
      }
      else if (methodName.equals("setAutoAllow"))
      {
        Boolean isAutoAllow = (Boolean)args[0];

        UpnpMediaServerManager.setAccessControlEnabled(isAutoAllow);
      }
      else if (methodName.equals("isAutoAllowAccess"))
      {
        returnValue = String.valueOf(UpnpMediaServerManager.isAccessControlEnabled());
      }
      else if (methodName.equals("blockAll"))
      {
        UpnpMediaServerManager.clearAccessControlList();
      }
      else if (methodName.equals("getAccessControlList"))
      {
        String callback = args[0].toString();
        UpnpMediaServerManager service = dmsService;
        
        try
        {
          // The list is built on the shared thread pool and delivered later through callback; if
          // the pool rejects the task, callback is called at once with an empty list string.
          UpnpMediaServerManager.threadPool.execute(new GetAccessControlListTask(service, callback));
        }
        catch (RejectedExecutionException e)
        {
          Logger.info("UPnPMediaServer", "[getAccessControlList] getAccessControlList Exception");
          
          String[] list = {"getAccessControlList", ""};
          
          service.bridge.AddJSFunction(callback, list);
        }
      }
      else if (methodName.equals("getLocalPlayToUri"))
      {
        String uri = args[0].toString();
        String macAddress = args[1].toString();
        
        returnValue = UpnpMediaServerManager.queryDevice(uri, macAddress);
      }
      else if (methodName.equals("getLocalAlbumArtUri"))
      {
        String uri = args[0].toString();
        String macAddress = args[1].toString();
        
        returnValue = UpnpMediaServerManager.queryDeviceProperty(uri, macAddress);
      }
      else if (methodName.equals("getDMSStatus"))
      {
        // The status strings are returned as they currently stand in the manager's fields.
        returnValue = dmsService.dmsStatus;
      }
      else if (methodName.equals("getHTTPServerStatus"))
      {
        returnValue = dmsService.httpStatus;
      }
      else if (methodName.equals("allowRequest"))
      {
        Boolean callback = (Boolean)args[0];
        
        UpnpMediaServerManager.setSharingEnabled(callback);
      }
      else if (methodName.equals("uninit"))
      {
        UpnpMediaServerManager service = dmsService;
        
        // The HTTP server is stopped before the receiver is released.
        service.stopHttpServer();
        
        release();
      }
    }
    catch (JsonParseException e)
    {
      e.printStackTrace();
    }
    
    return returnValue;
  }

  /** Unregisters the network receiver, at uninit and at the host's destroy; once it is gone, does nothing. */
  @Override
  public void release()
  {
    UpnpMediaServerManager service = dmsService;
    if (service.activity != null && service.wifiReceiver != null)
    {
      service.activity.getApplicationContext().unregisterReceiver(service.wifiReceiver);
      service.wifiReceiver = null;
    }
  }
}

