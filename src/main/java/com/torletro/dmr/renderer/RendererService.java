/*
 * Base for UPnP renderer services. It holds the service's state variables, its subscribers and a
 * queue of changed variables, dispatches SOAP actions by reflection to public methods of the same
 * name on the runtime class, and sends NOTIFY messages. Handlers change variables through
 * updateStateVariable or updateIntStateVariable, which queue only real changes, and then call
 * notifyPropertyChange. That schedules a NotifyTask no sooner than minInterval after the last
 * send. The task calls sendNotifyNow, which drains the queue and posts either one escaped
 * LastChange document or one property per changed variable, chosen by useLastChange. The engine
 * and JavaScript bridge are static, so all instances share the ones passed most recently.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonResult;
import com.torletro.dmr.spark.upnp.Argument;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.StateVariableList;
import com.torletro.dmr.spark.upnp.control.ActionBase;
import com.torletro.dmr.spark.upnp.control.ActionReply;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.control.ActionResponse;
import com.torletro.dmr.spark.upnp.event.NotifyMessage;
import com.torletro.dmr.spark.upnp.event.Subscription;
import com.torletro.dmr.spark.upnp.event.SubscriptionList;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.XmlEscaper;
import com.torletro.dmr.spark.xml.XmlNode;
import com.torletro.bridge.JsBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

public class RendererService {

	/**
	 * Static, so each constructor call replaces the bridge and engine for every service instance.
	 */
	protected static JsBridge executor = null;
	protected static DmrEngine controller = null;
	protected String eventNamespace;
	/**
	 * Must be assigned before notifyPropertyChange or stop runs, since both use it without a null
	 * check.
	 */
	protected Timer timer;
	protected StateVariableList stateVariables = new StateVariableList();
	/**
	 * Variables changed since the last notification, each name at most once.
	 */
	protected StateVariableList pendingChanges = new StateVariableList();
	protected SubscriptionList subscribers = new SubscriptionList();
	/**
	 * Minimum gap in milliseconds between two notifications; 0 allows an immediate send.
	 */
	protected long minInterval = 0;
	protected long lastNotifyTime = 0;
	/**
	 * Non-null while a send is scheduled; NotifyTask resets it after sending, so changes made
	 * during the wait join that same send.
	 */
	NotifyTask pendingTask = null;
	/**
	 * When true, changes go out as one escaped LastChange value instead of one property per
	 * variable.
	 */
	protected boolean useLastChange = false;
	/**
	 * Added as a ClientInfo argument to UI callbacks that ask for it.
	 */
	protected String clientInfo = "";

	public RendererService(JsBridge executor, DmrEngine controller) {
		RendererService.executor = executor;
		RendererService.controller = controller;
	}

	public void stop() {
		// A cancelled Timer cannot schedule again, so after stop a new timer must be assigned
		// before any further notification.
		timer.cancel();
		timer.purge();
		timer = null;
	}
	
	public void executeAction(ActionRequest request) {
		String action = request.getActionName();
		String serviceType = request.getServiceType();
		ArgumentList arguList = request.getArguments();
		ActionResult result = null;

		// Each action is handled by the public method of the same name
		Method innerMethod = null;
		try {
			// The handler must be public, carry the action's name, take one parameter of exactly
			// the argument list's runtime class, and return ActionResult; for example, action
			// "Play" needs Play(ArgumentList). An unknown action gets fault code 401.
			innerMethod = this.getClass().getMethod(action, arguList.getClass());
		} catch (SecurityException e) {
			DmrLogger.log("Service", "[executeAction] Security exception: " + action);
			sendUnauthorized(request);
			return;
		} catch (NoSuchMethodException e) {
			DmrLogger.log("Service", "[executeAction] No action: " + action);
			sendUnauthorized(request);
			return;
		}
		if (innerMethod != null) {
			try {
				// An exception inside the handler is only logged; result stays null and a 501
				// fault is sent below.
				result = (ActionResult) innerMethod.invoke(this, arguList);
			} catch (IllegalArgumentException e) {
				DmrLogger.log("Service", "[executeAction] IllegalArgumentException: " + action);
			} catch (IllegalAccessException e) {
				DmrLogger.log("Service", "[executeAction] IllegalAccessException: " + action);
			} catch (InvocationTargetException e) {
				DmrLogger.log("Service", "[executeAction] InvocationTargetException: " + action);
			}
		}

		if (result != null) {
			// A handler status other than 200 becomes a fault carrying that status and message;
			// 200 becomes a normal response built from outputArgs.
			if (result.statusCode != 200) {
				sendFault(request, result.statusCode, result.statusMessage);
				return;
			}
			ActionResponse response = new ActionResponse();
			response.buildResponse(action, serviceType, result.outputArgs);
			request.postResponse(response);
		}
		else {
			sendFault(request, 501, "");
		}
	}
	
	protected static void sendFault(ActionBase action, int status, String statusMessage) {
		ActionReply response = new ActionResponse();
		// With an empty message only the fault code is set.
		if (statusMessage.length() > 0) {
			response.setFault(status, statusMessage);
		}
		else {
			response.setFaultCode(status);
		}
		action.postResponse(response);
	}
	
	private static void sendUnauthorized(ActionBase action) {
		ActionReply response = new ActionResponse();
		response.setFaultCode(401);
		action.postResponse(response);
	}

	protected final boolean callbackToUI(String callback, ArgumentList arguList) {

		return callbackToUIWithInfo(callback, arguList, false);
	}

	/**
	 * Turns the arguments into a JSON object of name to text value and queues a JavaScript call
	 * with the callback name and that JSON text. It returns false only when a value cannot be put
	 * into the JSON object. ClientInfo is added to the caller's own list, so reusing the list adds
	 * it again.
	 */
	protected final boolean callbackToUIWithInfo(String callback, ArgumentList arguList, boolean hasClientInfo) {
		boolean isSuccess = false;
		if (hasClientInfo) {
			arguList.addArgument("ClientInfo", clientInfo);
		}
		JsonResult callResult = new JsonResult();
		int i = 0;
		for (i = 0; i < arguList.size(); i++) {
			Argument argu = arguList.getArgument(i);
			try {
				callResult.put(argu.getName(), argu.getValue().text);
			} catch (JsonException e) {
				DmrLogger.log("Service", "[actionCallback] " + callback + " JSONException: " + e);
				return isSuccess;
			}
		}
		String[] params = { callback, callResult.toString() };
		executor.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", params);
		isSuccess = true;
		return isSuccess;
	}

	protected final void updateStateVariable(StateVariable argu, String newValue) {
		// Compares text, so setting the same value twice queues only one change; for example,
		// "PLAYING" followed by "PLAYING" notifies once.
		if (!argu.node.getValue().text.equals(newValue)) {
			argu.setValue(newValue);
			addPendingChange(argu);
		}
	}

	protected final void updateIntStateVariable(StateVariable argu, int newValue) {
		// Integer form of the same check, comparing the node's parsed int value.
		if (argu.node.getIntValue() != newValue) {
			argu.setValue(newValue);
			addPendingChange(argu);
		}
	}

	public void addSubscriber(Subscription subscriber) {
		subscribers.add(subscriber);
	}

	/**
	 * Linear scan by SID, skipping null entries; when nothing matches it logs and returns null,
	 * which callers answer with a precondition failure.
	 */
	public Subscription getSubscriber(String sid) {
		Subscription subscriber = null;
		int count = subscribers.size();
		for (int i = 0; i < count; i++) {
			subscriber = subscribers.getSubscription(i);
			if (subscriber == null) {
				continue;
			}
			String tmp = subscriber.sid;
			if (tmp != null && tmp.equals(sid)) {
				return subscriber;
			}
		}
		DmrLogger.log("Service", "[getSubscriber] Cannot get subscriber: " + sid);
		return null;
	}

	public void removeSubscriber(Subscription subscriber) {
		subscribers.remove(subscriber);
	}

	protected final void addPendingChange(StateVariable arguElement) {
		for (int i = 0; i < pendingChanges.size(); i++) {
			// Deduplicates by name. The queued entry is the variable itself, so the value sent is
			// whatever it holds when the notification is built.
			if (((StateVariable) pendingChanges.get(i)).name.equals(arguElement.name)) {
				return;
			}
		}
		pendingChanges.add(arguElement);
	}

	public void notifyAllStateVariables(Subscription subscriber) {
		// The first event to a subscriber carries every state variable, not just the queued
		// changes.
		if (useLastChange) {
			notifySubscriberLastChange(subscriber, "LastChange", buildLastChangeXml(stateVariables, eventNamespace));
		} else {
			notifySubscriberStateVariables(subscriber, stateVariables);
		}
	}

	public void notifyPropertyChange() {
		// With nobody subscribed, queued changes are dropped; a later subscriber gets the full
		// state when it subscribes.
		if (subscribers.size() == 0) {
			DmrLogger.log("Service", "[notifyPropertyChange] No subscribers.");
			pendingChanges.removeAllElements();
			return;
		}
		// Only one task is scheduled at a time; changes arriving while it waits are picked up by
		// that task.
		if (pendingTask == null) {
			// Waits out the rest of minInterval. With minInterval 200 and the last send 50 ms ago,
			// delay becomes 150; if the last send was 300 ms ago, delay is 0.
			long delay = System.currentTimeMillis() - lastNotifyTime;
			if (delay < minInterval) {
				delay = minInterval - delay;
			} else {
				delay = 0;
			}
			timer.purge();
			pendingTask = new NotifyTask(this);
			timer.schedule(pendingTask, delay);
		}
	}

	protected final void sendNotifyNow() {
		if (subscribers.size() == 0) {
			DmrLogger.log("Service", "[sendNotifyNow] No subscribers.");
			pendingChanges.removeAllElements();
			return;
		}

		if (pendingChanges.size() == 0) {
			DmrLogger.log("Service", "[sendNotifyNow] No property change.");
			return;
		}

		// The queue is copied and cleared before any network send, so changes made during the
		// sends wait for the next notification.
		StateVariableList todo = (StateVariableList) pendingChanges.clone();
		pendingChanges.removeAllElements();
		if (useLastChange) {
			String lastChangeString = buildLastChangeXml(todo, eventNamespace);
			lastNotifyTime = System.currentTimeMillis();
			// Iterates backwards because an expired subscriber is removed from the list during the
			// loop, and going forward would skip the entry after it.
			for (int i = subscribers.size() - 1; i >= 0; i--) {
				notifySubscriberLastChange(subscribers.getSubscription(i), "LastChange", lastChangeString);
			}
		}

		else {
			lastNotifyTime = System.currentTimeMillis();
			for (int i = subscribers.size() - 1; i >= 0; i--) {
				notifySubscriberStateVariables(subscribers.getSubscription(i), todo);
			}
		}
	}

	private boolean notifySubscriberLastChange(Subscription subscriber, String name, String value) {
		boolean result = false;
		// An expired subscriber is dropped instead of notified.
		if (subscriber.isExpired()) {
			removeSubscriber(subscriber);
			return result;
		}

		String host = subscriber.host;
		int port = subscriber.state;

		NotifyMessage synResp = new NotifyMessage();
		String sid = subscriber.sid;
		// The sequence number advances only after a successful post, so a failed send leaves it
		// for the next event.
		long seq = subscriber.seq;
		String host2 = subscriber.host;
		String path = subscriber.path;
		int port2 = subscriber.state;
		synResp.method = "NOTIFY";
		synResp.uri = path;
		synResp.setHost(host2, port2);
		synResp.setHeader("NT", "upnp:event");
		synResp.setHeader("NTS", "upnp:propchange");
		synResp.setSubscriptionId(sid);
		synResp.setSequence(seq);
		synResp.setContentType("text/xml; charset=\"utf-8\"");
		// The body is an e:propertyset holding a single e:property whose child element carries the
		// given name and value.
		XmlNode propertyset = new XmlNode("e", "propertyset");
		propertyset.setNamespace("e", "urn:schemas-upnp-org:event-1-0");
		XmlNode property = new XmlNode("e", "property");
		propertyset.addNode(property);
		XmlNode stateVariable = new XmlNode(name);
		stateVariable.value = value;
		property.addNode(stateVariable);
		synResp.setContent(propertyset);
		if (!synResp.post(host, port).isSuccessful()) {
			DmrLogger.log("Service", "[notify] Send event notify result FAILED");
			return result;
		}
		subscriber.incrementSeq();
		result = true;
		return result;
	}

	private boolean notifySubscriberStateVariables(Subscription subscriber, StateVariableList notify) {
		boolean result = false;
		if (subscriber.isExpired()) {
			removeSubscriber(subscriber);
			return result;
		}

		String host = subscriber.host;
		int port = subscriber.state;
		String sid = subscriber.sid;
		long seq = subscriber.seq;
		String host2 = subscriber.host;
		String path = subscriber.path;
		int port2 = subscriber.state;

		NotifyMessage synResp = new NotifyMessage();
		synResp.method = "NOTIFY";
		synResp.uri = path;
		synResp.setHost(host2, port2);
		synResp.setHeader("NT", "upnp:event");
		synResp.setHeader("NTS", "upnp:propchange");
		synResp.setSubscriptionId(sid);
		synResp.setSequence(seq);
		synResp.setContentType("text/xml; charset=\"utf-8\"");
		XmlNode propertyset = new XmlNode("e", "propertyset");
		propertyset.setNamespace("e", "urn:schemas-upnp-org:event-1-0");
		// One e:property element per variable, each holding the variable's current text.
		for (int i = 0; i < notify.size(); i++) {
			XmlNode property = new XmlNode("e", "property");
			propertyset.addNode(property);
			StateVariable arguElement = (StateVariable) notify.get(i);
			XmlNode stateVariable = new XmlNode(arguElement.name);
			stateVariable.value = arguElement.node.getValue().text;
			property.addNode(stateVariable);
		}
		synResp.setContent(propertyset);
		if (!synResp.post(host, port).isSuccessful()) {
			DmrLogger.log("Service", "[notify] Send event notify result FAILED");
			return result;
		}
		subscriber.incrementSeq();
		result = true;
		return result;
	}

	/**
	 * Builds an Event element with xmlns set to NAMESPACE and a single InstanceID whose val is 0.
	 * Each changed variable becomes a child element whose val attribute holds its escaped value,
	 * plus copies of the variable node's own attributes.
	 */
	private static String buildLastChangeXml(StateVariableList changeList, String NAMESPACE) {
		XmlNode lastChange = new XmlNode("Event");
		lastChange.setAttribute("xmlns", NAMESPACE);
		XmlNode instanceID = new XmlNode("InstanceID");
		instanceID.setAttribute("val", "0");
		lastChange.addNode(instanceID);
		for (int i = 0; i < changeList.size(); i++) {
			StateVariable arguVar = (StateVariable) changeList.get(i);

			StringBuilder value = XmlEscaper.escape(new StringBuilder(arguVar.node.getValue().text));
			XmlNode stateVariable = new XmlNode(arguVar.name);
			stateVariable.setAttribute("val", value.toString());
			// Copies each attribute of the variable's node onto the event element, after val.
			for (int j = 0; j < arguVar.node.attributes.items.size(); j++) {
				stateVariable.addAttribute(arguVar.node.getAttribute(j));
			}
			instanceID.addNode(stateVariable);
		}
		// The whole event document is escaped again to be sent as a single value
		return XmlEscaper.escape(new StringBuilder(lastChange.toString())).toString();
	}
}
