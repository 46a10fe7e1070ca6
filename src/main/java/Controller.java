/*
 * Holds seven player units, one of them active at a time, and acts as one Entity whose position,
 * hit tests, damage and drawing all go to the active unit. update turns each frame's keys into
 * facing and movement for the active unit and into calls on its Actor, then advances all seven
 * units. Switching units can run a short effect animation, and input is ignored while it plays.
 * The class also keeps a saved position with pending deltas, an item list with a pending list that
 * is merged on commit, and the credit totals. writeState and readState handle all of these in one
 * fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 플레이어가 조종하는 유닛들을 관리하는 컨트롤러.
 */
public final class Controller implements Entity {
	private GameController host;
	private PlayerUnit[] units;
	private boolean[] unitEnabled;
	private int activeIndex;
	private ItemList items;
	private ItemList pendingItems;
	private boolean moving;
	private boolean lastAction;
	private boolean lastStop;
	private int pendingDx;
	private int posX;
	private int pendingDy;
	private int posY;
	private boolean effectActive;
	private SpriteSheet effectAnimations;
	private int effectTimer;
	private int targetIndex;
	private boolean flagF=false;
	private boolean flagG=false;
	private boolean flagH=false;
	
	/**
	 * The earned-credit threshold for each rank. getRankText counts how many of these earned has
	 * reached.
	 */
	private static final int[] RANKS = { 0, 600, 1500, 3000, 5000, 8000 };
	private int credits;
	private int earned;

	public Controller( GameController host, SpriteSheet effectAnimations, int x, int y )
	{
		this.targetIndex = -1;
		this.host = host;
		this.effectAnimations = effectAnimations;
		// Seven fixed slots. The length of units also sizes unitEnabled and the loops in
		// writeState and readState.
		this.units = new PlayerUnit[7];
		this.unitEnabled = new boolean[this.units.length];

		for( int index = 0; index < this.units.length; index++ ) {
			this.units[index] = new PlayerUnit( host, this, index, 0, 0, 3 );
			Actor actor;
			// A unit's Actor, when it has one, gets this controller as its owner.
			if( (actor = this.units[index].getBrain()) != null )
				actor.setOwner(this);
		}

		this.activeIndex = 0;
		this.items = new ItemList();
		this.pendingItems = new ItemList();
	}

	public final void beginLevel()
	{
		AssetManager assets = AssetManager.getInstance();
		assets.loadSoldiers( this.unitEnabled );
		assets.loadBullets();

		for( int index = 0; index < this.units.length; index++ ) {
			this.units[index].setFrames( assets.soldierSprites );
			this.units[index].resetAll();
		}
	}

	public final void endLevel()
	{
		AssetManager assets = AssetManager.getInstance();

		// Frames are dropped from every unit before the shared soldier sprites are unloaded.
		for( int index = 0; index < this.units.length; index++ )
			this.units[index].clearFrames();

		assets.unloadBullets();
		assets.unloadSoldiers();
	}

	public final void writeState( DataOutputStream stream )
	{
		try {
			// readState reads in this exact order: position, items, the seven enabled flags, each
			// unit, then the credits. A change here must be mirrored there, or stored data lands in
			// the wrong fields.
			stream.writeInt( this.posX );
			stream.writeInt( this.posY );
			this.items.write( stream );

			for( int index = 0; index < this.unitEnabled.length; index++ )
				stream.writeBoolean( this.unitEnabled[index] );

			for( int index = 0; index < this.units.length; index++ )
				this.units[index].save(stream);
			stream.writeInt( this.credits );
			stream.writeInt( this.earned );
		} catch( Exception e ) {
			;
		}

	}

	public final void readState( DataInputStream stream )
	{
		try {
			this.posX = stream.readInt();
			// Pending deltas and pending items belong to the running level, so a load clears them
			// instead of restoring them.
			this.pendingDx = 0;
			this.posY = stream.readInt();
			this.pendingDy = 0;
			this.items.read( stream );
			this.pendingItems.clear();

			for( int index = 0; index < this.unitEnabled.length; index++ )
				this.unitEnabled[index] = stream.readBoolean();

			for( int index = 0; index < this.units.length; index++ )
				this.units[index].load(stream);
			this.credits = stream.readInt();
			this.earned = stream.readInt();
		} catch( Exception e ) {
			throw new RuntimeException( e.toString() );
		}

	}

