import javax.microedition.lcdui.Graphics;

/**
 * An actor that fires in the direction it faces.
 */
public class Walker extends Actor {
    /**
     * The sprites used to draw the shots.
     */
    private static SpriteSheet sprites;
    protected short cooldown;
    // Shot effect parameters, shared by all instances.
    private static int fxId;
    private static int fxSize;
    /**
     * The spark color.
     */
    private static int fxColor;
    private static int fxSpeed;
    private static int fxLife;
    private static int fxCount;

    /**
     * @param world The world to affect.
     * @param sprite
     * @param owner
     * @param kind
     * @param enemySide
     * @param variant
     */
    public Walker(GameController world, SpriteActor sprite, Entity owner,
            int kind, boolean enemySide, int variant) {
        super(world, sprite, kind, enemySide, variant);
        this.owner = owner;

        // Update statics.
        Walker.fxId = LevelData.data[10][1][0];
        // The size is converted from world units to pixels, e.g. 1024 becomes (1024 * 20) >> 10 =
        // 20.
        Walker.fxSize = (LevelData.data[10][1][1] * SceneLayer.SCALE) >> 10;
        // Table entries 2, 3, 4 form the red, green and blue bytes of the color.
        Walker.fxColor = LevelData.data[10][1][2] << 16 | LevelData.data[10][1][3]
                << 8 | LevelData.data[10][1][4];
        Walker.fxSpeed = LevelData.data[10][1][5];
        Walker.fxLife = LevelData.data[10][1][6];
        Walker.fxCount = LevelData.data[10][1][7];

        Walker.sprites = AssetManager.getInstance().bulletSprites;
    }

    /**
     * Reloads the shot sprites.
     */
    public final void sync() {
        Walker.sprites = AssetManager.getInstance().bulletSprites;
    }

    public final boolean isInRange(int x, int y) {
        return true;
    }

    protected final void updateTarget() {
    }

    /**
     * @param interval
     * @param baseX
     * @param baseY
     */
    public final void update(int interval, int baseX, int baseY) {
        this.reloadTimer -= interval;
        if (this.reloadTimer < 0) {
            this.reloadTimer = 0;
        }

        this.cooldown -= interval;
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }
    }

    public final void setInput(int dt, boolean left, boolean right, boolean up,
            boolean down) {
    }

    public final boolean isIdle() {
        return true;
    }

    public final boolean isAiming() {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Fires a shot in the facing direction when the timers allow.
     */
    public void act() {
        // With no ammunition left the walker clears flag 3 and does not fire.
        if (this.ammo + this.reserve <= 0) {
            GameScreen.playSound(3, false);
            return;
        }

        if (this.cooldown > 0) {
            return;
        }

        if (this.reloadTimer > 0) {
            return;
        }

        // Adding the rate rather than assigning it keeps any overshoot from the clamp-free
        // countdown.
        this.cooldown += this.cost;

        int velX = 0;
        int velY = 0;

        // Velocity from the facing direction.
        final int direction = sprite.getDirection();
        // 0 is right, 1 down, 2 left, 3 up; any other direction fires a shot with zero velocity.
        if (direction == 3) {
            velY = -this.speed;
        } else if (direction == 1) {
            velY = this.speed;
        } else if (direction == 2) {
            velX = -this.speed;
        } else if (direction == 0) {
            velX = this.speed;
        }
        if (this.enemySide) {
            // A guard aims at the active unit (drawShot has frames for slanted shots).
            int dx = this.controller.getTargetX() - sprite.getWorldX();
            int dy = this.controller.getTargetY() - sprite.getWorldY();
            int length = Math.max(1, Geometry.length(dx, dy));
            velX = dx * this.speed / length;
            velY = dy * this.speed / length;
        }

        final Projectile shot = new Projectile(this.controller, this, this.owner,
                sprite.getCenterX() + sprite.getLeftOffset(), sprite
                .getCenterY() + sprite.getTopOffset() + sprite.getScaledOffset(),
                sprite.getNegCenterY(), velX, velY,
                this.speed, getRange() - sprite.getAbsOffset(), true,
                this.body);

        this.controller.addProjectile(shot);
        consumeAmmo();

        this.sprite.setFiring(true);
    }

    public final void stop() {
    }

    public final boolean isSelectable() {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    /**
     * @param target
     * @param shot
     */
    public final void onHitEntity(Entity target, Projectile shot) {
        applyHit(target, shot);
        // Hitting an entity and hitting the ground create the same effect at the shot's position.
        controller.spawnBurst(0, Walker.fxId, Walker.fxSize, Walker.fxColor,
                shot.getX(), shot.getY(), Walker.fxSpeed,
                Walker.fxLife, Walker.fxCount);
        GameScreen.playSound(5, false);
    }

    /**
     * @param shot
     */
    public final void onHitGround(Projectile shot) {
        applyHit(null, shot);
        controller.spawnBurst(0, Walker.fxId, Walker.fxSize, Walker.fxColor,
                shot.getX(), shot.getY(), Walker.fxSpeed,
                Walker.fxLife, Walker.fxCount);
        GameScreen.playSound(5, false);
    }

    public final void rest() {
    }

    public final void clearTarget() {
    }

    public final void draw(Graphics g, Camera c, int baseX, int baseY,
            int direction) {
    }

    /**
     * Render a shot, picking the frame set from its direction.
     *
     * @param graphics The graphics stream.
     * @param camera The camera viewpoint.
     * @param shot The projectile to draw.
     */
    public final void drawShot(Graphics graphics, Camera camera,
            Projectile shot) {
        final int velX = shot.getVelX();
        final int velY = shot.getVelY();
        final int cx = (((shot.getX() - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenWidth() / 2;
        final int cy = (((shot.getY() - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenHeight() / 2;
        // The diagonal checks run before the magnitude checks. A zero velocity matches velX ==
        // velY and takes index 6.
        int index;

        // Diagonal directions.
        if (velX == velY) {
            if (velX > 0) {
                index = 4;
            } else {
                index = 6;
            }
        } else if (velX == -velY) {
            if (velX > 0) {
                index = 7;
            } else {
                index = 5;
            }
        } else if (Math.abs(velX) > Math.abs(velY)) {
            // Mainly horizontal.
            if (velX > 0) {
                index = 0;
            } else {
                index = 1;
            }
        } else // Mainly vertical.
        {
            if (velY > 0) {
                index = 2;
            } else {
                index = 3;
            }
        }

        // The animation frame advances every 100 time units of the shot's age.
        final int frame = shot.getAge() / 100;
        Walker.sprites.drawFrameClipped(graphics, index, frame, cx, cy,
                Graphics.HCENTER);
    }

    /**
     * Nothing to draw.
     *
     * @param g
     * @param c
     * @param shot
     */
    public final void drawShotOverlay(Graphics g, Camera c, Projectile shot) {
    }

    /**
     * Nothing to draw.
     *
     * @param g
     * @param c
     */
    public final void render(Graphics g, Camera c) {
    }
}
