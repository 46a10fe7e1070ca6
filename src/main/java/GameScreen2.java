import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A special stage played instead of a map level: the chase (CatGameScreen) and the battle
 * (MinesGame). GameController loads it, starts it, routes input and painting to it, and skips it
 * when the cheat completes the level.
 */
public interface GameScreen2 {
    void load(MIDlet midlet);

    void start();

    void skip();

    /**
     * Every key comes as a flag; dt, the time of the frame, comes last.
     */
    void update(boolean left, boolean right, boolean up, boolean down, boolean fire,
            boolean fireHeld, boolean extra, boolean confirm, boolean confirmHeld, boolean cancel,
            int dt);

    void paint(Graphics g);
}
