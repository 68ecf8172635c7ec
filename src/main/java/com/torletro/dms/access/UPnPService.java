/*
 * Serves as the base for UPnP services: it runs control actions by reflection and sends GENA
 * property-change events to subscribers. executeAction looks up a public method named after the
 * action that takes an ArgumentList, then turns its AccessSettings result into a success answer or
 * an error. Changed state variables are queued with addPropertyChange and flushed by
 * notifyPropertyChange. That method schedules a NotifyTask on timer no sooner than
 * minNotifyInterval after the last send. The task calls sendNotifyNow, which sends each subscriber
 * either one LastChange event or plain properties. The context and controller are static, so every
 * construction replaces them for all services.
 */
package com.torletro.dms.access;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.json.JsonMap;
import com.torletro.dms.json.JsonParseException;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.control.ActionAnswer;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ControlRequest;
import com.torletro.dms.spark.upnp.control.ControlResponse;
import com.torletro.dms.spark.gena.NotifyMessage;
import com.torletro.dms.spark.gena.SubscriptionList;
import com.torletro.dms.spark.gena.SubscriptionState;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * The service framework.
 */
public class UPnPService
{
	// Variables.

	protected StateVariableList stateVariables = new StateVariableList();
	protected SubscriptionList subscribers;
	/**
	 * Holds the changes waiting for the next send, with at most one entry per variable name.
	 */
	protected StateVariableList pendingChanges;

	/**
	 * The minimum gap in milliseconds between sends; the default of 0 means no throttling.
	 */
	protected long minNotifyInterval;
	protected long lastNotifyTime;

	/**
	 * When true, events carry a single LastChange element built with namespace instead of one
	 * property per variable.
	 */
	protected boolean sendLastChange;
	protected String lastChangeNamespace;
	/**
	 * The timer is not created here; a subclass must assign it before notifyPropertyChange or stop
	 * is called.
	 */
	protected Timer timer;
	protected String namespace;

	static protected MediaServerManager controller = null;
	static protected JsBridge context = null;
	/**
	 * Non-null while a send is scheduled; NotifyTask clears it after running.
	 */
	NotifyTask pendingTask;

	public UPnPService(JsBridge context_, MediaServerManager controller_) {
		this.subscribers = new SubscriptionList();
		this.pendingChanges = new StateVariableList();
		this.pendingTask = null;

		this.minNotifyInterval = 0L;
		this.lastNotifyTime = 0L;

		this.sendLastChange = false;
		this.lastChangeNamespace = "";

		context = context_;
		controller = controller_;
	}

