/*
 * Serves the UPnP ConnectionManager actions for the renderer from fixed values: a single
 * connection whose ID is "0", an empty source list and a long sink list of accepted media formats.
 * Only three state variables are registered with the inherited RendererService machinery. The
 * other values are returned only as action outputs, and the engine can change the reported
 * ProtocolInfo through updateProtocolInfo.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.UpnpErrors;

import java.util.Timer;

public final class ConnectionManagerService extends RendererService {
	/**
	 * Service type URN, then the relative URLs of this service's description, event subscription
	 * and control endpoints.
	 */
	public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String SCPDURL = "MediaRenderer_ConnectionManager/scpd.xml";
	public static final String eventSubURL = "MediaRenderer_ConnectionManager/event";
	public static final String controlURL = "MediaRenderer_ConnectionManager/control";
	
	/**
	 * Comma-separated protocolInfo entries of the form
	 * protocol:network:contentFormat:additionalInfo, one per accepted stream or file type. A "*"
	 * in a field accepts any value, and the text ends with a trailing comma.
	 */
	private static final StateVariable sinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", "rtsp-rtp-udp:*:audio/aac:DLNA.ORG_PN=AAC_ISO_320,"+
	"rtsp-rtp-udp:*:video/vnd.dlna.mpeg-tts:*,"+
	"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,"+
	"http-get:*:audio/wav:*,"+
	"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,"+
	"http-get:*:image/bmp:*,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM_ICO,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,"+
	"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,"+
	"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,"+
	"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO,"+
	"http-get:*:image/png:DLNA.ORG_PN=PNG_TN,"+
	"http-get:*:video/mp4:*,"+
	"http-get:*:video/3gpp:*,"+
	"http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AAC,"+
	"http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_HEAAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC_350,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_940,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_MULT5,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_HEAAC_L2,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_MPEG1_L3,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2_350,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAACv2,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L2_CIF30_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L32_HD_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_HEAAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3_SD_AAC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_LC,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L2,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L4,"+
	"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_MPEG1_L3,");
	private static final StateVariable sourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", "");
	private static final StateVariable connectionIds = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");
	
	
	/**
	 * Output arguments of GetCurrentConnectionInfo. None of these are added to stateVariables, so
	 * they appear only in that action's reply.
	 */
	private static final StateVariable rcsId = new StateVariable("CurrentConnectionIDs", "RcsID", "0");
	private static final StateVariable avTransportId = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "0");
	private static final StateVariable protocolInfo = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");
	private static final StateVariable peerConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");
	private static final StateVariable peerConnectionId = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");
	private static final StateVariable direction = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Input");
	private static final StateVariable connectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");
	
	/**
	 * Hands host and engine to RendererService, then sets the inherited eventing fields and
	 * registers three state variables.
	 */
	public ConnectionManagerService(com.torletro.bridge.JsBridge host, DmrEngine dms) {
		super(host, dms);
		
		minInterval = 200;
		
		// 為 "LastChange" setting
		eventNamespace = "urn:schemas-upnp-org:event-1-0" + "/CMS/";
		timer = new Timer("RCS Eventing Timer");
		// Unlike RenderingControlService, this service sets useLastChange to false.
		useLastChange = false;
		
		// Only these three variables go into stateVariables; the A_ARG_TYPE values below are never
		// added.
		stateVariables.add(sinkProtocolInfo);
		stateVariables.add(sourceProtocolInfo);
		stateVariables.add(connectionIds);
	}
	
	/**
	 * Returns the empty source list and the fixed sink list, in that order. The input arguments
	 * are not read.
	 */
	public final ActionResult GetProtocolInfo(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		ar.outputArgs.add(sourceProtocolInfo.argument);
		ar.outputArgs.add(sinkProtocolInfo.argument);
		
		return ar;
	}
	
	/**
	 * Returns the text of connectionIds, which stays "0" in the shown code. The input arguments
	 * are ignored.
	 */
	public final ActionResult GetCurrentConnectionIDs(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		ar.outputArgs.add(connectionIds.argument);
		
		return ar;
	}
	
	public final ActionResult GetCurrentConnectionInfo(ArgumentList in) {
		ActionResult ar = new ActionResult();
		
		// Exactly one input argument is expected; any other count gives status 402 with no message
		// set.
		if(in.size() != 1) {
			ar.statusCode = 402;
		} else {
			String connectionId = in.getArgument("ConnectionID").getValue().text;
			// The requested ID must equal the text of connectionIds, "0". For example,
			// ConnectionID "3" fails and gets status 706.
			if(!connectionId.equals(connectionIds.argument.getValue().text)) {
				ar.statusCode = 706;
				
				/* Relevant error messages */
				int statusCode = ar.statusCode;
				String message;
				// Turns the status code into its message text. Codes outside the listed ones fall
				// back to UpnpErrors.getDescription.
				switch(statusCode) {
					case 701: message = "Invalid protocolInfo string specified."; break;
					case 702: message = "The direction of the stream is not compatible with the specified protocolInfo string."; break;
					case 703: message = "Cannot allocate the connection for network reasons."; break;
					case 704: message = "Current settings or state prevent the connection from being created."; break;
					case 705: message = "Current settings/configuration do not allow the caller to call this method."; break;
					case 706: message = "Invalid connection reference."; break;
					case 707: message = "The specified network in the protocolInfo string is not accessible by this desvice."; break;
					case 800: message = "Not a UPnP-AV standard error - indicates an unintended logic error."; break;
					default : message = UpnpErrors.getDescription(statusCode); break;
				}
				ar.statusMessage = message;
				
			} else {
				// Returns the seven connection values in this order. protocolInfo carries whatever
				// updateProtocolInfo last set, starting from the empty string.
				ar.outputArgs.add(rcsId.argument);
				ar.outputArgs.add(avTransportId.argument);
				ar.outputArgs.add(protocolInfo.argument);
				ar.outputArgs.add(peerConnectionManager.argument);
				ar.outputArgs.add(peerConnectionId.argument);
				ar.outputArgs.add(direction.argument);
				ar.outputArgs.add(connectionStatus.argument);
			}
		}
		
		return ar;
	}
	
	/**
	 * Changes the ProtocolInfo text later returned by GetCurrentConnectionInfo. The variable is
	 * not in stateVariables.
	 */
	public final void updateProtocolInfo(String protocol) {
		protocolInfo.setValue(protocol);
	}
}
