/*
 * Implements a two-step aimed weapon. The first act() starts aiming and puts an aim offset ahead
 * of the sprite's facing. setInput moves that offset and clampAim keeps it within range and inside
 * the forward cone. While aiming, update adds random wobble, centres the camera on the aimed
 * point, and counts down an armed shot before launching a Projectile, which is moved to a traced
 * hit point when both line checks report blocking. render draws a crosshair, blacks out the rest
 * of the screen and shows a warning text when the blocked path would not reach the aimed entity.
 */
import javax.microedition.lcdui.Graphics;

public class AimedWeapon extends Actor {
	
	/**
	 * Level tuning read from LevelData in the constructor; the fields are static, so every new
	 * instance resets them for all instances.
	 */
	private static int moveSpeed;
	private static int fxId;
	private static int fxSize;
	private static int fxColor;
	private static int fxSpeed;
	private static int fxLife;
	private static int fxCount;
	/**
	 * Time between random aim nudges; wobbleRange is the largest nudge per axis in either
	 * direction.
	 */
	private static int wobbleInterval;
	private static int wobbleRange;
	
	private boolean aiming;
	/**
	 * Facing captured when aiming starts; it fixes which cone clampAim enforces until aiming
	 * starts again.
	 */
	private int aimDirection;
	/**
	 * Aim offset from the sprite's world position, not an absolute point.
	 */
	private int aimX;
	private int aimY;
	/**
	 * While above zero, act() ignores presses; each launched shot adds cost to it.
	 */
	protected short cooldown;
	private short wobbleTimer;
	/**
	 * Counts down from shotDelay between arming a shot and launching it.
	 */
	protected short fireDelay;
	protected boolean firing;
	private SpriteSheet effects;
	/**
	 * Scratch buffers shared by every instance: isLineBlocked and traceShot write them and the
	 * caller reads them at once.
	 */
	protected static int[] muzzlePoint = new int[2];
	protected static int[] targetPoint = new int[2];
	protected static int[] hitPoint = new int[2];
	
	/**
	 * kind, enemySide and variant go to Actor.
	 */
	public AimedWeapon(GameController controller, SpriteActor sprite, Entity owner, int kind, boolean enemySide, int variant) {
		super(controller, sprite, kind, enemySide, variant);
		this.owner = owner;
		
		// Apply global weapon parameters
		moveSpeed = LevelData.data[2][2][0];
		wobbleInterval = LevelData.data[2][3][0];
		wobbleRange = LevelData.data[2][4][0];
		
		// Apply projectile parameters
		fxId = LevelData.data[10][0][0];
		// Scaled by SCALE/1024, so a size of 8 with SCALE 512 becomes 4.
		fxSize = LevelData.data[10][0][1] * SceneLayer.SCALE >> 10;
		// Packs three bytes as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000; each entry must lie in
		// 0..255 or it spills into the next channel.
		fxColor = (
			LevelData.data[10][0][2] << 16 |
			LevelData.data[10][0][3] << 8 |
			LevelData.data[10][0][4]
		);
		fxSpeed = LevelData.data[10][0][5];
		fxLife = LevelData.data[10][0][6];
		fxCount = LevelData.data[10][0][7];
		
		effects = AssetManager.getInstance().effectSprites;
	}

	public final void sync() {
	}

	public final boolean isInRange(int x, int y) {
		return true;
	}

	protected final void updateTarget() {
	}

	public void update(int elapsed, int baseX, int baseY) {
		// Timers stop at zero because act() refuses input while any of them is above zero.
		this.reloadTimer -= elapsed;
		if (this.reloadTimer < 0)
			this.reloadTimer = 0;
		
		this.cooldown -= elapsed;
		if (this.cooldown < 0)
			this.cooldown = 0;
		
		if (this.aiming) {
			this.wobbleTimer -= elapsed;
			if (this.wobbleTimer <= 0) {
				// Adding the interval keeps leftover time: interval 200 with the timer at -30
				// leaves 170. Only one nudge is applied per call, even after a long frame.
				this.wobbleTimer += wobbleInterval;
				
				int wobbleX = GameUtil.randomInt(-wobbleRange, wobbleRange);
				int wobbleY = GameUtil.randomInt(-wobbleRange, wobbleRange);
				this.aimX += wobbleX;
				this.aimY += wobbleY;
				// Clamping after the nudge keeps wobble from pushing the aim out of range or out
				// of the cone.
				this.clampAim();
			}
			
			int focusX = this.aimX + this.sprite.getWorldX();
			int focusY = this.aimY + this.sprite.getWorldY();
			this.controller.getCamera().setPosition(focusX, focusY);
		}
		
		if (this.firing) {
			this.fireDelay -= elapsed;
			if (this.fireDelay < 0)
				this.fireDelay = 0;
			
			if (this.fireDelay <= 0) {
				this.firing = false;
				// The added cost blocks act() until later updates count cooldown back to zero.
				this.cooldown += this.cost;
				
				// The shot starts at the aimed world point; setX and setY below replace that point
				// when the path is blocked.
				Projectile shot = new Projectile(this.controller, this, this.owner, this.sprite.getWorldX() + this.aimX, this.sprite.getWorldY() + this.aimY, this.sprite.getNegCenterY(), 0, 0, 0, 0, true, 0);
				if (this.isPathBlocked()) {
					// isPathBlocked() has just filled muzzlePoint and targetPoint, so it must run
					// before this call.
					traceShot(hitPoint, this.sprite.getWorldX(), this.sprite.getWorldY(), muzzlePoint[0], muzzlePoint[1], targetPoint[0], targetPoint[1], this.sprite.getNegCenterY(), this.sprite.getDirection());
					shot.setX(hitPoint[0]);
					shot.setY(hitPoint[1]);
				}
				
				Projectile.launch(this.controller, this, shot);
				
				GameScreen.playSound(2, false);
				
				// Aiming ends and view mode 0 returns only when consumeAmmo returns true;
				// otherwise the player stays in aim mode for another shot.
				if (this.consumeAmmo()) {
					this.aiming = false;
					this.controller.setViewMode(0);
				}
			}
		}
	}

