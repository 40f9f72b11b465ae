/**
 * Race timing values the canvas reads. Times are in the canvas's 4.12 fixed-point seconds
 * (4096 = 1 s), the unit of its frame time.
 */
final class Clock {
    /** How long a HUD bonus message stays up: 2 s. */
    static int messageTime = 8192;

    /** The rev needle's rest angle; the needle sweeps from here up to -gaugeStart. */
    static int gaugeStart = -90;

    /**
     * A running clock. The canvas advances it by its frame time once a frame; the race setup
     * samples it, and the start of the race compares the sample with it.
     */
    static int currentTime;
}
