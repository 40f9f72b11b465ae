import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the phone maker's promotion ("more games") module, an ad service that is
 * not rebuilt. It reports both extra menu entries present; while the game hands it the screen it
 * draws a plain page naming itself, and it reports done when back (26) or select (25) arrives.
 */
final class DeviceCheck {
    private static int width = 128;
    private static int height = 160;

    /** Called once at boot with the MIDlet, its display and the screen size. */
    static void drawFrame(Object midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    static boolean hasPrimaryExtra() {
        return true;
    }

    static boolean hasSecondaryExtra() {
        return true;
    }

    /** Opens the module for the primary entry; the stand-in shows the same page for both. */
    static void setLoadingText(String text, int unused) {
    }

    /** Opens the module for the secondary entry. */
    static void showLoading() {
    }

    /** Paints the module's page; called every frame while it has the screen. */
    static void drawLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("More games", width / 2, height / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Stand-in", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Fire: back", width / 2, height - 20, Graphics.TOP | Graphics.HCENTER);
    }

    /** Takes this frame's key code (0 for none) and answers true once the user has left. */
    static boolean isLoaded(byte code) {
        return code == 25 || code == 26;
    }
}
