import javax.microedition.lcdui.Graphics;

// Rocket actor.
public final class Rocket2 extends Actor
{
    private static int speedScale;
    private static int fallScale;
    private static int explosionType;
    private static int blastSize;
    private static int colorRgb;
    private static int trailAlpha;
    private static int fadeStep;
    private static int glowSize;
    private boolean inFlight;
    private int velocity;
    private byte direction;
    private static SpriteSheet shellSprites;
    private SpriteSheet effectSprite;
    private int velocityX;
    private int velocityY;
    private short delayTimer;


    public Rocket2(GameController world, SpriteActor spriteActor, Entity target, int speedX, boolean supportsReverse, int height)
    {
        super(world, spriteActor, speedX, false, height);
        this.owner = target;
        // These static fields are overwritten by every new instance, so all rockets share the most
        // recently loaded shell settings.
        speedScale = LevelData.shells[2][0][0];
        fallScale = LevelData.shells[2][1][0];
        explosionType = LevelData.shells[10][1][0];
        blastSize = LevelData.shells[10][0][1] *
            SceneLayer.SCALE >> 10;
        // Three separate values are packed into 0xRRGGBB, one per byte.
        colorRgb = LevelData.shells[10][1][2] << 16 |
            LevelData.shells[10][1][3] << 8 |
            LevelData.shells[10][1][4];
        trailAlpha = LevelData.shells[10][1][5];
        fadeStep = LevelData.shells[10][1][6];
        glowSize = LevelData.shells[10][1][7];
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


    // Updates velocity based on current facing direction.
    // Keeps the vector on the radius while aiming along the facing.
    private void setVelocityByAngle(int angle)
    {
        // Sets one component from velocity and solves the other from radius² - v², so the vector
        // always has length equal to the radius. |velocity| must stay at or below the radius or
        // the square root input goes negative.
        int radius = getRange();
        if (angle == 1)
        {
            velocityX = -velocity;
            int rem = radius * radius - velocityX * velocityX;
            velocityY = Bits.isqrt(rem, 0, rem);
        }
        else if (angle == 3)
        {
            velocityX = velocity;
            int rem = radius * radius - velocityX * velocityX;
            velocityY = -Bits.isqrt(rem, 0, rem);
        }
        else if (angle == 0)
        {
            velocityY = velocity;
            int rem = radius * radius - velocityY * velocityY;
            velocityX = Bits.isqrt(rem, 0, rem);
        }
        else if (angle == 2)
        {
            velocityY = -velocity;
            int rem = radius * radius - velocityY * velocityY;
            velocityX = -Bits.isqrt(rem, 0, rem);
        }
    }


    // No extra logic when idle.
    protected final void updateTarget()
    {
    }


    // Sweeps the aim offset back and forth while aiming.
    // Reverses direction when hitting the sweep limit.
    public final void update(int dt, int gravity, int worldW)
    {
        // Both timers are clamped at zero so that a large dt cannot leave them negative.
        reloadTimer -= dt;
        if (reloadTimer < 0)
            reloadTimer = (int)0;
        delayTimer -= dt;
        if (delayTimer < 0)
            delayTimer = (short)0;
        if (inFlight)
        {
            // The sweep value moves at speedScale per 1000 ms in the current direction.
            velocity += direction * dt * speedScale / 1000;
            // The sweep limit is about 34% of the radius (350/1024), which keeps the square root
            // in setVelocityByAngle non-negative.
            int limit = getRange() * 350 >> 10;
            if (direction > 0 && velocity > limit)
            {
                // Overshoot past the limit is reflected back inside it. For example, limit 100 and
                // velocity 108 give 92, and the direction flips.
                velocity = limit - (velocity - limit);
                direction = (byte)-direction;
            }
            else if (direction < 0 && velocity < -limit)
            {
                velocity = -limit + (-velocity - limit);
                direction = (byte)-direction;
            }
        }
    }


    public final void setInput(int button, boolean pressed, boolean released, boolean held, boolean loaded)
    {
    }


    // Reports ready while not aiming.
    public final boolean isIdle()
    {
        if (!inFlight)
            return true;
        return false;
    }


    public final boolean isAiming()
    {
        return inFlight;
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
        if (delayTimer > 0)
            return;
        if (reloadTimer > 0)
            return;
        if (!inFlight)
        {
            inFlight = true;
            direction = 1;
            return;
        }
        // Fire cooldown; delayTimer counts back down in stepPhysics.
        delayTimer += cost;
        setVelocityByAngle(sprite.getDirection());
        int targetX = velocityX + sprite.getX() - (
            sprite.getPosX() + sprite.getLeftOffset());
        int targetY = velocityY + sprite.getY() -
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
        inFlight = false;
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
        controller.spawnShell(0, explosionType, blastSize, colorRgb, proj.getX(), proj.getY(),
            trailAlpha, fadeStep, glowSize);
    }


    // Applies explosion damage on impact.
    public final void onHitGround(Projectile proj)
    {
        GameScreen.playSound(5, false);
        applyHit(null, proj);
        controller.spawnShell(0, explosionType, blastSize, colorRgb, proj.getX(), proj.getY(),
            trailAlpha, fadeStep, glowSize);
    }


    // Clears the aiming state.
    public final void rest()
    {
        inFlight = false;
    }


    public final void clearTarget()
    {
    }


    // Draws the aim marker while aiming.
    public final void draw(Graphics g, Camera world, int pivotX, int pivotY, int facing)
    {
        if (inFlight)
        {
            // This overwrites velocityX and velocityY; fire recomputes them before using them, so
            // the drawn marker does not affect the shot.
            setVelocityByAngle(facing);
            int dx = sprite.getX();
            int dy = sprite.getY();
            velocityX += dx;
            velocityY += dy;
            // World-to-screen mapping: scale in 1/1024 fixed point, rounded by adding 512, then
            // centred on the screen.
            int screenX = ((velocityX - world.getX()) * SceneLayer.SCALE + 512 >> 10) +
                GameScreen.getScreenWidth() / 2;
            int screenY = ((velocityY - world.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
            effectSprite.drawFrameClipped(g, 4, 0, screenX, screenY, 0);
        }
    }


    // Draws the shell with a parabolic loft.
    public final void drawShot(Graphics g, Camera world, Projectile proj)
    {
        // Flight progress as a 0..1024 fraction of the path length; the path length must not be
        // zero.
        int ratio = (proj.getElapsed() << 10) / proj.getLength();
        // ratio - ratio²/1024 is zero at both ends of the flight and peaks at 256 when ratio is
        // 512, which gives the arc its shape.
        int offset = -(ratio * ratio >> 10) + ratio;
        // At the peak, 256 * fallScale / 1024 lifts the shell by fallScale / 4.
        int drop = offset * fallScale / 1024;
        int screenX = ((proj.getX() - world.getX()) * SceneLayer.SCALE + 512 >> 10) +
            GameScreen.getScreenWidth() / 2;
        int screenY = ((proj.getY() - drop - world.getY()) * SceneLayer.SCALE + 512 >>
            10) + GameScreen.getScreenHeight() / 2;
        int frame = proj.getAge() / 100;
        shellSprites.drawFrameClipped(g, 8, frame, screenX, screenY, 1);
    }


    // No shadow for rocket shells.
    public final void drawShotOverlay(Graphics g, Camera world, Projectile proj)
    {
    }


    // Draws no overlay.
    public final void render(Graphics g, Camera world)
    {
    }
}