	public void stop()
	{
		// Cancels and drops the timer, so a later notifyPropertyChange or a second stop needs a
		// new timer.
		this.timer.cancel();
		this.timer.purge();
		this.timer = null;
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Process the action invocation request.
	 */
	public void executeAction(ActionRequest request)
	{
		String actionName = request.getActionName();
		String actionNS = request.getServiceType();

		Method method;
		AccessSettings response = null;
		ArgumentList arguments = request.getArguments();

		try {
			// The action name is used as the Java method name and the argument list's runtime
			// class as its single parameter type; a missing or inaccessible method is answered
			// with 401.
			method = getClass().getMethod(actionName, arguments.getClass());
		} catch (SecurityException e) {
			Logger.info("Service", "[executeAction] Security exception: " + actionName);
			sendUnauthorized(request);

			return;
		} catch (NoSuchMethodException e) {
			Logger.info("Service", "[executeAction] No action: " + actionName);
			sendUnauthorized(request);

			return;
		}

		if (method != null) {
			try {
				// Any invocation failure, including an exception thrown by the action, leaves
				// response null, and the request is answered with 501 below.
				response = (AccessSettings) method.invoke(this, arguments);
			} catch (IllegalArgumentException e) {
				Logger.info("Service", "[executeAction] IllegalArgumentException: " + actionName);
			} catch (IllegalAccessException e) {
				Logger.info("Service", "[executeAction] IllegalAccessException: " + actionName);
			} catch (InvocationTargetException e) {
				Logger.info("Service", "[executeAction] InvocationTargetException: " + actionName);
			}
		}

		if (response != null) {
			// limit carries the status code: 200 posts store as the action output, and any other
			// value becomes an error with label as its description.
			if (response.limit != 200) {
				UPnPService.sendError(request, response.limit, response.label);
			} else {
				ActionAnswer actionResponse = new ActionAnswer();

				actionResponse.setResponse(actionName, actionNS, response.store);
				request.post(actionResponse);
			}
		} else {
			UPnPService.sendError(request, 501, "");
		}
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Send error response.
	 */
	protected static void sendError(ControlRequest request, int errorCode, String errorDesc)
	{
		ControlResponse response = new ActionAnswer();

		// An empty description sends the error code alone.
		if (errorDesc.length() > 0) {
			response.setError(errorCode, errorDesc);
		} else {
			response.setErrorCode(errorCode);
		}

		request.post(response);
	}

	protected static void sendUnauthorized(ControlRequest request)
	{
		ControlResponse response = new ActionAnswer();

		response.setErrorCode(401);

		request.post(response);
	}
	
	static boolean notifyJsCallback(String callback, ArgumentList arguments)
	{
		boolean result = false;

		// Builds a JSON object mapping each argument name to its value and passes [callback, json]
		// to the fixed JavaScript handler through the shared context; a JSON error is logged and
		// returns false before anything is sent.
		JsonMap dic = new JsonMap();

		for (int count = 0; count < arguments.size(); ++count) {

			Argument arg = arguments.get(count);

			try {
				dic.put(arg.getName(), arg.getData().value);
			} catch (JsonParseException ex) {
				Logger.info("Service", "[actionCallback] action = " + callback + " JSONException: " + ex.getMessage());
				return result;
			}
		}

		String[] list = new String[2];

		list[0] = callback;
		list[1] = dic.toString();

		UPnPService.context.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", list);

		result = true;

		return result;
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Add a subscriber.
	 */
	public void addSubscriber(SubscriptionState subscriber)
	{
		this.subscribers.add(subscriber);
	}

	/**
	 * Get a subscriber based on his SID.
	 */
	public SubscriptionState getSubscriber(String sid)
	{
		// Searches by SID one entry at a time and skips entries without a SID; when none matches,
		// it logs a line and returns null.
		int count = this.subscribers.size();

		for (int countSub = 0; countSub < count; ++countSub)
		{
			SubscriptionState subscriber = this.subscribers.getSubscription(countSub);

			if (subscriber != null && subscriber.sid != null)
			{
				if (subscriber.sid.equals(sid))
				{
					return subscriber;
				}
			}
		}

		Logger.info("Service", "[getSubscriber] Cannot get subscriber: " + sid);

		return null;
	}

	/**
	 * Remove subscriber.
	 */
	public void removeSubscriber(SubscriptionState subscriber)
	{
		this.subscribers.remove(subscriber);
	}

	protected final void addPropertyChange(StateVariable object) {
		// A change for a name that is already queued is dropped, so the first object queued under
		// that name is the one sent.
		for (int count = 0; count < this.pendingChanges.size(); ++count) {
			StateVariable obj = this.pendingChanges.get(count);

			if (obj.name.equals(object.name))
				return;
		}

		this.pendingChanges.add(object);
	}

	public void notifyAllStateVariables(SubscriptionState subscriber)
	{
		// Sends every state variable to one subscriber, in the same format that regular events
		// use.
		if (this.sendLastChange)
		{
			sendEventNotify(subscriber, "LastChange", buildLastChangeXml(this.stateVariables, this.namespace));
		}
		else
		{
			sendPropertyNotify(subscriber, this.stateVariables);
		}
	}

	/**
	 * Notify property change.
	 */
	public void notifyPropertyChange() {
		// Without subscribers the queue is discarded rather than kept for later ones.
		if (this.subscribers.size() == 0) {
			Logger.info("Service", "[notifyPropertyChange] No subscribers.");
			this.pendingChanges.removeAllElements();
		} else if (this.pendingTask == null) {
			// Example: with minNotifyInterval 1000 and the last send 300 ms ago, diff is 300 and
			// the task runs after 700 ms; if the last send was 1500 ms ago, it runs at once. While
			// a task is pending, new changes wait for that send.
			long diff = System.currentTimeMillis() - lastNotifyTime;
			long delay = diff < minNotifyInterval ? (minNotifyInterval - diff) : 0L;

			// purge removes cancelled tasks from the timer queue before the new one is scheduled.
			timer.purge();
			pendingTask = new NotifyTask(this);

			timer.schedule(pendingTask, delay);
		}
	}

	protected final void sendNotifyNow() {
		if (this.subscribers.size() == 0) {
			Logger.info("Service", "[sendNotifyNow] No subscribers.");
			this.pendingChanges.removeAllElements();
		} else if (this.pendingChanges.size() == 0) {
			Logger.info("Service", "[sendNotifyNow] No property change.");
		} else {
			// The queue is copied and cleared before sending, so changes added during the sends
			// wait for the next round.
			StateVariableList pendingChanges = (StateVariableList) this.pendingChanges.clone();

			this.pendingChanges.removeAllElements();

			if (this.sendLastChange) {
				String lastChangeXml = buildLastChangeXml(pendingChanges, this.namespace);

				// The time is taken before sending, so the interval counts from the start of this
				// round.
				this.lastNotifyTime = System.currentTimeMillis();

				// sendEventNotify may remove an expired subscriber while this loop runs, so the
				// list is walked from the end and no subscriber is skipped this round.
				for (int count = this.subscribers.size() - 1; count >= 0; --count) {
					SubscriptionState subscriber = this.subscribers.getSubscription(count);

					sendEventNotify(subscriber, "LastChange", lastChangeXml);
				}
			} else {
				this.lastNotifyTime = System.currentTimeMillis();

				for (int count = this.subscribers.size() - 1; count >= 0; --count) {
					SubscriptionState subscriber = this.subscribers.getSubscription(count);

					sendPropertyNotify(subscriber, pendingChanges);
				}
			}
		}
	}

	/**
	 * Send property notify.
	 */
	private boolean sendEventNotify(SubscriptionState subscriber, String name, String lastChange_con) {
		boolean result = false;

		// An expired subscriber is removed and receives nothing, and the result is false.
		if (subscriber.isExpired()) {
			removeSubscriber(subscriber);

			return result;
		}

		String deviceIP = subscriber.deliveryHost;
		int port = subscriber.deliveryPort;

		// Builds a GENA NOTIFY for the subscriber's callback path carrying its SID and current
		// SEQ.
		NotifyMessage notifyMessage = new NotifyMessage();

		notifyMessage.method = "NOTIFY";
		notifyMessage.uri = subscriber.path;
		notifyMessage.setHost(subscriber.deliveryHost, subscriber.deliveryPort);
		notifyMessage.setHeader("NT", "upnp:event");
		notifyMessage.setHeader("NTS", "upnp:propchange");
		notifyMessage.setSid(subscriber.sid);
		notifyMessage.setSeq(subscriber.seq);
		notifyMessage.setContentType("text/xml; charset=\"utf-8\"");

		XmlElement rootElement = new XmlElement("e", "propertyset");

		rootElement.declareNamespace("e", "urn:schemas-upnp-org:event-1-0");

		XmlElement propertyElement = new XmlElement("e", "property");

		rootElement.addChild(propertyElement);

		XmlElement tmp = new XmlElement(name);

		tmp.value = lastChange_con;

		propertyElement.addChild(tmp);

		notifyMessage.setContent(rootElement);

		// SEQ advances only after a successful post, so a failed delivery reuses the same number
		// next time.
		if (notifyMessage.post(deviceIP, port).isSuccessful()) {
			subscriber.nextSeq();
			result = true;
		}

		return result;
	}

	private boolean sendPropertyNotify(SubscriptionState subscriber, StateVariableList stateVariables) {
		boolean result = false;

		if (!subscriber.isExpired()) {
			String deviceIP = subscriber.deliveryHost;
			int port = subscriber.deliveryPort;

			NotifyMessage notifyMessage = new NotifyMessage();

			notifyMessage.method = "NOTIFY";
			notifyMessage.uri = subscriber.path;
			notifyMessage.setHost(subscriber.deliveryHost, subscriber.deliveryPort);
			notifyMessage.setHeader("NT", "upnp:event");
			notifyMessage.setHeader("NTS", "upnp:propchange");
			notifyMessage.setSid(subscriber.sid);
			notifyMessage.setSeq(subscriber.seq);
			notifyMessage.setContentType("text/xml; charset=\"utf-8\"");

			XmlElement rootElement = new XmlElement("e", "propertyset");

			rootElement.declareNamespace("e", "urn:schemas-upnp-org:event-1-0");

			// Adds one property element per variable, each holding the variable's current value as
			// text.
			for (int count = 0; count < stateVariables.size(); ++count) {
				XmlElement propertyElement = new XmlElement("e", "property");

				rootElement.addChild(propertyElement);

				StateVariable stateVariable = stateVariables.get(count);
				XmlElement tmp = new XmlElement(stateVariable.name);

				tmp.value = stateVariable.argument.getData().value;

				propertyElement.addChild(tmp);
			}

			notifyMessage.setContent(rootElement);

			if (notifyMessage.post(deviceIP, port).isSuccessful()) {
				subscriber.nextSeq();
				result = true;
			}
		} else {
			removeSubscriber(subscriber);
		}

		return result;
	}

	/**
	 * Build the LastChange XML.
	 */
	private static String buildLastChangeXml(StateVariableList stateVariables, String namespace) {
		// Builds an Event element with xmlns set to namespace and an InstanceID val 0 child, which
		// holds one element per variable with the escaped value in its val attribute.
		XmlElement event = new XmlElement("Event");

		event.setAttribute("xmlns", namespace);

		XmlElement instanceID = new XmlElement("InstanceID");

		instanceID.setAttribute("val", "0");

		event.addChild(instanceID);

		for (int count = 0; count < stateVariables.size(); ++count) {
			StateVariable stateVariable = stateVariables.get(count);
			StringBuilder sb = XmlUtil.escapeXml(new StringBuilder(stateVariable.argument.getData().value));

			XmlElement stateElement = new XmlElement(stateVariable.name);

			stateElement.setAttribute("val", sb.toString());

			instanceID.addChild(stateElement);
		}

		// The whole Event text is escaped again so it can travel as character data inside the
		// LastChange property.
		StringBuilder xmlData = XmlUtil.escapeXml(new StringBuilder(event.toString()));

		return xmlData.toString();
	}

}
