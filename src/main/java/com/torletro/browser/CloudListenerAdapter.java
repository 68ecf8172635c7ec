/*
 * Implements CloudListener by forwarding each request to the owner's mCloudManager. open and
 * openWithInfo pass their arguments straight through. openWithCallback fetches the file and
 * reports its SyncState instead of the file itself.
 */
package com.torletro.browser;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.SyncState;

final class CloudListenerAdapter implements CloudListener {
	final ContentBrowser owner;

	CloudListenerAdapter(ContentBrowser paramContentBrowser) {
		this.owner = paramContentBrowser;
	}

	public final void open(String paramString) {
		this.owner.mCloudManager.open(paramString);
	}

	public final void openWithInfo(String paramString,
			SyncState paramSyncState) {
		this.owner.mCloudManager
				.openWithInfo(paramString, paramSyncState);
	}

	/**
	 * Calls getFile with false as the second argument and adapts the result. An error object is
	 * cast to CloudException before notifyError is called.
	 */
	public final void openWithCallback(final String paramString,
			final ResultCallback2 paramResultCallback2) {
		this.owner.mCloudManager.getFile(paramString, false,
				new ResultCallback2() {
					public final void onError(Object paramAnonymousObject) {
						paramResultCallback2
								.notifyError((CloudException) paramAnonymousObject);
					}

					public final void onSuccess(Object paramAnonymousObject) {
						MediaItem localCloudFile = (MediaItem) paramAnonymousObject;
						// A null file is reported as notifyError(null), so the caller's success
						// path only ever receives a SyncState taken from a non-null item.
						if (localCloudFile != null)
							paramResultCallback2.notifySuccess(localCloudFile
									.getSyncState());
						else
							paramResultCallback2.notifyError(null);
					}
				});
	}

	/* synthetic */CloudListenerAdapter(ContentBrowser paramContentBrowser,
			byte paramByte) {
		this(paramContentBrowser);
	}
}
