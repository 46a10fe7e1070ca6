import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A running map level: its collision layer, the things placed in it, the camera and the pause
 * screen. GameController reaches the world only through it.
 *
 * The level is the text resource lvl_N.map: "row" lines draw the grid of tiles ('X' blocks), every
 * other line places one thing, in tiles (a tile is SCALE/2 pixels, the cell of the "LCO" mask).
 * The player is kept apart from the entity list: the weapons look at it through getPlayer().
 */
public final class Level {
    /**
     * A tile in world units: SCALE/2 pixels.
     */
    private static final int TILE = (SceneLayer.SCALE / 2 << 10) / SceneLayer.SCALE;
    /**
     * The first blast animation of the buildings sheet.
     */
    private static final int BLAST = 36;
    public Camera camera;
    private GameController game;
    private Controller player;
    private int levelIndex;
    private int columns;
    private int rows;
    private int startX;
    private int startY;
    private AnimatedSprite mask;
    private Vector layer = new Vector();
    private Vector entities = new Vector();
    private Vector pickups = new Vector();
    private Vector charges = new Vector();
    private Vector items = new Vector();
    private Vector projectiles = new Vector();
    private Vector particles = new Vector();
    private Vector particleLooks = new Vector();
    private Vector texts = new Vector();
    private Vector blasts = new Vector();
    private Vector corpses = new Vector();
    private Vector corpseTimes = new Vector();
    private Vector strikes = new Vector();
    private Vector strikeWeapons = new Vector();
    private Vector triggers = new Vector();
    private Objective objective;
    private Entity hudOwner;
    private int itemCount;
    private int itemsTaken;
    /**
     * 0 follows the active unit, 1 glides back to it, 2 moves the view with the arrows inside the
     * visible area, 3, 4 and 5 leave it to whoever set it; every mode but 0 and 1 holds the unit.
     */
    private int mode;
    private boolean paused;
    private int stunTime;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    private boolean mapVisible;
    private int time;
    /**
     * Scratch point for isHidden's traces; every call overwrites it.
     */
    private int[] hit = new int[2];

    public Level(GameController controller, Controller player, int levelIndex) {
        this.game = controller;
        this.player = player;
        this.levelIndex = levelIndex;
        this.camera = new Camera();
    }