	public final void refreshUnits()
	{
		for( int index = 0; index < this.units.length; index++ )
			this.units[index].syncBrain();
	}

	public final void applyRoundLevel( int round )
	{
		for( int index = 0; index < this.units.length; index++ ) {
			Actor actor;
			if( (actor = this.units[index].getBrain()) != null )
				actor.setRoundAmmo(LevelData.data[12][round - 1][index]);
		}

	}

	public final void clearEnabled()
	{
		for( int index = 0; index < this.unitEnabled.length; index++ )
			this.unitEnabled[index] = false;

	}

	public final boolean isEnabled( int index )
	{
		return this.unitEnabled[index];
	}

	public final void setEnabled( int index, boolean enabled )
	{
		this.unitEnabled[index] = enabled;
	}

	public final PlayerUnit getUnit( int index )
	{
		return this.units[index];
	}

	/**
	 * Ammunition for the weapon of unit slot, if it has one.
	 */
	public final void addAmmo( int slot, int count )
	{
		Actor actor;
		if( (actor = this.units[slot].getBrain()) != null )
			actor.addAmmo(count);
	}

	public final PlayerUnit getActiveUnit()
	{
		return this.units[this.activeIndex];
	}

	public final void setActivePosX( int x )
	{
		this.units[this.activeIndex].setPosX(x);
	}

	public final void setActivePosY( int y )
	{
		this.units[this.activeIndex].setPosY(y);
	}

	public final int getActiveDirection()
	{
		return this.units[this.activeIndex].getDirection();
	}

	public final void setUnitState( int index, int state )
	{
		// Only enabled slots change, and the state is passed to the Actor's setAmmo.
		if( this.unitEnabled[index] ) {
			Actor actor;
			(actor = this.units[index].getBrain()).setAmmo(state);
		}

	}

	public final Inventory getActiveEquipment()
	{
		return this.units[this.activeIndex].getEquipment();
	}

	public final int getX()
	{
		return this.units[this.activeIndex].getX();
	}

	public final int getY()
	{
		return this.units[this.activeIndex].getY();
	}

	/**
	 * pendingDx and pendingDy collect moves that commitMove later adds to posX and posY. addX
	 * changes posX at once.
	 */
	final void addPendingDx( int amount )
	{
		this.pendingDx += amount;
	}

	final void addX( int amount )
	{
		this.posX += amount;
	}

	final void addPendingDy( int amount )
	{
		this.pendingDy += amount;
	}

	final void commitMove()
	{
		// Adds the pending deltas but leaves them set. clearPending must run before the next
		// commit, or the same deltas are added twice.
		this.posX += this.pendingDx;
		this.posY += this.pendingDy;
	}

	final void clearPending()
	{
		this.pendingDx = 0;
		this.pendingDy = 0;
	}

	public final int getPendingDx()
	{
		return this.pendingDx;
	}

	public final void addPendingItem( Item item )
	{
		this.pendingItems.add(item);
	}

	public final ItemList getItems()
	{
		return this.items;
	}

	public final void commitPendingItems()
	{
		// Items added through addPendingItem show up in getItems only after this call.
		this.items.addAll(this.pendingItems);
		this.pendingItems.clear();
	}

	final void dropPendingItems()
	{
		this.pendingItems.clear();
	}

	public final void replaceFallenUnit()
	{
		// If another enabled unit still has health, it takes over through a forced switch and gets
		// makeInvulnerable(3000). If none is left, the level fails.
		if( hasActiveUnit() ) {
			this.advanceActive(false, false, true);
			this.units[this.activeIndex].makeInvulnerable(3000);
		} else
			this.host.failLevel();

	}

