import javax.microedition.lcdui.Graphics;

/**
 * A thing in a running level that can be targeted, hit and painted.
 */
public interface Entity {
    int getX();

    int getY();

    /**
     * True for units and characters, false for objects.
     */
    boolean isTargetable();

    boolean isAlive();

    boolean isVisible(Camera camera);

    boolean containsPoint(int x, int y);

    /**
     * Squared and long, so it compares with a squared radius without a root.
     */
    long distanceSq(int x, int y);

    /**
     * True when the segment from (x1,y1) to (x2,y2) touches the entity.
     */
    boolean intersectsSwept(int x1, int y1, int x2, int y2);

    boolean overlapsRect(int left, int top, int right, int bottom);

    /**
     * projectile is null for a blast.
     */
    void takeDamage(int amount, Projectile projectile);

    void paint(Graphics g, Camera camera);

    void paintOverlay(Graphics g, Camera camera);

    void paintHud(Graphics g);
}
