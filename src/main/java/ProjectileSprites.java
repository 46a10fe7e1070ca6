import javax.microedition.lcdui.Graphics;

/**
 * The weapon of the boss volley: a shot drawn with one bullet animation that hurts the player it
 * reaches and sparks where it ends.
 */
public class ProjectileSprites extends Actor {
    protected int kind;
    protected int scaledSize;
    protected int color;
    protected int fxSpeed;
    protected int fxLife;
    protected int fxCount;
    private int animation;

    /**
     * damage is dealt to the entity a shot reaches; animation is the bullet sheet row drawn.
     */
    public ProjectileSprites(GameController controller, Entity entity, int damage, int animation) {
        this(controller, entity, damage, animation, 0);
    }

    /**
     * effectRow is the row of table 10 whose burst marks where a shot ends.
     */
    ProjectileSprites(GameController controller, Entity entity, int damage, int animation, int effectRow) {
        // With no body of its own, this weapon's overrides below keep it idle, unselectable and
        // invisible except for its shots.
        super(controller, null, -1, true, 2);
        this.owner = entity;
        this.setDamage(damage);
        this.animation = animation;
        // Table 10 rows hold kind, size, red, green, blue, speed, life and count, so a row needs
        // at least 8 values.
        int[] effect = LevelData.data[10][effectRow];
        kind = effect[0];
        // Size is scaled by SCALE in 1/1024 units; with SCALE 2048, size 8 becomes 16.
        scaledSize = (effect[1] * SceneLayer.SCALE) >> 10;
        // Each component must be 0 to 255, or it spills into the next; 255, 128, 0 gives 0xFF8000.
        color = (effect[2] << 16) | (effect[3] << 8) | effect[4];
        fxSpeed = effect[5];
        fxLife = effect[6];
        fxCount = effect[7];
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
        entity.takeDamage(this.getDamage(), shot);
        // A hit on an entity also sparks where the shot stopped.
        onHitGround(shot);
    }

    public void onHitGround(Projectile shot) {
        controller.spawnImpact(kind, scaledSize, color, shot.getX(), shot.getY(), 0, fxSpeed, fxLife, fxCount);
    }

    public void rest() {
    }

    public void clearTarget() {
    }

    public void draw(Graphics g, Camera camera, int x, int y, int direction) {
    }

    /**
     * The bullet, animated by the shot's age at 100 ms a frame.
     */
    public void drawShot(Graphics g, Camera camera, Projectile shot) {
        // The offset from the camera is scaled by SCALE / 1024 and rounded by the +512, then
        // centred on the screen.
        int screenX = (((shot.getX() - camera.getX()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenWidth() / 2;
        int screenY = (((shot.getY() - camera.getY()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenHeight() / 2;
        // The frame advances every 100 ms of the shot's age.
        AssetManager.getInstance().bulletSprites.drawFrameClipped(g, this.animation, shot.getAge() / 100, screenX, screenY, 1);
    }

    public void drawShotOverlay(Graphics g, Camera camera, Projectile shot) {
    }

    public void render(Graphics g, Camera camera) {
    }
}