	private boolean hasActiveUnit()
	{
		// True when any enabled slot, the active one included, has health above zero.
		// advanceActive depends on this so its search loop ends.
		for( int index = 0; index < this.units.length; index++ )
			if( this.unitEnabled[index] && this.units[index].getHealth() > 0 )
				return true;

		return false;
	}

	public final int countAlive()
	{
		int count = 0;

		for( int index = 0; index < this.units.length; index++ )
			if( this.unitEnabled[index] && this.units[index].getHealth() > 0 )
				++count;

		return count;
	}

	public final void switchActive( int index, boolean flag )
	{
		// Does nothing when no enabled unit is alive. index is used as given.
		if( !hasActiveUnit() )
			return;

		PlayerUnit unit;
		// The loadout switches units between levels, when they hold no frames: the raw position
		// is handed on.
		int x = (unit = this.units[this.activeIndex]).getPosX();
		int y = unit.getPosY();
		int direction = unit.getDirection();
		unit.rest();
		unit.release();
		this.activeIndex = index;
		(unit = this.units[this.activeIndex]).setPosX(x);
		unit.setPosY(y);
		unit.setDirection(direction, true);

		// A direct switch shows no swap effect and cancels one that is running.
		this.effectActive = false;
		this.effectTimer = 0;
	}

	private void advanceActive( boolean restart, boolean silent, boolean force )
	{
		if( hasActiveUnit() ) {
			PlayerUnit unit;
			// A unit in state 4 keeps control unless force is set. replaceFallenUnit always forces the
			// switch, and nextUnit forces it only when priority is true.
			if( (unit = this.units[this.activeIndex]).getState() == 4 && !force )
				return;

			int x = unit.getX();
			int y = unit.getY();
			int direction = unit.getDirection();
			unit.rest();
			unit.release();
			// -1 makes the search start at slot 0, so restart picks the first enabled unit that is
			// alive. Otherwise the search starts after the current slot and can wrap back round to
			// it.
			if( restart )
				this.activeIndex = -1;

			// 살아 있고 활성화된 다음 유닛을 순환하며 찾는다
			do {
				this.activeIndex++;
				if( this.activeIndex >= this.units.length )
					this.activeIndex = 0;
			} while( this.units[this.activeIndex].getHealth() == 0 || !this.unitEnabled[this.activeIndex] );

			// The incoming unit gets the outgoing unit's X through setPosX, its Y through setPosY and
			// its facing through setDirection. switchActive does the same handoff.
			unit = this.units[this.activeIndex];
			unit.setPosX(x);
			unit.setPosY(y);
			unit.setDirection(direction, true);
			if( !silent )
				this.effectActive = true;

			this.effectTimer = 0;
		}
	}

	public final void nextUnit( boolean priority )
	{
		this.advanceActive(false, false, priority);
	}

	public final void selectFirstUnit( boolean flag )
	{
		// Starts from slot 0 with no swap effect, and does nothing while the active unit is in
		// state 4.
		this.advanceActive(true, true, false);
	}

	public final void waitActive()
	{
		this.units[this.activeIndex].rest();
	}

	private boolean lastFire;

	public final void setLastFire( boolean fire ) {
		this.lastFire = fire;
	}

