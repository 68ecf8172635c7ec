/*
 * Implements the UPnP AVTransport control service of a media renderer. Each action method checks
 * its argument count and the current transport state, then either answers from static state
 * variables or forwards the request to the UI through callbackToUI, reporting a status code in an
 * ActionResult. Update methods called from the player side change those variables and queue them
 * with addPendingChange before notifyPropertyChange. A Play arriving through executeAction is not
 * run at once: it is buffered in currentRequest, the UI is asked to allow it, and invokeAllowReq
 * later hands it to a RunRequestThread that replies and clears the buffer. While a request is
 * buffered, other transport actions are refused with 501.
 */
package com.torletro.dmr.renderer;

import com.torletro.bridge.JsBridge;
import com.torletro.dmr.spark.http.HttpMessage;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.control.ActionRequest;

import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;

public final class AVTransportService extends RendererService 
{
	public final static String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";
	public final static String SCPDURL = "MediaRenderer_AVTransport/scpd.xml";
	public final static String controlURL = "MediaRenderer_AVTransport/control";
	public final static String eventSubURL = "MediaRenderer_AVTransport/event";
	
	
	/**
	 * State variables are static, so every instance of this service reads and writes the same
	 * values. This one holds the comma-separated list that isActionAllowed searches. It starts
	 * empty, so no transport action is allowed until a URI is set or the state changes.
	 */
	private static StateVariable transportActions = new StateVariable("CurrentTransportActions", "Actions", "");
	
	private static StateVariable possiblePlaybackMedia = new StateVariable("PossiblePlaybackStorageMedia", "PlayMedia", "NONE, NETWORK");
	private static StateVariable possibleRecordMedia = new StateVariable("PossibleRecordStorageMedia", "RecMedia", "NONE, NETWORK");
	private static StateVariable possibleRecordQualityModes = new StateVariable("PossibleRecordQualityModes", "RecQualityModes", "NOT_IMPLEMENTED");
	
	private static StateVariable numberOfTracks = new StateVariable("NumberOfTracks", "NrTracks", "0");
	private static StateVariable mediaDuration = new StateVariable("CurrentMediaDuration", "MediaDuration", "00:00:00");
	
	private static StateVariable avTransportUri = new StateVariable("AVTransportURI", "CurrentURI", "");
	private static StateVariable avTransportUriMetaData = new StateVariable("AVTransportURIMetaData", "CurrentURIMetaData", "");
	private static StateVariable nextAvTransportUri = new StateVariable("NextAVTransportURI", "NextURI", "NOT_IMPLEMENTED");
	private static StateVariable nextAvTransportUriMetaData = new StateVariable("NextAVTransportURIMetaData", "NextURIMetaData", "NOT_IMPLEMENTED");
	
	private static StateVariable playbackStorageMedium = new StateVariable("PlaybackStorageMedium", "PlayMedium", "NONE");
	private static StateVariable recordStorageMedium = new StateVariable("RecordStorageMedium", "RecordMedium", "NONE");
	private static StateVariable recordMediumWriteStatus = new StateVariable("RecordMediumWriteStatus", "WriteStatus", "UNKNOWN");
	
	private static StateVariable currentTrack = new StateVariable("CurrentTrack", "Track", "0");
	private static StateVariable currentTrackDuration = new StateVariable("CurrentTrackDuration", "TrackDuration", "00:00:00");
	private static StateVariable currentTrackMetaData = new StateVariable("CurrentTrackMetaData", "TrackMetaData", "");
	private static StateVariable currentTrackUri = new StateVariable("CurrentTrackURI", "TrackURI", "");
	
	private static StateVariable relativeTimePosition = new StateVariable("RelativeTimePosition", "RelTime", "00:00:00");
	private static StateVariable absoluteTimePosition = new StateVariable("AbsoluteTimePosition", "AbsTime", "NOT_IMPLEMENTED");	
	/**
	 * Both counter positions start at 2147483647, the largest int value.
	 */
	private static StateVariable relativeCounterPosition = new StateVariable("RelativeCounterPosition", "RelCount", "2147483647");
	private static StateVariable absoluteCounterPosition = new StateVariable("AbsoluteCounterPosition", "AbsCount", "2147483647");
	
