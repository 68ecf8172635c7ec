/*
 * Runs queued player commands on a dedicated thread. enqueue adds a command under commandLock and
 * notifies; run waits on the same lock, takes the oldest command and executes it outside the lock.
 * The queue holds at most two commands, so adding a third drops the oldest. interrupt is
 * overridden to clear the running flag and wake the waiting thread, so run ends after any command
 * already in progress.
 */
package com.torletro.player;

import android.util.Log;

import java.util.ArrayList;

final class PlayerCommandThread extends Thread {
    final AudioPlayerWrapper owner;

    PlayerCommandThread(AudioPlayerWrapper audioPlayerWrapper) {
        this.owner = audioPlayerWrapper;
    }

    private String tag = "AudioPlayerThread";
    /**
     * Limit on pending commands; enqueue drops from the front when the limit is reached.
     */
    private int maxQueueSize = 2;
    boolean running = false;

    private Object commandLock = new Object();
    private ArrayList commandQueue = new ArrayList();

    public final void run() {
        this.running = true;
        while (this.running) {
            synchronized (this.commandLock) {
                // Uses if rather than while, so an interrupt can wake the thread with an empty
                // queue. The loop then goes back to check the running flag instead of taking a
                // command.
                if (this.commandQueue.size() <= 0) {
                    try {
                        Log.d(this.tag, "waiting...");
                        this.commandLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (this.commandQueue.size() <= 0) {
                    continue;
                }
            }
            PlayerCommand command = takeCommand();
            Log.d(this.tag, "command: " + command.command + " " + command.args);
            try {
                // Only RELEASE_MEDIAPLAYER does any work; OPEN_VIDEO is taken off the queue and
                // ignored.
                switch (command.command) {
                    case RELEASE_MEDIAPLAYER:
                        this.owner.releaseMediaPlayer2();
                        break;
                }
            } catch (Throwable error) {
                Log.e(this.tag, "doCommand: error", error);
            }
            Log.d(this.tag, "command: done");
        }
        Log.d(this.tag, "command: AudioCommandList close");
    }

    /**
     * Synchronized on the thread object, not on commandLock. run calls it only after seeing a
     * non-empty queue, and run is the only caller that removes from the front without first
     * checking the size.
     */
    private synchronized PlayerCommand takeCommand() {
        return (PlayerCommand) this.commandQueue.remove(0);
    }

    public final void interrupt() {
        synchronized (this.commandLock) {
            this.running = false;
            this.commandLock.notify();
        }
    }

    /**
     * Null types are ignored. Example: with two commands queued, a third removes the first,
     * leaving the second and the new one.
     */
    final synchronized void enqueue(PlayerCommandType type, String[] args) {
        if (type != null) {
            PlayerCommand command = new PlayerCommand(this);
            command.command = type;
            command.args = args;
            synchronized (this.commandLock) {
                if (this.commandQueue.size() >= this.maxQueueSize) {
                    this.commandQueue.remove(0);
                }
                Log.w(this.tag, "add: " + command.command + " " + command.args);
                this.commandQueue.add(command);
                this.commandLock.notify();
            }
        }
    }
}
