/*
 * Wraps a BrowseHandler so that browse operations return a BrowseResult instead of throwing when
 * the object is missing. Each public method creates a BrowseResult that carries the caller's
 * ticket. Unless the object id is rejected, it also builds a BrowseRequest whose relativePath and
 * objectId are both the given id, and passes both objects to one handler method that fills the
 * result in place. A NoSuchObjectException from the handler becomes the "NO_SUCH_OBJECT" error
 * code. browse and browseFiltered check the id first; the other four send a fixed window of one
 * item starting at index 0.
 */
package com.torletro.spark.browse2;

import com.torletro.spark.browse.BrowseHandler;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.NoSuchObjectException;
import com.torletro.spark.browse.SearchCriteria;

import org.json.JSONArray;

public class BrowseClient {

    private static final String TAG = BrowseClient.class.getSimpleName();

    /**
     * Receives every request; it is assigned only by the constructor.
     */
    private BrowseHandler service = null;
    private boolean ready = false;

    public BrowseClient(BrowseHandler service) {
        this.service = service;
    }

    /**
     * Returns the result object the handler filled in. errorCode stays "BROWSE_OK" unless the id
     * is rejected or the handler reports a missing object.
     */
    public final BrowseResult browse(String objectId, int startIndex, int requestedCount, String ticket, boolean recursive, SearchCriteria searchCriteria) {
        BrowseResult browseResult = new BrowseResult();
        browseResult.errorCode = "BROWSE_OK";
        browseResult.ticket = ticket;
        // A null or empty id never reaches the handler, and the result goes back with only
        // errorCode and ticket set.
        if (objectId == null || objectId.length() == 0) {
            browseResult.errorCode = "INVALID_ARGUMENT";
        } else {
            BrowseRequest browserequest = new BrowseRequest();
            browserequest.relativePath = objectId;
            browserequest.objectId = objectId;
            browserequest.startIndex = startIndex;
            browserequest.requestedCount = requestedCount;
            browserequest.recursive = recursive;
            browserequest.searchCriteria = searchCriteria;
            try {
                // The handler writes into browseResult directly, so the same object is returned
                // whether or not it throws.
                service.browse2(browserequest, browseResult);
            } catch (NoSuchObjectException nosuchobjectexception) {
                browseResult.errorCode = "NO_SUCH_OBJECT";
            }
        }
        return browseResult;
    }

    /**
     * Accepts any id, including null or empty, and passes it to browseWithProperties together with
     * the JSON array.
     */
    public final BrowseResult browseArray(String objectId, JSONArray jsonarray, String ticket) {
        BrowseRequest browserequest = new BrowseRequest();
        browserequest.relativePath = objectId;
        browserequest.objectId = objectId;
        browserequest.startIndex = 0;
        browserequest.requestedCount = 1;

        BrowseResult browseResult = new BrowseResult();
        browseResult.errorCode = "BROWSE_OK";
        browseResult.ticket = ticket;

        try {
            service.browseWithProperties(browserequest, jsonarray, browseResult);
        } catch (NoSuchObjectException nosuchobjectexception) {
            browseResult.errorCode = "NO_SUCH_OBJECT";
        }
        return browseResult;
    }

    /**
     * Same request shape as browseArray, but delegates to browseSorted and does not preset
     * errorCode here.
     */
    public final BrowseResult query(String objectId, JSONArray jsonarray, String ticket) {
        BrowseRequest browserequest = new BrowseRequest();
        browserequest.relativePath = objectId;
        browserequest.objectId = objectId;
        browserequest.startIndex = 0;
        browserequest.requestedCount = 1;

        BrowseResult browseResult = new BrowseResult();
        browseResult.ticket = ticket;

        try {
            service.browseSorted(browserequest, jsonarray, browseResult);
        } catch (NoSuchObjectException nosuchobjectexception) {
            browseResult.errorCode = "NO_SUCH_OBJECT";
        }
        return browseResult;
    }

    /**
     * Passes the filter expression text to browseFiltered with a one-item window starting at index
     * 0.
     */
    public final BrowseResult browseFilter(String objectId, String filterExp, String ticket) {
        BrowseRequest browserequest = new BrowseRequest();
        browserequest.relativePath = objectId;
        browserequest.objectId = objectId;
        browserequest.startIndex = 0;
        browserequest.requestedCount = 1;

        BrowseResult browseResult = new BrowseResult();
        browseResult.ticket = ticket;

        try {
            service.browseFiltered(browserequest, filterExp, browseResult);
        } catch (NoSuchObjectException nosuchobjectexception) {
            browseResult.errorCode = "NO_SUCH_OBJECT";
        }
        return browseResult;
    }

    /**
     * Like browseArray, but hands the JSON array to browseGrouped.
     */
    public final BrowseResult fetch(String objectId, JSONArray jsonHandlers, String ticket) {
        BrowseRequest browserequest = new BrowseRequest();
        browserequest.relativePath = objectId;
        browserequest.objectId = objectId;
        browserequest.startIndex = 0;
        browserequest.requestedCount = 1;

        BrowseResult browseResult = new BrowseResult();
        browseResult.errorCode = "BROWSE_OK";
        browseResult.ticket = ticket;
        try {
            service.browseGrouped(browserequest, jsonHandlers, browseResult);
        } catch (NoSuchObjectException nosuchobjectexception) {
            browseResult.errorCode = "NO_SUCH_OBJECT";
        }
        return browseResult;
    }

    /**
     * Takes paging values as text, such as query parameters. For example, startIndexText "20" and
     * countText "" produce startIndex 20 and requestedCount -1.
     */
    public final BrowseResult browseFiltered(String objectId, String sortCriteria, String startIndexText, String countText, String ticket) {
        BrowseResult browseResult = new BrowseResult();
        browseResult.errorCode = "BROWSE_OK";
        browseResult.ticket = ticket;
        if (objectId == null || objectId.length() == 0) {
            browseResult.errorCode = "INVALID_ARGUMENT";
        } else {
            // Null or empty text means index 0. Non-numeric text makes Integer.valueOf throw
            // NumberFormatException, which this method does not catch.
            int i = startIndexText != null && startIndexText.length() > 0 ? Integer.valueOf(startIndexText).intValue() : 0;
            // A missing count becomes -1 and is passed to the handler unchanged.
            int j = countText != null && countText.length() > 0 ? Integer.valueOf(countText).intValue() : -1;
            BrowseRequest browserequest = new BrowseRequest();
            browserequest.relativePath = objectId;
            browserequest.objectId = objectId;
            browserequest.startIndex = i;
            browserequest.requestedCount = j;
            try {
                service.browseSortedBy(browserequest, sortCriteria, browseResult);
            } catch (NoSuchObjectException nosuchobjectexception) {
                browseResult.errorCode = "NO_SUCH_OBJECT";
            }
        }
        return browseResult;
    }

}
