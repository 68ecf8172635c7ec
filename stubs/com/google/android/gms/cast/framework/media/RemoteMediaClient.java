// Stand-in for the Cast framework's RemoteMediaClient: plays media on a cast device. No session
// is ever started here, so no instance exists.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public abstract class RemoteMediaClient {
    public abstract void load(MediaInfo mediaInfo, boolean autoplay, long playPosition);
}
