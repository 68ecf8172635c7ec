package com.torletro.mediadb;

/**
 * States of the scanner, guarded by ContentProviderAccessor.scanLock.
 */
final class ScanState {
    /**
     * Plain ints rather than an enum, so the compiler checks no state value.
     */
    static final int IDLE = 0;
    static final int SCANNING = 1;
}
