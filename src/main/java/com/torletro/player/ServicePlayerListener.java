/*
 * Each callback may cross a process boundary through a binder, so every method declares
 * RemoteException; onError and onInfo take a what and an extra code and return a boolean to the
 * caller.
 */
package com.torletro.player;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Playback events that MusicService reports to its registered clients.
 */
public interface ServicePlayerListener extends IInterface {
    void onProgress(int percent) throws RemoteException;

    void onSeekComplete() throws RemoteException;

    void onPrepared() throws RemoteException;

    boolean onError(int what, int extra) throws RemoteException;

    boolean onInfo(int what, int extra) throws RemoteException;

    void onCompletion() throws RemoteException;

    void onMessage(String message) throws RemoteException;
}
