/*
 * Holds the panorama values read from XMP. Any field the parser does not find keeps its initial
 * value, such as stereoMode "mono", an empty projectionType and 0 for numbers.
 */
package com.torletro.util;

/**
 * Container object for panorama XMP metadata
 */
final class PanoramaMetadata {
    public Boolean spherical = false;
    public Boolean stitched = false;
    public String stitchingSoftware = null;
    public String projectionType = "";
    public String stereoMode = "mono";
    public int sourceCount;
    public int initialViewHeading = 0;
    public int initialViewPitch = 0;
    public int initialViewRoll = 0;
    public int croppedAreaLeft = 0;
    public int croppedAreaTop = 0;
    public int croppedAreaWidth;
    public int croppedAreaHeight;
    public int fullPanoWidth;
    public int fullPanoHeight;
    public long timestamp;
    public PanoramaMetadata() { }
}
