/*
 * Holds the two soft-keyboard states as int constants, 1 for shown and 2 for hidden, which the
 * sign-in layout listener uses to track the keyboard.
 */
package com.torletro.mediacloud.auth;

/**
 * Soft-keyboard visibility states as int constants.
 */
@SuppressWarnings("unused")
final class KeyboardState {

    public static final int KEYBOARD_SHOWN = 1;
    public static final int KEYBOARD_HIDDEN = KEYBOARD_SHOWN + 1;
    private static final int[] VALUES = {KEYBOARD_SHOWN, KEYBOARD_HIDDEN};

    protected KeyboardState() {
    }
}
