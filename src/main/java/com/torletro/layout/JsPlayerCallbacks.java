/*
 * Receives playback events from the player, updates the controller's shared fields and views, and
 * forwards most events to JavaScript functions through the controller's bridge. No state is kept
 * here; every method reads and writes the controller's fields directly. Those fields link the
 * events: onError stores its code in playlistIndex, which onCompletion reads to decide whether to
 * ask JavaScript for the next item. Likewise, audioStreamChanged set by onAudioStreamChanged and
 * keepTrackSelection decide what onPrepared resets.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.PlayerCallbacks;
import com.torletro.player.PlayerState;
import com.torletro.player.SubtitleInfo;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.VideoPositionPreferences;

/**
 * Bridges player events to the controller's UI and to the JavaScript layer.
 */
final class JsPlayerCallbacks implements PlayerCallbacks {
    /**
     * Controller whose fields and views every callback reads and overwrites.
     */
    final VideoPlayerController controller;

    JsPlayerCallbacks(VideoPlayerController vpc) {
        this.controller = vpc;
    }

    @Override
    public final void onSeekComplete() {
        this.controller.invalidatePlayerUi();
        this.controller.seeking = false;
        // A queued seek target of zero or more is issued again once seekDone is set.
        if (this.controller.pendingSeekPosition >= 0 && this.controller.seekDone) {
            this.controller.seekTo(this.controller.pendingSeekPosition, true);
        }
        // Controls auto-hide only after a finished seek when playback isn't complete and the base
        // position isn't the end. With a pending play they hide at once; otherwise they hide only
        // when paused with the pause button showing.
        if (this.controller.seekDone && this.controller.getCurState() != PlayerState.PLAYBACK_COMPLETED && this.controller.seekBasePosition != this.controller.getDuration()) {
            if (this.controller.pendingPlay) {
                this.controller.mHandler.post(this.controller.hideRunnable);
            } else if (((ImageButton) this.controller.playerUiView.findViewById(R.id.ImageButtonPause)).getVisibility() == View.VISIBLE && this.controller.getCurState() == PlayerState.PAUSED) {
                this.controller.mHandler.post(this.controller.hideRunnable);
            }
        }
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onSeekComplete", null);
    }

    @Override
    public final void onBufferingChanged(boolean buffering) {
        // Sends one argument: BufferStart when buffering begins, BufferEnd when it ends.
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onBufferingStateChanged", new String[]{buffering ? "BufferStart" : "BufferEnd"});
    }