	public final void update( boolean left, boolean right, boolean up, boolean down,
							boolean fire, boolean action, boolean cancel, boolean stop,
							 int moveMode, int elapsed )
	{
		// moveMode 2 blocks movement, but the weapon and action checks further down still run.
		boolean canAccept = moveMode != 2;
		// 유닛에는 정리 전의 원래 입력을 넘긴다
		boolean rawLeft = left;
		boolean rawRight = right;
		boolean rawUp = up;
		boolean rawDown = down;

		// Opposite keys held together cancel each other out for movement.
		if( left && right ) {
			left = false;
			right = false;
		}

		if( up && down ) {
			up = false;
			down = false;
		}

		int step;
		if( this.effectActive ) {
			this.effectTimer += elapsed;
			// The effect lasts 100 for each frame of animation 1, the same rate paint uses to pick
			// its frame. Units still advance below while the effect plays.
			if( this.effectTimer >= this.effectAnimations.frames[1].length * 100 )
				this.effectActive = false;
		} else {
			PlayerUnit unit;
			if( !(unit = this.units[this.activeIndex]).canAct() || !canAccept ) {
				this.moving = false;
			} else {
				// setRunning is called only on the first frame of movement, while moving is still
				// false.
				if( (left || right || up || down) && !this.moving )
					unit.setRunning(true);

				if( left && !right && !up && !down ) {
					unit.setDirection(2, false);
					// Direction codes are 0 right, 1 down, 2 left and 3 up. Speed is per 1000 of
					// elapsed time, so elapsed 50 at speed 120 gives a step of 6.
					step = elapsed * unit.getWalkSpeed() / 1000;
					unit.tryMoveLeft(step);
				} else if( !left && right && !up && !down ) {
					unit.setDirection(0, false);
					step = elapsed * unit.getWalkSpeed() / 1000;
					unit.tryMoveRight(step);
				} else if( !left && !right && up && !down ) {
					unit.setDirection(3, false);
					step = elapsed * unit.getWalkSpeed() / 1000;
					unit.tryMoveUp(step);
				} else if( !left && !right && !up && down ) {
					unit.setDirection(1, false);
					step = elapsed * unit.getWalkSpeed() / 1000;
					unit.tryMoveDown(step);
				} else if( left && !right && up && !down ) {
					// On a diagonal the facing changes only if it points against a held key. A
					// unit facing left or up keeps its facing while moving left and up.
					if( unit.getDirection() == 0 )
						unit.setDirection(2, false);

					if( unit.getDirection() == 1 )
						unit.setDirection(3, false);

					step = elapsed * unit.getDiagonalSpeed() / 1000;
					unit.tryMoveLeft(step);
					unit.tryMoveUp(step);
				} else if( left && !right && !up && down ) {
					if( unit.getDirection() == 0 )
						unit.setDirection(2, false);

					if( unit.getDirection() == 3 )
						unit.setDirection(1, false);

					step = elapsed * unit.getDiagonalSpeed() / 1000;
					unit.tryMoveLeft(step);
					unit.tryMoveDown(step);
				} else if( !left && right && up && !down ) {
					if( unit.getDirection() == 2 )
						unit.setDirection(0, false);

					if( unit.getDirection() == 1 )
						unit.setDirection(3, false);

					step = elapsed * unit.getDiagonalSpeed() / 1000;
					unit.tryMoveRight(step);
					unit.tryMoveUp(step);
				} else if( !left && right && !up && down ) {
					if( unit.getDirection() == 2 )
						unit.setDirection(0, false);

					if( unit.getDirection() == 3 )
						unit.setDirection(1, false);

					step = elapsed * unit.getDiagonalSpeed() / 1000;
					unit.tryMoveRight(step);
					unit.tryMoveDown(step);
				}

				// moving holds whether movement was applied last frame, so stop() runs once,
				// on the frame the keys are released while no target is held.
				if( !left && !right && !up && !down && this.targetIndex < 0 && this.moving )
					unit.release();

				// A held target keeps moving true even when no key is down.
				this.moving = left || right || up || down || this.targetIndex > -1;
			}

			unit.setInput(elapsed, rawLeft, rawRight, rawUp, rawDown);
			Actor actor;
			if( (actor = unit.getBrain()) != null) {
				// A busy Actor is ticked on every frame that fire is held, unless it is reloading.
				// Otherwise it is ticked only on the frame fire goes down. Units in state 1 are
				// not ticked here.
				if (actor.isBusy()) {
					if (fire && !actor.isReloading() && unit.getState() != 1)
						unit.tickBrain();
				} else
				if (fire && !this.lastFire && unit.getState() != 1)
					unit.tickBrain();

				// lastAction and lastStop hold last frame's keys, so the action and the weapon stop
				// fire only on the frame the key goes down.
				if (action && !this.lastAction)
					this.units[this.activeIndex].startAction();
			}

			// The Actor is stopped only on the frame stop goes down. cancel rests the unit on
			// every frame it is held.
			if( stop && !this.lastStop) {
				unit.stopBrain();
			}

			if (cancel) {
				unit.rest();
			}
			// Letting go of fire stops an Actor that is still active.
			if( actor != null && actor.isActive() && !fire ) {
				unit.stopBrain();
			}
		}

		// Every unit advances each frame, not only the active one.
		for( int index = 0; index < this.units.length; index++ )
			this.units[index].advance(elapsed);

		this.lastStop = stop;
		this.lastAction = action;
		// This replaces any value from setLastFire, so the next frame's check sees whether fire
		// was held on this frame.
		lastFire = fire;
	}

