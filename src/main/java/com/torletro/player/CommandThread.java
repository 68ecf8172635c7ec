package com.torletro.player;

import android.util.Log;

import java.util.ArrayList;

/**
 * This class is used to process commands in background
 */
public final class CommandThread extends Thread {
	
    final VideoPlayer player;

	/**
	 * The log tag.
	 */
	private String logTag = "VideoPlayerThread";

	/**
	 * At most two commands are held; enqueue drops the oldest when full.
	 */
	private int maxQueueSize = 2;
	
	/**
	 * A flag that indicates if this threads runs.
	 */
	public boolean running = false;
	
	/**
	 * The lock of queue.
	 */
	private Object queueLock = new Object();

	/**
	 * The ArrayList to save commands.
	 */
	private ArrayList commandQueue = new ArrayList();

	CommandThread(VideoPlayer player) {
	    super();
	    this.player = player;
	}

	/**
	 * Runs this task.
	 */
	@Override
	public final void run()
	{
		running = true;
		while (running)
		{
			synchronized (queueLock)
			{
				// Uses if, not while, so a wake without a command is handled by the null check
				// below.
				if (commandQueue.size() <= 0) {
					// wait until a command is added or the thread is interrupted
					try {
						Log.d(logTag, "waiting...");
						queueLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			// Taken outside queueLock but under the thread's own monitor, which enqueue also
			// holds.
			final VideoCommand cmd = takeCommand();
			if (cmd == null) {
				// woken without a command, e.g. by interrupt()
				continue;
			}
			Log.d(logTag, "command: " + cmd.type + " " + cmd.args);
	        try
	        {
	            switch (cmd.type)
	            {
	                case OPEN_VIDEO:
	                    String entry = cmd.args[0];
	                    String mime = cmd.args[1];
	                    int startPosition = Integer.valueOf(cmd.args[2]);
	                    
	                    player.openVideo(entry, mime, startPosition, cmd.args[3]);
	                    {
	                        // Pauses the worker for a second after each open before it takes the
	                        // next command.
	                        Thread.sleep(1000);
	                    }
	                    break;
	                case RELEASE_MEDIAPLAYER:
	                    player.releaseMediaPlayer3();
	                    break;
	            }
	        } catch (Throwable t) 
	        {
	        	Log.e(logTag, "doCommand: error", t);}
	        Log.d(logTag, "command: done");
		}

		Log.d(logTag, "command: VideoCommandList close");
	}
	
    /**
     * Returns null when the queue is empty.
     */
    private synchronized VideoCommand takeCommand() {
		VideoCommand cmd = null;
		if (!commandQueue.isEmpty()) {
			cmd = (VideoCommand) commandQueue.remove(0);
		}
		return cmd;
    }

	/**
	 * Interrupts this thread.
	 */
	@Override
	public final void interrupt() {
		synchronized (queueLock) {
			running = false;
			// Wakes a waiting run loop so it sees running is false; Thread.interrupt is not
			// called.
			queueLock.notify();
		}
	}
	
	/**
	 * Enqueues a command, dropping the oldest one when the queue is full.
	 */
	public final synchronized void enqueue(CommandType type, String[] args) {
		// A null type is ignored and nothing is queued.
		if (type == null) {
			return;
		}
		VideoCommand cmd = new VideoCommand(this);
		cmd.type = type;
		cmd.args = args;
		synchronized (queueLock) {
			if (commandQueue.size() >= maxQueueSize) {
				commandQueue.remove(0); // cancel the first command
			}
			Log.w(logTag, "add: " + cmd.type + " " + cmd.args);
			commandQueue.add(cmd);
			queueLock.notify();
		}
	}
	
}
