/*
 * Empty package-private class; it declares no fields, constructors or methods.
 */
package com.torletro.media;

class CLMediaCodecNative$1 {
}
