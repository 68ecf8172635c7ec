package com.torletro.mediacloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration specifies all supported API end points in the client side.
 *
 */
public enum ApiEndpoint
{
    INIT("init"),
    FORGOT_PASSWORD("forgotPassword"),
    ACCOUNT_INFO("accountInfo"),
    AUTHORIZE("authorize"),
    SIGN_UP("signUp"),
    SIGN_IN_URL("signInUrl"),
    SIGN_OUT("signOut"),
    USER_INFO("userInfo"),
    HEART_BEAT("heartbeat"),
    QUERY_BY_TAGS("queryByTags"),
    CHANGES("changes"),
    FOLDERS("folders"),
    THUMBNAIL("thumbnail"),
    METADATA("metadata"),
    CREATE_FOLDER("createFolder"),
    @Deprecated
    UPDATE_FOLDER("updateFolder"),
    UPDATE_METADATA("updateMetadata"),
    UPLOAD_FILE("uploadFile"),
    DOWNLOAD_FILE("downloadFile"),
    DELETE("delete"),
    CHECK_UPLOAD_STORAGE("checkUploadStorage");

    /**
     * Value the server uses for this endpoint; null until setServerName maps it, since the
     * constructor never sets it.
     */
    public String serverName;

    private static final String TAG = ApiEndpoint.class.getSimpleName();

    private final String apiName;

    /**
     * Lookup from client API name to constant, filled once by the static block below; keys are the
     * apiName strings, not the enum names.
     */
    private static Map endpointsByName = new HashMap();

    /* Constructor. Create a new named resource endpoint. */
    ApiEndpoint(String apiName)
    {
        this.apiName = apiName;
    }

    static
    {
        // Runs after all constants exist, so every endpoint is registered before setServerName can
        // be called.
        for (ApiEndpoint ep : ApiEndpoint.values())
        {
            endpointsByName.put(ep.apiName, ep);
        }
    }

    /**
     * Sets the name the server uses for the client-side API with the given name.
     * Names unknown to the client are only logged.
     */
    protected static void setServerName(String name, String serverName)
    {
        // Lookup is case-sensitive and exact, so a server name that differs only in case counts as
        // unknown.
        ApiEndpoint ep = (ApiEndpoint) endpointsByName.get(name);
        if (ep == null)
        {
            // Unknown names are tolerated so the server may list more APIs than the client knows.
            Log.w(TAG, "Server API [" + name + "] doesn't support in client-side.");
        }
        else
        {
            ep.serverName = serverName;
        }
    }
}
