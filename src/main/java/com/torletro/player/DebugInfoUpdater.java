/*
 * Renders a text snapshot of the video player's state and its log entries into the two debug text
 * views. StatusPoster posts one instance to the player's handler every 100 ms while debugLog is
 * set, so each run happens on that handler's thread, where the TextView writes take place.
 */
package com.torletro.player;

import java.util.Iterator;

final class DebugInfoUpdater implements Runnable {
	final StatusPoster poster;

	DebugInfoUpdater(StatusPoster poster) {
		this.poster = poster;
	}

	@Override
	public final void run() {
		// Plain fields go one per line and flags as 1 or 0 joined by commas, with blank lines
		// between groups; for example, prepared true and errored false give
		// "mIsPrepared:1,mIsError:0,".
		String st = "mFilePath: " + poster.player.filePath + '\n';
		st += "mVideoPath: " + poster.player.videoPath + '\n';
		st += '\n';
		st += "mCurrentState: " + poster.player.curState + '\n';
		st += "mDuration: " + poster.player.duration + '\n';
		st += "mCurrentPosition: " + poster.player.lastPosition + '\n';
		st += "mSeekMSec: " + poster.player.seekTarget + '\n';
		st += "mPreviousTime: " + poster.player.startTime;
		st += '\n';
		st += '\n';
		st += "mIsPrepared:" + (poster.player.prepared ? "1" : "0") + ",";
		st += "mIsError:" + (poster.player.errored ? "1" : "0") + ",";
		st += "mIsBuffering:" + (poster.player.buffering ? "1" : "0") + ",";
		st += "mIsQualitySelecting:" + (poster.player.seekPending ? "1" : "0") + ",";
		st += "mIsSeeking:" + (poster.player.seeking ? "1" : "0") + ",";
		st += "mIsBufferTimeoutNotified:" + (poster.player.endReached ? "1" : "0") + ",";
		st += "mPlaybackEngineMode:" + poster.player.engine;
		st += '\n';
		st += '\n';
		st += "mBufferingPercent:" + poster.player.bufferPercent + ",";
		st += "mBufferingState: " + poster.player.infoState;
		st += '\n';
		st += '\n';
		st += "mimetype:" + poster.player.lastMessage + '\n';
		st += '\n';
		String listInfo = "";
		// The entries are copied while logLock is held, each followed by a newline; an empty list
		// leaves the list view blank.
		synchronized (poster.player.logLock) {
			Iterator<String> i = poster.player.logEntries.iterator();
			while (i.hasNext()) {
				listInfo += i.next() + '\n';
			}
		}
		// StatusPoster only starts posting when both of these views are non-null.
		poster.player.cloudCallback.infoView.setText(st);
		poster.player.cloudCallback.listView.setText(listInfo);
	}
}
