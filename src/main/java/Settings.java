/**
 * A switch the credits read together with their automatic mode: when both hold, the credits
 * hide the soft keys, ignore back, and leave for the main menu on select. Nothing in the game
 * sets it, so it reports false and the credits keep their normal keys.
 */
final class Settings {
    static boolean isEnabled() {
        return false;
    }
}
