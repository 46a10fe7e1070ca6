import javax.microedition.lcdui.Graphics;

/**
 * An actor that fires in the direction it faces.
 */
public class Walker extends Actor {
    /**
     * The sprites used to draw the shots.
     */
    private static SpriteSheet sprites;
    protected short moveTimer;
    // Shot effect parameters, shared by all instances.
    private static int shotDamage;
    private static int shotRange;
    /**
     * The bullet color.
     */
    private static int shotColor;
    private static int shotSpeed;
    private static int shotWidth;
    private static int shotHeight;

    /**
     * @param world The world to affect.
     * @param image
     * @param start
     * @param level
     * @param key
     * @param gun
     */
    public Walker(GameController world, SpriteActor image, Entity start,
            int level, boolean key, int gun) {
        super(world, image, level, key, gun);
        this.owner = start;

        // Update statics.
        Walker.shotDamage = LevelData.table[10][1][0];
        final int shotRange = LevelData.table[10][1][1];
        // The range is converted from world units to pixels, e.g. 1024 becomes (1024 * 20) >> 10 =
        // 20.
        Walker.shotRange = (shotRange * SceneLayer.SCALE) >> 10;
        // Table entries 2, 3, 4 form the red, green and blue bytes of the color.
        Walker.shotColor = LevelData.table[10][1][2] << 16 | LevelData.table[10][1][3]
                << 8 | LevelData.table[10][1][4];
        Walker.shotSpeed = LevelData.table[10][1][5];
        Walker.shotWidth = LevelData.table[10][1][6];
        Walker.shotHeight = LevelData.table[10][1][7];

        Walker.sprites = AssetManager.getInstance().bulletSprites;
    }

    /**
     * Reloads the shot sprites.
     */
    public final void sync() {
        Walker.sprites = AssetManager.getInstance().bulletSprites;
    }

    public final boolean isInRange(int type, int ammoKind) {
        return true;
    }

    protected final void updateTarget() {
    }

    /**
     * @param interval
     * @param py
     * @param game
     */
    public final void update(int interval, int py, int game) {
        this.reloadTimer -= interval;
        if (this.reloadTimer < 0) {
            this.reloadTimer = 0;
        }

        this.moveTimer -= interval;
        if (this.moveTimer < 0) {
            this.moveTimer = 0;
        }
    }

    public final void setInput(int type, boolean mx, boolean my, boolean shift,
            boolean heal) {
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

        if (this.moveTimer > 0) {
            return;
        }

        if (this.reloadTimer > 0) {
            return;
        }

        // Adding the rate rather than assigning it keeps any overshoot from the clamp-free
        // countdown.
        this.moveTimer += this.cost;

        int velX = 0;
        int velY = 0;

        // Velocity from the facing direction.
        final int digit = sprite.getDirection();
        // 0 is right, 1 down, 2 left, 3 up; any other direction fires a shot with zero velocity.
        if (digit == 3) {
            velY = -this.speed;
        } else if (digit == 1) {
            velY = this.speed;
        } else if (digit == 2) {
            velX = -this.speed;
        } else if (digit == 0) {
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

        final Projectile z = new Projectile(this.controller, this, this.owner,
                sprite.getCenterX() + sprite.getLeftOffset(), sprite
                .getCenterY() + sprite.getTopOffset() + sprite.getScaledOffset(),
                sprite.getNegCenterY(), velX, velY,
                this.speed, getRange() - sprite.getAbsOffset(), true,
                this.body);

        this.controller.addProjectile(z);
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
     * @param ammo
     */
    public final void onHitEntity(Entity target, Projectile ammo) {
        applyHit(target, ammo);
        // Hitting an entity and hitting the ground create the same effect at the shot's position.
        controller.spawnShell(0, Walker.shotDamage, Walker.shotRange, Walker.shotColor,
                ammo.getX(), ammo.getY(), Walker.shotSpeed,
                Walker.shotWidth, Walker.shotHeight);
        GameScreen.playSound(5, false);
    }

    /**
     * @param ammo
     */
    public final void onHitGround(Projectile ammo) {
        applyHit(null, ammo);
        controller.spawnShell(0, Walker.shotDamage, Walker.shotRange, Walker.shotColor,
                ammo.getX(), ammo.getY(), Walker.shotSpeed,
                Walker.shotWidth, Walker.shotHeight);
        GameScreen.playSound(5, false);
    }

    public final void rest() {
    }

    public final void clearTarget() {
    }

    public final void draw(Graphics g, Camera c, int tx, int ty,
            int angle) {
    }

    /**
     * Render a shot, picking the frame set from its direction.
     *
     * @param graphics The graphics stream.
     * @param camera The camera viewpoint.
     * @param a The projectile to draw.
     */
    public final void drawShot(Graphics graphics, Camera camera,
            Projectile a) {
        final int velX = a.getVelX();
        final int velY = a.getVelY();
        final int cx = (((a.getX() - camera.getX()) * SceneLayer.SCALE + 512) >> 10)
                + GameScreen.getScreenWidth() / 2;
        final int cy = (((a.getY() - camera.getY()) * SceneLayer.SCALE + 512) >> 10)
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
        final int frame = a.getAge() / 100;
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
