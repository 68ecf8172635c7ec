package com.torletro.media2.gl;

/**
 * The pane that a GlRootView draws its slots under; a browser sets it with setContentPane and
 * clears it with null.
 */
public class HeaderView {
}
