/* Stand-in for Konfetti's PartyFactory: a builder of Party. */
package nl.dionsegijn.konfetti.core;

import java.util.Collections;
import java.util.List;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;

public class PartyFactory {
    private final EmitterConfig emitter;
    private int angle, spread = 360;
    private float speed = 30f, maxSpeed;
    private List<Integer> colors = Collections.emptyList();
    private List<Shape> shapes = Collections.emptyList();
    private long timeToLive = 2000;
    private Position position = new Position.Relative(0.5, 0.5);

    public PartyFactory(EmitterConfig emitter) { this.emitter = emitter; }

    public PartyFactory angle(int a) { angle = a; return this; }
    public PartyFactory spread(int s) { spread = s; return this; }
    public PartyFactory setSpeedBetween(float min, float max) { speed = min; maxSpeed = max; return this; }
    public PartyFactory colors(List<Integer> c) { colors = c; return this; }
    public PartyFactory shapes(List<Shape> s) { shapes = s; return this; }
    public PartyFactory timeToLive(long ms) { timeToLive = ms; return this; }
    public PartyFactory position(Position p) { position = p; return this; }

    public Party build() { return new Party(angle, spread, speed, maxSpeed, colors, shapes, timeToLive, position, emitter); }
}
