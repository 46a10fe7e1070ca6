/*
 * Actor with no drawing, input or per-tick work whose only behaviour is on hits: an entity struck
 * takes this actor's damage, and a ground hit spawns an impact effect at the projectile's
 * position. The effect's parameters come from LevelData row 10/0 and are stored in static fields,
 * so every instance shares them and each construction reloads them. The status queries return
 * fixed answers.
 */
import javax.microedition.lcdui.Graphics;

public final class PickupSprite extends Actor {
    private static int kind;
    private static int scaledSize;
    private static int color;
    private static int fxSpeed;
    private static int fxLife;
    private static int fxCount;

    public boolean isInRange(int x, int y) {
        return true;
    }

    public void sync() {
    }

    /**
     * damage sets only the damage; the table row read is always 0, whatever the argument.
     */
    public PickupSprite(GameController controller, Entity entity, int damage) {
        // Passes no sprite to Actor.
        super(controller, null, -1, true, 2);
        this.owner = entity;
        this.setDamage(damage);
        PickupSprite.kind = LevelData.data[10][0][0];
        // Converts the table size with the same SCALE/1024 factor used for world-to-screen
        // drawing.
        PickupSprite.scaledSize = (LevelData.data[10][0][1] * SceneLayer.SCALE) >> 10;
        // Packs three entries as 0xRRGGBB; for example 255, 128, 0 gives 0xFF8000.
        PickupSprite.color = (LevelData.data[10][0][2] << 16) | (LevelData.data[10][0][3] << 8) | LevelData.data[10][0][4];
        PickupSprite.fxSpeed = LevelData.data[10][0][5];
        PickupSprite.fxLife = LevelData.data[10][0][6];
        PickupSprite.fxCount = LevelData.data[10][0][7];
    }

    protected void updateTarget() {}
    
    
    public void update(int dt, int baseX, int baseY) {
    }

    public boolean isIdle() {
        return true;
    }

    public boolean isAiming() {
        return false;
    }

    public boolean isBusy() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isSelectable() {
        return true;
    }

    public void act() {
    }

    public void stop() {
    }

    public boolean isActive() {
        return false;
    }

    public void rest() {
    }

    public void clearTarget() {
    }

    public void setInput(int dt, boolean left, boolean right, boolean up, boolean down) {
        return;
    }

    public void onHitEntity(Entity entity, Projectile source) {
    	// Deals this actor's damage to the hit entity together with the projectile that struck
    	// it.
    	entity.takeDamage(this.getDamage(), source);
    }

    public void onHitGround(Projectile source) {
    	int x = source.getX();
    	int y = source.getY();
        // The impact takes the loaded kind, size, colour and effect values, with 0x000000 as a
        // second colour.
        controller.spawnImpact(kind, scaledSize, color, x, y, 0x000000, fxSpeed, fxLife, fxCount);
    }

    public void draw(Graphics g, Camera camera, int x, int y, int direction) {
    }

    public void drawShot(Graphics g, Camera camera, Projectile source) {
    }

    public void drawShotOverlay(Graphics g, Camera camera, Projectile source) {
    }

    public void render(Graphics g, Camera camera) {
    }

}
