/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torletro.media.video;

class VideoOverlaySourceCLTimedText$1 {
}
