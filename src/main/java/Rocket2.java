import javax.microedition.lcdui.Graphics;

// Rocket actor.
public final class Rocket2 extends Actor
{
    private static int sweepSpeed;
    private static int arcHeight;
    private static int fxId;
    private static int fxSize;
    private static int fxColor;
    private static int fxSpeed;
    private static int fxLife;
    private static int fxCount;
    private boolean aiming;
    private int sweep;
    private byte sweepDirection;
    private static SpriteSheet shellSprites;
    private SpriteSheet effectSprite;
    private int aimX;
    private int aimY;
    private short cooldown;


    public Rocket2(GameController world, SpriteActor spriteActor, Entity owner, int kind, boolean enemySide, int variant)
    {
        super(world, spriteActor, kind, false, variant);
        this.owner = owner;
        // These static fields are overwritten by every new instance, so all rockets share the most
        // recently loaded shell settings.
        sweepSpeed = LevelData.data[2][0][0];
        arcHeight = LevelData.data[2][1][0];
        fxId = LevelData.data[10][1][0];
        fxSize = LevelData.data[10][0][1] *
            SceneLayer.SCALE >> 10;
        // Three separate values are packed into 0xRRGGBB, one per byte.
        fxColor = LevelData.data[10][1][2] << 16 |
            LevelData.data[10][1][3] << 8 |
            LevelData.data[10][1][4];
        fxSpeed = LevelData.data[10][1][5];
        fxLife = LevelData.data[10][1][6];
        fxCount = LevelData.data[10][1][7];
        shellSprites = AssetManager.getInstance().bulletSprites;
        effectSprite = AssetManager.getInstance().effectSprites;
    }


    // Refreshes sprite references.
    public final void sync()
    {
        shellSprites = AssetManager.getInstance().bulletSprites;
    }


    // Checks whether a point is inside the collision ring.
    // Hit mask is a thin ring at the rocket radius.
    public final boolean isInRange(int px, int py)
    {
        int dx = px - sprite.getX();
        int dy = py - sprite.getY();
        // A point counts as a hit only when its distance is strictly between radius - tolerance
        // and radius + tolerance, not anywhere inside the circle.
        int innerRadius = getRange() - hitTolerance;
        int outerRadius = getRange() + hitTolerance;
        int dist;
        if ((dist = Geometry.length(dx, dy)) > innerRadius && dist < outerRadius)
            return true;
        return false;
    }


    // Updates the aim offset based on the current facing direction.
    // Keeps the vector on the radius while aiming along the facing.
    private void setAimByDirection(int direction)
    {
        // Sets one component from the sweep and solves the other from radius² - v², so the vector
        // always has length equal to the radius. |sweep| must stay at or below the radius or
        // the square root input goes negative.
        int radius = getRange();
        if (direction == 1)
        {
            aimX = -sweep;
            int rem = radius * radius - aimX * aimX;
            aimY = Bits.isqrt(rem, 0, rem);
        }
        else if (direction == 3)
        {
            aimX = sweep;
            int rem = radius * radius - aimX * aimX;
            aimY = -Bits.isqrt(rem, 0, rem);
        }
        else if (direction == 0)
        {
            aimY = sweep;
            int rem = radius * radius - aimY * aimY;
            aimX = Bits.isqrt(rem, 0, rem);
        }
        else if (direction == 2)
        {
            aimY = -sweep;
            int rem = radius * radius - aimY * aimY;
            aimX = -Bits.isqrt(rem, 0, rem);
        }
    }


    // No extra logic when idle.
    protected final void updateTarget()
    {
    }


    // Sweeps the aim offset back and forth while aiming.
    // Reverses the sweep direction when hitting the sweep limit.
    public final void update(int dt, int baseX, int baseY)
    {
        // Both timers are clamped at zero so that a large dt cannot leave them negative.
        reloadTimer -= dt;
        if (reloadTimer < 0)
            reloadTimer = 0;
        cooldown -= dt;
        if (cooldown < 0)
            cooldown = (short)0;
        if (aiming)
        {
            // The sweep value moves at sweepSpeed per 1000 ms in the current sweep direction.
            sweep += sweepDirection * dt * sweepSpeed / 1000;
            // The sweep limit is about 34% of the radius (350/1024), which keeps the square root
            // in setAimByDirection non-negative.
            int limit = getRange() * 350 >> 10;
            if (sweepDirection > 0 && sweep > limit)
            {
                // Overshoot past the limit is reflected back inside it. For example, limit 100 and
                // sweep 108 give 92, and the sweep direction flips.
                sweep = limit - (sweep - limit);
                sweepDirection = (byte)-sweepDirection;
            }
            else if (sweepDirection < 0 && sweep < -limit)
            {
                sweep = -limit + (-sweep - limit);
                sweepDirection = (byte)-sweepDirection;
            }
        }
    }


    public final void setInput(int dt, boolean left, boolean right, boolean up, boolean down)
    {
    }