    @Override
    public final void onCompletion() {
        // onPrepared clears this flag again for the next item.
        this.controller.playbackCompleted = true;
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onCompletion", null);
        if (this.controller.playerUiView != null) {
            this.controller.seekBar = (SeekBar) this.controller.playerUiView.findViewById(R.id.seekBar);
            // Multiplying by 1.0 leaves the max unchanged, so both seek bars are filled to their
            // end. The current-time labels then copy the duration labels.
            this.controller.seekBar.setProgress((int) (((double) this.controller.seekBar.getMax()) * 1.0d));
            this.controller.simpleSeekBar = (SeekBar) this.controller.playerUiView.findViewById(R.id.simpleSeekBar);
            this.controller.simpleSeekBar.setProgress((int) (((double) this.controller.simpleSeekBar.getMax()) * 1.0d));
            ((TextView) this.controller.playerUiView.findViewById(R.id.textViewCurrent)).setText(((TextView) this.controller.playerUiView.findViewById(R.id.textViewDuration)).getText());
            ((TextView) this.controller.playerUiView.findViewById(R.id.textSimpleViewCurrent)).setText(((TextView) this.controller.playerUiView.findViewById(R.id.textSimpleViewDuration)).getText());
            View viewMenu = this.controller.playerUiView.findViewById(R.id.view_menu);
            // Only when the menu view exists and is hidden does completion unlock the screen and
            // bring back controls or an ad.
            if (viewMenu != null && viewMenu.getVisibility() != View.VISIBLE) {
                this.controller.unlockScreen();
                this.controller.showControlsOrAd();
                this.controller.applyImmersiveMode();
            }
            // playlistIndex stays -1 unless onError stored another value, so JavaScript's Next is
            // requested only after an error-free run. It is reset to -1 here either way, but only
            // while the player UI exists.
            if (this.controller.playlistIndex == -1) {
                this.controller.CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"1", "true"});
            }
            this.controller.playlistIndex = -1;
        }
    }

    @Override
    public final void onPrepared() {
        int duration = this.controller.getDuration();
        // The seek step scales with display width. Media of 180000 ms or more, or with a
        // non-positive duration, use a fixed 90000 divisor: a width of 1080 gives 1080000/90000 =
        // 12. Shorter media divide by half the duration: 60000 ms on the same width gives
        // 1080000/30000 = 36.
        if (duration >= 180000 || duration <= 0) {
            this.controller.seekStepPixels = (this.controller.displaySize.x * 1000) / 90000;
        } else {
            this.controller.seekStepPixels = (this.controller.displaySize.x * 1000) / (duration / 2);
        }
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onPrepared", null);
        this.controller.playbackCompleted = false;
        // The audio track resets to 0 unless a stream change was just reported or the selection is
        // being kept. The change flag is consumed on the next line either way.
        if (!(this.controller.audioStreamChanged || this.controller.keepTrackSelection)) {
            this.controller.audioTrackIndex = 0;
        }
        this.controller.audioStreamChanged = false;
        if (!this.controller.keepTrackSelection) {
            this.controller.subtitleIndex = -1;
        }
        // Everything below needs a player; without one, only the index resets above take effect.
        if (this.controller.player != null) {
            this.controller.player.playVideo();
            ApplicationPreferences mPreferences = ApplicationPreferences.getInstance(this.controller);
            VideoPositionPreferences videoPrefs = VideoPositionPreferences.getInstance(this.controller);
            // Each prepared file increments the count. In banner-ad mode an ad loads when count
            // modulo the trigger equals trigger minus one: with a trigger of 3, that is counts 2,
            // 5 and 8.
            videoPrefs.setTimesOfPlaying(videoPrefs.getTimesOfPlaying() + 1);
            if (this.controller.bannerAdMode && videoPrefs.getTimesOfPlaying() % mPreferences.getTriggerAdFiles() == mPreferences.getTriggerAdFiles() - 1) {
                // An interstitial is used unless nativeAdAtEnd is set, and either kind loads only
                // if none is held already.
                if (this.controller.interstitialAd == null && !this.controller.nativeAdAtEnd) {
                    this.controller.loadInterstitialAd();
                } else if (this.controller.facebookNativeAd == null && this.controller.nativeAdAtEnd) {
                    this.controller.loadNativeAd();
                }
            }
            this.controller.playbackStartTime = System.currentTimeMillis();
            Log.d(VideoPlayerController.TAG3, "onPrepared: (mTimePlaybackStart) " + this.controller.playbackStartTime);
            // End time starts equal to start time, so their difference begins at zero.
            this.controller.playbackEndTime = this.controller.playbackStartTime;
            // Both lists are loaded before the menu check and the track restores below read them.
            this.controller.loadAudioTrackList();
            this.controller.loadSubtitleList();
            ImageButton menuImageButton = (ImageButton) this.controller.playerUiView.findViewById(R.id.ImageButtonMenu);
            if (menuImageButton != null) {
                // The menu is enabled only when there is a choice: more than one audio track name
                // or more than one subtitle entry.
                if ((this.controller.audioTrackNames != null && this.controller.audioTrackNames.length > 1) || (this.controller.subtitleList != null && this.controller.subtitleList.size() > 1)) {
                    menuImageButton.setEnabled(true);
                } else {
                    menuImageButton.setEnabled(false);
                }
            }
            // Auto-resume restores the audio track index and subtitle name saved for this path and
            // its file id.
            if (this.controller.autoResume) {
                this.controller.resumeHidePending = true;
                if (this.controller.mediaPath != null) {
                    long fileId = MediaUtils.getFileId(this.controller.mediaPath);
                    this.controller.audioTrackIndex = videoPrefs.getResumeAudioTrackIndex(this.controller.mediaPath, fileId);
                    // The saved audio index is applied only when it is non-negative and the track
                    // list is non-empty.
                    if (!(this.controller.audioTrackList == null || this.controller.audioTrackIndex < 0 || this.controller.audioTrackList.size() <= 0)) {
                        this.controller.player.selectAudioTrack(((Integer) this.controller.audioTrackList.get(this.controller.audioTrackIndex)).intValue());
                    }
                    String resumeSubtitleName = videoPrefs.getResumeSubtitleName(this.controller.mediaPath, fileId);
                    if (this.controller.subtitleList != null) {
                        int i;
                        // The default is the last subtitle entry, and a saved name that matches
                        // overrides it. For example, three entries with no match leave the index
                        // at 2.
                        this.controller.subtitleIndex = this.controller.subtitleList.size() - 1;
                        for (i = 0; i < this.controller.subtitleList.size(); i++) {
                            if (resumeSubtitleName != null && resumeSubtitleName.equals(((SubtitleInfo) this.controller.subtitleList.get(i)).name)) {
                                this.controller.subtitleIndex = i;
                                break;
                            }
                        }
                        // The last entry is never selected, because size minus one must exceed the
                        // index. With three entries, only indexes 0 and 1 reach
                        // selectTimedTextTrack2, and the unmatched default of 2 selects nothing.
                        if (this.controller.subtitleList != null && this.controller.subtitleList.size() - 1 > this.controller.subtitleIndex && this.controller.subtitleList.size() > 0) {
                            this.controller.player.selectTimedTextTrack2(((SubtitleInfo) this.controller.subtitleList.get(this.controller.subtitleIndex)).trackId, true);
                            if (this.controller.videoView != null) {
                                // SubStation Alpha subtitles get an unstretched overlay with zero
                                // bottom padding; others are stretched and padded by
                                // updateSubtitlePadding.
                                if (this.controller.isSubStationAlphaSubtitle(this.controller.subtitleIndex)) {
                                    this.controller.videoView.setOverlayStretched(false);
                                    this.controller.setSubtitlePaddingBottom(0f);
                                    return;
                                } else {
                                    this.controller.videoView.setOverlayStretched(true);
                                    this.controller.updateSubtitlePadding();
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (this.controller.keepTrackSelection && this.controller.subtitleList != null) {
                if (!(this.controller.audioTrackList == null || this.controller.audioTrackIndex < 0 || this.controller.audioTrackList.size() <= 0)) {
                    this.controller.player.selectAudioTrack(((Integer) this.controller.audioTrackList.get(this.controller.audioTrackIndex)).intValue());
                }
                if (this.controller.subtitleList != null && this.controller.subtitleList.size() - 1 > this.controller.subtitleIndex && this.controller.subtitleList.size() > 0) {
                    this.controller.player.selectTimedTextTrack2(((SubtitleInfo) this.controller.subtitleList.get(this.controller.subtitleIndex)).trackId, true);
                    if (this.controller.videoView != null) {
                        if (this.controller.isSubStationAlphaSubtitle(this.controller.subtitleIndex)) {
                            this.controller.videoView.setOverlayStretched(false);
                            this.controller.setSubtitlePaddingBottom(0f);
                        } else {
                            this.controller.videoView.setOverlayStretched(true);
                            this.controller.updateSubtitlePadding();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onError(int errorCode) {
        // Storing the code here makes the next onCompletion skip the Next request, unless the code
        // is -1.
        this.controller.playlistIndex = errorCode;
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onError", new String[]{String.valueOf(errorCode)});
        this.controller.setControlsVisible(true);
        this.controller.applyImmersiveMode();
    }

    @Override
    public final void onStateChanged(PlayerState state) {
        // Passes the state's toString text as the only argument.
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onStatusChange", new String[]{state.toString()});
    }

    @Override
    public final void onAudioStreamChanged(int modeValue) {
        Log.d(VideoPlayerController.TAG3, "onAudioStreamChanged index: " + modeValue);
        // The list is reloaded first so getAudioTrackListIndex maps the new stream value against
        // current tracks. The flag keeps the next onPrepared from resetting the track to 0.
        this.controller.loadAudioTrackList();
        this.controller.audioStreamChanged = true;
        this.controller.audioStreamIndex = this.controller.getAudioTrackListIndex(modeValue);
        this.controller.audioTrackIndex = this.controller.audioStreamIndex;
        this.controller.refreshAudioMenu();
    }

    @Override
    public final void onProgress(Integer percent) {
        // The label update is handed to the UI thread in a separate runnable that holds the
        // percent.
        this.controller.runOnUiThread(new aq$1(this, percent));
    }
}
