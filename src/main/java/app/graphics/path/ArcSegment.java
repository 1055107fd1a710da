/*
 * Appends an arc to the builder, then a line to (sin(segment)·r, cos(segment)·r), where r is ratio
 * times radius.
 */
package app.graphics.path;

public class ArcSegment extends PathSegment {

    float angle = -1;

    @Override
    public void addToPath(PathBuilder builder, float segment, float radius, float ratio) {

        builder.arcTo(0, ratio * radius, 180, 180 - segment);

        double x = Math.sin(Math.toRadians(segment)) * ratio * radius;
        double y = ( Math.sin(Math.toRadians(90 - segment)) * ratio * radius);

        builder.lineTo((float) x, (float) y);
    }

}
