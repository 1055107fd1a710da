/*
 * Extends the platform Path so segments can add arcs by a centre and radius instead of a bounding
 * box.
 */
package app.graphics.path;

import android.graphics.Path;

/** A path that segments add to; arcs run on a circle centred on the x axis. */
public class PathBuilder extends Path {
    /** Adds an arc of the circle around (centerX, 0), in degrees as {@link Path#arcTo} takes them. */
    public void arcTo(float centerX, float radius, float startAngle, float sweepAngle) {
        // For centre 10 and radius 4 the box runs from (6, -4) to (14, 4); false joins the arc to
        // the current point with a line instead of starting a new contour.
        arcTo(centerX - radius, -radius, centerX + radius, radius, startAngle, sweepAngle, false);
    }
}
