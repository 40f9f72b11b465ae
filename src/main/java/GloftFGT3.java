/*
 * MIDlet lifecycle entry point: the first start creates one GameCanvas, shows it and runs it on
 * its own thread, while pause and destroy pass through to static GameCanvas calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFGT3 extends MIDlet
{
	static GloftFGT3 instance;

    public GloftFGT3() {
		instance = this;
    }

    public final void startApp() {
        if(display == null)
            display = Display.getDisplay(this);
        // Only the first start launches the game thread; later resumes just reshow the existing
        // canvas.
        if(canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
		GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
		if(canvas != null)
			GameCanvas.requestExit();
		// Runs even when no canvas was created.
		notifyDestroyed();
    }

    static GameCanvas canvas = null;
    static Display display = null;
}