	/**
	 * Keeps the aim offset within getRange() of the sprite. It also keeps the offset inside the
	 * 90-degree cone in front of aimDirection, at least range/4 ahead. Example: (300,400) has
	 * length 500. With range 250 it is scaled to (150,200).
	 */
	private void clampAim() {
		final int range = this.getRange();
		
		int len = Geometry.length(this.aimX, this.aimY);
		// Integer scaling may leave the length one or two units short of range.
		if (len > range) {
			this.aimX = this.aimX * range / len;
			this.aimY = this.aimY * range / len;
		}
		
		// A quarter of the range; with range 200 the aim stays at least 50 units ahead.
		final int minAhead = range / 4;
		
		if (aimDirection == 0) { // EAST
			if (this.aimX < minAhead)
				this.aimX = minAhead;
			// Limiting aimY to ±aimX holds the aim within 45 degrees of the axis: facing east with
			// aimX 100 and aimY 150, aimY becomes 100.
			if (this.aimY > this.aimX)
				this.aimY = this.aimX;
			if (this.aimY < -this.aimX)
				this.aimY = -this.aimX;
		} else if (aimDirection == 2) { // WEST
			if (this.aimX > -minAhead)
				this.aimX = -minAhead;
			if (this.aimY > -this.aimX)
				this.aimY = -this.aimX;
			if (this.aimY < this.aimX)
				this.aimY = this.aimX;
		} else if (aimDirection == 1) { // SOUTH
			if (this.aimY < minAhead)
				this.aimY = minAhead;
			if (this.aimX > this.aimY)
				this.aimX = this.aimY;
			if (this.aimX < -this.aimY)
				this.aimX = -this.aimY;
		} else if (aimDirection == 3) { // NORTH
			if (this.aimY > -minAhead)
				this.aimY = -minAhead;
			if (this.aimX > -this.aimY)
				this.aimX = -this.aimY;
			if (this.aimX < this.aimY)
				this.aimX = this.aimY;
		}
	}

	/**
	 * Each held key moves the aim by elapsed*moveSpeed/1000, which truncates: elapsed 50 at speed
	 * 200 moves 10 units, but elapsed 4 moves 0. Opposite keys cancel out.
	 */
	public final void setInput(int elapsed, boolean left, boolean right, boolean up, boolean down) {
		if (left)
			this.aimX -= elapsed * moveSpeed / 1000;
			
		if (right)
			this.aimX += elapsed * moveSpeed / 1000;
			
		if (up)
			this.aimY -= elapsed * moveSpeed / 1000;
			
		if (down)
			this.aimY += elapsed * moveSpeed / 1000;
		
		this.clampAim();
	}
	
	public final boolean isIdle() {
		if (!this.aiming)
			return true;
		return false;
	}

	public final boolean isAiming() {
		return this.aiming;
	}

	public final boolean isBusy() {
		return false;
	}

	public final boolean isReady() {
		return true;
	}

	public final boolean isSelectable() {
		return true;
	}
	
	/**
	 * True only when both checks report a block. The first line runs from the sprite's world
	 * position to the aim. The second runs from getPosX/getPosY to the aim shifted by
	 * getNegCenterY. As a side effect it fills muzzlePoint and targetPoint.
	 */
	private boolean isPathBlocked() {
		final int targetX = this.sprite.getWorldX() + this.aimX;
		final int targetY = this.sprite.getWorldY() + this.aimY;
		
		boolean muzzleBlocked = this.controller.isLineBlocked(muzzlePoint, this.sprite.getWorldX(), this.sprite.getWorldY(), targetX, targetY);
		boolean targetBlocked = this.controller.isLineBlocked(targetPoint, this.sprite.getPosX(), this.sprite.getPosY(), targetX, targetY + this.sprite.getNegCenterY());
		return (muzzleBlocked && targetBlocked);
	}
	
