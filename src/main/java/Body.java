import javax.microedition.lcdui.Graphics;

/**
 * What an AnimatedEffect plays on: something placed in the world that updates and draws itself.
 */
public interface Body
{
    boolean update(int dt);

    int getX();

    int getY();

    int getHeight();

    void paint(Graphics g, Camera camera);
}
