/*
 * Runs the buffered request once the UI has allowed or denied it, on its own thread so the caller
 * of invokeAllowReq is not blocked by the reply. A denial sends fault 501 with "<action> Deny". An
 * approval passes the request's arguments to the UI and then sends either a fault or a normal
 * response. In both cases keep-alive is switched off, the UI receives an AllowRequest status, and
 * parent.currentRequest is reset to null, which lets executeAction accept transport actions again.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.control.ActionResponse;

final class RunRequestThread extends Thread
{
	final AVTransportService parent;
	
	private boolean allowed = false;		//allow remote device's request
	
	private RendererService listener = null;

	public RunRequestThread(AVTransportService service, boolean allow, RendererService listener)
	{
		// Reads the parent's currentRequest, so it must be set before construction. For example, a
		// buffered Play names the thread "RunReqThred//Play".
		super("RunReqThred//".concat(service.currentRequest.getActionName()));
		this.parent = service;
		this.allowed = allow;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		if(allowed == false)
		{
			AVTransportService.sendFault(parent.currentRequest, 501, parent.currentRequest.getActionName() + " Deny");			
			AVTransportService.setKeepAlive(parent.currentRequest, false);
			
			// notify the UI that the request was denied
			ArgumentList statusArgs = new ArgumentList();
			statusArgs.setArgument("Status", "Success: return deny");
			parent.callbackToUI("AllowRequest", statusArgs);
			
			// reset buffered request
			parent.currentRequest = null;			
		}
		else
		{		
			// run the buffered action
			String actionName = parent.currentRequest.getActionName();
			String srvType = parent.currentRequest.getServiceType();
			ArgumentList arguments = parent.currentRequest.getArguments();				
			ActionResult result = new ActionResult();

			// Expects two arguments, as Play does; any other count gives 402.
			if(arguments.size() != 2)
			{
				result.statusCode = 402;
				
			}
			else if(!parent.callbackToUIWithInfo(actionName, arguments, true))
			{
				result.statusCode = 501;
			}
									
			// answer the remote device
			ActionRequest request = parent.currentRequest;
						
			ArgumentList statusArgs = new ArgumentList();
			if(result.statusCode != 200)
			{
				// statusMessage stays empty for 402 and 501, so the UI sees e.g. "Success: 501
				// ()".
				AVTransportService.sendFault(request, result.statusCode, result.statusMessage);
				statusArgs.setArgument("Status", "Success: " + result.statusCode + " (" + result.statusMessage +")");
			}
			else
			{
				ActionResponse resp = new ActionResponse();
				resp.buildResponse(actionName, srvType, result.outputArgs);
				request.sendResponse(resp);
				
				statusArgs.setArgument("Status", "Success: 200 OK");
			}
									
			AVTransportService.setKeepAlive(parent.currentRequest, false);
			
			// notify the UI of the outcome
			parent.callbackToUI("AllowRequest", statusArgs);
			
			//reset buffered request
			parent.currentRequest = null;
		}
	}
}
