/*
 * Runs a four-step aiming sequence driven by repeated act() calls: phase 0 is idle, phase 1 shows
 * a centred crosshair, phase 2 sweeps a horizontal line down the view, phase 3 adds a vertical
 * line sweeping across, and the next act() fires. update() counts down the timers and moves
 * whichever line is sweeping, while draw() renders what the current phase shows. Firing hands the
 * held Rocket to controller.spawnStrikes at the scroll position plus both offsets. rest() drops
 * back to phase 0 from any phase.
 */
import javax.microedition.lcdui.Graphics;

public final class AimMarker extends Actor 
{
	/**
	 * Static, so every AimMarker shares it and each construction reloads it from LevelData.
	 */
	private static int sweepSpeed;
	private static int lineColor;
	
	private byte phase;
	/**
	 * Built once in the constructor and reused as the template for every strike it fires.
	 */
	private Actor rocket;
	/**
	 * Cooldown in the same units as dt; act() does nothing while it is above zero.
	 */
	private short delay;
	/**
	 * World-unit distance of the vertical line from the scroll centre.
	 */
	private int offsetX;
	private int offsetY;
	
	private int strikeInterval;
	private int strikeRange;
	private int strikeCount;
	
	public void sync() {}
	public boolean isInRange(int x, int y){return true;}
	
	public AimMarker(GameController controller, SpriteActor sprite, Entity owner, int kind, boolean enemySide, int variant) 
	{
		super(controller, sprite, kind, false, variant);
		this.owner = owner;
		phase = 0;
		lineColor = 0x00FF00;
		sweepSpeed = LevelData.data[2][9][0];
		strikeInterval = LevelData.data[2][10][0];
		strikeRange = LevelData.data[2][12][0];
		strikeCount = LevelData.data[2][11][0];
		this.rocket = new Rocket(controller, sprite, owner, kind, false, variant);
	}

	protected void updateTarget() 
	{
	}

	public void setInput(int dt, boolean left, boolean right, boolean up, boolean down) 
	{
		
	}

	public void update(int dt, int baseX, int baseY) 
	{
		// Both timers clamp at zero so the `> 0` checks in act() reopen exactly when they run out.
		reloadTimer -= dt;
		if (reloadTimer < 0) reloadTimer = 0;
		
		delay -= dt;
		if (delay < 0) delay = 0;
		
		// Half the view in world units. If SCALE were 2048, a 240-pixel-wide screen gives
		// (240<<10)/2048/2 = 60.
		int boundsX = ((GameScreen.getScreenWidth()<<10) / SceneLayer.SCALE) / 2;
		int boundsY = ((GameScreen.getScreenHeight()<<10) / SceneLayer.SCALE) / 2;
		
		if (phase == 2) //Sweep the horizontal line along the y axis
		{
			// Integer division drops remainders each tick, so a small dt times sweepSpeed under
			// 1000 moves nothing.
			offsetY += ((dt * sweepSpeed) / 1000);
			// Past the bottom edge the line wraps to the top edge, so it keeps cycling until the
			// player presses again.
			if (offsetY > boundsY)
			{
				offsetY = -boundsY;
			}
		} else if (phase == 3)
		{
			offsetX += ((dt * sweepSpeed) / 1000);
			if (offsetX > boundsX) 
			{
				offsetX = -boundsX;				
			}
		}

	}

	public boolean isIdle() {
		if (phase == 0) return true;
		return false;
	}

