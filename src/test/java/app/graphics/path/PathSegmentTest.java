/*
 * Draws an arc segment and then a line segment into one PathBuilder, using Robolectric's native
 * graphics so the path math is real. It then checks the bounding box of the result. The arc call
 * and the line call add to the same builder, so the box covers both shapes.
 */
package app.graphics.path;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathSegmentTest {

    @Test
    public void segmentsAddArcsAndLinesToThePath() {
        PathBuilder builder = new PathBuilder();
        PathSegment arc = new ArcSegment();
        // half circle of radius 10 from (-10, 0) over the top to (10, 0), then a line to (0, 10)
        arc.addToPath(builder, 0, 20, 0.5f);
        new LineSegment().addLine(15, 0, 0, builder);

        RectF bounds = new RectF();
        // Passing true asks for exact bounds of the drawn curve.
        builder.computeBounds(bounds, true);
        // Left and top come from the half circle, and bottom comes from the line's end at (0, 10).
        // Right reaches 15, which is past the arc's end at x 10. The 0.01 tolerance absorbs float
        // rounding in the arc.
        assertEquals(-10, bounds.left, 0.01);
        assertEquals(-10, bounds.top, 0.01);
        assertEquals(15, bounds.right, 0.01);
        assertEquals(10, bounds.bottom, 0.01);
    }
}
