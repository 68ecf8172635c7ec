package com.torletro.media;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The flags a session is in, shared by its threads. Every change wakes the threads waiting in
 * {@link #waitNoneOf(long, State...)}.
 */
final class StateSet {
    enum State {
        PREPARING,
        PREPARED,
        PREPARE_CANCELLED,
        WANT_SURFACE,
        PLAYING,
        FIRST_FRAME,
        SEEK_PREVIEW,
        SKIP_AUDIO,
        AUDIO_RUNNING,
        AUDIOPLAYER_STARTED,
        INPUT_AT_EOS,
        AUDIO_AT_EOS,
        VIDEO_AT_EOS,
        AT_EOS
    }

    /**
     * EnumSet is not thread-safe, so every access to it goes through this object's lock.
     */
    private final Set<State> mStates = EnumSet.noneOf(State.class);
    private final Set<State> mView = Collections.unmodifiableSet(mStates);

    synchronized void add(State state) {
        // Waiters are woken only when the set really changed.
        if (mStates.add(state)) {
            notifyAll();
        }
    }

    synchronized void remove(State state) {
        if (mStates.remove(state)) {
            notifyAll();
        }
    }

    synchronized boolean contains(State state) {
        return mStates.contains(state);
    }

    synchronized void clear() {
        mStates.clear();
        // Always wakes the waiters, even when the set was already empty.
        notifyAll();
    }

    /**
     * A read-only view that follows later changes.
     */
    Set<State> view() {
        return mView;
    }

    /**
     * Waits until none of the given states is set, at most timeoutMs milliseconds. Returns false
     * when the time ran out first.
     */
    synchronized boolean waitNoneOf(long timeoutMs, State... states) {
        // A fixed deadline keeps spurious wakeups and unrelated changes from stretching the total
        // wait.
        final long end = System.currentTimeMillis() + timeoutMs;
        while (containsAny(states)) {
            final long left = end - System.currentTimeMillis();
            // With timeoutMs of 0 or less this returns false at once if any state is set. With no
            // states given, it returns true at once.
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller; the result is the state at that
                // moment.
                Thread.currentThread().interrupt();
                return !containsAny(states);
            }
        }
        return true;
    }

    private boolean containsAny(State[] states) {
        for (State state : states) {
            if (mStates.contains(state)) {
                return true;
            }
        }
        return false;
    }
}