	public final boolean isTargetable()
	{
		// The controller always counts as targetable and visible, and hit tests go to the active
		// unit.
		return true;
	}

	public final boolean isVisible( Camera camera )
	{
		return true;
	}

	public final boolean containsPoint( int x, int y )
	{
		return this.units[this.activeIndex].containsPoint(x, y);
	}

	public final boolean isAlive()
	{
		if( this.units[this.activeIndex].getHealth() > 0 )
			return true;

		return false;
	}

	public final void takeDamage( int key, Projectile projectile )
	{
		// The active unit takes no damage while the cheat is on.
		if( !GameCore.isCheatEnabled() )
			this.units[this.activeIndex].takeDamage(key, projectile);

	}

	public final void moveActiveBy( int dx, int dy )
	{
		this.units[this.activeIndex].moveBy(dx, dy);
	}

	public final long distanceSq( int x, int y )
	{
		return this.units[this.activeIndex].distanceSq(x, y);
	}

	public final boolean intersectsSwept( int x, int y, int width, int height )
	{
		return this.units[this.activeIndex].intersectsSwept(x, y, width, height);
	}

	public final boolean overlapsRect( int x, int y, int width, int height )
	{
		return this.units[this.activeIndex].overlapsRect(x, y, width, height);
	}

	public final void paintHud( Graphics g )
	{
	}

	public final void paint( Graphics g, Camera camera )
	{
		PlayerUnit unit = this.units[this.activeIndex];
		// While the swap effect plays, the effect animation is drawn at the active unit's position
		// in place of the unit, and paintOverlay skips its overlay.
		if( this.effectActive ) {
			int screenX = ((unit.getX() - camera.getX()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenWidth() / 2;
			int screenY = ((unit.getY() - camera.getY()) * SceneLayer.SCALE + 512 >> 10) + GameScreen.getScreenHeight() / 2;
			int frame = this.effectTimer / 100;
			this.effectAnimations.drawFrameClipped( g, 1, frame, screenX, screenY, 1 );
		} else {
			unit.paint(g, camera);
		}

	}

	public final void paintOverlay( Graphics g, Camera camera )
	{
		PlayerUnit unit = this.units[this.activeIndex];
		if (!this.effectActive)
			unit.paintOverlay(g, camera);
	}

	public final void renderUnit( Graphics graphics, Camera camera )
	{
		this.units[this.activeIndex].drawSprite(graphics, camera);
	}

	public final void renderEffects( Graphics g, Camera camera )
	{
		Actor actor;
		if( (actor = this.units[this.activeIndex].getBrain()) != null ) {
			actor.render(g, camera);
		}

	}

	public final int getCredits()
	{
		return this.credits;
	}

	/** The campaign's result: every credit earned, spent or not. */
	public final int getTotalCredits()
	{
		return this.earned;
	}

	public final void addCredits( int amount )
	{
		this.credits += amount;
	}

	public final void addEarned( int amount )
	{
		this.earned += amount;
	}

	public final void spendCredits( int amount )
	{
		this.credits -= amount;
	}

	/** The rank the credits earned so far give: texts 91 to 96 of the level's strings. */
	public final String getRankText()
	{
		// Counts the thresholds reached. Earned 0 gives text 91, earned 2000 passes 0, 600 and
		// 1500 for text 93, and 8000 or more gives text 96. A negative total gives text 90.
		int rank = 0;
		while( rank < RANKS.length && this.earned >= RANKS[rank] )
			rank++;
		return new String( GameController.getStrings().getText(90 + rank) );
	}
}
