/**
 * An animation playing on a sprite sheet at a position, optionally offset by a chain of parent
 * markers. The canvas draws and advances it; this class only holds its state.
 */
final class Marker {
    /** The sheet the animation is drawn from. */
    Sprite sprite;
    /** The animation index on the sheet. */
    int animation;
    /** The step within the animation. */
    int frame;
    /** Ticks spent on the current step; below 0 the marker is frozen. */
    int tick;
    /** Whether the animation stops on its last step instead of wrapping to the first. */
    boolean holdLast;
    int x;
    int y;
    /** The marker whose position is added to this one's when drawing, or null. */
    Marker parentMarker;

    Marker(Sprite sprite, int x, int y, Marker parentMarker) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.parentMarker = parentMarker;
    }
}
