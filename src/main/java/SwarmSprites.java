import javax.microedition.lcdui.Graphics;

/**
 * The template of the boss barrage: each strike explodes at its point, hurting the player within
 * the blast.
 */
public final class SwarmSprites extends Actor {
    private static int kind;
    private static int scaledSize;
    private static int color;
    private static int param1;
    private static int param2;
    private static int param3;

    /**
     * damage is dealt within radius of each strike.
     */
    public SwarmSprites(GameController controller, Entity entity, int damage, int radius) {
        super(controller, null, -1, true, 2);
        this.owner = entity;
        this.setDamage(damage);
        this.blast = radius;
        kind = LevelData.data[10][1][0];
        scaledSize = (LevelData.data[10][1][1] * SceneLayer.SCALE) >> 10;
        color = (LevelData.data[10][1][2] << 16) | (LevelData.data[10][1][3] << 8) | LevelData.data[10][1][4];
        param1 = LevelData.data[10][1][5];
        param2 = LevelData.data[10][1][6];
        param3 = LevelData.data[10][1][7];
    }

    public void sync() {
    }

    public boolean isInRange(int x, int y) {
        return true;
    }

    protected void updateTarget() {
    }

    public void update(int dt, int baseX, int baseY) {
    }

    public void setInput(int dt, boolean left, boolean right, boolean up, boolean down) {
    }

    public boolean isIdle() {
        return true;
    }

    public boolean isAiming() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void act() {
    }

    public void stop() {
    }

    public void onHitEntity(Entity entity, Projectile shot) {
        applyHit(entity, shot);
        explode(shot);
    }

    public void onHitGround(Projectile shot) {
        applyHit(null, shot);
        explode(shot);
    }

    private void explode(Projectile shot) {
        controller.spawnShell(-1, kind, scaledSize, color, shot.getX(), shot.getY(), param1, param2, param3);
        GameScreen.setFlag(5, false);
    }

    public void rest() {
    }

    public void clearTarget() {
    }

    public void draw(Graphics g, Camera camera, int x, int y, int direction) {
    }

    public void drawShot(Graphics g, Camera camera, Projectile shot) {
    }

    public void drawShotOverlay(Graphics g, Camera camera, Projectile shot) {
    }

    public void render(Graphics g, Camera camera) {
    }
}
