/**
 * Timing and rev-gauge values the race reads.
 */
final class Clock {
    /** How long a HUD bonus message stays up, in 4.12 fixed-point seconds: 2 s. */
    static int messageTime = 8192;

    /**
     * The rev needle's rest position. The needle sweeps from here up to 0 across the current
     * gear's range; the race setup and the countdown put it here, and the start of the race
     * gives a perfect start when the needle then stands 256 to 512 above it (the upper half of
     * the sweep).
     */
    static int gaugeStart = -512;
}
