package com.torletro.widget;

/**
 * Values of a TextStyle (top bar spec). DEFAULT means no explicit value, so the consumer's own
 * default applies; Music marks the music pages' style.
 */
public final class LayoutDefaults {
    /**
     * -1 cannot clash with a real style value such as Music (1).
     */
    public static final int DEFAULT = -1;
    public static final int Music = 1;

    private LayoutDefaults() {
    }
}
