/* Stand-in for Konfetti's Party: one burst's settings. There is no particle renderer here. */
package nl.dionsegijn.konfetti.core;

import java.util.List;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;

public class Party {
    public final int angle, spread;
    public final float speed, maxSpeed;
    public final List<Integer> colors;
    public final List<Shape> shapes;
    public final long timeToLive;
    public final Position position;
    public final EmitterConfig emitter;

    Party(int angle, int spread, float speed, float maxSpeed, List<Integer> colors, List<Shape> shapes,
          long timeToLive, Position position, EmitterConfig emitter) {
        this.angle = angle; this.spread = spread; this.speed = speed; this.maxSpeed = maxSpeed;
        this.colors = colors; this.shapes = shapes; this.timeToLive = timeToLive;
        this.position = position; this.emitter = emitter;
    }
}