	public void act() {
		// Running out of ammo plays sound 3 and is checked before the timers, so that sound plays
		// even during cooldown.
		if (this.ammo + this.reserve <= 0) {
			GameScreen.playSound(3, false);
			return;
		}
		if (this.cooldown > 0)
			return;
		if (this.reloadTimer > 0)
			return;
		if (this.fireDelay > 0)
			return;
			
		// The first press only starts aiming: it puts the aim range/2 ahead of the facing
		// direction and sets level speed to 5.
		if (!this.aiming) {
			this.aiming = true;
			
			this.aimDirection = this.sprite.getDirection();
			this.aimX = 0;
			this.aimY = 0;
			int range = this.getRange();
			
			if (this.aimDirection == 0) // EAST
				this.aimX = range / 2;
			else if (this.aimDirection == 2) // WEST
				this.aimX = -range / 2;
			else if (this.aimDirection == 1) // SOUTH
				this.aimY = range / 2;
			else if (this.aimDirection == 3) // NORTH
				this.aimY = -range / 2;
			
			this.controller.setViewMode(5);
		} else {
			// A zero offset refuses to fire. Otherwise the second press arms the shot, and update
			// launches it once fireDelay runs out.
			if (this.aimX == 0 && this.aimY == 0)
				return;
			
			this.fireDelay = shotDelay;
			this.firing = true;
			this.sprite.setFiring(true);
		}
	}

	public final void stop() {
	}
	
	public final boolean isActive() {
		return false;
	}

	public final void onHitEntity(Entity target, Projectile shot) {
		target.takeDamage(this.getDamage(), shot);
	}
	
	public final void onHitGround(Projectile shot) {
		this.controller.spawnImpact(fxId, fxSize, fxColor, shot.getX(), shot.getY(), 0, fxSpeed, fxLife, fxCount);
	}
	
	public final void rest() {
		this.controller.setViewMode(0);
		this.aiming = false;
	}

	public final void clearTarget() {
	}
	
	public final void draw(Graphics g, Camera cam, int x, int y, int direction) {
	}
	
	public final void drawShot(Graphics g, Camera cam, Projectile shot) {
	}

	public final void drawShotOverlay(Graphics g, Camera cam, Projectile shot) {
	}
	
	public final void render(Graphics g, Camera cam) {
		if (this.aiming) {
			int originX = this.sprite.getWorldX();
			int originY = this.sprite.getWorldY();
		
			int targetX = this.aimX + originX;
			int targetY = this.aimY + originY;
			
			// Converts world to screen by scaling the camera-relative offset by SCALE/1024, adding
			// 512 to round, then centring: offset 101 with SCALE 512 gives 51.
			int iconCenterX = (((targetX - cam.getX()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenWidth() / 2;
			int iconCenterY = (((targetY - cam.getY()) * SceneLayer.SCALE + 512) >> 10) + GameScreen.getScreenHeight() / 2;
		
			// Draw aim symbol
			this.effects.drawFrameClipped(g, 14, 0, iconCenterX, iconCenterY, 0);
			
			// Calculate bounding rect
			int iconWidth = this.effects.getFrameWidth(14, 0);
			int iconHeight = this.effects.getFrameHeight(14, 0);
			int left = iconCenterX - iconWidth / 2;
			int top = iconCenterY - iconHeight / 2;
			int right = iconCenterX + iconWidth / 2;
			int bottom = iconCenterY + iconHeight / 2;
		
			// Darken area outside of centered icon
			g.setColor(0x000000);
			// Four rectangles darken the left and right full-height strips and the areas above and
			// below the icon, leaving only the icon's box uncovered.
			g.fillRect(0, 0, left, GameScreen.getScreenHeight());
			g.fillRect(right, 0, GameScreen.getScreenWidth() - right, GameScreen.getScreenHeight());
			g.fillRect(left, 0, right - left, top);
			g.fillRect(left, bottom, right - left, GameScreen.getScreenHeight() - bottom);
			
			boolean hitTarget;
			// If the path is clear, no warning is shown. Otherwise the string 40 text appears
			// when the traced hit tile differs from the aimed tile. An empty hit tile counts as a
			// miss.
			if (this.isPathBlocked()) {
				traceShot(hitPoint, this.sprite.getWorldX(), this.sprite.getWorldY(), muzzlePoint[0], muzzlePoint[1], targetPoint[0], targetPoint[1], this.sprite.getNegCenterY(), this.sprite.getDirection());
				
				targetX = this.sprite.getWorldX() + this.aimX;
				targetY = this.sprite.getWorldY() + this.aimY;
				Entity obstacle = this.controller.getEntityAt(hitPoint[0], hitPoint[1]);
				Entity target = this.controller.getEntityAt(targetX, targetY);
				// A hit counts only when a non-null entity at the traced point is the same entity
				// found at the aimed point.
				hitTarget = (obstacle == null ? false : obstacle == target);
			} else
				hitTarget = true;
			
			if (!hitTarget)
				GameCore.getMenuTexts().drawText(g, GameCore.getMenuTexts().getText(40), GameScreen.getScreenWidth() / 2, bottom, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
