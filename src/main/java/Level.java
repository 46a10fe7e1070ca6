import javax.microedition.lcdui.Graphics;

/**
 * A running map level: its collision layer, the things placed in it, the camera and the pause
 * screen. GameController reaches the world only through it.
 */
public final class Level {
    public Camera camera;

    public Level(GameController controller, Controller player, int levelIndex) {
    }

    public final void init() {
    }

    public final void setPlayer(Controller player) {
    }

    public final void start() {
    }

    public final void addEntity(Entity entity) {
    }

    public final void removeEntity(Entity entity) {
    }

    public final void setHudOwner(Entity owner) {
    }

    public final void addProjectile(Projectile projectile) {
    }

    public final void spawnCorpse(Creature creature, int time) {
    }

    public final void spawnBlast(int x, int y, int type, int extra) {
    }

    public final void spawnDebris(int x, int y, int type, int extra) {
    }

    public final void spawnEffect(int x, int y, int damage, int radius, int knockback, int stun) {
    }

    public final void spawnProjectile(int kind, int size, int color, int x, int y, int unused,
            int speed, int life, int count) {
    }

    public final void spawnShell(int team, int kind, int size, int color, int x, int y, int speed,
            int life, int count) {
    }

    public final void spawnUnit(Actor template, int x, int y, int range, int interval, int count) {
    }

    public final boolean findPath(int[] hit, int fromX, int fromY, int toX, int toY) {
        return false;
    }

    public final void clearArea(int x1, int y1, int x2, int y2, boolean flag) {
    }

    public final int[][] getRegion(int x1, int y1, int x2, int y2) {
        return null;
    }

    public final Entity getEntity(int index) {
        return null;
    }

    public final int getEntityCount() {
        return 0;
    }

    public final Entity findEntity(int x, int y, int range, int dir, int offsetY) {
        return null;
    }

    public final Entity findEntityNear(int x, int y, int range, int dir, boolean flag, int offsetY) {
        return null;
    }

    public final Entity getEntityAt(int x, int y) {
        return null;
    }

    public final void clearTile(int x, int y) {
    }

    public final void spawnParticle(Patroller source, int x, int y, boolean force, int range) {
    }

    public final void showFloatingText(int x, int y, char[] label, char[] value) {
    }

    public final void setSelectionMode(int mode) {
    }

    public final int getCursor() {
        return 0;
    }

    public final void cancelSelection() {
    }

    public final void addTrigger(Trigger trigger) {
    }

    public final void activateTrigger(Trigger trigger, int value) {
    }

    public final void setVisibleArea(int x1, int y1, int x2, int y2) {
    }

    public final int getMapWidth() {
        return 0;
    }

    public final int getMapHeight() {
        return 0;
    }

    public final void refresh() {
    }

    public final int getScrollX() {
        return 0;
    }

    public final int getScrollY() {
        return 0;
    }

    public final int getViewWidth() {
        return 0;
    }

    public final int getViewHeight() {
        return 0;
    }

    public final void dropItem(Item item) {
    }

    public final Objective getObjective(int index) {
        return null;
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void update(boolean left, boolean right, boolean up, boolean down, boolean fire,
            boolean fireHeld, int dt) {
    }

    public final void updatePaused(int dt, boolean left, boolean right, boolean up, boolean down) {
    }

    public final void setMapVisible(boolean visible) {
    }

    public final boolean isMapVisible() {
        return false;
    }

    public final void paint(Graphics g) {
    }

    public final void paintFade(Graphics g, int max, int level) {
    }

    public final boolean hasBonus() {
        return false;
    }

    public final boolean isBonusCollected() {
        return false;
    }
}
