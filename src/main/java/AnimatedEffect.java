/*
 * Plays a one-shot sprite animation anchored at a Body's x and its bottom edge (y plus height),
 * while also updating and painting that Body. The effect lasts until both the animation has run
 * its frames and the Body reports it is done.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedEffect {
    private static int frameDuration = 100;
    private SpriteSheet animations;
    private byte animIndex;
    private short elapsed;
    private short totalDuration;
    private Body target;

    public AnimatedEffect(SpriteSheet animations, int animIndex, Object target) {
        this.animations = animations;
        this.animIndex = (byte) animIndex;
        this.target = (Body) target;
        if (this.animIndex >= 0) {
            totalDuration = (short) (animations.frames[this.animIndex].length * frameDuration);
        }
    }

    /**
     * Always updates the target, even after the animation ends. With a negative animIndex,
     * totalDuration stays 0, so only the target decides. Frames last frameDuration ms each, so 6
     * frames give 600 ms.
     */
    public final boolean advance(int interval) {
        this.elapsed += interval;
        int inactive = !target.update(interval) ? 1 : 0;
        // finished once the animation has run out and the target is done
        if (this.elapsed >= totalDuration && inactive != 0) {
            return false;
        }
        return true;
    }

    public final void paint(Graphics g, Camera camera) {
        int screenX = ((target.getX() - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = ((target.getY() + target.getHeight() - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
        if (this.animIndex >= 0) {
            int frame;
            if ((frame = elapsed / frameDuration) < animations.frames[animIndex].length) {
                animations.drawFrameClipped(g, animIndex, frame, screenX, screenY, 1);
            }
        }
        this.target.paint(g, camera);
    }
}
