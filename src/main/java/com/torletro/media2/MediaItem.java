/*
 * Mutable record of one media entry: metadata, display state, and the path, id and type values
 * used to play, share or transfer it. The constructors differ by overload: a plain int makes a
 * placeholder with that id, a byte makes a placeholder with no id, and an int with a byte sets
 * width.
 */
package com.torletro.media2;

public final class MediaItem {
    public int        id           = -1      ;
    public String     title        =  ""     ;
    public String     caption      =  ""     ;
    public String     description  =  ""     ;
    public long       dateAdded    =  0      ;
    public double     latitude     =  0.0    ;
    public double     longitude    =  0.0    ;
    public long       duration     =  0      ;
    public long       size         =  0      ;
    public long       timestamp    =  0      ;
    public String     path         =  ""     ;
    public int        width        =  0      ;
    public int        height       =  0      ;
    public int        orientation  =  0      ;
    public String     thumbnailPath  =  ""       ;
    public int        rotation     =  0      ;
    public int        colorMode    =  0      ;
    public boolean    favorite     = false   ;
    public LayoutStyle style       =  null   ;
    public int        state        =  0      ;
    public String     mimeType     = ""      ;
    public boolean    selected     = false   ;

    // What the browsers copy from their rows to play, share or transfer an item.
    public String     filePath     = ""      ;
    public String     itemId       = ""      ;
    public String     thumbPath    = ""      ;
    public String     type         = ""      ;
    public int        estimatedSize = 0      ;
    public int        totalCount   = 0       ;
    public boolean    transcodingByDms = false;
    public boolean    isTranscoding = false  ;
    public boolean    isPhotoFile  = false   ;

    public boolean    placeholder  = false   ;
    public boolean    locked       = false   ;

    protected long    lastUpdated           ;
    private static long nextId = 0        ;

    public MediaItem () {}
    public MediaItem (int pId) { placeholder = true; id = pId; }
    /**
     * The byte only selects this overload: new MediaItem((byte) 0) lands here, while new
     * MediaItem(0) takes the int constructor.
     */
    public MediaItem (byte ignore) {
        placeholder  = true;
    }
    public MediaItem (int width, byte opt) {
        this.width = width;
        lastUpdated = 0;
    }

    /**
     * Copies display metadata from src and stores w in width; size, timestamp, height,
     * orientation, placeholder and the fields under the browser comment keep their defaults, and
     * style refers to the same LayoutStyle as src.
     */
    public MediaItem(MediaItem src, int w) {
        this(w, (byte)0);
        this.id = src.id;
        this.title = src.title;
        this.caption = src.caption;
        this.description = src.description;
        this.latitude = src.latitude;
        this.longitude = src.longitude;
        this.duration = src.duration;
        this.path = src.path;
        this.rotation = src.rotation;
        this.dateAdded = src.dateAdded;
        this.thumbnailPath = src.thumbnailPath;
        this.style = src.style;
        this.state = src.state;
        this.colorMode = src.colorMode;
        this.favorite = src.favorite;
        this.locked = src.locked;
        this.mimeType = src.mimeType;
        this.selected = src.selected;
    }

    @Override
    public String toString() {
        return "id:" + id + " thumbnailPath:" + thumbnailPath +
                " caption:" + caption + " state:" + state;
    }
}
