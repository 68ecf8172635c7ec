/*
 * Holds the details of one stream. The constructor takes name, type, title, uri and extra in that
 * order, which differs from the field order.
 */
package com.torletro.player;

final class StreamInfo {
    final String name;
    final String uri;
    final String title;
    final String type;
    final String extra;
    
    // Constructor of <code>StreamInfo</code>
    StreamInfo(String name, String type, String title, String uri, String extra) {
        super();
        this.name = name;
        this.uri = uri;
        this.title = title;
        this.type = type;
        this.extra = extra;
    }
    
}
