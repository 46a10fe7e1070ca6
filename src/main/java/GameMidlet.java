import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and hands the display to it. GameThread
 * ends the MIDlet itself through notifyDestroyed.
 */
public final class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again after a pause. Only the first call builds and starts the game; later
        // calls show the canvas again.
        if (screen == null) {
            screen = new GameScreen(this);
            display.setCurrent(screen);
            screen.startGame(display);
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
        GameScreen.onHide();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running ends the game loop; the sounds are stopped here as well.
        GameScreen.running = false;
        Sound.stopAll();
    }
}
