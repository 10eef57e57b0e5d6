/*
 * Holds events that arrive before sending can begin and decides for each one whether to keep, drop
 * or send it, using a three-state machine guarded by one lock. open() hands back the backlog in
 * arrival order and switches every later offer to SEND_NOW, while discard() empties it and makes
 * later offers drop. No method ever returns the state to BUFFERING.
 */
package com.evdarex.attribution.internal.core

import com.evdarex.attribution.EventType

/**
 * Buffers events emitted before the SDK is ready to send them and hands them back in FIFO order
 * once the buffer is opened. Thread-safe; all access is guarded by the instance lock.
 *
 * Lifecycle:
 *  1. BUFFERING (initial): callers `offer()` events; they are appended (dropping once full).
 *  2. `open()` atomically drains all pending events and reopens the buffer for direct sending.
 *     The caller is responsible for replaying the events.
 *  3. `discard()` drops all pending events and marks the buffer disabled so future `offer()`s
 *     are dropped.
 */
class PendingEventBuffer(private val maxSize: Int = DEFAULT_MAX_SIZE) {

    enum class State { BUFFERING, OPEN, DISCARDED }

    /** Outcome of an `offer()` — the caller acts on it. */
    enum class Offer {
        /** Buffered — will be returned by `open()`. */
        BUFFERED,
        /** Buffer is full; the event was dropped. */
        DROPPED_FULL,
        /** Buffer is OPEN; caller should send the event immediately. */
        SEND_NOW,
        /** Buffer is DISCARDED; event dropped. */
        DROPPED_DISABLED,
    }

    /** A buffered event (not yet sent). */
    data class PendingEvent(val type: EventType, val name: String?, val parameters: Map<String, Any>?)

    private val lock = Any()
    private var state: State = State.BUFFERING
    private val events = ArrayDeque<PendingEvent>()

    /**
     * Attempt to buffer an event while in the BUFFERING state. Returns [Offer.BUFFERED] if the event
     * was accepted, [Offer.DROPPED_FULL] when the buffer limit is hit, or the state-dependent
     * outcome ([Offer.SEND_NOW] / [Offer.DROPPED_DISABLED]) so the caller knows what to do.
     */
    fun offer(type: EventType, name: String?, parameters: Map<String, Any>?): Offer = synchronized(lock) {
        // Checked under the lock, so an event is either buffered before open() drains or told to
        // send now, and never stranded in the deque.
        when (state) {
            State.OPEN -> Offer.SEND_NOW
            State.DISCARDED -> Offer.DROPPED_DISABLED
            State.BUFFERING -> {
                // With the default of 100, the 101st event offered while buffering is rejected and
                // the earlier ones are kept, because the cap never evicts old entries.
                if (events.size >= maxSize) {
                    Offer.DROPPED_FULL
                } else {
                    events.add(PendingEvent(type, name, parameters))
                    Offer.BUFFERED
                }
            }
        }
    }

    /**
     * Atomically transitions the buffer to OPEN and drains all pending events in FIFO order.
     * Returns the drained events for the caller to replay.
     */
    fun open(): List<PendingEvent> = synchronized(lock) {
        // The copy is taken before clearing so the returned list is independent of the deque, and
        // the switch to OPEN happens under the same lock, so no offer can add an event after the
        // drain.
        val drained = events.toList()
        events.clear()
        state = State.OPEN
        drained
    }

    /**
     * Discards all pending events and marks the buffer as DISCARDED so future offers are dropped.
     * Returns the number of discarded events.
     */
    fun discard(): Int = synchronized(lock) {
        // Counts before clearing so the caller learns how many events were lost, and a second call
        // returns 0.
        val dropped = events.size
        events.clear()
        state = State.DISCARDED
        dropped
    }

    /** Number of events currently sitting in the buffer. */
    fun pendingCount(): Int = synchronized(lock) { events.size }

    companion object {
        const val DEFAULT_MAX_SIZE = 100
    }
}
