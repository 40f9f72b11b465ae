/**
 * Cache slot ids for the opponents' pre-scaled car images: entry i is opponent i's slot for
 * its animation-2 view (primary) and its animation-1 view (secondary). Five opponents at most
 * (the canvas caps them at its five opponent colours). The ids avoid the slots the game fills
 * elsewhere (2, 3, 5, and 20 up for roadside objects) and stay below 20, the smallest cache.
 */
final class ColorTable {
    static int[] primary = {6, 7, 8, 9, 10};
    static int[] secondary = {11, 12, 13, 14, 15};
}