	/**
	 * Starts as NO_MEDIA_PRESENT and is changed by updatePlaytState and SetAVTransportURI.
	 * SetAVTransportURI gates on the engine's own playback state, not on this value.
	 */
	private static StateVariable transportState = new StateVariable("TransportState", "CurrentTransportState", "NO_MEDIA_PRESENT" );	 
	private static StateVariable transportStatus = new StateVariable("TransportStatus", "CurrentTransportStatus", "OK");
	private static StateVariable transportPlaySpeed = new StateVariable("TransportPlaySpeed", "CurrentSpeed", "1");
	
	private static StateVariable playMode = new StateVariable("CurrentPlayMode", "PlayMode", "NORMAL");
	private static StateVariable recordQualityMode = new StateVariable("CurrentRecordQualityMode", "RecQualityMode", "NOT_IMPLEMENTED");
	
	/**
	 * Goes up by one on every accepted SetAVTransportURI, e.g. from 0 to 1 on the first, and is
	 * read back through X_CL_GetAVTIndex.
	 */
	private static StateVariable avtIndex = new StateVariable("AVTIndex", "AVTIndex", "0");
	private static StateVariable statusDetail = new StateVariable("X_StatusDetail", "X_StatusDetail", "0");
	
	/**
	 * ARP-based table that executeAction uses to find a client's MAC address from its IP when the
	 * request carries no MacAddress header.
	 */
	private ArpCache macLookup = null;
	private final DmrEngine engine;
	

	/**
	 * Sets the inherited eventing fields and registers twenty state variables in stateVariables.
	 * AVTransportURIMetaData, the time and counter positions, AVTIndex and X_StatusDetail are not
	 * registered and are returned only by the getter actions.
	 */
	public AVTransportService(JsBridge bridge, DmrEngine dmrEngine) 
	{
		super(bridge, dmrEngine);
		engine = dmrEngine;
		macLookup = new ArpCache();
		
		minInterval = 200L;
		// The concatenation gives "urn:schemas-upnp-org:event-1-0/AVT/".
		eventNamespace = "urn:schemas-upnp-org:event-1-0".concat("/AVT/");
		timer = new Timer("AVT Eventing Timer");
		useLastChange = true;
		
		stateVariables.add(transportState);
		stateVariables.add(transportStatus);
		stateVariables.add(playbackStorageMedium);
		stateVariables.add(recordStorageMedium);
		stateVariables.add(possiblePlaybackMedia);
		stateVariables.add(possibleRecordMedia);
		stateVariables.add(playMode);
		stateVariables.add(transportPlaySpeed);
		stateVariables.add(recordMediumWriteStatus);
		stateVariables.add(recordQualityMode);
		stateVariables.add(possibleRecordQualityModes);
		stateVariables.add(numberOfTracks);
		stateVariables.add(currentTrack);
		stateVariables.add(currentTrackDuration);
		stateVariables.add(mediaDuration);
		stateVariables.add(currentTrackMetaData);
		stateVariables.add(currentTrackUri);
		stateVariables.add(avTransportUri);
		stateVariables.add(nextAvTransportUri);
		stateVariables.add(transportActions);		
	}

	/**
	 * Sets TransportState and rewrites the allowed-action list to match it. NO_MEDIA_PRESENT
	 * allows nothing, TRANSITIONING allows only Stop, and any other state allows Play, Pause, Seek
	 * and Stop. An unchanged state returns early, so no duplicate event is queued. Both variables
	 * are queued before a single notifyPropertyChange.
	 */
	public final void updatePlaytState(String state)
	{
		if(transportState.argument.getNode().value.equals(state)) return;
		
		transportState.setValue(state);		
		if(state.equals("NO_MEDIA_PRESENT"))
		{
			transportActions.setValue("");
		}
		else if(state.equals("TRANSITIONING"))
		{
			transportActions.setValue("Stop");
		}
		else
		{
			transportActions.setValue("Play, Pause, Seek, Stop");
		}			
		addPendingChange(transportState);
		addPendingChange(transportActions);		
		notifyPropertyChange();
	}
	
