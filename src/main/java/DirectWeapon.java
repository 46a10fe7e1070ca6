/*
 * Fires at the controller's target point after a shotDelay countdown, with no aim input, camera
 * control or drawing of its own. act() checks ammo and the three timers, then arms the shot.
 * update counts the timers down and, when fireDelay runs out, builds a Projectile at most 1024
 * units towards the target, moves it to a traced hit point when both line checks report blocking,
 * launches it, adds cost to cooldown and consumes ammo. Static fields hold the ground-impact
 * effect values and scratch point buffers shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor that strikes at the active unit with no aiming step.
 */
public class DirectWeapon extends Actor {
	
	/**
	 * Static, so every construction overwrites these for all instances of this class.
	 */
	private static int fxId;
	private static int fxSize;
	private static int fxColor;
	private static int fxSpeed;
	private static int fxLife;
	private static int fxCount;
	
	protected short cooldown;
	protected short fireDelay;
	protected boolean firing;
	/**
	 * Static buffers of this class, separate from AimedWeapon's, filled by isLineBlocked and
	 * traceShot during update.
	 */
	protected static int[] muzzlePoint = new int[2];
	protected static int[] targetPoint = new int[2];
	protected static int[] hitPoint = new int[2];
	private boolean autoRepeat;
	
	/**
	 * autoRepeat is returned by isBusy().
	 */
	public DirectWeapon(GameController controller, SpriteActor sprite, Entity owner, int kind, int variant, boolean autoRepeat) {
		// The fourth Actor argument is fixed to true here, where AimedWeapon takes it from its
		// caller.
		super(controller, sprite, kind, true, variant);
		this.owner = owner;
		
		this.autoRepeat = autoRepeat;
		
		// Apply projectile parameters
		fxId = LevelData.data[10][0][0];
		// Scaled by SCALE/1024; the colour below packs the three bytes as 0xRRGGBB.
		fxSize = LevelData.data[10][0][1] * SceneLayer.SCALE >> 10;
		fxColor = (
			LevelData.data[10][0][2] << 16 |
			LevelData.data[10][0][3] << 8 |
			LevelData.data[10][0][4]
		);
		fxSpeed = LevelData.data[10][0][5];
		fxLife = LevelData.data[10][0][6];
		fxCount = LevelData.data[10][0][7];
	}

	public final void sync() {
	}

	public final boolean isInRange(int x, int y) {
		return true;
	}

	public final boolean isIdle() {
		return true;
	}

	public final boolean isAiming() {
		return false;
	}
	
	public final boolean isBusy() {
		return this.autoRepeat;
	}

	public final boolean isReady() {
		return true;
	}

	public final boolean isSelectable() {
		return true;
	}

	public void act() {
		// An empty weapon plays sound 3 before any timer is checked.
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
		
		// Only arms the shot; update launches it once fireDelay counts down from shotDelay.
		this.fireDelay = shotDelay;
		this.firing = true;
		this.sprite.setFiring(true);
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
	}

	protected final void updateTarget() {
	}
	
	public final void setInput(int elapsed, boolean left, boolean right, boolean up, boolean down) {
	}

	public void update(int elapsed, int baseX, int baseY) {
		// Both timers stop at zero so that act() can compare them against zero.
		this.reloadTimer -= elapsed;
		if (this.reloadTimer < 0)
			this.reloadTimer = 0;
		
		this.cooldown -= elapsed;
		if (this.cooldown < 0)
			this.cooldown = 0;
		
		if (this.firing) {
			this.fireDelay -= elapsed;
			if (this.fireDelay < 0)
				this.fireDelay = 0;

			if (this.fireDelay <= 0) {
				this.firing = false;
				// The added cost blocks act() until cooldown counts back down.
				this.cooldown += this.cost;
				
				// The strike lands on the active unit, or 1024 units towards it when the unit is
				// further away.
				int aimX = this.controller.getTargetX() - this.sprite.getWorldX();
				int aimY = this.controller.getTargetY() - this.sprite.getWorldY();
				int reach = Math.max(1024, Geometry.length(aimX, aimY));
				// Target 3000,4000 away has length 5000, so the shot lands at 614,819. Target
				// 300,400 away gives reach 1024 and stays at 300,400. A reach of at least 1024
				// also keeps the division away from zero.
				aimX = aimX * 1024 / reach;
				aimY = aimY * 1024 / reach;
				
				Projectile shot = new Projectile(this.controller, this, this.owner, this.sprite.getWorldX() + aimX, this.sprite.getWorldY() + aimY, this.sprite.getNegCenterY(), 0, 0, 0, 0, true, 0);
				// isLineBlocked writes the shared muzzlePoint and targetPoint that traceShot reads
				// below, so this order must stay.
				boolean muzzleBlocked = this.controller.isLineBlocked(muzzlePoint, this.sprite.getWorldX(), this.sprite.getWorldY(), shot.getX(), shot.getY());
				// This check starts from the caller's baseX, baseY rather than the sprite position.
				boolean targetBlocked = this.controller.isLineBlocked(targetPoint, baseX, baseY, shot.getX(), shot.getY() + shot.getZ());
				if (muzzleBlocked && targetBlocked) {
					traceShot(hitPoint, this.sprite.getWorldX(), this.sprite.getWorldY(), muzzlePoint[0], muzzlePoint[1], targetPoint[0], targetPoint[1], shot.getZ(), this.sprite.getDirection());
					shot.setX(hitPoint[0]);
					shot.setY(hitPoint[1]);
				}
				
				Projectile.launch(this.controller, this, shot);
				
				// The result of consumeAmmo is not used here, since there is no aiming state to
				// leave.
				this.consumeAmmo();
			}
		}
	}
}
