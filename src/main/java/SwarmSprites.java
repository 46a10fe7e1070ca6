import javax.microedition.lcdui.Graphics;

/**
 * The template of the boss barrage: each strike explodes at its point, hurting the player within
 * the blast. It is a volley weapon whose strikes are not drawn and end in table 10's explosion.
 */
public final class SwarmSprites extends ProjectileSprites {
    /**
     * damage is dealt within radius of each strike.
     */
    public SwarmSprites(GameController controller, Entity entity, int damage, int radius) {
        super(controller, entity, damage, -1, 1);
        // Each strike's blast reaches this far from its point.
        this.blast = radius;
    }

    public void onHitEntity(Entity entity, Projectile shot) {
        // A strike that hits a unit both damages it and explodes.
        applyHit(entity, shot);
        explode(shot);
    }

    public void onHitGround(Projectile shot) {
        // A strike that lands on the ground passes no entity but takes the same hit and explosion
        // path.
        applyHit(null, shot);
        explode(shot);
    }

    private void explode(Projectile shot) {
        // The burst uses the template's effect settings at the strike's position.
        controller.spawnBurst(-1, kind, scaledSize, color, shot.getX(), shot.getY(), fxSpeed, fxLife, fxCount);
        GameScreen.playSound(5, false);
    }

    /**
     * Left empty, so a strike is seen only when it bursts.
     */
    public void drawShot(Graphics g, Camera camera, Projectile shot) {
    }
}
