/* Stand-in for Konfetti's Emitter: how long a burst emits. */
package nl.dionsegijn.konfetti.core.emitter;

import java.util.concurrent.TimeUnit;

public class Emitter {
    final long durationMs;

    public Emitter(long duration, TimeUnit unit) { durationMs = unit.toMillis(duration); }

    /** Emits at most this many pieces over the duration. */
    public EmitterConfig max(int amount) { return new EmitterConfig(durationMs, amount); }
}
