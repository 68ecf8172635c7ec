/*
 * Adapts a timed-text source to the overlay interface and answers time-based lookups only.
 * getOverlayAt() converts the position and reuses the last fetched subtitle set while the time
 * stays inside that set's interval. Otherwise it fetches a new set and marks the overlay dirty
 * with its layout dropped, so the overlay must be measured again before drawing.
 */
package com.torletro.media.video;

import com.torletro.media.CLTimedTextSource;
import com.torletro.media.CLTimedTextSource$SubtitleSet;

import java.util.EnumSet;
import java.util.Set;

/**
 * Implementation of {@link VideoOverlaySource} for {@link CLTimedTextSource}.
 * 
 */
final class VideoOverlaySourceCLTimedText implements VideoOverlaySource {
	private static final boolean DEBUG = false;
	private static final String TAG = "VideoOverlaySourceCLTimedText";

	public VideoOverlaySourceCLTimedText(CLTimedTextSource source) {
		mSource = source;
	}

	@Override
	public final void release() {
		// do nothing
	}

	@Override
	public final Set getCapabilities() {
		return EnumSet.of(VideoOverlaySource.Option.BY_TIME);
	}

	@Override
	public final String getLanguage() {
		return mSource.getLanguage();
	}

	@Override
	public final String getContentType() {
		return mSource.getContentType();
	}

	@Override
	public final VideoOverlay getOverlayAt(
			long position, VideoOverlaySource.Option option, VideoOverlay overlay) {
		// Only BY_TIME is supported, so any other option throws.
		if (!getCapabilities().contains(option))
			throw new IllegalArgumentException();

		// The position is divided by 1000 and narrowed to int before lookup, e.g. 5,250,000
		// becomes 5250.
		final int time =
				(int) (position / 1000L);

		final VideoOverlaySourceCLTimedText$TimedTextOverlay output;
		// A passed overlay is cast without a check, so it must be one this class created.
		if (overlay != null)
			output = (VideoOverlaySourceCLTimedText$TimedTextOverlay) overlay;
		else
			output = new VideoOverlaySourceCLTimedText$TimedTextOverlay();

		// The cache is one set shared by every call, so each lookup outside the last set's
		// interval fetches again.
		if (mLastSet == null || !mLastSet.inInterval(time)) {
			output.mDirty = true;
			output.mLayout = null;
			mLastSet = mSource.getSubtitleAt(time);
		} else {
			output.mDirty = false;
		}

		output.mSet = mLastSet;
		return output;
	}

	// data
	private final CLTimedTextSource mSource;
	/**
	 * Null until the first lookup; if the source returns null, the next call fetches again.
	 */
	private CLTimedTextSource$SubtitleSet mLastSet;
}
