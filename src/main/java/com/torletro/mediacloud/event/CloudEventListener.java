package com.torletro.mediacloud.event;

/**
 * Definition of the listener which is able to consume a specific type of events from the CloudManager.
 */
public abstract class CloudEventListener {
	
	/**
	 * Public and mutable. onEvent takes the base CloudEvent type, so an implementation casts to
	 * the class stored here.
	 */
	public Class eventClass;
	
	/**
	 * Constructor
	 * @param eventClass Which Class object corresponding to the target CloudEvent sub-class is assigned to this listener.
	 */
	public CloudEventListener(Class eventClass) {
		this.eventClass = eventClass;
	}
	
	/**
	 * Called when an event of the assigned class is fired.
	 * 
	 * @param event The fired CloudEvent. 
	 */
	public abstract void onEvent(CloudEvent event);
	
}
