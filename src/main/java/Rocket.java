/*
 * Rocket is an Actor that fires projectiles in two steps: the first act() call starts aiming, and
 * the second fires from the aimed point. The constructor reads tuning values from LevelData into
 * static fields, so each new instance overwrites them for every other Rocket. While aiming,
 * update() adds random wobble on a timer and keeps the camera on the aim point, and setInput()
 * steers that point. Both keep it within the collision radius. Hit callbacks apply damage, spawn a
 * spark burst and play a sound, and the draw methods map world positions to the screen.
 */
import javax.microedition.lcdui.Graphics;

public class Rocket extends Actor {
	/**
	 * Steering speed in units per 1000 time units, as setInput divides by 1000.
	 */
	private static int moveSpeed;
	private static int wobbleInterval;
	private static int wobbleAmount;
	private static int fxId;
	private static int fxSize;
	private static int fxColor;
	private static int fxSpeed;
	private static int fxLife;
	private static int fxCount;
	/**
	 * True from the first act() call until the shot is fired or rest() cancels it.
	 */
	private boolean aiming;
	/**
	 * Steer offset from player input and wobble, relative to offsetX/offsetY and kept within the
	 * collision radius.
	 */
	private int steerX;
	private int steerY;
	/**
	 * Start of the aim point relative to the sprite, chosen from its facing when aiming begins.
	 */
	private int offsetX;
	private int offsetY;
	private static SpriteSheet bulletSprites;
	protected static SpriteSheet sprites;
	/**
	 * Counts down by delta; each shot adds cost, and act() does nothing while it is positive.
	 */
	protected short delay;
	private short wobbleTimer;
	private int aimTime;
	/**
	 * Base collision radius, taken from a different LevelData table for enemy-side rockets.
	 */
	private int halfSize;

	public Rocket(GameController controller, SpriteActor sprite, Entity owner, int kind, boolean enemySide, int variant) {
		super(controller, sprite, kind, enemySide, variant);
		this.owner = owner;
		// Static values shared by all rockets, reassigned on every construction.
		moveSpeed = LevelData.data[2][5][0];
		wobbleInterval = LevelData.data[2][7][0];
		wobbleAmount = LevelData.data[2][8][0];
		if(enemySide) {
			halfSize = LevelData.data[4][0][0];
		} else {
			halfSize = LevelData.data[2][6][0];
		}
		fxId = LevelData.data[10][1][0];
		// The spark size is scaled by SceneLayer.SCALE in 1/1024 units; with SCALE 512 a size
		// of 40 becomes 20.
		fxSize = (LevelData.data[10][0][1] * SceneLayer.SCALE) >> 10;
		// Packs three components into 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
		fxColor = LevelData.data[10][1][2] << 16 | LevelData.data[10][1][3] << 8 | LevelData.data[10][1][4];
		Rocket.fxSpeed = LevelData.data[10][1][5];
		fxLife = LevelData.data[10][1][6];
		fxCount = LevelData.data[10][1][7];
		bulletSprites = AssetManager.getInstance().bulletSprites;
		sprites = AssetManager.getInstance().effectSprites;
	}
	
	public final void sync() {
		bulletSprites = AssetManager.getInstance().bulletSprites;
	}
	
	/**
	 * True only for a cursor distance strictly between range minus collision radius and range;
	 * range 100 with radius 20 accepts 81 to 99.
	 */
	public final boolean isInRange(int cursorX, int cursorY) {
		int targetX = cursorX - sprite.getX();
		int targetY = cursorY - sprite.getY();
		int innerRange = getRange() - getCollisionRadius();
		int range = getRange();
		int distance;
		if((distance = Geometry.length(targetX, targetY)) > innerRange && distance < range) {
			return true;
		}
		return false;
	}
	
	/**
	 * With equipment, half its aim bonus widens the radius; halfSize 20 and bonus 10 give 25.
	 */
	private int getCollisionRadius() {
		Inventory shape;
		if((shape = sprite.getEquipment()) != null) {
			return halfSize + (shape.getAimBonus() / 2);
		} else {
			return halfSize;
		}
	}

	/**
	 * Scales the steer offset down to the collision radius while keeping its direction; (30, 40) with
	 * radius 25 becomes (15, 20).
	 */
	private void clampSteer() {
		int length = Geometry.length(steerX, steerY);
		int maxLength = getCollisionRadius();
		if(length > maxLength) {
			steerX = (steerX * maxLength) / length;
			steerY = (steerY * maxLength) / length;
		}
	}

	protected final void updateTarget() {
	}
	
	public final void update(int delta, int baseX, int baseY) {
		// Both timers stop at zero rather than going negative.
		reloadTimer -= delta;
		if(reloadTimer < 0) {
			reloadTimer = 0;
		}
		delay -= delta;
		if(delay < 0) {
			delay = 0;
		}
		if(aiming) {
			aimTime += delta;
			wobbleTimer -= delta;
			// Adding the interval rather than resetting keeps the wobble cadence, but only one
			// wobble step happens per update even if delta spans several intervals.
			if(wobbleTimer <= 0) {
				wobbleTimer += wobbleInterval;
				int wobbleX = GameUtil.randomInt(-wobbleAmount, wobbleAmount);
				int wobbleY = GameUtil.randomInt(-wobbleAmount, wobbleAmount);
				this.steerX += wobbleX;
				this.steerY += wobbleY;
				clampSteer();
			}
			// The level view follows the rocket's offset plus the given base point.
			int focusX = this.offsetX + this.steerX + baseX;
			int focusY = this.offsetY + this.steerY + baseY;
			controller.getCamera().setPosition(focusX, focusY);
		}
	}
	
