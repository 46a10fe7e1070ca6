import javax.microedition.lcdui.Graphics;

public class Rocket extends Actor {
	private static int moveSpeed;
	private static int wobbleInterval;
	private static int wobbleAmount;
	private static int blastType;
	private static int flightSpeed;
	private static int trailColor;
	private static int trailWidth;
	private static int trailLength;
	private static int trailFade;
	private boolean launched;
	private int velocityX;
	private int velocityY;
	private int offsetX;
	private int offsetY;
	private static SpriteSheet renderer;
	protected static SpriteSheet sprites;
	protected short delay;
	private short wobbleTimer;
	private int distance;
	private int halfSize;

	public Rocket(GameController controller, SpriteActor sprite, Entity target, int range, boolean moving, int directionOverride) {
		super(controller, sprite, range, moving, directionOverride);
		this.owner = target;
		moveSpeed = LevelData.data[2][5][0];
		// Static fields are overwritten by every constructor call, so all Rocket instances share
		// the values read by the most recent one.
		wobbleInterval = LevelData.data[2][7][0];
		wobbleAmount = LevelData.data[2][8][0];
		if(moving) {
			halfSize = LevelData.data[4][0][0];
		} else {
			halfSize = LevelData.data[2][6][0];
		}
		blastType = LevelData.data[10][1][0];
		int launchSpeed;
		// The launch speed is scaled by SceneLayer.SCALE in 1/1024 units; with SCALE 512 a speed
		// of 40 becomes 20.
		flightSpeed = ((launchSpeed = LevelData.data[10][0][1]) * SceneLayer.SCALE) >> 10;
		// Three channel values are packed as 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
		trailColor = LevelData.data[10][1][2] << 16 | LevelData.data[10][1][3] << 8 | LevelData.data[10][1][4];
		Rocket.trailWidth = LevelData.data[10][1][5];
		trailLength = LevelData.data[10][1][6];
		trailFade = LevelData.data[10][1][7];
		renderer = AssetManager.getInstance().bulletSprites;
		sprites = AssetManager.getInstance().effectSprites;
	}
	
	public final void sync() {
		renderer = AssetManager.getInstance().bulletSprites;
	}
	
	public final boolean isInRange(int cursorX, int cursorY) {
		int targetX = cursorX - sprite.getX();
		int targetY = cursorY - sprite.getY();
		int innerRange = getRange() - getCollisionRadius();
		int range = getRange();
		int distance;
		// True only inside the ring between range minus collision radius and range, both bounds
		// exclusive.
		if((distance = Geometry.length(targetX, targetY)) > innerRange && distance < range) {
			return true;
		}
		return false;
	}
	
	private int getCollisionRadius() {
		Inventory shape;
		if((shape = sprite.getEquipment()) != null) {
			// Adds half the shape size to halfSize; with halfSize 10 and size 8 the radius is 14.
			return halfSize + (shape.getAimBonus() / 2);
		} else {
			return halfSize;
		}
	}

	/**
	 * Scales velocity down to the collision radius while keeping its direction; (30, 40) with
	 * radius 25 becomes (15, 20).
	 */
	private void clampVelocity() {
		int velocity = Geometry.length(velocityX, velocityY);
		int maxVelocity = getCollisionRadius();
		if(velocity > maxVelocity) {
			velocityX = (velocityX * maxVelocity) / velocity;
			velocityY = (velocityY * maxVelocity) / velocity;
		}
	}

	protected final void updateTarget() {
	}
	
	public final void update(int delta, int targetX, int targetY) {
		// Timers are floored at zero so a large delta cannot leave them negative.
		reloadTimer -= delta;
		if(reloadTimer < 0) {
			reloadTimer = 0;
		}
		delay -= delta;
		if(delay < 0) {
			delay = 0;
		}
		if(launched) {
			distance += delta;
			wobbleTimer -= delta;
			// Adding the interval back instead of resetting keeps the wobble rate steady when a
			// frame overshoots.
			if(wobbleTimer <= 0) {
				wobbleTimer += wobbleInterval;
				int velocityX = GameUtil.randomInt(-wobbleAmount, wobbleAmount);
				int velocityY = GameUtil.randomInt(-wobbleAmount, wobbleAmount);
				this.velocityX += velocityX;
				this.velocityY += velocityY;
				// Random wobble can push speed past the limit, so it is clamped again.
				clampVelocity();
			}
			// The level view follows the rocket's offset plus the given target point.
			int offsetX = this.offsetX + this.velocityX + targetX;
			int offsetY = this.offsetY + this.velocityY + targetY;
			controller.getCamera().setPosition(offsetX, offsetY);
		}
	}
	
	public final void setInput(int delta, boolean left, boolean right, boolean up, boolean down) {
		if(left) {
			// moveSpeed is per 1000 delta units; delta 50 with moveSpeed 200 adds 10. Integer
			// division drops small steps.
			velocityX -= (delta * moveSpeed) / 1000;
		}
		if(right) {
			velocityX += (delta * moveSpeed) / 1000;
		}
		if(up) {
			velocityY -= (delta * moveSpeed) / 1000;
		}
		if(down) {
			velocityY += (delta * moveSpeed) / 1000;
		}
		clampVelocity();
	}
	
