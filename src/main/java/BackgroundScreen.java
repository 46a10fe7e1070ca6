/*
 * Is an actor with no drawing, movement or input of its own: it only deals its damage to entities
 * its projectiles hit, and spawns an impact effect where a projectile hits the ground. The
 * constructor loads the impact parameters from one LevelData record into static fields that
 * onHitGround reads, so the most recently built instance's values apply to every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundScreen extends Actor {
    private static int sparkKind;
    private static int sparkSize;
    private static int sparkColor;
    private static int sparkSpeed;
    private static int sparkRise;
    private static int sparkCount;

    public BackgroundScreen(GameController controller, Entity entity, int damage) {
        super(controller, null, -1, true, 2);
        this.owner = entity;
        setDamage(damage);

        // The fields are static, so each new instance overwrites them for all existing ones. All
        // eight values come from record data[10][0].
        sparkKind = LevelData.data[10][0][0];
        // The stored size is multiplied by SceneLayer.SCALE, then >> 10 divides by 1024. For
        // example, 512 with a SCALE of 1024 gives 512.
        sparkSize = LevelData.data[10][0][1] * SceneLayer.SCALE >> 10;
        // Packs entries 2, 3 and 4 into bits 16 to 23, 8 to 15 and 0 to 7, so 255, 128 and 0 give
        // 0xFF8000. An entry above 255 would spill into the next field.
        sparkColor = (LevelData.data[10][0][2] << 16) | (LevelData.data[10][0][3] << 8) | LevelData.data[10][0][4];
        sparkSpeed = LevelData.data[10][0][5];
        sparkRise = LevelData.data[10][0][6];
        sparkCount = LevelData.data[10][0][7];
    }

    public final void sync() {
    }

    public final void update(int event, int payload, int source) {
    }

    /**
     * These methods return fixed answers and the others have empty bodies, so this actor never
     * changes state by itself.
     */
    public final boolean isIdle() {
        return true;
    }

    protected final void updateTarget() {
    }

    /**
     * Deals this actor's damage to the entity, with the projectile that struck it.
     */
    public final void onHitEntity(Entity entity, Projectile projectile) {
        entity.takeDamage(getDamage(), projectile);
    }

    public final void onHitGround(Projectile projectile) {
        controller.spawnImpact(sparkKind, sparkSize, sparkColor, projectile.getX(), projectile.getY(), 0, sparkSpeed, sparkRise, sparkCount);
    }

    public final void draw(Graphics g, Camera cam, int x, int y, int flags) {

    }

    public final void drawShot(Graphics g, Camera cam, Projectile projectile) {

    }

    public final void drawShotOverlay(Graphics g, Camera cam, Projectile projectile) {

    }

    public final void render(Graphics g, Camera cam) {

    }

    public final void act() {
    }

    public final void stop() {
    }

    public final void rest() {
    }

    public final boolean isBusy() {
        return true;
    }

    public final void clearTarget() {
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Accepts any point, so range never limits this actor.
     */
    public final boolean isInRange(int x, int y) {
        return true;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final boolean isAiming() {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final void setInput(int dir, boolean shoot, boolean oldShoot, boolean action, boolean oldAction) {
    }
}
