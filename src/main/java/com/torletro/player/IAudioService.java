/*
 * Declares the remote interface of a playback service. Through it a client creates or selects a
 * player engine, sets a URI source, drives start, pause, seekTo and stop, reads position and
 * duration, and sets equalizer values. A client can also register ServicePlayerListener callbacks
 * and move the service into or out of the foreground with a notification. Every call can throw
 * RemoteException because it crosses a binder boundary.
 */
package com.torletro.player;

import android.app.Notification;
import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioService extends IInterface {
    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void startForeground(int id, Notification notification) throws RemoteException;

    void setDataSource(Uri uri) throws RemoteException;

    void registerCallback(ServicePlayerListener servicePlayerListener) throws RemoteException;

    void createPlayer(boolean forceStockEngine) throws RemoteException;

    /**
     * bandIds and bandAmpsInPercentage are parallel arrays.
     */
    void setEqualizerConfig(long[] bandIds, float[] bandAmpsInPercentage, float preampInPercentage) throws RemoteException;

    /**
     * Takes the same parallel arrays as setEqualizerConfig, plus a ramp flag.
     */
    void setEqualizer(long[] bandIds, float[] bandAmpsInPercentage, float preampInPercentage, boolean ramp) throws RemoteException;

    boolean usesCustomEngine() throws RemoteException;

    int getPosition() throws RemoteException;

    void unregisterCallback(ServicePlayerListener servicePlayerListener) throws RemoteException;

    void stopForeground(boolean removeNotification) throws RemoteException;

    int getDuration() throws RemoteException;

    void selectEngine(boolean needsCustomEngine) throws RemoteException;

    void start() throws RemoteException;

    void setUseCustomEngine(boolean enabled) throws RemoteException;

    void seekTo(int position) throws RemoteException;
}
