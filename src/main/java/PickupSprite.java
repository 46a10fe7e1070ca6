import javax.microedition.lcdui.Graphics;

public final class PickupSprite extends Actor {
    /**
     * Static fields are shared by every pickup, and each constructor call overwrites them.
     */
    private static int kind;
    private static int scaledSize;
    private static int color;
    private static int param1;
    private static int param2;
    private static int param3;

    public boolean isInRange(int x, int y) {
        return true;
    }

    public void sync() {
    }

    /**
     * colorSelect only sets the damage; the table row read is always 0, whatever the argument.
     */
    public PickupSprite(GameController controller, Entity entity, int colorSelect) {
        super(controller, null, -1, true, 2);
        this.owner = entity;
        this.setDamage(colorSelect);
        int i = 0;
        int kind2 = LevelData.data[8 + 2][i][0];
        int size = LevelData.data[8+ 2][i][1];
        int r = LevelData.data[8+ 2][i][2];
        int g = LevelData.data[8+ 2][i][3];
        int b = LevelData.data[8+ 2][i][4];
        int param12 = LevelData.data[8+ 2][i][5];
        int param22 = LevelData.data[8 + 2][i][6];
        int param32 = LevelData.data[8+ 2][i][7];
        PickupSprite.kind = kind2;
        // Table size converted by the 1024-based scale, for example 20 at SCALE 2048 gives 40.
        PickupSprite.scaledSize = (size * SceneLayer.SCALE) >> 10;
        // Packs the table's red, green and blue bytes as 0xRRGGBB. Components above 255 would
        // spill into the neighbouring channel.
        PickupSprite.color = (r << 16) | (g << 8) | b;
        PickupSprite.param1 = param12;
        PickupSprite.param2 = param22;
        PickupSprite.param3 = param32;
    }

    protected void updateTarget() {}
    
    
    public void update(int dt, int cameraX, int cameraY) {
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

    public void setInput(int actorId, boolean left, boolean right, boolean up, boolean down) {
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
        // Draws a block at the projectile's position using the shared static settings, with black
        // as the second colour.
        controller.spawnProjectile(kind, scaledSize, color, x, y, 0x000000, param1, param2, param3);
    }

    public void draw(Graphics g, Camera camera, int rx, int ry, int rn) {
    }

    public void drawShot(Graphics g, Camera camera, Projectile source) {
    }

    public void drawShotOverlay(Graphics g, Camera camera, Projectile source) {
    }

    public void render(Graphics g, Camera camera) {
    }

}
