/*
 * Builds Apache HttpClient instances that send HTTP on port 80 and HTTPS on 443, using
 * TlsSocketFactory for the HTTPS side. Two blocking helpers turn callback-based lookups, a cached
 * file and cloud metadata, into plain return values. They do this by parking the calling thread on
 * its own monitor until the callback fires. Callers of those two helpers must be on a background
 * thread, and they get null on any failure.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.async.IAsyncContinue;
import com.torletro.cache.CacheManager;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadMediaType;

import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientFactory {

    private static final String logTag = HttpClientFactory.class.getSimpleName();

    /**
     * Retrieves an HttpClient for clients and servers
     */
    public static HttpClient createHttpClient() {
        // No timeouts are set here, so the client keeps the library's defaults.
        HttpParams params = new BasicHttpParams();
        return createHttpClient(params);
    }

    /**
     * Retrieves an HttpClient for clients and servers, with connection and socket
     * timeout defined
     *
     * @param connectionTimeout milliseconds to timeout for connection
     * @param socketTimeout     milliseconds to timeout for socket
     */
    public static HttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
        HttpParams params = new BasicHttpParams();
        // Both values are in milliseconds; HttpConnectionParams treats 0 as no timeout.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        return createHttpClient(params);
    }

    private static HttpClient createHttpClient(HttpParams params) {
        HttpClient client;
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            // An empty keystore, loaded with null stream and password, is all the parent factory
            // constructor needs. Server trust comes from the default trust managers set up inside
            // TlsSocketFactory.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            SSLSocketFactory sf = new TlsSocketFactory(ks);
            // TlsSocketFactory.createSocket checks each connection against this verifier after the
            // TLS socket is created.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // Register for port 443 our SSLSocketFactory with our keystore to the ConnectionManager
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));

            // A thread-safe connection manager lets one client serve requests from several
            // threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If any step above throws, the fallback is a default client that never receives
            // params, so the caller's timeouts and charset are lost.
            client = new DefaultHttpClient();
        }
        return client;
    }

    /* Looks up the cached file for the url; returns null if it does not exist. */
    /* DO NOT run in UI thread */
    public static File downloadFile(Context context, String url, DownloadMediaType mediaType, CloudFileListener listener) {
        // The calling thread's own Thread object serves as the lock. The callback sets
        // threadRunning to false and notifies under that lock. The waiter checks the flag under
        // the same lock, so a callback that finishes before the wait starts is not missed.
        try {
            // CacheManager.getCacheFile reports through a callback; wait here until it arrives
            Thread thread = Thread.currentThread();
            AtomicBoolean threadRunning = new AtomicBoolean(true);
            AtomicReference<File> atomicCacheFile = new AtomicReference<File>();
            final CacheManager cacheManager = CacheManager.get(context);

            cacheManager.getCacheFile(url, mediaType,
                    new IAsyncContinue() {
                        @Override
                        public void onResult(Object result) {
                            atomicCacheFile.set((File) result);
                            // The cache manager is released in both callbacks, so it is released
                            // once per call whichever way the lookup ends.
                            cacheManager.release();
                            synchronized (thread) {
                                threadRunning.set(false);
                                thread.notify();
                            }
                        }
                        @Override
                        public void onError(Object result) {
                            cacheManager.release();
                            synchronized (thread) {
                                threadRunning.set(false);
                                thread.notify();
                            }
                        }
                    },
                    listener
            );

            synchronized (thread) {
                if (threadRunning.get())
                    thread.wait();
            }

            // A file is returned only if the callback supplied one and it is still on disk;
            // onError leaves the reference empty, which yields null.
            File cacheFile = atomicCacheFile.get();
            if (cacheFile != null && cacheFile.exists()) {
                return cacheFile;
            }
            return null;
        } catch (Exception e) {
            // This also catches an interrupted wait, which is logged and gives null.
            Log.e(logTag, "Get cache file failed: " + url, e);
        }
        return null;
    }

    /* For cloud url, return the metadata. */
    /* DO NOT run in UI thread */
    public static MediaItem getMetadata(Context context, String url) {
        try {
            if (url.startsWith("http-cld://")) {
                String archiveId = url.substring("http-cld://".length());
                // CloudManager.downloadFile reports through a callback; wait here until it arrives
                Thread thread = Thread.currentThread();
                AtomicBoolean threadRunning = new AtomicBoolean(true);
                AtomicReference<MediaItem> mediaItem = new AtomicReference<MediaItem>();

                // Acquired here and released in whichever callback runs. The waiting below works
                // the same way as in downloadFile.
                final CloudManager cloudManager = CloudManager.acquire(context);
                cloudManager.downloadFile(
                        archiveId,
                        false,
                        new IAsyncContinue() {
                            @Override
                            public void onResult(Object result) {
                                mediaItem.set((MediaItem) result);
                                cloudManager.release();
                                synchronized (thread) {
                                    threadRunning.set(false);
                                    thread.notify();
                                }
                            }

                            @Override
                            public void onError(Object result) {
                                cloudManager.release();
                                synchronized (thread) {
                                    threadRunning.set(false);
                                    thread.notify();
                                }
                            }
                        }
                );

                synchronized (thread) {
                    if (threadRunning.get())
                        thread.wait();
                }
                // onError leaves the reference empty, so a failed download falls through to the
                // null return.
                MediaItem item = mediaItem.get();
                if (item != null) {
                    return item;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Get metadata failed: " + url, e);
        }
        return null;
    }
}
