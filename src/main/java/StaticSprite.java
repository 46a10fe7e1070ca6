import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of the owner sheet at the object's position. Tag "SPR". The data is the common
 * MapObject state only: typeA is the animation and typeB the frame drawn.
 */
public class StaticSprite extends MapObject {
    public static final byte[] signature = new byte[]{(byte) 83, (byte) 80, (byte) 82};

    public final void readExtra(DataInputStream stream, int layer) {
        // Both factors are set before readState and get the same value.
        this.parallaxX = 1024;
        this.parallaxY = 1024;
        this.readState(stream);
    }

    /**
     * Nothing moves or animates; typeB alone fixes the frame.
     */
    public final void update(int elapsed) {
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        // Without an owner sheet the sprite draws nothing.
        if (this.owner != null) {
            this.owner.drawFrameClipped(g, this.typeA, this.typeB, -x, -y, 1);
        }
    }
}