	public final boolean isIdle() {
		if(!launched) {
			return true;
		}
		return false;
	}

	public final boolean isAiming() {
		return launched;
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
		// With no ammo left only flag 3 is cleared and nothing fires.
		if(ammo + reserve <= 0) {
			GameScreen.playSound(3, false);
		} else {
			if(delay > 0) {
				return;
			}
			if(reloadTimer > 0) {
				return;
			}
			// First call launches and places the rocket at the inner edge of the range ring in the
			// facing direction; the second call fires it.
			if(!launched) {
				launched = true;
				distance = 0;
				velocityX = 0;
				velocityY = 0;
				offsetX = 0;
				offsetY = 0;
				int direction;
				if((direction = sprite.getDirection()) == 1) {
					offsetY = getRange() - getCollisionRadius();
				} else if(direction == 3) {
					offsetY = -(getRange() - getCollisionRadius());
				} else if(direction == 0) {
					offsetX = getRange() - getCollisionRadius();
				} else if(direction == 2) {
					offsetX = -(getRange() - getCollisionRadius());
				}
				// Level speed 5 applies while launched; firing, or reset, restores 1.
				controller.setSelectionMode(5);
				return;
			} else {
				// The cost is added to delay, blocking the next fire until update counts it back
				// to zero.
				delay += cost;
				int projectileX = this.offsetX + this.velocityX;
				int projectileY = this.offsetY + this.velocityY;
				SpriteSheet sheet = sprites;
				int frame;
				SpriteSheet bounds = sheet;
				// Range is frame 6's frame count times 100, scaled by speed in thousandths; 8
				// frames and speed 500 give 400.
				int range = sheet.frames[(frame = 6)].length * 100 * this.speed / 1000;
				Projectile projectile = new Projectile(controller, this, owner, this.sprite.getWorldX() + projectileX, this.sprite.getWorldY() + projectileY, 0, 0, 0, speed, range, false, body);
				controller.addProjectile(projectile);
				consumeAmmo();
				launched = false;
				sprite.setFiring(true);
				controller.setSelectionMode(1);
				return;
			}
		}
	}
	
	public final void stop() {
	}
	
	public final boolean isActive() {
		return false;
	}
	
	public final void onHitEntity(Entity target, Projectile projectile) {
		applyHit(target, projectile);
		controller.spawnShell(0, blastType, flightSpeed, trailColor, projectile.getX(), projectile.getY(), trailWidth, trailLength, trailFade);
		GameScreen.playSound(5, false);
	}

	public final void onHitGround(Projectile projectile) {
		applyHit(null, projectile);
		controller.spawnShell(0, blastType, flightSpeed, trailColor, projectile.getX(), projectile.getY(), trailWidth, trailLength, trailFade);
		GameScreen.playSound(5, false);
	}
	
	public final void rest() {
		controller.setSelectionMode(1);
		launched = false;
	}

	public final void clearTarget() {
		
	}

	public final void draw(Graphics graphics, Camera displayInfo, int planeX, int planeY, int elevation) {
		if(launched) {
			int x = this.offsetX + this.velocityX + planeX;
			int y = this.offsetY + this.velocityY + planeY;
			// Rounds to nearest by adding 512 before the 10-bit shift, then centres on the screen.
			int screenX = ((((x - displayInfo.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
			int screenY = ((((y - displayInfo.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
			int frame;
			// The trail frame advances once per 100 units of time since launch.
			sprites.drawFrameClipped(graphics, 5, (frame = distance / 100), screenX, screenY, 0);
		}
	}

	public final void drawShot(Graphics graphics, Camera displayInfo, Projectile projectile) {
		int x = projectile.getX();
		int y = projectile.getY();
		int screenX = ((((x - displayInfo.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
		int screenY = ((((y - displayInfo.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
		int frame;
		sprites.drawFrameClipped(graphics, 6, (frame = projectile.getAge() / 100), screenX, screenY, 1);
	}

	public final void drawShotOverlay(Graphics graphics, Camera displayInfo, Projectile projectile) {
		int elevation = projectile.getZ();
		int x = projectile.getX();
		int y = projectile.getY();
		int screenX = ((((x - displayInfo.getX()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenWidth() / 2;
		int frame;
		int adjustedX;
		// Altitude is subtracted from y, so higher projectiles draw further up the screen.
		int screenY = ((((y - (adjustedX = elevation) - displayInfo.getY()) * SceneLayer.SCALE) + 512) >> 10) + GameScreen.getScreenHeight() / 2;
		renderer.drawFrameClipped(graphics, 2, (frame = projectile.getAge() / 100), screenX, screenY, 1);
	}

	public final void render(Graphics graphics, Camera displayInfo) {
		
	}
}
