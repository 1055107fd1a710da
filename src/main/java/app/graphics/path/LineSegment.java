/*
 * Adds a line to (x, 0); both angle parameters are ignored.
 */
package app.graphics.path;

public class LineSegment {

    public void addLine(float x, float startAngle, float endAngle, PathBuilder builder) {
        builder.lineTo(x, 0);
    }
}