	public boolean isAiming() {
		if (phase != 0) return true;
		return false;
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isReady() {
		return false;
	}

	public boolean isSelectable() {
		return false;
	}

	public void act() 
	{
		// With no ammo left in either pool, every press only plays sound 3, whatever the phase.
		if (ammo + reserve <= 0)
		{
			GameScreen.playSound(3, false);
			return;
		}

		if (delay > 0) return;
		if (reloadTimer > 0) return;
		
		if (phase == 0) //Show the crosshair
		{
			phase = 1;
			controller.setViewMode(2);
			int size = this.getRange();
			// Sets a square of ±range around the centre.
			controller.setVisibleArea(-size, -size, size, size);
		}
		else if (phase == 1)
		{
			controller.setViewMode(4);
			phase = 2;
		} else if (phase == 2)
		{
			// The vertical sweep starts at the centre, while offsetY keeps the row where the
			// player stopped the horizontal line.
			offsetX = 0;
			phase = 3;
		} else if (phase == 3)
		{
			//Spawn the projectile at the aimed point
			controller.setViewMode(1);
			controller.refreshLevel();
			// Both offsets are relative to the scroll centre, so the strike lands where the two
			// lines cross in world coordinates.
			controller.spawnStrikes(rocket, controller.getScrollX()+offsetX, controller.getScrollY()+offsetY, strikeRange, strikeInterval, strikeCount);  
			// Adding cost blocks the next aim until update() drains delay.
			delay+= cost;
			consumeAmmo();
			phase = 0;
			sprite.setFiring(true);
		}
		

		
	}

	public void stop() {}

	public boolean isActive() 
	{
		return false;
	}

	public void onHitEntity(Entity entity, Projectile source) {}

	public void onHitGround(Projectile source) {}

	public void rest() {
		controller.setViewMode(1);
		controller.refreshLevel();
		phase = 0;
	}

	public void clearTarget() {}

	public void draw(Graphics g, Camera camera, int baseX, int baseY, int direction) 
	{
		// Screens wider than 176 pixels get every line doubled one pixel over.
		int thick = (GameScreen.getScreenWidth() > 176)?1:0;

		if (phase == 1)
		{
			g.setColor(lineColor);
			int centerX = (GameScreen.getScreenWidth()/2);
			int centerY = (GameScreen.getScreenHeight()/2);
			int size = Math.min(centerX, centerY);
			// The crosshair's diameter is half the smaller screen side. On a 176x208 screen the
			// centre is (88,104), size is 88 and the circle's box starts at (44,60).
			g.drawArc(centerX - size/2, centerY - size/2, size, size, 0, 360);
			
			g.drawLine(centerX - size/2, centerY, centerX + size/2, centerY);
			g.drawLine(centerX, centerY - size/2, centerX, centerY + size/2);
			
			if (thick == 1)
			{
				g.drawArc(centerX - size/2 + 1, centerY - size/2 + 1, size - 2, size - 2, 0, 360);
				g.drawLine(centerX - size/2, centerY - 1, centerX + size/2, centerY - 1);
				g.drawLine(centerX - 1, centerY - size/2, centerX - 1, centerY + size/2);
			}

			
			return;
		}
		
		// Phase 0 draws nothing.
		if (phase != 3 && phase != 2) return;
			
		int extentsX = ((GameScreen.getScreenWidth()<<10) / SceneLayer.SCALE) / 2;
		int extentsY = ((GameScreen.getScreenHeight()<<10) / SceneLayer.SCALE) / 2;
		
		int scrollX = controller.getScrollX();
		int scrollY = controller.getScrollY();
		
		int leftX = scrollX - extentsX;
		int topY = scrollY - extentsY;
		int rightX = scrollX + extentsX;
		int bottomY = scrollY + extentsY;		
		
		int horizontalY = scrollY + offsetY;
		int verticalX = scrollX + offsetX;
		
		int cameraX = camera.getX();
		int cameraY = camera.getY();
		
		int gameCenterX = (GameScreen.getScreenWidth()/2);
		int gameCenterY = (GameScreen.getScreenHeight()/2);

		// World to screen: subtract the camera position, scale by SCALE/1024, then shift to the
		// screen centre.
		leftX = ((leftX - cameraX) * SceneLayer.SCALE>>10) + gameCenterX;
		topY = ((topY - cameraY) * SceneLayer.SCALE>>10) + gameCenterY;
		rightX = ((rightX - cameraX) * SceneLayer.SCALE>>10) + gameCenterX;
		bottomY = ((bottomY - cameraY) * SceneLayer.SCALE>>10) + gameCenterY;
		
		verticalX = ((verticalX - cameraX) * SceneLayer.SCALE>>10) + gameCenterX;
		horizontalY = ((horizontalY - cameraY) * SceneLayer.SCALE>>10) + gameCenterY;

		g.setColor(lineColor);

		
		// Both lines span only the view bounds around the scroll centre, not the whole screen.
		g.drawLine(leftX, horizontalY, rightX, horizontalY);
		if (thick == 1)
		{
			g.drawLine(leftX, horizontalY - 1, rightX, horizontalY - 1);
		}
		
		if (phase == 3)
		{
			g.drawLine(verticalX, topY, verticalX, bottomY);
			if (thick == 1)
			{
				g.drawLine(verticalX - 1, topY, verticalX - 1, bottomY);
			}
		}

	}

	public void drawShot(Graphics g, Camera camera, Projectile projectile) 
	{
	}

	public void drawShotOverlay(Graphics g, Camera camera, Projectile source) {}

	public void render(Graphics g, Camera camera) {}

}