    /**
     * Reads lvl_N.map: the grid first, since its size fixes the mask, then the placements in file
     * order.
     */
    public final void init() {
        AssetManager assets = AssetManager.getInstance();
        Vector source = GameUtil.readLines(GameScreen.getMidlet(), new StringBuffer().append("/lvl_")
                .append(this.levelIndex).append(".map").toString());
        Vector lines = new Vector();
        for (int i = 0; i < source.size(); i++) {
            // Comments and blank lines are dropped before both passes, so they may stand anywhere
            // in the file.
            String line = ((String) source.elementAt(i)).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        Vector grid = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Rows may differ in length. The longest sets the column count, and the tiles past a
            // short row's end stay free.
            if (line.startsWith("row ")) {
                String row = line.substring(4).trim();
                grid.addElement(row);
                this.columns = Math.max(this.columns, row.length());
            }
        }
        this.rows = grid.size();
        this.mask = new AnimatedSprite();
        // The mask's size is counted in whole groups of eight tiles, rounded up: 20 columns give
        // 3.
        makeObject(this.mask, 8, 8, (this.columns + 7) / 8, (this.rows + 7) / 8, 0, 0, null);
        for (int y = 0; y < this.rows; y++) {
            String row = (String) grid.elementAt(y);
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == 'X') {
                    this.mask.setVisibleArea(x, y, 1, 1, true);
                }
            }
        }
        // Needs columns and rows, so it must follow the grid pass.
        resetVisibleArea();
        // The thing placed last, for a following "target" line. It stays null until a guard,
        // object, castle, boss or barrel line. A target line must come after the objective line
        // and right after the thing it names.
        Entity last = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            // Every line but "row" must carry only integers after its keyword, or parseInt throws.
            // Lines with an unknown keyword are parsed too and then ignored.
            int[] v = key.equals("row") ? null : numbers(line);
            if (key.equals("floor")) {
                // floor ANIM: the whole map tiled with an animation of the floor sheet
                SpriteSheet floor = assets.floorSprites;
                // At least 1, so a missing frame cannot divide by zero below.
                int width = Math.max(1, floor.getFrameWidth(v[0], 0));
                int height = Math.max(1, floor.getFrameHeight(v[0], 0));
                // Map pixels divided by the frame size, plus one so that a part tile at the edge
                // is covered. A 100-pixel-wide map of 32-pixel frames takes 4 tiles.
                this.layer.addElement(makeObject(new Decal(), v[0], 0,
                        this.columns * SceneLayer.SCALE / 2 / width + 1,
                        this.rows * SceneLayer.SCALE / 2 / height + 1, 0, 0, floor));
            } else if (key.equals("prop")) {
                // prop ANIM FRAME X Y: a frame of the level's tileset, top-left at the tile
                this.layer.addElement(makeObject(new StaticSprite(), v[0], v[1], 0, 0, v[2] * TILE,
                        v[3] * TILE, assets.levelSprites));
            } else if (key.equals("start")) {
                // Guards, pickups, items, bosses and the start stand on tile centres. Props,
                // objects, castles, barrels, charges and triggers take the tile's top-left corner.
                this.startX = v[0] * TILE + TILE / 2;
                this.startY = v[1] * TILE + TILE / 2;
            } else if (key.equals("objective")) {
                // objective KIND REWARD MESSAGE
                this.objective = new Objective(v[1], v[2], v[0]);
            } else if (key.equals("target")) {
                // the thing placed on the line before is the objective's target
                this.objective.target = last;
            } else if (key.equals("guard")) {
                // guard TYPE VARIANT AGGRESSION DIRECTION FACING STATIONARY LOOP X Y [X Y ...]: where
                // the guard stands, then its patrol route; with no route it stays there
                int points = (v.length - 9) / 2;
                // Nine fixed values come first, then X Y pairs, and a lone trailing number is
                // dropped: 14 values give 2 route points.
                int[] routeX = null;
                int[] routeY = null;
                if (points > 0) {
                    routeX = new int[points];
                    routeY = new int[points];
                    for (int p = 0; p < points; p++) {
                        routeX[p] = v[9 + p * 2] * TILE + TILE / 2;
                        routeY[p] = v[10 + p * 2] * TILE + TILE / 2;
                    }
                }
                // Flags in the file count as true when not 0.
                last = new Patroller(this.game, assets.enemySprites, v[0], v[7] * TILE + TILE / 2,
                        v[8] * TILE + TILE / 2, v[3], v[4] != 0, routeX, routeY, v[6] != 0, v[1], v[2],
                        v[5] != 0);
                this.entities.addElement(last);
            } else if (key.equals("object")) {
                // object FRAME X Y HEALTH MOVE DEATH DEATHPARAM BOSS BLASTDAMAGE BLASTRADIUS TIMER
                // CREDITS BAR: a building of the buildings sheet, as big as its frame; it blocks
                // the way unless MOVE is 1 or -1, the kinds that do not free their ground on death
                SpriteSheet sheet = assets.buildingSprites;
                // The frame size in pixels, turned into world units.
                int width = (sheet.getFrameWidth(v[0], 0) << 10) / SceneLayer.SCALE;
                int height = (sheet.getFrameHeight(v[0], 0) << 10) / SceneLayer.SCALE;
                last = new Creature(this.game, sheet, v[0], v[1] * TILE, v[2] * TILE, width, height, v[3],
                        v[4], v[5], v[6], v[7] != 0, v[8], v[9], v[10], v[11], v[12] != 0);
                if (v[4] != 1 && v[4] != -1) {
                    // Marks every tile the building's box touches.
                    block(v[1] * TILE, v[2] * TILE, width, height, true);
                }
                this.entities.addElement(last);
            } else if (key.equals("castle")) {
                // castle X Y GAP ARMING SHOTDELAY COOLDOWN BURST HEALTH CREDITS: the turret values
                // in Turret's order (gap between shots, arming wait, shot delay, cooldown, burst)
                last = new Castle(this.game, assets.buildingSprites, v[0] * TILE, v[1] * TILE, v[2], v[3],
                        v[4], v[5], v[6], v[7], v[8]);
                this.entities.addElement(last);
            } else if (key.equals("boss")) {
                // boss X Y and the other 25 values of the Monster constructor, in its order
                last = new Monster(this.game, v[0] * TILE + TILE / 2, v[1] * TILE + TILE / 2, v[2], v[3],
                        v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15],
                        v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26]);
                // A boss line needs all 27 numbers; a shorter one throws
                // ArrayIndexOutOfBoundsException.
                this.entities.addElement(last);
            } else if (key.equals("barrel")) {
                // barrel X Y DAMAGE RADIUS KNOCKBACK STUN REARM TRIGGER
                last = new Mine(this.game, v[0] * TILE, v[1] * TILE, v[2], v[3], v[4], v[5], v[6], v[7]);
                this.entities.addElement(last);
            } else if (key.equals("charge")) {
                // charge X Y SIZE DAMAGE: set off with the action key
                this.charges.addElement(new Explosion(this.game, assets.getBarrelSprites(), v[0] * TILE,
                        v[1] * TILE, v[2], v[3]));
            } else if (key.equals("pickup")) {
                // pickup KIND X Y HEAL CREDITS AMMO RESPAWN: drawn with animation KIND of the items
                this.pickups.addElement(new Pickup(this.game, v[0], assets.itemSprites, v[0],
                        v[1] * TILE + TILE / 2, v[2] * TILE + TILE / 2, v[3], v[4], v[5], v[6]));
            } else if (key.equals("item")) {
                // item ID X Y: equipment on the ground, taken with the action key
                this.items.addElement(new AnimatedSprite2(assets.itemSprites, 10 + v[0],
                        v[1] * TILE + TILE / 2, v[2] * TILE + TILE / 2, new Item(v[0])));
                // Every placed item is counted; isBonusCollected compares the taken items with
                // this count.
                this.itemCount++;
            } else if (key.equals("trigger")) {
                // trigger X Y WIDTH HEIGHT ACTION VALUE
                addTrigger(new Trigger(v[0] * TILE, v[1] * TILE, (v[0] + v[2]) * TILE, (v[1] + v[3]) * TILE,
                        v[4], v[5]));
            }
        }
    }

    /**
     * The numbers of a line after its keyword.
     */
    private static int[] numbers(String line) {
        String[] words = GameUtil.tokens(line);
        // The first word is the keyword; a line with only the keyword gives an empty array.
        int[] result = new int[words.length - 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(words[i + 1]);
        }
        return result;
    }

    /**
     * Sets up a layer object through its own reader: the MapObject state (the two scale bytes are
     * ignored) and, for the mask, an empty chunk list.
     */
    private static MapObject makeObject(MapObject object, int typeA, int typeB, int width, int height,
            int x, int y, SpriteSheet owner) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(typeA);
            out.writeByte(typeB);
            // One byte each, so only sizes 0..255 come through unchanged.
            out.writeByte(width);
            out.writeByte(height);
            out.writeInt(x);
            out.writeInt(y);
            out.writeByte(0);
            // The object reads its state back from these bytes. Any exception is swallowed, and
            // the owner is still set.
            object.readExtra(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        } catch (Exception e) {
        }
        object.setOwner(owner);
        return object;
    }

    /**
     * Sets the mask tiles under a box of world units.
     */
    public final void block(int x, int y, int width, int height, boolean solid) {
        // Covers the tiles from the left edge's tile to the tile of the last pixel inside. x 0
        // with width TILE covers one tile; width TILE + 1 covers two.
        int left = x / TILE;
        int top = y / TILE;
        this.mask.setVisibleArea(left, top, (x + width - 1) / TILE - left + 1,
                (y + height - 1) / TILE - top + 1, solid);
    }

    public final void setPlayer(Controller player) {
        this.player = player;
        // All seven units start on the start point; the player must have at least seven.
        for (int i = 0; i < 7; i++) {
            player.getUnit(i).setPosX(this.startX);
            player.getUnit(i).setPosY(this.startY);
        }
    }

    public final void start() {
        this.mode = 0;
        this.paused = false;
        // In mode 0 followUnit jumps straight to the unit, so the first frame already shows it.
        followUnit(0);
    }

    public final void addEntity(Entity entity) {
        this.entities.addElement(entity);
    }

    public final void removeEntity(Entity entity) {
        this.entities.removeElement(entity);
        // A removed entity's HUD is no longer painted.
        if (this.hudOwner == entity) {
            this.hudOwner = null;
        }
    }

    public final void setHudOwner(Entity owner) {
        this.hudOwner = owner;
    }

    public final void addProjectile(Projectile projectile) {
        this.projectiles.addElement(projectile);
    }

    /**
     * The creature leaves the entity list and goes on playing its death strip for time ms.
     */
    public final void spawnCorpse(Creature creature, int time) {
        this.entities.removeElement(creature);
        this.corpses.addElement(creature);
        // The time is held in an array so that update can count it down in place.
        this.corpseTimes.addElement(new int[]{time});
    }

    /**
     * Plays blast animation type of the buildings sheet, centred at the point.
     */
    public final void spawnBlast(int x, int y, int type, int extra) {
        // The entry is {animation, x, y, elapsed ms}; update shows frame elapsed / 100.
        this.blasts.addElement(new int[]{BLAST + type, x, y, 0});
    }

    /**
     * A wreck leaves a pickup of kind type worth extra: health for kind 0, credits for kind 1,
     * ammunition for the others.
     */
    public final void dropPickup(int x, int y, int type, int extra) {
        // Kind 0 worth 25 heals 25. The pickup gets a respawn of 0.
        this.pickups.addElement(new Pickup(this.game, type, AssetManager.getInstance().itemSprites, type,
                x, y, type == 0 ? extra : 0, type == 1 ? extra : 0, type > 1 ? extra : 0, 0));
    }

    /**
     * A barrel goes off: damage to everything within radius, and the active unit, if it is in
     * reach, is thrown knockback units away and loses control for stun ms.
     */
    public final void explodeBarrel(int x, int y, int damage, int radius, int knockback, int stun) {
        // The damage comes before the push, so the unit is hurt where it stood.
        Actor.damageArea(null, null, x, y, damage, radius);
        int[] look = LevelData.data[10][3];
        // Row 3 of table 10 holds the burst's look. Its size turns from world units to pixels, and
        // its three colour bytes are packed as 0xRRGGBB.
        spawnBurst(-1, look[0], look[1] * SceneLayer.SCALE >> 10, look[2] << 16 | look[3] << 8 | look[4],
                x, y, look[5], look[6], look[7]);
        PlayerUnit unit = this.player.getActiveUnit();
        int dx = unit.getWorldX() - x;
        int dy = unit.getWorldY() - y;
        int distance = Geometry.length(dx, dy);
        if (distance <= radius && unit.isAlive()) {
            // Stuns do not add up; the longer one stays.
            this.stunTime = Math.max(this.stunTime, stun);
            // A unit right at the centre has no direction to be pushed in; it is only stunned.
            if (distance > 0) {
                // The push is scaled to knockback along the line from the blast: offset (30,40) at
                // distance 50 with knockback 100 pushes (60,80).
                int pushX = dx * knockback / distance;
                int pushY = dy * knockback / distance;
                // no push through a wall
                if (!isLineBlocked(null, unit.getWorldX(), unit.getWorldY(), unit.getWorldX() + pushX,
                        unit.getWorldY() + pushY)) {
                    this.player.moveActiveBy(pushX, pushY);
                }
            }
        }
    }

    /**
     * An impact: count particles of the given size and colour.
     */
    public final void spawnImpact(int kind, int size, int color, int x, int y, int unused,
            int speed, int life, int count) {
        spawnBurst(-1, kind, size, color, x, y, speed, life, count);
    }

    /**
     * A burst of count particles of size pixels and colour 0xRRGGBB, thrown up to speed units per
     * second sideways and life units per second upwards (negative).
     */
    public final void spawnBurst(int team, int kind, int size, int color, int x, int y, int speed,
            int life, int count) {
        // One look array is shared by every particle of the burst, and its size is at least 1.
        int[] look = new int[]{Math.max(1, size), color};
        for (int i = 0; i < count; i++) {
            this.particles.addElement(new Particle(x, y, 0, speed, life));
            this.particleLooks.addElement(look);
        }
    }

    /**
     * A barrage of the template weapon: count shots, one every interval ms, each landing at a
     * random point within range of (x,y).
     */
    public final void spawnStrikes(Actor template, int x, int y, int range, int interval, int count) {
        for (int i = 0; i < count; i++) {
            // Delays count from now: interval 200 and count 3 fire after 200, 400 and 600 ms.
            this.strikes.addElement(new int[]{x + GameUtil.randomInt(-range, range),
                    y + GameUtil.randomInt(-range, range), interval * (i + 1)});
            // strikes and strikeWeapons are kept in step, index for index.
            this.strikeWeapons.addElement(template);
        }
    }

    /**
     * Traces the segment through the mask, in pixels. True when it is blocked; hit then gets the
     * blocking point in world units.
     */
    public final boolean isLineBlocked(int[] hit, int fromX, int fromY, int toX, int toY) {
        // World units go to pixels for the mask, and the blocking point comes back; the round trip
        // can shift it by under a pixel.
        if (SceneLayer.traceLine(hit, fromX * SceneLayer.SCALE >> 10, fromY * SceneLayer.SCALE >> 10,
                toX * SceneLayer.SCALE >> 10, toY * SceneLayer.SCALE >> 10, this.mask)) {
            if (hit != null) {
                hit[0] = (hit[0] << 10) / SceneLayer.SCALE;
                hit[1] = (hit[1] << 10) / SceneLayer.SCALE;
            }
            return true;
        }
        return false;
    }

    private boolean isSolid(int column, int row) {
        // Everything outside the map counts as solid, so routes and traces never leave it.
        return column < 0 || row < 0 || column >= this.columns || row >= this.rows
                || this.mask.isVisibleTile(column, row);
    }

    /**
     * A route over free tiles from (x1,y1) to (x2,y2), found breadth first: the centres of the
     * tiles on the way after the first, kept a quarter tile off the walls beside them, and (x2,y2)
     * last; null when there is none.
     */
    public final int[][] findRoute(int x1, int y1, int x2, int y2) {
        // A tile's index is column + row * columns.
        int from = x1 / TILE + y1 / TILE * this.columns;
        int to = x2 / TILE + y2 / TILE * this.columns;
        // Division rounds toward zero, so a point just left of or above the map would fall on tile
        // 0; negative start coordinates are refused first.
        if (x1 < 0 || y1 < 0 || isSolid(x1 / TILE, y1 / TILE) || isSolid(x2 / TILE, y2 / TILE)) {
            return null;
        }
        int[] previous = new int[this.columns * this.rows];
        for (int i = 0; i < previous.length; i++) {
            // -1 marks a tile not yet reached. The start points to itself below, so it counts as
            // reached and the walk back ends on it.
            previous[i] = -1;
        }
        // Each tile is queued at most once, so the queue never outgrows the map.
        int[] queue = new int[previous.length];
        int head = 0;
        int tail = 1;
        queue[0] = from;
        previous[from] = from;
        // The search stops as soon as the target is reached.
        while (head < tail && previous[to] < 0) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                // d: 0 right, 1 down, 2 left, 3 up.
                int column = cell % this.columns + (d == 0 ? 1 : d == 2 ? -1 : 0);
                int row = cell / this.columns + (d == 1 ? 1 : d == 3 ? -1 : 0);
                int next = column + row * this.columns;
                // isSolid is tested first, so the index of a neighbour off the map, which would
                // wrap into the next row, is never read.
                if (!isSolid(column, row) && previous[next] < 0) {
                    previous[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (previous[to] < 0) {
            return null;
        }
        // Counts the steps from start to target, the start not counted.
        int steps = 0;
        for (int cell = to; cell != from; cell = previous[cell]) {
            steps++;
        }
        // Start and target on one tile give a route of the target point alone.
        steps = Math.max(1, steps);
        int[][] route = new int[steps][];
        // The last point is the exact target, not its tile's centre.
        route[steps - 1] = new int[]{x2, y2};
        int i = steps - 2;
        // Walks back from the tile before the target, filling the route from its end.
        for (int cell = previous[to]; i >= 0; cell = previous[cell], i--) {
            int column = cell % this.columns;
            int row = cell / this.columns;
            int x = column * TILE + TILE / 2;
            int y = row * TILE + TILE / 2;
            // A wall on one side pushes the point a quarter tile away; walls on both sides cancel
            // out.
            x += (isSolid(column - 1, row) ? TILE / 4 : 0) - (isSolid(column + 1, row) ? TILE / 4 : 0);
            y += (isSolid(column, row - 1) ? TILE / 4 : 0) - (isSolid(column, row + 1) ? TILE / 4 : 0);
            route[i] = new int[]{x, y};
        }
        return route;
    }

    public final Entity getEntity(int index) {
        return (Entity) this.entities.elementAt(index);
    }

    public final int getEntityCount() {
        return this.entities.size();
    }

    /**
     * The nearest living unit or character within range, in direction dir from (x,y) and not hidden
     * behind a wall (hidden when neither the line at (x,y) nor the one offsetY lower is free).
     */
    public final Entity findEntity(int x, int y, int range, int dir, int offsetY) {
        return findNearest(x, y, range, dir, offsetY, true);
    }

    /**
     * The same search that takes objects as well.
     */
    public final Entity findAnyEntity(int x, int y, int range, int dir, boolean flag, int offsetY) {
        return findNearest(x, y, range, dir, offsetY, false);
    }

    private Entity findNearest(int x, int y, int range, int dir, int offsetY, boolean unitsOnly) {
        Entity best = null;
        // Squared range in long. A later entity at the same distance replaces an earlier one.
        long bestDistance = (long) range * range;
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = (Entity) this.entities.elementAt(i);
            // The direction must equal exactly the one GameController.getDirection gives for the
            // entity.
            if (!entity.isAlive() || unitsOnly && !entity.isTargetable()
                    || GameController.getDirection(x, y, entity.getX(), entity.getY()) != dir) {
                continue;
            }
            long distance = entity.distanceSq(x, y);
            // The entity counts as seen when either of the two lines reaches it.
            if (distance <= bestDistance && !(isHidden(entity, x, y, 0) && isHidden(entity, x, y, offsetY))) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * True when a wall stands between (x,y+offsetY) and the entity moved down by offsetY; the
     * ground a building blocks does not hide the building itself.
     */
    private boolean isHidden(Entity entity, int x, int y, int offsetY) {
        // A trace stopped inside the entity itself, as on a building's own blocked ground, does
        // not hide it. offsetY is taken off again to test the entity at its own height.
        return isLineBlocked(this.hit, x, y + offsetY, entity.getX(), entity.getY() + offsetY)
                && !entity.containsPoint(this.hit[0], this.hit[1] - offsetY);
    }

    public final Entity getEntityAt(int x, int y) {
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = (Entity) this.entities.elementAt(i);
            // Where several overlap, the first living entity in list order wins.
            if (entity.isAlive() && entity.containsPoint(x, y)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The action of a unit on the spot in front of it: it sets off a charge there or takes the
     * equipment lying there.
     */
    public final void actOnSpot(int x, int y) {
        // Charges are kept out of the entity list, so area damage and targeting never reach them.
        // Every charge within a tile goes off here, not only the nearest.
        for (int i = 0; i < this.charges.size(); i++) {
            Explosion charge = (Explosion) this.charges.elementAt(i);
            if (charge.distanceTo(x, y) <= TILE) {
                charge.trigger();
            }
        }
        // Runs backwards, since taken items are removed as the loop goes.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            AnimatedSprite2 item = (AnimatedSprite2) this.items.elementAt(i);
            if (item.distanceTo(x, y) <= TILE) {
                this.player.addPendingItem(item.getItem());
                this.items.removeElementAt(i);
                this.itemsTaken++;
            }
        }
    }

    /**
     * An alarm: every other living guard within range of the source heads for (x,y).
     */
    public final void alertGuards(Patroller source, int x, int y, boolean force, int range) {
        for (int i = 0; i < this.entities.size(); i++) {
            Object entity = this.entities.elementAt(i);
            // Distance is measured from the alarming guard, not from (x,y); the source itself is
            // left out.
            if (entity instanceof Patroller && entity != source && ((Patroller) entity).isAlive()
                    && ((Patroller) entity).distanceSq(source.getWorldX(), source.getWorldY())
                    <= (long) range * range) {
                ((Patroller) entity).issueMoveCommand(x, y, force);
            }
        }
    }

    public final void showFloatingText(int x, int y, char[] label, char[] value) {
        this.texts.addElement(new FloatingText(label, value, x, y));
    }

    public final void setViewMode(int mode) {
        this.mode = mode;
    }

    /**
     * The move mode handed to Controller.update: 2 holds the unit (a weapon or the level has the
     * arrows, or the unit is stunned), 0 lets it walk.
     */
    public final int getMoveMode() {
        return this.mode > 1 || this.paused || this.stunTime > 0 ? 2 : 0;
    }

    public final void resetView() {
        this.mode = 0;
        resetVisibleArea();
    }

    public final void addTrigger(Trigger trigger) {
        this.triggers.addElement(trigger);
    }

    /**
     * Fires the trigger with value: shows message value or drops value bombs over its area.
     */
    public final void activateTrigger(Trigger trigger, int value) {
        // Marked first: a trigger fires only once, and update skips fired ones.
        trigger.fired = true;
        if (trigger.action == 0) {
            // Action 0 shows a message; any other action drops bombs.
            this.game.getHud().showMessage(value, false, 0);
        } else {
            SpriteSheet sheet = AssetManager.getInstance().getBarrelSprites();
            for (int i = 0; i < value; i++) {
                // Each bomb starts at a random x across the trigger's width and up to four tiles
                // above its top.
                this.entities.addElement(new Bomb(this.game, sheet,
                        GameUtil.randomInt(trigger.left, trigger.right),
                        trigger.top - GameUtil.randomInt(0, 4 * TILE), 20, 40, 2500, 6000));
            }
        }
    }

    /**
     * The area the view may be moved in (mode 2), in world units.
     */
    public final void setVisibleArea(int x1, int y1, int x2, int y2) {
        this.areaLeft = x1;
        this.areaTop = y1;
        this.areaRight = x2;
        this.areaBottom = y2;
    }

    public final int getMapWidth() {
        return this.columns * TILE;
    }

    public final int getMapHeight() {
        return this.rows * TILE;
    }

    /**
     * The view may go anywhere on the map again.
     */
    public final void resetVisibleArea() {
        setVisibleArea(0, 0, getMapWidth(), getMapHeight());
    }

    public final int getScrollX() {
        return this.camera.getX();
    }

    public final int getScrollY() {
        return this.camera.getY();
    }

    /**
     * Puts the item on the ground at the active unit's feet.
     */
    public final void dropItem(Item item) {
        PlayerUnit unit = this.player.getActiveUnit();
        // Item animations start at 10, so item 2 shows animation 12.
        this.items.addElement(new AnimatedSprite2(AssetManager.getInstance().itemSprites, 10 + item.getId(),
                unit.getPosX(), unit.getPosY(), item));
    }

    public final Objective getObjective(int index) {
        return index == 0 ? this.objective : null;
    }

    /**
     * Everything stops but the boss, whose death animation resumes the level when it ends.
     */
    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    public final void update(boolean left, boolean right, boolean up, boolean down, boolean fire,
            boolean fireHeld, int dt) {
        // The clock runs even while paused; the minimap blink uses it.
        this.time += dt;
        this.stunTime = Math.max(0, this.stunTime - dt);
        PlayerUnit unit = this.player.getActiveUnit();
        for (int i = 0; i < this.entities.size(); i++) {
            Object entity = this.entities.elementAt(i);
            // The boss is tested before the pause check, so it alone keeps moving while paused.
            if (entity instanceof Monster) {
                ((Monster) entity).update(dt);
            } else if (this.paused) {
                continue;
            } else if (entity instanceof SpriteActor) {
                ((SpriteActor) entity).advance(dt);
            } else if (entity instanceof Creature) {
                ((Creature) entity).tick(dt);
            } else if (entity instanceof Mine) {
                ((Mine) entity).tick(dt);
            } else if (entity instanceof Bomb && !((Bomb) entity).tick(dt)) {
                this.entities.removeElement(entity);
                // Steps back so the entity that moved into this slot is not skipped.
                i--;
            }
        }
        if (!this.paused) {
            for (int i = 0; i < this.triggers.size(); i++) {
                Trigger trigger = (Trigger) this.triggers.elementAt(i);
                // Triggers fire only while the active unit lives, and they test the player's box.
                if (!trigger.fired && unit.isAlive()
                        && this.player.overlapsRect(trigger.left, trigger.top, trigger.right,
                        trigger.bottom)) {
                    activateTrigger(trigger, trigger.value);
                }
            }
            for (int i = 0; i < this.projectiles.size(); i++) {
                if (!((Projectile) this.projectiles.elementAt(i)).update(dt)) {
                    this.projectiles.removeElementAt(i--);
                }
            }
            for (int i = 0; i < this.pickups.size(); i++) {
                Pickup pickup = (Pickup) this.pickups.elementAt(i);
                pickup.tick(dt);
                // apply is reached only when the pickup is ready and the living unit touches it. A
                // pickup whose apply returns false stays.
                if (pickup.getRemaining() == 0 && unit.isAlive() && touches(pickup)
                        && pickup.apply(this.player)) {
                    // A respawning pickup starts its wait again instead of leaving.
                    if (pickup.isActive()) {
                        pickup.restart();
                    } else {
                        this.pickups.removeElementAt(i--);
                    }
                }
            }
            for (int i = 0; i < this.items.size(); i++) {
                ((AnimatedSprite2) this.items.elementAt(i)).addElapsed(dt);
            }
            for (int i = 0; i < this.charges.size(); i++) {
                if (!((Explosion) this.charges.elementAt(i)).tick(dt)) {
                    this.charges.removeElementAt(i--);
                }
            }
            for (int i = 0; i < this.corpses.size(); i++) {
                ((Creature) this.corpses.elementAt(i)).tick(dt);
                // The countdown is cut in place in its array, and both lists lose the corpse
                // together.
                if ((((int[]) this.corpseTimes.elementAt(i))[0] -= dt) <= 0) {
                    this.corpses.removeElementAt(i);
                    this.corpseTimes.removeElementAt(i--);
                }
            }
            for (int i = 0; i < this.strikes.size(); i++) {
                int[] strike = (int[]) this.strikes.elementAt(i);
                if ((strike[2] -= dt) <= 0) {
                    Actor weapon = (Actor) this.strikeWeapons.elementAt(i);
                    this.strikes.removeElementAt(i);
                    this.strikeWeapons.removeElementAt(i--);
                    // The shot starts at its landing point, with the template weapon's owner.
                    Projectile.launch(this.game, weapon, new Projectile(this.game, weapon, weapon.owner,
                            strike[0], strike[1], 0, 0, 0, 0, 0, true, 0));
                }
            }
        }
        // Blasts, particles and floating texts go on even while paused.
        SpriteSheet blastSheet = AssetManager.getInstance().buildingSprites;
        for (int i = 0; i < this.blasts.size(); i++) {
            int[] blast = (int[]) this.blasts.elementAt(i);
            // Each frame lasts 100 ms; the blast ends after its last frame.
            if ((blast[3] += dt) / 100 >= blastSheet.frames[blast[0]].length) {
                this.blasts.removeElementAt(i--);
            }
        }
        for (int i = 0; i < this.particles.size(); i++) {
            if (!((Particle) this.particles.elementAt(i)).advance(dt)) {
                this.particles.removeElementAt(i);
                this.particleLooks.removeElementAt(i--);
            }
        }
        for (int i = 0; i < this.texts.size(); i++) {
            if (!((FloatingText) this.texts.elementAt(i)).update(dt)) {
                this.texts.removeElementAt(i--);
            }
        }
        // Modes 3 to 5 leave the camera where it was put.
        if (this.mode == 2) {
            // the arrows move the view inside the visible area
            int step = 8 * TILE * dt / 1000;
            // The view moves eight tiles a second: dt 50 moves 0.4 tile.
            int x = this.camera.getX() + (right ? step : 0) - (left ? step : 0);
            int y = this.camera.getY() + (down ? step : 0) - (up ? step : 0);
            look(Math.max(this.areaLeft, Math.min(this.areaRight, x)),
                    Math.max(this.areaTop, Math.min(this.areaBottom, y)));
        } else if (this.mode < 2) {
            followUnit(dt);
        }
        // Checked only in game state 3 and not while paused. Kind 0 waits for the target's death,
        // kind 1 for no living guard.
        if (this.objective != null && !this.paused && this.game.getState() == 3
                && (this.objective.kind == 0 && this.objective.target != null
                && !this.objective.target.isAlive() || this.objective.kind == 1 && countGuards() == 0)) {
            this.game.extendWait(2000);
            this.game.completeObjective(this.objective);
        }
    }

    private boolean touches(Geometry thing) {
        return this.player.overlapsRect(thing.getPosX() + thing.getBoundsLeft(),
                thing.getPosY() + thing.getBoundsTop(), thing.getPosX() + thing.getBoundsRight(),
                thing.getPosY() + thing.getBoundsBottom());
    }

    private int countGuards() {
        int count = 0;
        for (int i = 0; i < this.entities.size(); i++) {
            Object entity = this.entities.elementAt(i);
            if (entity instanceof Patroller && ((Patroller) entity).isAlive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mode 0 centres the view on the active unit; mode 1 glides there first, three units' speed.
     */
    private void followUnit(int dt) {
        PlayerUnit unit = this.player.getActiveUnit();
        int x = unit.getWorldX();
        int y = unit.getWorldY();
        if (this.mode == 1) {
            int dx = x - this.camera.getX();
            int dy = y - this.camera.getY();
            int distance = Geometry.length(dx, dy);
            // The glide runs at three times the unit's walk speed per second: speed 100 and dt 40
            // give a step of 12.
            int step = 3 * unit.getWalkSpeed() * dt / 1000;
            if (distance > step) {
                x = this.camera.getX() + dx * step / distance;
                y = this.camera.getY() + dy * step / distance;
            } else {
                // Within one step the view is at the unit; the glide ends and plain following
                // takes over.
                this.mode = 0;
            }
        }
        look(x, y);
    }

    /**
     * Centres the view on (x,y), kept inside the map and the map's bottom above the HUD bar (or on
     * the map's middle when the map is smaller than the screen).
     */
    private void look(int x, int y) {
        // Half the screen, in world units.
        int halfWidth = (GameScreen.getScreenWidth() << 10) / SceneLayer.SCALE / 2;
        int halfHeight = (GameScreen.getScreenHeight() << 10) / SceneLayer.SCALE / 2;
        // the bottom of the map may come up above the HUD bar
        int hud = (this.game.getHud().getBarHeight() << 10) / SceneLayer.SCALE;
        // A map narrower than the screen is centred. Otherwise the view is kept far enough from
        // the edges that nothing beyond the map shows.
        x = getMapWidth() <= halfWidth * 2 ? getMapWidth() / 2
                : Math.max(halfWidth, Math.min(getMapWidth() - halfWidth, x));
        // The lowest centre is raised by the bar's height so that the map's bottom can be seen
        // above the bar.
        y = getMapHeight() + hud <= halfHeight * 2 ? getMapHeight() / 2
                : Math.max(halfHeight, Math.min(getMapHeight() - halfHeight + hud, y));
        this.camera.setPosition(x, y);
    }

    /**
     * The pause screen: the arrows move the view over the map.
     */
    public final void updatePaused(int dt, boolean left, boolean right, boolean up, boolean down) {
        // Only the map's edges bound the view here; the visible area of mode 2 does not apply.
        int step = 8 * TILE * dt / 1000;
        look(this.camera.getX() + (right ? step : 0) - (left ? step : 0),
                this.camera.getY() + (down ? step : 0) - (up ? step : 0));
        this.time += dt;
    }

    public final void setMapVisible(boolean visible) {
        this.mapVisible = visible;
    }

    public final boolean isMapVisible() {
        return this.mapVisible;
    }

    public final void paint(Graphics g) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // The screen position of world (0,0); adding 512 rounds to the nearest pixel before the
        // shift.
        int left = width / 2 - (this.camera.getX() * SceneLayer.SCALE + 512 >> 10);
        int top = height / 2 - (this.camera.getY() * SceneLayer.SCALE + 512 >> 10);
        // Painted back to front: floor and props, walls, things on the ground, corpses, entities,
        // the player, shots, blasts and particles, then overlays, texts and the HUD last.
        for (int i = 0; i < this.layer.size(); i++) {
            MapObject object = (MapObject) this.layer.elementAt(i);
            // the object's own pixel at the screen's top-left corner
            object.paint(g, -left - (object.getWorldX() * SceneLayer.SCALE + 512 >> 10),
                    -top - (object.getWorldY() * SceneLayer.SCALE + 512 >> 10), width, height);
        }
        g.setColor(0x404040);
        // Wall tiles are filled before the mask is drawn over them.
        paintWalls(g, left, top, SceneLayer.SCALE / 2);
        this.mask.paint(g, -left, -top, width, height);
        for (int i = 0; i < this.items.size(); i++) {
            ((AnimatedSprite2) this.items.elementAt(i)).render(g, this.camera);
        }
        for (int i = 0; i < this.pickups.size(); i++) {
            ((Pickup) this.pickups.elementAt(i)).render(g, this.camera);
        }
        for (int i = 0; i < this.charges.size(); i++) {
            ((Explosion) this.charges.elementAt(i)).paint(g, this.camera);
        }
        for (int i = 0; i < this.corpses.size(); i++) {
            ((Creature) this.corpses.elementAt(i)).paint(g, this.camera);
        }
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = (Entity) this.entities.elementAt(i);
            if (entity.isVisible(this.camera)) {
                entity.paint(g, this.camera);
                if (entity instanceof SpriteActor) {
                    ((SpriteActor) entity).drawSprite(g, this.camera);
                }
            }
        }
        this.player.paint(g, this.camera);
        this.player.renderUnit(g, this.camera);
        for (int i = 0; i < this.projectiles.size(); i++) {
            ((Projectile) this.projectiles.elementAt(i)).paint(g, this.camera);
        }
        SpriteSheet blastSheet = AssetManager.getInstance().buildingSprites;
        for (int i = 0; i < this.blasts.size(); i++) {
            int[] blast = (int[]) this.blasts.elementAt(i);
            int x = (blast[1] * SceneLayer.SCALE + 512 >> 10) + left;
            int y = (blast[2] * SceneLayer.SCALE + 512 >> 10) + top;
            // Blasts are centred on their point.
            x -= blastSheet.getFrameWidth(blast[0], 0) / 2;
            y -= blastSheet.getFrameHeight(blast[0], 0) / 2;
            blastSheet.drawFrameClipped(g, blast[0], blast[3] / 100, x, y, 1);
        }
        for (int i = 0; i < this.particles.size(); i++) {
            int[] look = (int[]) this.particleLooks.elementAt(i);
            ((Particle) this.particles.elementAt(i)).render(g, this.camera, look[0], look[1]);
        }
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = (Entity) this.entities.elementAt(i);
            if (entity.isVisible(this.camera)) {
                entity.paintOverlay(g, this.camera);
            }
        }
        this.player.paintOverlay(g, this.camera);
        this.player.renderEffects(g, this.camera);
        for (int i = 0; i < this.texts.size(); i++) {
            ((FloatingText) this.texts.elementAt(i)).render(g, this.camera);
        }
        if (this.hudOwner != null && this.hudOwner.isAlive()) {
            this.hudOwner.paintHud(g);
        }
    }

    /**
     * Fills the blocking tiles that fall on the screen, size pixels each, tile (0,0) at (x,y).
     */
    private void paintWalls(Graphics g, int x, int y, int size) {
        // The last tile column that reaches the screen; the first is -x / size, at least 0.
        int lastColumn = Math.min(this.columns - 1, (GameScreen.getScreenWidth() - x) / size);
        int lastRow = Math.min(this.rows - 1, (GameScreen.getScreenHeight() - y) / size);
        for (int row = Math.max(0, -y / size); row <= lastRow; row++) {
            for (int column = Math.max(0, -x / size); column <= lastColumn; column++) {
                if (this.mask.isVisibleTile(column, row)) {
                    g.fillRect(x + column * size, y + row * size, size, size);
                }
            }
        }
    }

    /**
     * Darkens the screen by level/max with black stripes. At full fade GameController paints
     * nothing of the level, so the world is painted here first, with the minimap over it when it
     * is shown.
     */
    public final void paintFade(Graphics g, int max, int level) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        if (level >= max) {
            paint(g);
        }
        // of every four rows of pixels, up to three are blacked out
        int dark = 3 * Math.min(level, max) / max;
        // Level 1 of max 2 darkens one row in four; full fade darkens three.
        g.setColor(0);
        for (int y = 0; y < height; y += 4) {
            g.fillRect(0, y, width, dark);
        }
        if (level >= max && this.mapVisible) {
            paintMap(g, width, height);
        }
    }

    /**
     * The minimap: walls grey, living guards red, the objective's target yellow, pickups green,
     * equipment cyan, the active unit blinking white and the view as a frame.
     */
    private void paintMap(Graphics g, int width, int height) {
        // Pixels per tile: the largest size that fits with a 4-pixel margin on each side, at least
        // 1.
        int size = Math.max(1, Math.min((width - 8) / this.columns, (height - 8) / this.rows));
        int left = (width - this.columns * size) / 2;
        int top = (height - this.rows * size) / 2;
        g.setColor(0);
        g.fillRect(left - 2, top - 2, this.columns * size + 4, this.rows * size + 4);
        g.setColor(0x808080);
        paintWalls(g, left, top, size);
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = (Entity) this.entities.elementAt(i);
            if (this.objective != null && entity == this.objective.target && entity.isAlive()) {
                g.setColor(0xffff00);
            } else if (entity instanceof Patroller && entity.isAlive()) {
                g.setColor(0xff0000);
            } else {
                continue;
            }
            // A 3 by 3 mark centred on the entity's position.
            g.fillRect(left + entity.getX() * size / TILE - 1, top + entity.getY() * size / TILE - 1, 3, 3);
        }
        g.setColor(0x00ff00);
        for (int i = 0; i < this.pickups.size(); i++) {
            Pickup pickup = (Pickup) this.pickups.elementAt(i);
            g.fillRect(left + pickup.getPosX() * size / TILE - 1, top + pickup.getPosY() * size / TILE - 1, 2, 2);
        }
        g.setColor(0x00ffff);
        for (int i = 0; i < this.items.size(); i++) {
            AnimatedSprite2 item = (AnimatedSprite2) this.items.elementAt(i);
            g.fillRect(left + item.getPosX() * size / TILE - 1, top + item.getPosY() * size / TILE - 1, 2, 2);
        }
        // Blinks 250 ms on, 250 ms off.
        if (this.time / 250 % 2 == 0) {
            PlayerUnit unit = this.player.getActiveUnit();
            g.setColor(0xffffff);
            g.fillRect(left + unit.getWorldX() * size / TILE - 1, top + unit.getWorldY() * size / TILE - 1,
                    3, 3);
        }
        int halfWidth = (width << 10) / SceneLayer.SCALE / 2;
        int halfHeight = (height << 10) / SceneLayer.SCALE / 2;
        g.setColor(0xffffff);
        // The frame shows the screen's extent around the camera.
        g.drawRect(left + (this.camera.getX() - halfWidth) * size / TILE,
                top + (this.camera.getY() - halfHeight) * size / TILE, halfWidth * 2 * size / TILE,
                halfHeight * 2 * size / TILE);
    }

    public final boolean hasBonus() {
        return this.itemCount > 0;
    }

    public final boolean isBonusCollected() {
        // False for a level without items.
        return this.itemCount > 0 && this.itemsTaken >= this.itemCount;
    }
}
