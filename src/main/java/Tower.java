/*
 * Turret actor that keeps firing once act starts it. It shoots at an entity in its range and
 * facing, or at the end of its range when none is found. update does the work: it counts down the
 * timers, refreshes the target, and on each shot either damages the target at once or launches a
 * projectile. A projectile is pulled back when its line is blocked. The impact-effect settings are
 * static and shared by all towers, and draw marks the current aim point.
 */
import javax.microedition.lcdui.Graphics;

public class Tower extends Actor
{
  /**
   * Impact-effect settings shared by every tower; each constructor reloads them from
   * LevelData.data[10][0].
   */
  private static int fxId;
  private static int fxSize;
  private static int fxColor;
  private static int fxSpeed;
  private static int fxLife;
  private static int fxCount;
  protected short cooldown;
  protected boolean attacking;
  protected Entity target;
  private SpriteSheet effect;
  private int elapsed;
  protected short reload;
  /**
   * Scratch arrays shared by all towers; each untargeted shot overwrites them, so they hold only
   * the latest shot's values.
   */
  private static int[] fromPos = new int[2];
  private static int[] toPos = new int[2];
  private static int[] pathOut = new int[2];

  public Tower(GameController controller, SpriteActor host, Entity owner, int kind, boolean enemySide, int variant)
  {
    super(controller, host, kind, enemySide, variant);
    this.owner = owner;
    fxId = LevelData.data[10][0][0];
    // Fixed point with 1024 as 1.0: a stored size of 20 stays 20 at SCALE 1024 and becomes 10 at
    // SCALE 512.
    fxSize = LevelData.data[10][0][1] * SceneLayer.SCALE >> 10;
    // three bytes packed into one int
    fxColor = LevelData.data[10][0][2] << 16 | LevelData.data[10][0][3] << 8 | LevelData.data[10][0][4];
    fxSpeed = LevelData.data[10][0][5];
    fxLife = LevelData.data[10][0][6];
    fxCount = LevelData.data[10][0][7];
    this.effect = AssetManager.getInstance().effectSprites;
  }

  public final void sync()
  {
  }

  public final boolean isInRange(int x, int y)
  {
    return true;
  }

  public final boolean isIdle()
  {
    return !this.attacking;
  }

  public final boolean isAiming()
  {
    return false;
  }

  public final boolean isBusy()
  {
    return true;
  }

