/*
 * Supplies the next batch of media items; MediaDataController treats null or empty as no data.
 */
package com.torletro.media2;

import java.util.ArrayList;

public interface MediaListProvider {
    ArrayList getMediaList();
}
