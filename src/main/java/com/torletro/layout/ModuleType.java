package com.torletro.layout;

/**
 * The player module that the DMR page shows, set from the page through setCurrentModule. 0 means
 * none was set yet.
 */
final class ModuleType {
    static final int VIDEO = 1;
    static final int MUSIC = 2;
    static final int PHOTO = 3;

    /**
     * Private, so no instance is made outside this class.
     */
    private ModuleType() {
    }
}