	/**
	 * Same early-return and event pattern as updatePlaytState, but for TransportStatus alone.
	 */
	public final void updatePlaytStatus(String status)
	{
		if(transportStatus.argument.getNode().value.equals(status)) return;
		
		transportStatus.setValue(status);		
		addPendingChange(transportStatus);
		notifyPropertyChange();
	}
	
	/**
	 * Stores the detail without queuing an event, so clients see it only by calling
	 * X_CL_GetStatusDetail.
	 */
	public final void updatePlayStatusDetail(String detail)
	{
		if(statusDetail.argument.getNode().value.equals(detail)) return;
		
		statusDetail.setValue(detail);		
	}	
	
	/**
	 * Turns TCP keep-alive on or off for the socket behind a message. Returns false when the
	 * message, its receiver or its socket is null, or when setting the option throws, and true
	 * otherwise. Being static, RunRequestThread calls it through the class.
	 */
	protected static boolean setKeepAlive(HttpMessage message, boolean keepAlive)
	{
		try
		{
			if(message == null) return false;
			if(message.receiver == null) return false;
			
			Socket currentSocket = message.receiver.socket;
			if(currentSocket == null) return false;
			
			currentSocket.setKeepAlive(keepAlive);
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;		
	}
	
	/**
	 * The Play request waiting for the UI's allow-or-deny decision, or null when none is pending.
	 * It is set in executeAction and cleared by invokeAllowReq or RunRequestThread.
	 */
	ActionRequest currentRequest = null;
	
	/**
	 * True for the seven transport action names that are refused while a request is buffered.
	 * Query actions such as GetPositionInfo return false and still run.
	 */
	public final boolean blockNotifyAction(String actionName)
	{
		if(
				actionName.equals("Play") || 
				actionName.equals("Pause") || 
				actionName.equals("Seek") || 
				actionName.equals("Stop") || 
				actionName.equals("Record") || 
				actionName.equals("Next") || 
				actionName.equals("Previous"))
			return true;
		else
			return false;
	}	
	
	/**
	 * Called with the UI's decision on the buffered request; does nothing when no request is
	 * buffered. If the client socket closed while waiting, the request is dropped and the UI is
	 * told "Fail: Socket Timeout". Otherwise a RunRequestThread sends the reply off the calling
	 * thread.
	 */
	public final void invokeAllowReq(boolean dime_AllowOrDeny)
	{
		if(currentRequest == null)
		{
			return;
		}

		if(currentRequest.receiver.socket.isClosed())
		{
			setKeepAlive(currentRequest, false);
			
			// notify the UI that the request failed
			ArgumentList statusArgs = new ArgumentList();
			statusArgs.setArgument("Status", "Fail: Socket Timeout");
			this.callbackToUI("AllowRequest", statusArgs);
			currentRequest = null;
			return;
		}

		// The service is passed both as the parent and as the listener.
		new RunRequestThread(this, dime_AllowOrDeny, this).start();
	}
	
	/**
	 * Routes an incoming action. While a request is buffered, Play, Pause, Seek, Stop, Record,
	 * Next and Previous get fault 501. A Play arriving while controller.dirty is false is buffered
	 * instead of run, and the UI receives a PlayNotification describing the client. Everything
	 * else, including Play while dirty is true, goes to the inherited executeAction.
	 */
	@Override
	public final void executeAction(ActionRequest request)
	{
		
		String actionName = request.getActionName();
		
		if(currentRequest != null && blockNotifyAction(actionName))
		{
			sendFault(request, 501, "");
		}			
		else if(actionName.equals("Play") && controller.dirty == false)
		{			
			// mark down current worker
			currentRequest = request;

			// set socket timeout to 80 sec
			try
			{
				// An 80000 ms read timeout and keep-alive hold the connection open while the UI
				// decides. invokeAllowReq later checks whether the socket closed.
				currentRequest.receiver.socket.setSoTimeout(80000);
				setKeepAlive(currentRequest, true);
			}
			catch(SocketException e)
			{
				// A failure here is only logged; the request stays buffered and the UI is still
				// notified.
				e.printStackTrace();
			}

			ArgumentList notifyArgs = new ArgumentList();
			
			//FriendlyName
			String friendlyName = "";
			if(currentRequest.hasHeader("FriendlyName") == true) 
				friendlyName = currentRequest.getHeaderValue("FriendlyName");
			notifyArgs.setArgument("FriendlyName", friendlyName);
			
			//MacAddress			
			String macAddress = "";
			// A MacAddress header wins. Otherwise the client's IP is looked up in the ARP table,
			// which is refreshed once on a miss. The address may still be null or empty after the
			// refresh and is passed on as is.
			if(currentRequest.hasHeader("MacAddress") == true) 
				macAddress =  currentRequest.getHeaderValue("MacAddress");
			else
			{
				String hostAddress = currentRequest.receiver.socket.getInetAddress().getHostAddress();
				macAddress = (String) macLookup.macTable.get(hostAddress);
				// not cached yet: re-read the ARP table and try again
				if(macAddress == null || macAddress.length() == 0)
				{
					macLookup.refresh();
					macAddress = (String) macLookup.macTable.get(hostAddress);
				}
			}
			notifyArgs.setArgument("MacAddress", macAddress);
										
			// without a friendly name the remote socket address is used as device name
			if(friendlyName.equals(""))
			{
				String remoteAddress = currentRequest.receiver.socket.getRemoteSocketAddress().toString();
				notifyArgs.setArgument("DeviceName", remoteAddress);
				clientInfo = remoteAddress;
			}
			else
			{
				notifyArgs.setArgument("DeviceName", "");
				clientInfo = friendlyName;
			};
			
			// ask the UI whether to allow the request
			callbackToUI("PlayNotification", notifyArgs);
		}
		else
		{
			super.executeAction(request);
		}
	}
	
	/**
	 * Same early-return and event pattern as updatePlaytState, for CurrentPlayMode.
	 */
	public final void updatePlayMode(String mode)
	{
		if(playMode.argument.getNode().value.equals(mode)) return;
		
		playMode.setValue(mode);		
		addPendingChange(playMode);
		notifyPropertyChange();
	}
	
	/**
	 * Compares as integers, so a speed of 1 against the initial "1" returns early without an
	 * event.
	 */
	public final void updatePlaySpeed(int speed)
	{
		if(transportPlaySpeed.argument.getIntValue() == speed) return;
		
		transportPlaySpeed.setIntValue(speed);	
		addPendingChange(transportPlaySpeed);
		notifyPropertyChange();
	}
	
	/**
	 * Same early-return and event pattern, for CurrentTrackDuration.
	 */
	public final void updateDuration(String duration)
	{
		if(currentTrackDuration.argument.getNode().value.equals(duration)) return;
		
		currentTrackDuration.setValue(duration);		
		addPendingChange(currentTrackDuration);
		notifyPropertyChange();
	}
	
	/**
	 * Stores the relative time without an event; clients read it through GetPositionInfo.
	 */
	public final void updatePosition(String position)
	{
		if(relativeTimePosition.argument.getNode().value.equals(position)) return;
		
		relativeTimePosition.setValue(position);		
	}
	
	
	
	
	/** Methods implementing the DMR actions begin here. */
	
	public final ActionResult SetAVTransportURI(ArgumentList arguments)
	{
		// Accepts a new URI only with exactly three arguments (else 402) and only while the engine
		// is STOPPED or NO_MEDIA_PRESENT (else 705). If the UI rejects the call, the result is 501
		// and no state changes. On success the URI becomes both the transport URI and the track
		// URI, the track count and current track are set to 1, AVTIndex goes up by one, and the
		// state becomes STOPPED with all four actions allowed.
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 3)
		{
			result.statusCode = 402;
		}
		else if(!engine.getPlaybackState().equals("STOPPED") && !engine.getPlaybackState().equals("NO_MEDIA_PRESENT"))
		{			
			result.statusCode = 705;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		else
		{
			String currentUri = arguments.getArgument("CurrentURI").getNode().value;
			String rawMetaData = arguments.getArgument("CurrentURIMetaData").getNode().value;
			// The metadata is converted by TextConverter and written back into the argument list,
			// so the UI receives the converted text.
			String metaData = com.torletro.dmr.spark.util.TextConverter.convert(new StringBuilder(rawMetaData)).toString();
			arguments.getArgument("CurrentURIMetaData").setNodeValue(metaData);
					
			// pass the request on to the UI
			if(!callbackToUI("SetAVTransportURI", arguments))
			{
				result.statusCode = 501;
			}
			else
			{
				updateStateVariable(avTransportUri, currentUri);
				updateStateVariable(currentTrackUri, currentUri);
			
				updateStateVariable(currentTrackMetaData, metaData);
				
				updateIntStateVariable(numberOfTracks, 1);
				updateIntStateVariable(currentTrack, 1);
				updateIntStateVariable(avtIndex, avtIndex.argument.getIntValue() + 1);
				
				updateStateVariable(transportState, "STOPPED");
				updateStateVariable(transportActions, "Play, Pause, Seek, Stop");
				
				// Set with setValue rather than updateStateVariable; GetMediaInfo returns it.
				avTransportUriMetaData.setValue(metaData);				
				
				if(avTransportUri.argument.getNode().value.startsWith("http://") == true)
				{
					updateStateVariable(playbackStorageMedium, "NETWORK");
					updateStateVariable(recordStorageMedium, "NETWORK");
				}
				
				notifyPropertyChange();
			}			
		}
		
		return result;
	}

	/**
	 * Always answers 501, whatever the arguments.
	 */
	public final ActionResult SetPlayMode(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		// this action is not implemented
		result.statusCode = 501;
		
		return result;
	}

	/**
	 * The query actions below share one rule: exactly one argument, else 402. On success the
	 * listed state variables' arguments are returned in the order they are added.
	 */
	public final ActionResult GetCurrentTransportActions(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(transportActions.argument);
		}
		
		return result;
	}

