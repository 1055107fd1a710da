/*
 * Subclasses each add their own piece to the one shared PathBuilder.
 */
package app.graphics.path;

/** One piece of an outline that adds itself to a path. */
public abstract class PathSegment {
    public abstract void addToPath(PathBuilder builder, float segment, float radius, float ratio);
}
