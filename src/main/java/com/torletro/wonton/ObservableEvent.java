/*
 * Wraps java.util.Observable so ConnectivityMonitor can push one message to every registered
 * observer with a single publish call.
 */
package com.torletro.wonton;

import java.util.Observable;

public final class ObservableEvent extends Observable {
	final ConnectivityMonitor owner;

	 public ObservableEvent(ConnectivityMonitor owner) {
		 super();
		 this.owner = owner;
	 }
    public final void publish(Object msg) {
        // notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(msg);
    }
}