    // Reports ready while not aiming.
    public final boolean isIdle()
    {
        if (!aiming)
            return true;
        return false;
    }


    public final boolean isAiming()
    {
        return aiming;
    }


    public final boolean isBusy()
    {
        return false;
    }


    public final boolean isReady()
    {
        return false;
    }


    public final boolean isSelectable()
    {
        return false;
    }


    // First call starts aiming; the next call launches the projectile.
    public final void act()
    {
        // With no ammunition left, the call clears flag 3 and does nothing else.
        if (ammo + reserve <= 0)
        {
            GameScreen.playSound(3, false);
            return;
        }
        if (cooldown > 0)
            return;
        if (reloadTimer > 0)
            return;
        if (!aiming)
        {
            aiming = true;
            sweepDirection = 1;
            return;
        }
        // Fire cooldown; it counts back down in update.
        cooldown += cost;
        setAimByDirection(sprite.getDirection());
        int targetX = aimX + sprite.getX() - (
            sprite.getPosX() + sprite.getLeftOffset());
        int targetY = aimY + sprite.getY() -
            (sprite.getPosY() + sprite.getTopOffset() + sprite.getScaledOffset());
        // A zero distance would make the divisions below fail, so the aim point must never
        // coincide with the launch origin.
        int distance = Geometry.length(targetX, targetY);
        int unitX = targetX * speed / distance;
        int unitY = targetY * speed / distance;
        Projectile projectile = new Projectile(controller, this, owner,
        sprite.getPosX() + sprite.getLeftOffset(),
        sprite.getPosY() + sprite.getTopOffset() + sprite.getScaledOffset(), sprite.getNegScaledOffset(),
            unitX, unitY, speed, distance, false, body);
        // The shot is launched and the aiming state ends here, so the next fire call starts a new
        // aim.
        controller.addProjectile(projectile);
        consumeAmmo();
        aiming = false;
        sprite.setFiring(true);
    }


    public final void stop()
    {
    }


    public final boolean isActive()
    {
        return false;
    }


    // Applies explosion damage on impact.
    public final void onHitEntity(Entity target, Projectile proj)
    {
        GameScreen.playSound(5, false);
        applyHit(target, proj);
        controller.spawnBurst(0, fxId, fxSize, fxColor, proj.getX(), proj.getY(),
            fxSpeed, fxLife, fxCount);
    }


    // Applies explosion damage on impact.
    public final void onHitGround(Projectile proj)
    {
        GameScreen.playSound(5, false);
        applyHit(null, proj);
        controller.spawnBurst(0, fxId, fxSize, fxColor, proj.getX(), proj.getY(),
            fxSpeed, fxLife, fxCount);
    }


    // Clears the aiming state.
    public final void rest()
    {
        aiming = false;
    }


    public final void clearTarget()
    {
    }


    // Draws the aim marker while aiming.
    public final void draw(Graphics g, Camera camera, int baseX, int baseY, int direction)
    {
        if (aiming)
        {
            // This overwrites aimX and aimY; fire recomputes them before using them, so
            // the drawn marker does not affect the shot.
            setAimByDirection(direction);
            int dx = sprite.getX();
            int dy = sprite.getY();
            aimX += dx;
            aimY += dy;
            // World-to-screen mapping: scale in 1/1024 fixed point, rounded by adding 512, then
            // centred on the screen.
            int screenX = ((aimX - camera.getX()) * SceneLayer.SCALE + 512 >> 10) +
                GameScreen.getScreenWidth() / 2;
            int screenY = ((aimY - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
            effectSprite.drawFrameClipped(g, 4, 0, screenX, screenY, 0);
        }
    }


    // Draws the shell with a parabolic loft.
    public final void drawShot(Graphics g, Camera camera, Projectile proj)
    {
        // Flight progress as a 0..1024 fraction of the path length; the path length must not be
        // zero.
        int ratio = (proj.getTravelled() << 10) / proj.getLength();
        // ratio - ratio²/1024 is zero at both ends of the flight and peaks at 256 when ratio is
        // 512, which gives the arc its shape.
        int offset = -(ratio * ratio >> 10) + ratio;
        // At the peak, 256 * arcHeight / 1024 lifts the shell by arcHeight / 4.
        int drop = offset * arcHeight / 1024;
        int screenX = ((proj.getX() - camera.getX()) * SceneLayer.SCALE + 512 >> 10) +
            GameScreen.getScreenWidth() / 2;
        int screenY = ((proj.getY() - drop - camera.getY()) * SceneLayer.SCALE + 512 >>
            10) + GameScreen.getScreenHeight() / 2;
        int frame = proj.getAge() / 100;
        shellSprites.drawFrameClipped(g, 8, frame, screenX, screenY, 1);
    }


    // No shadow for rocket shells.
    public final void drawShotOverlay(Graphics g, Camera camera, Projectile proj)
    {
    }


    // Draws no overlay.
    public final void render(Graphics g, Camera camera)
    {
    }
}
