// Stand-in for Tag Manager's TagManager. Nothing is fetched from the network: a load serves the
// default container shipped in res/raw (a JSON object of key/value pairs), read by the resource
// id the caller passes; a resource that is missing or not such an object makes a failed result.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class TagManager {
    private static TagManager instance;
    private final Context context;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public PendingResult loadContainerPreferFresh(String containerId, final int defaultContainerResourceId) {
        return new PendingResult() {
            @Override
            public void setResultCallback(final ResultCallback callback, long time, TimeUnit unit) {
                // The time limit is ignored and the resource is read on the calling thread; Tag
                // Manager waits up to that limit for a fresh container before falling back.
                final Holder holder = new Holder(readDefault(defaultContainerResourceId));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(holder);
                    }
                });
            }
        };
    }

    private Container readDefault(int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new Container(new JSONObject(bytes.toString("UTF-8")));
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w("TagManager", "no default container: " + e);
            return null;
        }
    }

    private static final class Holder implements ContainerHolder {
        private final Container container;

        Holder(Container container) {
            this.container = container;
        }

        @Override
        public Status getStatus() {
            return new Status(container != null ? 0 : 8);
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public void refresh() {
        }
    }
}
