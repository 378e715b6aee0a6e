/* Stand-in for Konfetti's Shape. */
package nl.dionsegijn.konfetti.core.models;

public interface Shape {
    final class Square implements Shape {
        public static final Square INSTANCE = new Square();
        private Square() {}
    }

    final class Circle implements Shape {
        public static final Circle INSTANCE = new Circle();
        private Circle() {}
    }

    final class Rectangle implements Shape {
        public final float heightRatio;
        public Rectangle(float heightRatio) { this.heightRatio = heightRatio; }
    }
}
