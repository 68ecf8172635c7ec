/*
 * Plays the active track's subtitles with two java.util.Timer chains: start schedules a
 * TimedTextStart at the next subtitle's start, handleTimedTextStart shows the subtitle covering
 * the current position and schedules its TimedTextEnd and the next start, and handleTimedTextEnd
 * drops it near its end time. Shown subtitles are kept in activeSub and sent out joined by
 * newlines, either directly or through a looper handler. Timer callbacks and control methods
 * synchronize on this player.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@Deprecated
class CLTimedTextDriver$Player extends CLTimedTextDriver implements CLTimedTextDriver$TimedTextPlayer {
    /**
     * Indexes both mSources and mInfoList; onAddTimedTextSource appends to both in step, so one
     * index serves both lists.
     */
    private int mActiveTrack;
    private Handler mHandler;
    CLTimedTextDriver$OnTimedTextListener mListener;

    private final List<CLTimedTextSource> mSources = new ArrayList<CLTimedTextSource>();
    private boolean mIsPlaying;
    private Timer mStartTimer;
    private Timer mEndTimer;
    /**
     * Subtitles currently on screen; a start adds one and an end removes it, so overlapping
     * subtitles can show together.
     */
    private final List<CLTimedTextSource$Subtitle> activeSub = new ArrayList<CLTimedTextSource$Subtitle>();

    CLTimedTextDriver$Player(ICLPlayer player) {
        super(player);
    }

	@Override
	@Deprecated
	public void setOnTimedTextListener(CLTimedTextDriver$OnTimedTextListener listener) {
		setOnTimedTextListener(listener, true);
	}

	@Override
	public void setOnTimedTextListener(CLTimedTextDriver$AsyncOnTimedTextListener listener) {
		// Async listeners get no handler, so onTimedText is called on the timer thread.
		setOnTimedTextListener(listener, false);
	}

    private void setOnTimedTextListener(CLTimedTextDriver$OnTimedTextListener listener, boolean withLooper) {
    	mListener = listener;

    	// Messages still queued for the previous listener are discarded instead of reaching the
    	// new one.
    	if (mHandler != null) {
    		mHandler.removeCallbacksAndMessages(null);
    		mHandler = null;
    	}
    	
    	if (withLooper) {
			// Posts to the calling thread's looper, falling back to the main looper for threads
			// without one.
			Looper looper = Looper.myLooper();
			if (looper == null) looper = Looper.getMainLooper();
			if (looper != null) mHandler = new CLTimedTextDriver$Player$ShowSubtitleHandler(this, looper);
    	}
    }

    @Override
    protected void onAddTimedTextSource(FileDescriptor fd, File file, Charset charset) {
        List<CLTimedTextSource> sources = CLTimedTextSource.create(fd, file, charset);
        if (sources.size() > 0) {
            synchronized (this) {
                for (CLTimedTextSource source: sources) {
                    mSources.add(source);
                    mInfoList.add(new CLTimedTextDriver.TimedTextTrackInfo(file.getPath(),
                            source.getLanguage(), source.getContentType()));
                }
                // Re-marks the active track after each load; after the first file with
                // mActiveTrack 0, track 0 becomes selected.
                CLTimedTextDriver.TimedTextTrackInfo track = mInfoList.get(mActiveTrack);
                track.mSelected = true;
            }
        } else {
            throw new IllegalArgumentException("Unsupported file: " + file.getPath());
        }
    }


    @Override
    public void selectTimedTextTrack(int track, boolean selected) {
        reset();

        // The old track is deselected first, so only the newly chosen track stays marked.
        mInfoList.get(mActiveTrack).mSelected = false;

        if (selected) {
            mIsPlaying = true;
            mActiveTrack = track;
            mInfoList.get(mActiveTrack).mSelected = true;

            start(mPlayer.getCurrentPosition());
        } else {
            mIsPlaying = false;
        }

    }

    @Override
    public synchronized void start(int timeMs) {
        if (!mSources.isEmpty()) {
            // Clearing and then showing sends empty text, blanking the display before scheduling.
            activeSub.clear();
            showActiveSubtitle(mActiveTrack);
            
            if (mSources.get(mActiveTrack).getNextSubtitle(timeMs) != null && mIsPlaying) {
                // Delay runs from timeMs to the next start; e.g. timeMs 10000 and next start 12500
                // give 2500 ms.
                int delay = mSources.get(mActiveTrack).getNextSubtitle(timeMs).getStartTimeMS() - timeMs;

                // Both timers are created together because handleTimedTextStart returns early
                // unless both exist.
                mStartTimer = new Timer();
                mEndTimer = new Timer();

                mStartTimer.schedule(new CLTimedTextDriver$Player$TimedTextStart(this, timeMs, mActiveTrack), delay);
            }
        }
    }

	@Override
	public void setState(boolean playing) {
		// Only records the flag; while it is false, a firing start task returns without showing
		// anything.
		mIsPlaying = playing;
	}


    @Override
    public synchronized void release() {
		if (mHandler != null) {
    		mHandler.removeCallbacksAndMessages(null);
    		mHandler = null;
    	}
		
		mActiveTrack = 0;
		mIsPlaying = false;
		
		if (mStartTimer != null)
            mStartTimer.cancel();
		if (mEndTimer != null)
			mEndTimer.cancel();

        mSources.clear();

        super.release();        
    }

    /**
     * Cancel all timer tasks and clear the display.
     */
	@Override
	public synchronized void reset() {
	    if (mStartTimer != null)
            mStartTimer.cancel();
	    if (mEndTimer != null)
            mEndTimer.cancel();
		// Nulling the timers makes a start task already waiting on this lock return early.
		mStartTimer = null;
		mEndTimer = null;
		activeSub.clear();
		
		showActiveSubtitle(mActiveTrack);
	}

    private void showActiveSubtitle(CLTimedText text) {
		if (mListener != null) {
			if (mHandler != null) {
				// With a handler, delivery happens later on its looper thread; otherwise the
				// listener runs on the calling thread.
				mHandler.sendMessage(mHandler.obtainMessage(0, text));
			} else {
				mListener.onTimedText(text);
			}
		}
    }
    
    /**
     * Show active subtitles and clear the display, if necessary.
     */
	private void showActiveSubtitle(int subTrack) {
    	if (!activeSub.isEmpty()) {
    		StringBuilder bob = new StringBuilder();
    		for (CLTimedTextSource$Subtitle text : activeSub) {
    			bob.append(text.getText()).append('\n');
    		}
    		// Cuts the trailing newline; active subtitles "A" and "B" give "A\nB".
    		showActiveSubtitle(new CLTimedText(bob.substring(0, bob.length()-1)));
    	} else {
    		showActiveSubtitle(new CLTimedText(""));
    	}
	}

    // Runs on the start timer thread; synchronized against the other
    // player methods.
	synchronized final void handleTimedTextStart(int currentTime, int subtitleTrack) {

	    if (mStartTimer == null || mEndTimer == null || !mIsPlaying)
            return;

        int pos = mPlayer.getCurrentPosition();
        
        CLTimedTextSource$Subtitle curSub = mSources.get(subtitleTrack).getNearestSubtitle(pos);
		// Shown only if pos is in its start-to-end range; e.g. start 5000, end 7000: pos 6999
		// shows it, pos 7000 does not.
		if (pos >= curSub.getStartTimeMS() && pos < curSub.getEndTimeMS()) {
			activeSub.add(curSub);
			showActiveSubtitle(subtitleTrack);
			// Set end timing task
			int duration = curSub.getEndTimeMS() - curSub.getStartTimeMS();
			mEndTimer.schedule(new CLTimedTextDriver$Player$TimedTextEnd(
					this,
					subtitleTrack,
					curSub)
			, duration);

			if (mSources.get(subtitleTrack).getNextSubtitle(pos) != null) {
				// Set start timing task
				// compute the delay to next subtitle;
				int delay = mSources.get(subtitleTrack).getNextSubtitle(pos).getStartTimeMS() - pos;
				// A zero delay means the next start equals pos, so it looks again from pos + 1 for
				// a later start.
				if (delay==0) {
					// Advance to the next subtitle if delay==0
					CLTimedTextSource$Subtitle nextSub = mSources.get(subtitleTrack).getNextSubtitle(pos + 1);
					if (nextSub!=null) delay = nextSub.getStartTimeMS() - pos;
				}
				// With no later subtitle the delay stays 0, and a task now would add this one again.
				if (delay > 0)
					mStartTimer.schedule(new CLTimedTextDriver$Player$TimedTextStart(this, pos, subtitleTrack), delay);
			}
		} else {
			// Between subtitles nothing is shown; only the next start is scheduled.
			if (mSources.get(subtitleTrack).getNextSubtitle(pos) != null) {
				// compute the delay to next subtitle;
				int delay = mSources.get(subtitleTrack).getNextSubtitle(pos).getStartTimeMS() - pos;
				mStartTimer.schedule(new CLTimedTextDriver$Player$TimedTextStart(this, pos, subtitleTrack), delay);
			}
		}

    }


	// Runs on the end timer thread; synchronized against the other
	// player methods.
	synchronized final void handleTimedTextEnd(int subtitleTrack, CLTimedTextSource$Subtitle currentSubTitle) {
		int pos = mPlayer.getCurrentPosition();
		
		// Removes the subtitle only if it is still shown and pos is within 500 ms of its end or
		// past it; with end 7000, pos 6600 removes it and pos 6400 keeps it.
		if (activeSub.contains(currentSubTitle) &&
        		(Math.abs(pos - currentSubTitle.getEndTimeMS()) < 500 || pos > currentSubTitle.getEndTimeMS())) {
			
			activeSub.remove(currentSubTitle);
			showActiveSubtitle(subtitleTrack);
		}
	}
}