	public final ActionResult GetDeviceCapabilities(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(possiblePlaybackMedia.argument);
			result.outputArgs.add(possibleRecordMedia.argument);
			result.outputArgs.add(possibleRecordQualityModes.argument);
		}
		
		return result;
	}

	public final ActionResult GetMediaInfo(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(numberOfTracks.argument);
			result.outputArgs.add(mediaDuration.argument);
			result.outputArgs.add(avTransportUri.argument);
			result.outputArgs.add(avTransportUriMetaData.argument);
			result.outputArgs.add(nextAvTransportUri.argument);
			result.outputArgs.add(nextAvTransportUriMetaData.argument);
			result.outputArgs.add(playbackStorageMedium.argument);
			result.outputArgs.add(recordStorageMedium.argument);
			result.outputArgs.add(recordMediumWriteStatus.argument);
		}
		
		return result;
	}

	public final ActionResult GetPositionInfo(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(currentTrack.argument);
			result.outputArgs.add(currentTrackDuration.argument);
			result.outputArgs.add(currentTrackMetaData.argument);
			result.outputArgs.add(currentTrackUri.argument);
			result.outputArgs.add(relativeTimePosition.argument);
			result.outputArgs.add(absoluteTimePosition.argument);
			result.outputArgs.add(relativeCounterPosition.argument);
			result.outputArgs.add(absoluteCounterPosition.argument);
		}
		
		return result;
	}

	public final ActionResult GetTransportInfo(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(transportState.argument);
			result.outputArgs.add(transportStatus.argument);
			result.outputArgs.add(transportPlaySpeed.argument);
		}
		
		return result;
	}

	public final ActionResult GetTransportSettings(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(playMode.argument);
			result.outputArgs.add(recordQualityMode.argument);
		}
		
		return result;
	}
	
	
	public final ActionResult X_CL_GetAVTIndex(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(avtIndex.argument);
		}
		
		return result;
	}	
	
	public final ActionResult X_CL_GetStatusDetail(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.outputArgs.add(statusDetail.argument);
		}
		
		return result;
	}
	
	
	/**
	 * Needs two arguments and "Play" in the current action list. For example, after
	 * updatePlaytState("TRANSITIONING") the list is just "Stop", so Play gets 701. If the UI
	 * accepts, the engine moves to TRANSITIONING.
	 */
	public final ActionResult Play(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 2)
		{
			result.statusCode = 402;
			
		}
		else if (!isActionAllowed("Play"))
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		else
		if(!callbackToUIWithInfo("Play", arguments, true))
		{
			result.statusCode = 501;
		}
		else
		{
			engine.setPlaybackState("TRANSITIONING");
		}
		
		return result;
	}
	
	public final ActionResult Pause(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else if (!isActionAllowed("Pause"))
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		else
		if(!callbackToUIWithInfo("Pause", arguments, true))
		{
			result.statusCode = 501;
		}
		
		return result;
	}
	
	/**
	 * Needs three arguments, "Seek" in the action list, and a Unit equal to REL_TIME (else 710).
	 * The Target, parsed by TimeUtil.parseTime, must be a position the engine accepts (else 711).
	 * Only then is the UI asked.
	 */
	public final ActionResult Seek(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 3)
		{
			result.statusCode = 402;
		}
		else if (!isActionAllowed("Seek"))
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		else
		{
			String unit = arguments.getArgument("Unit").getNode().value;
			if(!unit.equals("REL_TIME"))
			{
				result.statusCode = 710;
				result.statusMessage = AVTransportErrors.describeError(result.statusCode);
			}
			else
			{
				String timeStr = arguments.getArgument("Target").getNode().value;
				int time = com.torletro.dmr.spark.util.TimeUtil.parseTime(timeStr);
				
				// When controller is null, the target counts as invalid and 711 is returned.
				boolean valid = controller != null ? engine.isValidPosition(time) : false;
				if(!valid)
				{
					result.statusCode = 711;
					result.statusMessage = AVTransportErrors.describeError(result.statusCode);
				}		
				else
				
				if(!callbackToUIWithInfo("Seek", arguments, true))
				{
					result.statusCode = 501;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same checks as Pause. Stop stays allowed in TRANSITIONING, where it is the only allowed
	 * action.
	 */
	public final ActionResult Stop(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else if (!isActionAllowed("Stop"))
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		else
		if(!callbackToUIWithInfo("Stop", arguments, true))
		{
			result.statusCode = 501;
		}
		
		return result;
	}
	
	/**
	 * With one argument it always answers 602.
	 */
	public final ActionResult Record(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.statusCode = 602;
		}
		
		return result;
	}
	
	/**
	 * With one argument it always answers 701.
	 */
	public final ActionResult Next(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}
		
		return result;
	}
	
	/**
	 * Behaves exactly like Next.
	 */
	public final ActionResult Previous(ArgumentList arguments)
	{
		ActionResult result = new ActionResult();
		
		if(arguments.size() != 1)
		{
			result.statusCode = 402;
		}
		else
		{
			result.statusCode = 701;
			result.statusMessage = AVTransportErrors.describeError(result.statusCode);
		}

		return result;
	}
	
	
	/** Helper methods begin here. */
	
	// an action is allowed if it is listed in CurrentTransportActions
	private static boolean isActionAllowed(String action)
	{
		// A substring test on the comma-separated list. In "Play, Pause, Seek, Stop",
		// indexOf("Seek") is 13, so Seek is allowed; against the list "Stop" it is -1.
		String actions = transportActions.argument.getNode().value;
		if(actions.indexOf(action) == -1) 
			return false;
		else
			return true;
	}
}