  public final boolean isReady()
  {
    return true;
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public void act()
  {
    // With no ammunition left the tower cannot fire, so flag 3 is cleared and nothing
    // starts.
    if (this.ammo + this.reserve <= 0) {
      GameScreen.playSound(3, false);
      return;
    }
    if (this.cooldown <= 0)
    {
      // Firing only begins once the reload timer has counted down to zero; it is decremented in
      // update.
      if (this.reloadTimer > 0)
        return;
      this.sprite.setFiring(true);
      // The reload delay and sound 2 start only on the change into attacking; repeated calls while
      // attacking just keep the sprite firing.
      if (!this.attacking) {
        this.attacking = true;
        this.reload = this.shotDelay;
        GameScreen.playSound(2, true);
      }
    }
  }

  public final void stop() {
    this.attacking = false;
  }

  public final boolean isActive() {
    return this.attacking;
  }

  public final void onHitEntity(Entity target, Projectile shot)
  {
    // Damage applies at once; update calls this directly when a target exists, so no projectile
    // travels.
    target.takeDamage(getDamage(), shot);
  }

  public final void onHitGround(Projectile shot)
  {
    this.controller.spawnImpact(fxId, fxSize, fxColor, shot.getX(), shot.getY(), 0, 
      fxSpeed, fxLife, fxCount);
  }

  public final void rest()
  {
    this.attacking = false;
  }

  public final void clearTarget()
  {
    this.target = null;
  }

  protected final boolean hasValidTarget()
  {
    // Expects a non-null target, which updateTarget checks before calling.
    if (!this.target.isAlive())
    {
      return false;
    }
    int tx = this.target.getX();
    int ty = this.target.getY();
    int ox = this.sprite.getWorldX();
    int oy = this.sprite.getWorldY();

    // the target must lie in the direction the sprite is facing
    if (GameController.getDirection(ox, oy, tx, ty) != this.sprite.getDirection())
    {
      return false;
    }
    int dx = tx - ox;
    int dy = ty - oy;
    int range = getRange();
    // Squares are taken in long because an offset of 50000 already squares to 2.5 billion, past
    // the int limit; a target exactly at range still counts.
    return (long) dx * dx + (long) dy * dy <= (long) range * range;
  }

  protected void updateTarget()
  {
    // A live target that is in front and in range is kept; otherwise a directed search runs, then
    // findAnyEntity with the same range and facing.
    if ((this.target == null) || (!hasValidTarget()))
    {
      this.target = this.controller.findEntity(this.sprite.getWorldX(), this.sprite.getWorldY(), getRange(), this.sprite.getDirection(), this.sprite.getNegCenterY());
      if (this.target == null)
      {
        this.target = this.controller.findAnyEntity(this.sprite.getWorldX(), this.sprite.getWorldY(), getRange(), this.sprite.getDirection(), true, this.sprite.getNegCenterY());
      }
    }
  }

  protected final void stopAttack() {
    this.sprite.setFiring(false);
    this.attacking = false;
  }

  public final void update(int delta, int baseX, int baseY)
  {
    this.reloadTimer -= delta;
    if (this.reloadTimer < 0) {
      this.reloadTimer = 0;
    }
    this.cooldown = (short)(this.cooldown - delta);
    // Clamped because update fires only when cooldown is exactly zero, so a negative value would
    // stall firing.
    if (this.cooldown < 0) {
      this.cooldown = 0;
    }
    // Only ever grows; draw divides it by 100 to pick the marker's animation frame.
    this.elapsed += delta;

    updateTarget();
    if ((this.attacking) && (this.cooldown == 0))
    {
      // reload is not reset after a shot, so after the first shot the pace comes from cooldown
      // alone until act starts a new attack.
      this.reload = (short)(this.reload - delta);
      if (this.reload < 0) {
        this.reload = 0;
      }
      if (this.reload <= 0)
      {
        int rx = 0; int ry = 0;
        int range = getRange();
        Projectile newShot;
        if (this.target != null) {
          int dx = this.target.getX() - this.sprite.getWorldX();
          int dy = this.target.getY() - this.sprite.getWorldY();
          // Sprite position plus the offset is just the target's position, so the shot is built at
          // the target.
          newShot = new Projectile(controller, this, this.owner, this.sprite.getWorldX() + dx, this.sprite.getWorldY() + dy, this.sprite.getNegCenterY(), 0, 0, 0, 0, true, 0);
        } else {
          // no target: shoot to the end of the range in the facing direction
          int dir = this.sprite.getDirection();
          // 0 is +x, 1 is +y, 2 is -x, 3 is -y; with range 100 and an absolute offset of 20,
          // direction 3 gives ry = -80.
          if (dir == 3) {
            ry = -(range - this.sprite.getAbsOffset());
          } else if (dir == 1) {
            ry = range - this.sprite.getAbsOffset();
          } else if (dir == 0) {
            rx = range - this.sprite.getAbsOffset();
          } else if (dir == 2) {
            rx = -(range - this.sprite.getAbsOffset());
          }
          newShot = new Projectile(this.controller, this, this.owner, this.sprite.getPosX() + this.sprite.getLeftOffset() + rx, this.sprite.getPosY() + this.sprite.getTopOffset() + this.sprite.getScaledOffset() + ry, this.sprite.getNegScaledOffset(), 0, 0, 0, 0, true, 0);
        }

        // Each shot adds cost to the cooldown, so the next one waits that many delta units.
        this.cooldown = (short)(this.cooldown + this.cost);
        consumeAmmo();
        // Attacking stops once the clip and the reserve are both used up.
        if ((this.ammo + this.reserve) == 0) {
          this.attacking = false;
        }
        if (this.target == null) {
          // The checks run from the tower and from baseX, baseY toward the aim point, with results
          // left in fromPos and toPos; only when both are blocked does traceShot move the shot.
          boolean fromBlocked = this.controller.isLineBlocked(fromPos, this.sprite.getWorldX(), this.sprite.getWorldY(), newShot.getX(), newShot.getY());
          boolean toBlocked = this.controller.isLineBlocked(toPos, baseX, baseY, newShot.getX(), newShot.getY() + newShot.getZ());
          if ((fromBlocked) && (toBlocked))
          {
            traceShot(pathOut, this.sprite.getWorldX(), this.sprite.getWorldY(), fromPos[0], fromPos[1], toPos[0], toPos[1], newShot.getZ(), this.sprite.getDirection());
            newShot.setX(pathOut[0]);
            newShot.setY(pathOut[1]);
          }
          Projectile.launch(this.controller, this, newShot);
        } else {
          onHitEntity(this.target, newShot);
        }
      }
    }
  }

  public final void setInput(int dt, boolean left, boolean right, boolean up, boolean down)
  {
  }

  public final void draw(Graphics g, Camera scene, int baseX, int baseY, int direction)
  {
    int range = getRange();
    if (this.target != null)
    {
      int tx = this.target.getX();
      int ty = this.target.getY();
      // World to screen: offset from the camera, scaled with 1024 as 1.0, rounded by adding 512
      // before the shift, then centred; an offset of 100 at SCALE 2048 lands 200 pixels right of
      // centre.
      int x = ((tx - scene.getX()) * SceneLayer.SCALE + 512 >> 10) + (GameScreen.getScreenWidth() / 2);
      int y = ((ty - scene.getY()) * SceneLayer.SCALE + 512 >> 10) + (GameScreen.getScreenHeight() / 2);
      this.effect.drawFrameClipped(g, 4, this.elapsed / 100, x, y, 0);
    }
    else {
      // White; with no target the marker sits a full range out from the sprite, while the shot
      // stops short by the absolute offset.
      g.setColor(16777215);
      int tx = this.sprite.getPosX();
      int ty = this.sprite.getPosY() + this.sprite.getScaledOffset();

      int dir = this.sprite.getDirection();
      if (dir == 2) {
        tx -= range;
      } else if (dir == 0) {
        tx += range;
      } else if (dir == 3) {
        ty -= range;
      } else if (dir == 1) {
        ty += range;
      }
      int x = ((tx - scene.getX()) * SceneLayer.SCALE + 512 >> 10) + (GameScreen.getScreenWidth() / 2);
      int y = ((ty - scene.getY()) * SceneLayer.SCALE + 512 >> 10) + (GameScreen.getScreenHeight() / 2);
      this.effect.drawFrameClipped(g, 4, this.elapsed / 100, x, y, 0);
    }
  }

  public final void drawShot(Graphics g, Camera scene, Projectile shot)
  {
  }

  public final void drawShotOverlay(Graphics g, Camera scene, Projectile shot)
  {
  }

  /**
   * Draws nothing; the tower's marker comes from draw.
   */
  public final void render(Graphics g, Camera scene)
  {
  }
}
