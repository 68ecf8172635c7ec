/*
 * Builds and prepares the player engine for one URI on the UI thread, where VideoPlayer.openUri
 * posts it. It resets the state to IDLE, records the URI and header on the player, and initializes
 * the CLMediaPlayerWrapper instance in one of three ways: with a VR view, with the explicit
 * Android engine below API level 16, or with the file path and header map. It then registers the
 * player through initMediaPlayer, sets the data source and calls prepareAsync, and the result
 * arrives later through onPrepared or onError. An IOException on a non-Android engine gets one
 * retry on the Android engine; other failures become error 1.
 */
package com.torletro.player;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import com.torletro.layout.VideoPlayerController;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.VrInfo;
import com.torletro.util.VrSupport;
import com.torletro.widget.TutorialPage;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.Map;

final class OpenVideoRunnable implements Runnable {
    final VideoPlayer player;
    final Uri uri;
    final String dataHeader;

    OpenVideoRunnable(final VideoPlayer player, final Uri uri, final String dataHeader) {
        this.player = player;
        this.uri = uri;
        this.dataHeader = dataHeader;
    }

    @Override
    public final void run() {
        try {
            player.setCurState(PlayerState.IDLE);
            Log.v("mplayer", "openVideo(): mPlaybackEngineMode: " + player.engine);
            Log.d("VideoPlayer", "openVideo(): uri=" + uri);
            Log.d("VideoPlayer", "openVideo(): mFilePath=" + player.filePath);
            player.dataUri = uri;
            player.dataHeader = dataHeader;
            player.mediaPlayer = CLMediaPlayerWrapper.getInstance();

            // The header is a comma-separated list of key=value pairs. An empty string gives an
            // empty map, which later selects the setDataSource call without headers.
            Map dtcpHeaders = VideoPlayer.parseDtcpHeader(dataHeader);

            // Only when the platform supports VR and the URI's VR info marks a VR video is the VR
            // view created. In that case the wrapper is initialized with the VrVideoPlayer instead
            // of a file path.
            if (VrSupport.isSupported()) {
                final VrInfo vrInfo = VrSupport.getVrInfo(uri);
                if (vrInfo.isVrVideo()) {
                    final VrVideoView videoView = new VrVideoView(player.controller);
                    player.vrVideoView = videoView;

                    // Index 1 places the VR view above the first child of the layout.
                    if (videoView != null) {
                        final RelativeLayout videoPlayerLayout = (RelativeLayout)
                                player.controller.findViewById(R.id.video_player_layout);
                        videoPlayerLayout.addView(videoView, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }

                    final RelativeLayout videoPlayerLayout = (RelativeLayout) player.controller.findViewById(R.id.video_player_layout);
                    // The tutorial is shown over the same layout the VR view was just added to.
                    TutorialPage.showVrFullTutorial(player.controller, videoPlayerLayout);

                    final VrVideoPlayer vrPlayer = VrVideoPlayer.getInstance();
                    final VideoPlayerController controller = player.controller;
                    final VrVideoView vrView = player.vrVideoView;
                    // 2: stereo over-under input, 1: mono input
                    if (vrInfo != null && vrInfo.isStereo())
                        vrPlayer.options.inputType = 2;
                    else
                        vrPlayer.options.inputType = 1;
                    // The shared VrVideoPlayer is bound to this activity and view, with the view's
                    // stereo, fullscreen and info buttons turned off and its events forwarded
                    // through VrEventForwarder. If either is missing, only a log line is written,
                    // and init still runs.
                    if (controller != null && vrView != null) {
                        vrPlayer.activity = controller;
                        vrPlayer.vrView = vrView;
                        vrView.setStereoModeButtonEnabled(false);
                        vrView.setFullscreenButtonEnabled(false);
                        vrView.setInfoButtonEnabled(false);
                        vrPlayer.vrView.setEventListener(new VrEventForwarder(vrPlayer));
                    } else
                        Log.d(VrVideoPlayer.logTag, "init() fail!! due to"
                                + (controller == null ? " Activity is null." : "")
                                + (vrView == null ? " VrVideoView is null." : ""));
                    player.mediaPlayer.init(vrPlayer);
                } else if (Build.VERSION.SDK_INT < 16)
                    player.mediaPlayer.init(CLMediaPlayerWrapper.Engine.ANDROID_PLAYER, player.filePath);
                else
                    player.mediaPlayer.init(player.filePath, dtcpHeaders);
            } else if (Build.VERSION.SDK_INT < 16)
                player.mediaPlayer.init(CLMediaPlayerWrapper.Engine.ANDROID_PLAYER, player.filePath);
            else
                player.mediaPlayer.init(player.filePath, dtcpHeaders);

            // Must run after mediaPlayer is assigned and before prepareAsync, so the prepared and
            // error callbacks reach this player. It also clears prepared and errored left from the
            // previous file.
            player.initMediaPlayer();

            if (dtcpHeaders.isEmpty()) {
                Log.i("VideoPlayer", "ui call setDataSource 1");
                player.mediaPlayer.setDataSource(player.controller, uri);
            } else {
                Log.i("VideoPlayer", "ui call setDataSource 2");
                player.mediaPlayer.setDataSource(player.controller, uri, dtcpHeaders);
            }
            player.mediaPlayer.setVideoView(player.videoView);

            // Subtitles are searched in fileDir, the folder part of filePath, only when filePath
            // names an existing file.
            if (player.isLocalFile())
                player.mediaPlayer.addTimedTextSource(player.fileDir, null);

            // The call is asynchronous: the state stays IDLE until onPrepared sets PREPARED.
            player.mediaPlayer.prepareAsync();
            Log.d("VideoPlayer", "openVideo(): prepareAsync() called");
        } catch (IOException ex) {
            // player.engine is the engine chosen when the player was built. A player built for
            // ANDROID_PLAYER therefore has nothing to fall back to.
            if (player.engine == CLMediaPlayerWrapper.Engine.ANDROID_PLAYER) {
                Log.w("VideoPlayer", "IOExcep Unable to open content: " + ex);
                player.onError(player.mediaPlayer, 1, 0);
            } else {
                try // re-try use ANDROIDMEDIAPLAYER
                {
                    // The retry repeats the normal sequence with a wrapper from getInstance, but
                    // it passes no DTCP headers and skips the VR setup.
                    player.setCurState(PlayerState.IDLE);

                    Log.e("VideoPlayer", "openVideo(): try to use ANDROIDMEDIAPLAYER");
                    player.mediaPlayer = CLMediaPlayerWrapper.getInstance();

                    player.mediaPlayer.init(CLMediaPlayerWrapper.Engine.ANDROID_PLAYER, player.filePath);

                    player.initMediaPlayer();

                    player.mediaPlayer.setDataSource(player.controller, uri);
                    player.mediaPlayer.setVideoView(player.videoView);

                    if (player.isLocalFile())
                        player.mediaPlayer.addTimedTextSource(player.fileDir, null);

                    Log.d("VideoPlayer", "openVideo(): mFilePath=" + player.filePath);

                    player.mediaPlayer.prepareAsync();
                    Log.d("VideoPlayer", "openVideo(): prepareAsync() called");
                } catch (Throwable th) {
                    // Any failure during the retry, not only an IOException, ends as error 1.
                    Log.w("VideoPlayer", "IOExcep Unable to open content: " + th);
                    player.onError(player.mediaPlayer, 1, 0);
                }
            }
        } catch (IllegalArgumentException ex) {
            // Each catch passes player.mediaPlayer itself, so onError's identity check passes and
            // the listener hears of the failure.
            Log.w("VideoPlayer", "Illegal Unable to open content: " + ex);
            player.onError(player.mediaPlayer, 1, 0);
        } catch (Exception ex) {
            Log.e("VideoPlayer", "openVideo(): setPlayerDataSource() e = " + ex);
            player.onError(player.mediaPlayer, 1, 0);
        }
    }
}
