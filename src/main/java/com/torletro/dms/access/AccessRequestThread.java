/*
 * Runs on its own thread once the user has allowed or denied the Browse request that
 * ContentDirectoryService parked in owner.accessRequest. A denial, or a missing MAC, sends an
 * error to the client. An approval marks the MAC as allowed and looks up the service method named
 * by the action through reflection, then calls it with the request's arguments. The method's
 * result is posted as a SOAP answer or sent as an error. Every return path turns off keep-alive on
 * the held socket, reports a status to JS through the "AllowRequest" callback, and clears
 * owner.accessRequest.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.upnp.ActionArguments;
import com.torletro.dms.spark.upnp.control.ActionAnswer;
import com.torletro.dms.spark.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AccessRequestThread extends Thread {
	
	private boolean allow = false;
	private UPnPService service = null;
	final ContentDirectoryService owner;
	
	/**
	 * ContentDirectoryService passes itself as both owner and service. The owner supplies the held
	 * request, and the service is the object whose public methods are looked up by action name.
	 */
	public AccessRequestThread(ContentDirectoryService owner, boolean allow, UPnPService service) {
		super("RunReqThred//" + "#Browse");
		this.owner = owner;
		this.allow = allow;
		this.service = service;
	}
	
	@Override
	public final void run() {
		// Case 1: deny
		if(!allow) {
    		ContentDirectoryService.sendError(owner.accessRequest, 501, "Access Denied"); 
    		ContentDirectoryService.setKeepAlive(owner.accessRequest, false);
        	ActionArguments output = new ActionArguments();
        	String status = "Success: return deny";
        	output.setArgument("Status", status);
            UPnPService.notifyJsCallback("AllowRequest", output);
            // Clearing the held request lets executeAction park the next unapproved Browse. While
            // it stays set, every new one is refused with 501.
            owner.accessRequest = null;
            return;
        }
		
		// Case 2: Allow
		String mac = owner.accessRequest.macAddress;
		if (mac.length() == 0) {
			ContentDirectoryService.sendError(owner.accessRequest, 501, "Cannot retreive MacAddress to ask access permission.");
			ContentDirectoryService.setKeepAlive(owner.accessRequest, false);
        	ActionArguments output = new ActionArguments();
        	String status = "Fail";
        	output.setArgument("Status", status);
        	UPnPService.notifyJsCallback("AllowRequest", output);
        	owner.accessRequest = null;
        	return;
		}
		
		// Recording the MAC lets later Browse calls from this client pass isAllowed in
		// executeAction and run without asking again, provided storage is available.
		MediaServerManager.allowAccess(mac);
		
		// Invoke requested action
		String action = owner.accessRequest.getActionName();
		String namespace = owner.accessRequest.getServiceType();
		ActionArguments input = owner.accessRequest.getArguments();
		
        AccessSettings out = null;
        Method accessMethod = null;
        try {
        	// getMethod finds a public method named exactly like the action, with a single
        	// parameter of input's runtime class. For example, "Browse" resolves to
        	// Browse(ActionArguments). A failed lookup leaves accessMethod null.
        	accessMethod = service.getClass().getMethod(action, input.getClass());
        } catch(SecurityException e) {
            Logger.log("ContentDirectory", "[invokeAccessReq][RunReqThread] Security exception: " + action);
        	ContentDirectoryService.friendlyName(owner.accessRequest);
		} catch(NoSuchMethodException e){
			Logger.log("ContentDirectory", "[invokeAccessReq][RunReqThread] No action: " + action);
        	ContentDirectoryService.friendlyName(owner.accessRequest);
		}
        
		if(accessMethod != null) {
            try {
            	// Any failure during invocation leaves out null, so control falls through to the
            	// generic 501 reply at the end.
            	out = (AccessSettings)accessMethod.invoke(service, input);
            } catch(IllegalArgumentException e) {
	            Logger.log("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalArgumentException: " + action);
            } catch(IllegalAccessException e){
	            Logger.log("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalAccessException: " + action);
            } catch(InvocationTargetException e){
	            Logger.log("ContentDirectory", "[invokeAccessReq][RunReqThread] InvocationTargetException: " + action);
            }
		}
		
		if(out != null) {
	    	// send http action response
		    ActionArguments output = new ActionArguments();
		    String status;

			// The callee signals success with limit 200, and any other value is sent as the HTTP
			// error code together with label. For example, Browse returning 701 becomes
			// sendError(701, label) and the status "Success: 701 (label)".
			if(out.limit != 200) {
				ContentDirectoryService.sendError(owner.accessRequest, out.limit, out.label);
		    	status = "Success: " + out.limit + " (" + out.label + ")";
			} else {
				ActionAnswer answer = new ActionAnswer();
				// out.store carries the action's output arguments into the SOAP answer.
				answer.setResponse(action, namespace, out.store);
		    	owner.accessRequest.post(answer);
		    	status = "Success: 200 OK";
			}
			ContentDirectoryService.setKeepAlive(owner.accessRequest, false);
	    	output.setArgument("Status", status);
	    	UPnPService.notifyJsCallback("AllowRequest", output);
			owner.accessRequest = null;
			return;
		}
		
    	// the action could not be invoked
		ContentDirectoryService.sendError(owner.accessRequest, 501, "");
		ContentDirectoryService.setKeepAlive(owner.accessRequest, false);
		ActionArguments output = new ActionArguments();
		String status = "Fail";
		output.setArgument("Status", status);
        UPnPService.notifyJsCallback("AllowRequest", output);
        owner.accessRequest = null;
		return;
	}
}
