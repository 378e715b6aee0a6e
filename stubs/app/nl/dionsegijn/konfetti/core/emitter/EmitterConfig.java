/* Stand-in for Konfetti's EmitterConfig. */
package nl.dionsegijn.konfetti.core.emitter;

public class EmitterConfig {
    public final long durationMs;
    public final int amount;

    EmitterConfig(long durationMs, int amount) { this.durationMs = durationMs; this.amount = amount; }
}
