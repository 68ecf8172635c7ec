/*
 * Implements the UPnP RenderingControl actions for instance ID "0" and the channels Master, LF and
 * RF. Each action checks the argument count, then the instance ID, then the channel, and stops at
 * the first failure with a status code. Getters return the current state variable. Setters hand
 * the request to the UI through callbackToUI and report 501 if it returns false. The player
 * reports real changes through updateMute and updateVolume, which queue the variable and notify
 * only when the value differs.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;

import java.util.Timer;

public final class RenderingControlService extends RendererService {
	public static final String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String SCPDURL = "MediaRenderer_RenderingControl/scpd.xml";
	public static final String eventSubURL = "MediaRenderer_RenderingControl/event";
	public static final String controlURL = "MediaRenderer_RenderingControl/control";
	
	/**
	 * The state variables are static, so their values are shared by every instance of this service
	 * and survive a restart of the engine.
	 */
	private static StateVariable mute = new StateVariable("Mute", "CurrentMute");
	private static StateVariable volume = new StateVariable("Volume", "CurrentVolume", (byte)0);
	/**
	 * SelectPreset matches requested names by substring against this comma-separated text.
	 */
	private static StateVariable presetNameList = new StateVariable("PresetNameList", "CurrentPresetNameList", "FactoryDefaults,InstallationDefaults");
	private static StateVariable instanceId = new StateVariable("A_ARG_TYPE_InstanceID", "InstanceID", "0");
	private static StateVariable channel = new StateVariable("A_ARG_TYPE_Channel", "Channel", "0");
	private static StateVariable presetName = new StateVariable("A_ARG_TYPE_PresetName", "PresetName", "");
	
	public RenderingControlService(com.torletro.bridge.JsBridge host, DmrEngine dms) {
		super(host, dms);
		
		minInterval = 200;
		
		// For "LastChange" setting
		eventNamespace = "urn:schemas-upnp-org:event-1-0" + "/RCS/";
		timer = new Timer("RCS Eventing Timer");
		// Unlike ConnectionManagerService, this service sets useLastChange to true.
		useLastChange = true;
		
		mute.setAttribute("channel", "Master");
		volume.setAttribute("channel", "Master");
		
		stateVariables.add(mute);
		stateVariables.add(volume);
		stateVariables.add(presetNameList);
	}
	
	public final ActionResult ListPresets(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		// ListPresets expects only the InstanceID argument; any other count gives 402 without a
		// message.
		if(in.size() != 1) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				ar.outputArgs.add(presetNameList.argument);
			}
		}
		
		return ar;
	}
	
	public final ActionResult SelectPreset(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		if(in.size() != 2) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				String presetNameReq = in.getArgument("PresetName").getValue().text;
				
				// indexOf runs over the whole list text, so any substring passes. For example,
				// "FactoryDefaults" and also "Factory" are accepted, while "Custom" gets 701.
				int index = presetNameList.argument.getValue().text.indexOf(presetNameReq);
				if(index == -1) {
					ar.statusCode = 701;
					ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
				} else
					presetName.setValue(presetNameReq);
			}
		}
		
		return ar;
	}
	
	public final ActionResult GetMute(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		// GetMute, GetVolume and the setters also need the Channel argument, which is why the
		// expected counts are 2 or 3 rather than 1.
		if(in.size() != 2) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				String channel = in.getArgument("Channel").getValue().text;
				if(!isValidChannel(channel)) {
					ar.statusCode = 402;
					ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
				} else {
					ar.outputArgs.add(mute.argument);
				}
			}
		}
		
		return ar;
	}
	
	public final ActionResult GetVolume(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		if(in.size() != 2) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				String channel = in.getArgument("Channel").getValue().text;
				if(!isValidChannel(channel)) {
					ar.statusCode = 402;
					ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
				} else {
					ar.outputArgs.add(volume.argument);
				}
			}
		}
		
		return ar;
	}
	
	public final ActionResult SetMute(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		if(in.size() != 3) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				String channel = in.getArgument("Channel").getValue().text;
				if(!isValidChannel(channel)) {
					ar.statusCode = 402;
					ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
				} else {
					
					// The mute state variable is not changed here; it changes only when updateMute
					// is called.
					if(!callbackToUI("SetMute", in)) {
						ar.statusCode = 501;
					}
				}
			}
		}
		
		return ar;
	}
	
	public final ActionResult SetVolume(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		if(in.size() != 3) {
			ar.statusCode = 402;
		} else {
			String instanceId = in.getArgument("InstanceID").getValue().text;
			if(!isValidInstanceId(instanceId)) {
				ar.statusCode = 718;
				ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
			} else {
				String channel = in.getArgument("Channel").getValue().text;
				if(!isValidChannel(channel)) {
					ar.statusCode = 402;
					ar.statusMessage = ErrorMessages.getErrorMessage(ar.statusCode);
				} else {
					int requestedVolume = in.getArgument("DesiredVolume").getIntValue();
					// DesiredVolume must be in 0..100 inclusive. For example, 101 or -1 gives 402
					// without a message, and the UI is not called.
					if(requestedVolume < 0 || requestedVolume > 100) {
						ar.statusCode = 402;
					} else {
						if(!callbackToUI("SetVolume", in)) {
							ar.statusCode = 501;
						}
					}
				}
			}
		}
		
		return ar;
	}
	
	// Implementation Function
	public final void updateMute(boolean mu) {
		// Comparing with the stored value first means an unchanged mute queues no change. The
		// value is stored as the text "true" or "false".
		if(mute.argument.getBooleanValue() != mu) {
			mute.argument.setValue(mu?"true":"false");
			addPendingChange(mute);
			notifyPropertyChange();
		}
	}
	
	public final void updateVolume(int vol) {
		// As with mute, the volume is queued and notified only when it differs, so repeated
		// reports of the same level send nothing.
		if(volume.argument.getIntValue() != vol) {
			volume.setIntValue(vol);
			addPendingChange(volume);
			notifyPropertyChange();
		}
	}
	
	
	// ****************************
	// Utility methods
	// ****************************
	private static boolean isValidInstanceId(String id) {
		// Accepts only the exact text of instanceId, "0"; for example, "00" gives 718.
		return id.equals(instanceId.argument.getValue().text);
	}
	
	private static boolean isValidChannel(String channel) {
		// Channel names are matched case-sensitively, so "master" fails with 402.
		return channel.equals("Master")
			|| channel.equals("LF")
			|| channel.equals("RF");
	}
}
