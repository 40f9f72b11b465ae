/**
 * The game's fixed tables for the career map, the challenges and the career events. All are
 * plain placeholder values, sized and ordered the way the canvas indexes them: six tracks, six
 * career categories of three columns, two challenge pages of three entries, five event types
 * (the rows of the canvas's option text table). Times are whole seconds, best first (the canvas
 * shifts them into 4.12 fixed point); counts are overtakes, best first.
 */
final class LevelData {
    /**
     * Per track id (0..5): the three time thresholds of a timed event, in seconds, ascending.
     * A race time at or below [0] ranks first, at or below [1] second, at or below [2] third;
     * [2] also paces the "hurry" banner.
     */
    static int[][] stageBounds = {
        {40, 50, 60}, {40, 50, 60}, {40, 50, 60}, {40, 50, 60}, {40, 50, 60}, {40, 50, 60}};

    /**
     * Per track id (0..5): the three overtake thresholds of the overtaking event, descending.
     * At least [0] overtakes rank first; all stay at or below the event's 16 opponents.
     */
    static int[][] stageLimits = {
        {12, 8, 4}, {12, 8, 4}, {12, 8, 4}, {12, 8, 4}, {12, 8, 4}, {12, 8, 4}};

    /**
     * Per event type (the career map's option id, 0..4): the text ids shown before the start
     * (the countdown waits for a key while it shows), after a win and after a loss; -1 shows
     * nothing.
     */
    static int[][] eventTextIds = {
        {427, 428, 429}, {430, 431, 432}, {433, 434, 435}, {436, 437, 438}, {439, 440, 441}};

    /**
     * The starting thresholds of the two challenge pages, three per entry: [0..8] the timed page
     * in seconds, ascending per entry; [9..17] the overtaking page in counts, descending.
     */
    static int[] baseValues = {40, 50, 60, 40, 50, 60, 40, 50, 60, 12, 8, 4, 12, 8, 4, 12, 8, 4};

    /**
     * The two challenge pages, three entries each, three ints per entry: the item (a row of the
     * canvas's item table, 0..5), an unused 0, and the track id.
     */
    static int[][] cells = {{0, 0, 0, 1, 0, 1, 2, 0, 2}, {3, 0, 3, 4, 0, 4, 5, 0, 5}};

    /**
     * The career map: row category * 3 + column, six categories of three columns. Each row is
     * {item (0..5; also the row of positions), event type (0..4), track id (0..5)}.
     */
    static int[][] choices = {
        {0, 0, 0}, {1, 1, 1}, {2, 2, 2},
        {1, 3, 1}, {2, 4, 2}, {3, 0, 3},
        {2, 1, 2}, {3, 2, 3}, {4, 3, 4},
        {3, 4, 3}, {4, 0, 4}, {5, 1, 5},
        {4, 2, 4}, {5, 3, 5}, {0, 4, 0},
        {5, 0, 5}, {0, 1, 0}, {1, 2, 1}};

    /**
     * Per career category: the entries (records of the canvas's answer table, 0..5) listed when
     * the category is completed.
     */
    static int[][] categories = {{0}, {1}, {2}, {3}, {4}, {5}};

    /**
     * Per item (0..5): its marker's x, y on the career map (x 0..127, y inside the 47..113 band).
     */
    static int[][] positions = {{20, 55}, {64, 50}, {108, 60}, {30, 95}, {75, 105}, {105, 88}};

    /**
     * The challenge picker: (event type, description text id) pairs, one per challenge page.
     * Event 1 opens the timed page, event 4 the overtaking page.
     */
    static int[] slots = {1, 418, 4, 419};

    /**
     * Per career category: the item ids granted when completing it opens the next one. None.
     */
    static int[][] rewardItems = {{}, {}, {}, {}, {}, {}};
}
