/*
 * Carries one inspection request: who asked, who is asked, the force flag and the creation time,
 * plus a state that accept and deny change. InspectListener's timer reads the state.
 */
package dev.calnoro.inspect;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/** A pending inspection request from one player to another. */
public final class InspectRequest {

    public enum State { PENDING, ACCEPTED, DENIED }

    private final UUID requester;
    private final UUID target;
    private final boolean forced;
    private final Instant createdAt;
    /**
     * Starts as PENDING; accept and deny simply overwrite it, so the last call wins.
     */
    private State state = State.PENDING;

    public InspectRequest(UUID requester, UUID target, boolean forced, Instant createdAt) {
        this.requester = requester;
        this.target = target;
        this.forced = forced;
        this.createdAt = createdAt;
    }

    public UUID requester() {
        return requester;
    }

    public UUID target() {
        return target;
    }

    public boolean forced() {
        return forced;
    }

    public State state() {
        return state;
    }

    public void accept() {
        this.state = State.ACCEPTED;
    }

    public void deny() {
        this.state = State.DENIED;
    }

    /**
     * Only a still-pending request can expire, and only strictly after the deadline: with a 30 s
     * timeout it is not expired at exactly 30 s.
     */
    public boolean isExpired(Instant now, Duration timeout) {
        return state == State.PENDING && now.isAfter(createdAt.plus(timeout));
    }
}
