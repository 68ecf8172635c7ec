package com.torletro.dms.access;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.spark.upnp.ActionArguments;
import com.torletro.dms.spark.upnp.ErrorCodes;
import com.torletro.dms.spark.upnp.StateVariable;

import java.util.Timer;

/**
 * Serves the UPnP ConnectionManager actions for the media server. It reports one fixed connection
 * and the static source protocol list.
 */
public final class ConnectionManagerService extends UPnPService {

    public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public static final String SCPDURL = "MediaServer_ConnectionManager/scpd.xml";

    public static final String controlURL = "MediaServer_ConnectionManager/control";

    public static final String eventSubURL = "MediaServer_ConnectionManager/event";

    private static final StateVariable sinkProtocolInfo;

    private static final StateVariable sourceProtocolInfo;

    private static final StateVariable currentConnectionIds;

    private static final StateVariable rcsId;

    private static final StateVariable avTransportId;

    private static final StateVariable protocolInfoArg;

    private static final StateVariable peerConnectionManager;

    private static final StateVariable peerConnectionId;

    private static final StateVariable directionArg;

    private static final StateVariable statusArg;

    static {
        sinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", "");
        // Each entry has the same four fields as getProtocolInfo output. The list ends with a
        // trailing comma.
        sourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source",
                                               "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01,"
                                                       + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01,"
                                                       + "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,"
                                                       + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,"
                                                       + "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01,"
                                                       + "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01," + "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01,");
        currentConnectionIds = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");
        // Shares the CurrentConnectionIDs variable name with currentConnectionIds, but only the
        // latter is registered for eventing.
        rcsId = new StateVariable("CurrentConnectionIDs", "RcsID", "-1");
        avTransportId = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "-1");
        protocolInfoArg = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");
        peerConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");
        peerConnectionId = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");
        directionArg = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Output");
        statusArg = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");
    }

    public ConnectionManagerService(final JsBridge jsBridge, MediaServerManager serverMgr) {
        super(jsBridge, serverMgr);
        // Events for this service are sent at most once every 200 ms.
        this.minNotifyInterval = 200; // 200 ms

        this.namespace = "urn:schemas-upnp-org:event-1-0" + "/CMS/";
        timer = new Timer("RCS Eventing Timer");
        sendLastChange = false;

        // Only these three variables are evented; the A_ARG_TYPE ones are only returned as action
        // outputs.
        stateVariables.add(sinkProtocolInfo);
        stateVariables.add(sourceProtocolInfo);
        stateVariables.add(currentConnectionIds);
    }

    /**
     * GetProtocolInfo This action returns information about the protocols (i.e., the transfer protocol, data format and other optional protocol-specific information) that the
     * ConnectionManager implementation supports. Return: source: comma separated list of source protocolInfo sink: comma separated list of sink protocolInfo
     */
    public final AccessSettings GetProtocolInfo(final ActionArguments arguments) {
        final AccessSettings playerController = new AccessSettings();
        playerController.store.add(sourceProtocolInfo.argument);
        playerController.store.add(sinkProtocolInfo.argument);
        return playerController;
    }

    /**
     * GetCurrentConnectionIDs This action retrieves the IDs of all, currently established connections between the ConnectionManager and other ConnectionManagers in the network.
     * Return: connetcionIDs: comma separated list of ids of all currently established connections
     */

    public final AccessSettings GetCurrentConnectionIDs(ActionArguments arguments) {
        final AccessSettings playerController = new AccessSettings();
        playerController.store.add(currentConnectionIds.argument);
        return playerController;
    }

    /**
     * GetCurrentConnectionInfo given the connectionID, returns the connection info of this connection. Return: rcsID - Rendering Control Service ID associated with this
     * connection. AVTransportID - AV Transport ID associated with this connection. ProtocolInfo - the protocol used for the transport of media. PeerConnectionManager - ConnectionManager
     * who initiated the connection PeerConnectionID - ConnectionID of the peer ConnectionManager Direction - the direction of the stream correspoding to this connection Status - if a
     * connection is established, this will be "OK"; otherwise the specific error will be returned.
     */
    public final AccessSettings GetCurrentConnectionInfo(ActionArguments arguments) {
        final AccessSettings playerController = new AccessSettings();
        // Any argument count other than one yields UPnP error 402 with no outputs.
        if (arguments.size() != 1) {
            playerController.limit = 402;
        } else if (!arguments.getArgument("ConnectionID").getData().value.equals(currentConnectionIds.argument.getData().value)) {
            playerController.limit = 706;
            int errorCode = playerController.limit;
            String description;
            // errorCode is always 706 at this point, so only that case is used; the other cases
            // are not reached.
            switch (errorCode) {
                case 701:
                    description = "Invalid protocolInfo string specified.";
                    break;
                case 702:
                    description = "The direction of the stream is not compatible with the specified protocolInfo string.";
                    break;
                case 703:
                    description = "Cannot allocate the connection for network reasons.";
                    break;
                case 704:
                    description = "Current settings or state prevent the connection from being created.";
                    break;
                case 705:
                    description = "Current settings/configuration do not allow the caller to call this method.";
                    break;
                case 706:
                    description = "Invalid connection reference.";
                    break;
                case 707:
                    description = "The specified network in the protocolInfo string is not accessible by this desvice.";
                    break;
                case 800:
                    description = "Not a UPnP-AV standard error - indicates an unintended logic error.";
                    break;
                default:
                    description = ErrorCodes.getMessage(errorCode);
                    break;
            }
            playerController.label = description;
        } else {
            playerController.store.add(rcsId.argument);
            playerController.store.add(avTransportId.argument);
            playerController.store.add(protocolInfoArg.argument);
            playerController.store.add(peerConnectionManager.argument);
            playerController.store.add(peerConnectionId.argument);
            playerController.store.add(directionArg.argument);
            playerController.store.add(statusArg.argument);
        }
        return playerController;
    }

    /**
     * The new value is stored in a static variable, so it is shared by every instance and shows up
     * in later GetCurrentConnectionInfo replies.
     */
    public final void updateProtocolInfo(String protoocolInfo)
    {
       protocolInfoArg.setValue(protoocolInfo);
    }
}
