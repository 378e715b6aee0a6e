/* Stand-in for Konfetti's Position. */
package nl.dionsegijn.konfetti.core;

public abstract class Position {
    /** A point as fractions of the view's width and height. */
    public static class Relative extends Position {
        public final double x, y;
        public Relative(double x, double y) { this.x = x; this.y = y; }
    }
}