	public final void setInput(int delta, boolean left, boolean right, boolean up, boolean down) {
		if(left) {
			// Step is delta * moveSpeed / 1000; delta 50 and speed 200 move 10 units, while delta
			// 4 moves 0 after integer division.
			steerX -= (delta * moveSpeed) / 1000;
		}
		if(right) {
			steerX += (delta * moveSpeed) / 1000;
		}
		if(up) {
			steerY -= (delta * moveSpeed) / 1000;
		}
		if(down) {
			steerY += (delta * moveSpeed) / 1000;
		}
		// Clamping after all four keys limits diagonal movement by its combined length.
		clampSteer();
	}
	
	public final boolean isIdle() {
		if(!aiming) {
			return true;
		}
		return false;
	}

	public final boolean isAiming() {
		return aiming;
	}

	public final boolean isBusy() {
		return false;
	}
	
	public final boolean isReady() {
		return false;
	}
	
	public final boolean isSelectable() {
		return false;
	}
	
	public void act() {
		// With no ammo left in magazine or reserve, only sound 3 plays, even mid-aim.
		if(ammo + reserve <= 0) {
			GameScreen.playSound(3, false);
		} else {
			if(delay > 0) {
				return;
			}
			if(reloadTimer > 0) {
				return;
			}
			// First call starts aiming and places the aim at the inner edge of the range ring in the
			// facing direction; the second call fires it.
			if(!aiming) {
				aiming = true;
				aimTime = 0;
				steerX = 0;
				steerY = 0;
				offsetX = 0;
				offsetY = 0;
				int direction;
				// Directions 0 to 3 push the start right, down, left or up; any other value leaves
				// it on the sprite.
				if((direction = sprite.getDirection()) == 1) {
					offsetY = getRange() - getCollisionRadius();
				} else if(direction == 3) {
					offsetY = -(getRange() - getCollisionRadius());
				} else if(direction == 0) {
					offsetX = getRange() - getCollisionRadius();
				} else if(direction == 2) {
					offsetX = -(getRange() - getCollisionRadius());
				}
				// Level speed 5 applies while aiming; firing, or reset, restores 1.
				controller.setViewMode(5);
				return;
			} else {
				delay += cost;
				int projectileX = this.offsetX + this.steerX;
				int projectileY = this.offsetY + this.steerY;
				// Range is frame 6's frame count times 100, scaled by speed in thousandths; 8
				// frames and speed 500 give 400.
				int range = sprites.frames[6].length * 100 * this.speed / 1000;
				// The projectile starts at the sprite's world position plus the aim offset, with
				// zero height and velocity components.
				Projectile projectile = new Projectile(controller, this, owner, this.sprite.getWorldX() + projectileX, this.sprite.getWorldY() + projectileY, 0, 0, 0, speed, range, false, body);
				controller.addProjectile(projectile);
				consumeAmmo();
				// Clearing aiming here means the next act() starts a new aim rather than firing
				// again.
				aiming = false;
				sprite.setFiring(true);
				controller.setViewMode(1);
				return;
			}
		}
	}
	
	public final void stop() {
	}
	
	public final boolean isActive() {
		return false;
	}
	
	/**
	 * Differs from onHitGround only in passing the struck entity to applyHit.
	 */
	public final void onHitEntity(Entity target, Projectile projectile) {
		applyHit(target, projectile);
		controller.spawnBurst(0, fxId, fxSize, fxColor, projectile.getX(), projectile.getY(), fxSpeed, fxLife, fxCount);
		GameScreen.playSound(5, false);
	}

	public final void onHitGround(Projectile projectile) {
		applyHit(null, projectile);
		controller.spawnBurst(0, fxId, fxSize, fxColor, projectile.getX(), projectile.getY(), fxSpeed, fxLife, fxCount);
		GameScreen.playSound(5, false);
	}
	
	/**
	 * Cancels aiming without firing or using ammo.
	 */
	public final void rest() {
		controller.setViewMode(1);
		aiming = false;
	}

	public final void clearTarget() {
		
	}

	public final void draw(Graphics graphics, Camera camera, int baseX, int baseY, int direction) {
		if(aiming) {
			int x = this.offsetX + this.steerX + baseX;
			int y = this.offsetY + this.steerY + baseY;
			// Camera-relative position is scaled by SCALE/1024 with rounding and centred on
			// screen; an offset of 100 at SCALE 512 gives (51200 + 512) >> 10 = 50 pixels right of
			// centre.
			int screenX = ((((x - camera.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
			int screenY = ((((y - camera.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
			// The trail frame advances once per 100 units of time since aiming began.
			sprites.drawFrameClipped(graphics, 5, aimTime / 100, screenX, screenY, 0);
		}
	}

	public final void drawShot(Graphics graphics, Camera camera, Projectile projectile) {
		int x = projectile.getX();
		int y = projectile.getY();
		int screenX = ((((x - camera.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
		int screenY = ((((y - camera.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
		// The shot animation uses frame set 6 and advances one frame per 100 units of projectile
		// age.
		sprites.drawFrameClipped(graphics, 6, projectile.getAge() / 100, screenX, screenY, 1);
	}

	public final void drawShotOverlay(Graphics graphics, Camera camera, Projectile projectile) {
		int elevation = projectile.getZ();
		int x = projectile.getX();
		int y = projectile.getY();
		int screenX = ((((x - camera.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
		// Subtracting elevation draws the bullet higher as it rises; z 30 at SCALE 512 lifts it by
		// 15 pixels.
		int screenY = ((((y - elevation - camera.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
		bulletSprites.drawFrameClipped(graphics, 2, projectile.getAge() / 100, screenX, screenY, 1);
	}

	public final void render(Graphics graphics, Camera camera) {
		
	}
}
