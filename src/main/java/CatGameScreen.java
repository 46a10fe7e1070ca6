/*
 * Runs one level of a hex-grid game in which the player places stones to trap a cat on an 11 by 11
 * board whose odd rows are drawn shifted half a cell right. start scatters 17 stones and 17 items.
 * update is called each tick with key states and elapsed time, and moves a state number through
 * intro, play, loss, trapped and message screens. In play a placed stone runs a 1500-unit
 * animation, then moveCat steps the cat using a PathFinder built from the occupied array, and the
 * cat's slide must end before another stone can be placed. collectItem applies item effects for
 * either side through counters that tickFreeze and update consume, and paint draws from the same
 * fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class CatGameScreen implements GameScreen2
{
	/**
	 * Neighbor offsets indexed [row parity][direction]: 0 left, 1 right, 2 and 3 straight up and
	 * down, 4 and 5 the other upper and lower neighbor, which lies at x-1 on even rows and x+1 on
	 * odd rows because odd rows are shifted right.
	 */
	public static final int[][] neighborDx;
	public static final int[][] neighborDy;
	/**
	 * Only its length is read, as the number of directions moveCat scans.
	 */
	public static final int[] neighborSlots;
	/**
	 * How many of each item type start places; index 0 is skipped because 0 means no item, and the
	 * counts add up to 17.
	 */
	private static int[] itemCounts;
	/**
	 * String id for each item type's popup, indexed like itemCounts.
	 */
	private static int[] itemTextIds;
	private GameController controller;
	private int level;                   // Current level, 1-based
	private MessageBox hud;              // Used for showing instructions, etc. 
	/**
	 * Takes -1 or 11 on one axis once the cat has stepped off the grid, which update reads as the
	 * player's loss.
	 */
	private int catX = 5, catY = 5;                   // Cat position x,y to be in hexgrid coordinates  
	private boolean[][] occupied;        // Cells in hexagon grid 11x11 true if occupied by stone
	private int cursorX, cursorY;        // Cursor position x,y on grid, where stone will be placed 
	private boolean prevLeft;            // Values of previous input state (for key-pressed detection) 
	private boolean prevRight;
	private boolean prevUp;
	private boolean prevDown;
	private boolean prevCancel;
	private boolean placingStone;        // Is stone placing animation drawn
	private int stoneTimer;              // Time since stone is placed, used to draw stone
	private int stoneX, stoneY;          // Cell where the last stone was placed
	/**
	 * While placingStone or chasing is set, fire does not place a stone.
	 */
	private boolean chasing;             // Is cat move animation running
	private int animTile;                // Cat animation tile
	private int animProgress;            // Time since cat move is started, used for calculating cat position
	private int blinkTimer;              // Time used to animate cursor
	private byte[][] items;              // Item for each cell in hexgrid
	private FloatingText popup;        // Used for floating text messages
	private boolean bonusCollected;      // Is the extra bonus collected by player
	private int skippedCatMoves;         // Pending skipped cat moves
	private int extraCatMoves;           // Pending extra cat moves
	private int catSkipChances;          // Remaining chances that the cat skips a move
	private int catRepeatChances;        // Remaining chances that the cat moves again
	private SpriteSheet tileSet;             // Tiles for sprites                  
	private int score;                   // Score for one level
	private boolean cursorCellOpen;      // Set when the placed stone was removed by an item

	/**
	 * Only allocates the board arrays; load must run before paint, since tileSet is created there,
	 * and start fills the board.
	 */
	public CatGameScreen(GameController controller, int level)
	{
		this.controller = controller;
		this.level = level;

		occupied = new boolean[11][11];
		items = new byte[11][11];
		pathFinder = new PathFinder(occupied);
		hud = new MessageBox(null);
	}

	public final void load(MIDlet midlet)
	{
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		// The sheet's frames supply every board image and also set the cell size used for layout.
		tileSet = new SpriteSheet(midlet, "cat_game.sai", "cat_game.sgs",
		                          screenWidth, screenHeight, 0, null, GameScreen.isCompact());
	}

	public final void start()
	{
		// State 0 is the intro with message 99; a retry after a loss also comes back here through
		// start.
		state = 0;
		hud.showMessage(99, true, 0);
		catY = catX = 5;
		// The cursor starts just left of the cat, at (4, 5).
		cursorX = catX - 1;
		cursorY = catY;
		score = 0;
		bonusCollected = false;
		catSkipChances = catRepeatChances = skippedCatMoves = extraCatMoves = 0;
		cursorCellOpen = false;
		popup = null;
		bonusCollected = false;
		score = 0;
		placingStone = chasing = false;

		// Clearing is needed because start also serves as the retry on the same arrays.
		for (int x = 0; x < occupied.length; x++)
		{
			for (int y = 0; y < occupied[x].length; y++)
			{
				occupied[x][y] = false;
				items[x][y] = 0;
			}
		}

		int obstacles = 0;

		// Retries random cells until 17 distinct stones exist; repeats and the cat's cell are not
		// counted.
		while (obstacles < 17)
		{
			// Place a stone
			int x = GameUtil.randomInt(0, 10), y = GameUtil.randomInt(0, 10);

			if (x == catX && y == catY)
			{
				continue;
			}

			if (!occupied[x][y])
			{
				occupied[x][y] = true;
				obstacles++;
			}
		}

		// Items go only on cells free of stone, cat and other items; 17 stones plus 17 items use
		// 34 of 121 cells, so the retry loop finds room.
		for (int item = 1; item < itemCounts.length; item++)
		{
			int placed = 0;

			while (placed < itemCounts[item])
			{
				// Place Item
				int x = GameUtil.randomInt(0, 10), y = GameUtil.randomInt(0, 10);

				if ((x == catX && y == catY) || occupied[x][y] || items[x][y] > 0)
				{
					continue;
				}

				items[x][y] = (byte)item;
				placed++;
			}
		}
	}

	private PathFinder pathFinder;

	/**
	 * A cat on any border cell steps off the grid to -1 or 11; otherwise the path finder's step is
	 * taken, and if it gives null the cat tries a random direction, then the first free neighbor
	 * in direction order, and with all six blocked the level goes to state 5. Because the border
	 * check comes first, catX±1 and catY±1 stay inside the arrays here.
	 */
	private void moveCat()
	{
		int[] to;
		prevCatX = catX;
		prevCatY = catY;

		if (catX == 0)
		{
			catX = -1;  // Cat escaped
		}
		else if (catX == 10)
		{
			catX = 11;
		}
		else if (catY == 0)
		{
			catY = -1;
		}
		else if (catY == 10)
		{
			catY = 11;
		}
		else if ((to = pathFinder.findNextStep(catX, catY)) == null)
		{
			// Even and odd rows use different diagonal offsets.
			int rowParity = catY & 1;
			int direction = GameUtil.randomInt(0, 5);

			if (occupied[catX + neighborDx[rowParity][direction]][catY + neighborDy[rowParity][direction]])
			{
				// Random neighbor is occupied, try to find other neighbor to move on
				boolean foundAlternative = false;

				for (int i = 0; i < neighborSlots.length; i++)
				{
					if (!occupied[catX + neighborDx[rowParity][i]][catY + neighborDy[rowParity][i]])
					{
						// Found another alternative
						foundAlternative = true;
						catX += neighborDx[rowParity][i];
						catY += neighborDy[rowParity][i];
						collectItem(catX, catY, true);
						break;
					}
				}

				if (!foundAlternative)
				{
					// Cat is trapped
					state = 5;
					GameScreen.vibrate();
					hud.showMessage(102, true, 0);
				}
			}
			else
			{
				// Move to neigbor
				catX += neighborDx[rowParity][direction];
				catY += neighborDy[rowParity][direction];
				collectItem(catX, catY, true);
			}
		}
		else
		{
			catX = to[0];
			catY = to[1];
			collectItem(catX, catY, true);
		}

		chasing = true;

		// Frame tile by direction: 6 for a move to larger y, 7 to smaller y, 8 to larger x on the
		// same row, else 9.
		if (prevCatY != catY)
		{
			if (prevCatY < catY)
			{
				animTile = 6;
			}
			else
			{
				animTile = 7;
			}
		}
		else
		{
			if (prevCatX < catX)
			{
				animTile = 8;
			}
			else
			{
				animTile = 9;
			}
		}

		// Restarts the clock that drawCat interpolates with and update compares against the slide
		// length.
		animProgress = 0;
	}

	/**
	 * The point is turned into an offset from the screen center, then scaled by 1024 /
	 * SceneLayer.SCALE; for example on a 240-pixel-wide screen, screen x 120 gives offset 0 and
	 * world x 0.
	 */
	private void showPopup(int x, int y, int strId, boolean inGrid)
	{
		int px, py;

		if (inGrid)
		{
			// Grid cell coordinates
			int cellWidth = cellWidth();
			int cellHeight = cellHeight();
			int left = boardLeft();
			int top = boardTop();
			px = left + x * cellWidth + tileSet.getFrameWidth(0, 0)
			     - GameScreen.getScreenWidth() / 2;
			py = top + y * cellHeight + tileSet.getFrameHeight(0, 0)
			     - GameScreen.getScreenHeight() / 2;
		}
		else
		{
			// Screen coordinates
			px = x - GameScreen.getScreenWidth() / 2;
			py = y - GameScreen.getScreenHeight() / 2;
		}

		// Floating text relative to the screen center, in scaled units
		int worldX = (px << 10) / SceneLayer.SCALE;
		int worldY = (py << 10) / SceneLayer.SCALE;
		popup =
		new FloatingText(GameController.getStrings().getText(strId), null,
		                       worldX, worldY);
	}

	/**
	 * cat tells whether the cat or the player's new stone reached the cell. Types 1 and 2 feed
	 * extraCatMoves and skippedCatMoves, 3 sets two freeze chances, 4 and 9 call spreadBlocks to
	 * clear stones around the cat or add stones around the cursor, and 5 to 8 act only for the
	 * player.
	 */
	private void collectItem(int x, int y, boolean cat)
	{
		if (items[x][y] > 0)
		{
			if (items[x][y] == 1)
			{
				if (cat)
				{
					extraCatMoves++;
				}
				else
				{
					skippedCatMoves++;
				}

				// itemTextIds entries are passed on as string ids for the popup text.
				showPopup(x, y, itemTextIds[items[x][y]], true);

			}
			else if (items[x][y] == 2)
			{
				extraCatMoves++;
				skippedCatMoves++;
				showPopup(x, y, itemTextIds[items[x][y]], true);
			}
			else if (items[x][y] == 3)
			{
				// freeze
				if (cat)
				{
					// Gives tickFreeze(true) two 1-in-4 rolls to cancel a cat move.
					catSkipChances = 2;
				}
				else
				{
					// Gives tickFreeze(false) two 1-in-4 rolls to grant the cat another move after
					// a slide.
					catRepeatChances = 2;
				}
				showPopup(x, y, itemTextIds[items[x][y]], true);
			}
			else if (items[x][y] == 4)
			{
				// spread 2 blocks
				if (cat)
				{
					spreadBlocks(catX, catY, 2, true, false);
				}
				else
				{
					spreadBlocks(cursorX, cursorY, 2, false, true);
				}
				showPopup(x, y, itemTextIds[items[x][y]], true);
			}
			else if (items[x][y] == 5)
			{
				if (!cat)
				{
					score += 150;
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
			}
			else if (items[x][y] == 6)
			{
				if (!cat)
				{
					score += 350;
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
			}
			else if (items[x][y] == 7)
			{
				if (!cat)
				{
					bonusCollected = true;
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
			}
			else if (items[x][y] == 8)
			{
				if (!cat)
				{
					// update then finds the cursor cell empty and sets cursorCellOpen.
					occupied[x][y] = false;  // remove the stone here
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
			}
			else if (items[x][y] == 9)
			{
				if (!cat)
				{
					// spreadBlocks only changes neighbors, so the center cell cleared next stays
					// clear.
					spreadBlocks(cursorX, cursorY, 6, false, true);
					occupied[x][y] = false;  // also remove the stone here
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
				else
				{
					spreadBlocks(catX, catY, 6, true, false);
					showPopup(x, y, itemTextIds[items[x][y]], true);
				}
			}

			// Runs for every type, so items the cat reaches but ignores are used up too.
			items[x][y] = 0; // Remove item from level
		}
	}

	/**
	 * Spends one chance from the counter chosen by cat and, on a 1-in-4 roll, shows string 83
	 * centered and returns true; with no chances left it returns false without rolling. update
	 * treats true as a cancelled move for the cat side and as an extra move otherwise.
	 */
	private boolean tickFreeze(boolean cat)
	{
		int rand;

		if (cat)
		{
			if (catSkipChances > 0)
			{
				catSkipChances--;
				// 1/4 to freeze again
				rand = GameUtil.randomInt(0, 3);

				if(rand == 0)
				{
					showPopup(GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 83, false);
					return true;
				}
			}
		}
		else
		{
			if (catRepeatChances > 0)
			{
				catRepeatChances--;
				// 1/4 to freeze again
				rand = GameUtil.randomInt(0, 3);

				if (rand == 0)
				{
					showPopup(GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 83, false);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sets up to count in-grid neighbors of (x, y) whose occupied value equals from to the value
	 * to, skipping the cat's cell. count is first clamped to the number of matching neighbors,
	 * because the random loop below ends only after count flips; for example count 6 with 2
	 * matching neighbors flips exactly those 2.
	 */
	private void spreadBlocks(int x, int y, int count, boolean from, boolean to)
	{
		int matchingNeighbors = 0;
		int rowParity = y & 1;

		for (int i = 0; i < 6; i++)
		{
			int nx = x + neighborDx[rowParity][i];
			int ny = y + neighborDy[rowParity][i];

			if (nx < 0 || nx >= 11 || ny < 0 || ny >= 11 || (nx == catX && ny == catY))
			{
				continue;  // outside of grid or on the cat
			}

			boolean occupiedCell = occupied[nx][ny];

			if (occupiedCell == from)
			{
				matchingNeighbors++;
			}
		}

		if (count > matchingNeighbors)
		{
			count = matchingNeighbors;
		}

		int ny = 0, nx;

		rowParity = y & 1;
		int c = 0;

		while (c < count)
		{
			// A flipped cell no longer matches from, so each success is a different neighbor.
			int direction = GameUtil.randomInt(0, 5);
			nx = x + neighborDx[rowParity][direction];
			ny = y + neighborDy[rowParity][direction];

			if (nx < 0 || nx >= 11 || ny < 0 || ny >= 11 || (nx == catX && ny == catY))
			{
				continue;  // outside of grid or on the cat
			}

			if (occupied[nx][ny] == from)
			{
				occupied[nx][ny] = to;
				c++;
			}
		}
	}

	/**
	 * Counts the level as won: 250 credits plus the item score, bonus item 2 if collected, then
	 * the controller moves on.
	 */
	public final void skip()
	{
		controller.addCredits(250 + score, true);

		if (bonusCollected)
		{
			controller.addBonusItem(2, 0);
		}


		controller.advance();
	}
	private int state = 0;

	public final void update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean fireHeld,
	                         boolean extra, boolean confirm, boolean confirmHeld, boolean cancel, int delta)
	{
		if (popup != null)
		{
			// The popup is dropped once its update returns false.
			if (!popup.update(delta))
			{
				popup = null;
			}
		}

		hud.tickWithScroll(delta, up, down);

		// State 1 is play; the stone animation, cat slide and stone placement are handled in that
		// priority, one per tick.
		if (state == 1)
		{
			if (confirm && !confirmHeld)
			{
				// Confirming from state 4 returns to play with the board unchanged.
				state = 4;  // instructions
				hud.showMessage(40, false, 0);
				return;
			}
			else if (cancel && !prevCancel)
			{
				// back
				GameScreen.resetKeys();
				// Cancel opens the controller's overlay and pauses, leaving state at 1.
				controller.showOverlay();
				GameCore.pause();

				return;
			}

			// animProgress keeps running between slides; moveCat resets it before each one.
			animProgress = animProgress + delta;
			blinkTimer = blinkTimer + delta;

			if (left && !prevLeft && cursorX > 0)
			{
				cursorX--;
			}

			if (right && !prevRight && cursorX + 1 < 11)
			{
				cursorX++;
			}

			if (up && !prevUp && cursorY > 0)
			{
				cursorY--;
			}

			if (down && !prevDown && cursorY + 1 < 11)
			{
				cursorY++;
			}

			if (placingStone)
			{
				stoneTimer += delta;

				// The cat waits 1500 units of delta after a stone is placed. A pending skippedCatMoves uses
				// up that cat move.
				if (stoneTimer >= 1500)
				{
					// Finished stone placing animation
					placingStone = false;
					cursorCellOpen = false;  // stone placed

					// A pending skip is used before any freeze roll, so a roll is spent only when
					// no skip is pending.
					if (skippedCatMoves > 0)
					{
						skippedCatMoves--;
					}
					else
					{
						if (!tickFreeze(true))
						{
							moveCat();
						}
					}
				}
			}
			else if (chasing)
			{
				// Each slide frame lasts 100 units; a 4-frame tile ends once animProgress reaches
				// 400.
				int frame = animProgress / 100;

				// Escape is checked only after the slide ends, so the cat is shown leaving the
				// grid first.
				if (frame >= tileSet.frames[animTile].length)
				{
					// Finished chasing animation
					if (catX == -1 || catX == 11 || catY == -1 || catY == 11)
					{
						// Player Lose
						state = 2;
						// The loss message id comes from the level table, indexed by level - 1.
						hud.showMessage(LevelData.data[15][level - 1][4], true, 0);
						return;
					}

					chasing = false;

					// Extra moves chain: each new slide ends back here and spends one more, and
					// only with none left can a freeze roll repeat the move.
					if (extraCatMoves > 0)
					{
						moveCat();
						extraCatMoves--;
					}
					else
					{
						if (tickFreeze(false))
						{
							moveCat();
						}
					}
				}
			}
			// Place a stone under the cursor
			else if (fire && !fireHeld)
			{
				// A stone needs an empty cell that is not the cat's; fire elsewhere does nothing.
				if (!occupied[cursorX][cursorY] && (cursorX != catX || cursorY != catY))
				{
					occupied[cursorX][cursorY] = true;  // stone is added
					stoneTimer = 0;
					placingStone = true;
					stoneX = cursorX;
					stoneY = cursorY;

					GameScreen.playSound(5, false);

					// The item is collected after the stone is set, so items 8 and 9 can clear it
					// again, which the check below detects.
					collectItem(cursorX, cursorY, false);

					if (!occupied[cursorX][cursorY])
					{
						cursorCellOpen = true;  // stone removed by the item
					}
				}
			}
		}
		else if (state == 2)
		{
			// Player lose
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				// Retry builds a new random board and returns to the intro state.
				start();
				return;
			}
		}
		else if (state == 0)
		{
			// With hints on, message 100 is shown first in state 3; otherwise play begins at once.
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				// Start the game
				if (!GameCore.isHintsOn())
				{
					state = 1;
					hud.showMessage(-1, false, 0);
					return;
				}
				else
				{
					state = 3;  // sound question
					hud.showMessage(100, false, 0);
				}
			}
		}
		else if (state == 3)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				state = 1;
				hud.showMessage(-1, false, 0);
				return;
			}
		}
		else if (state == 4)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				state = 1;  // back to game
				hud.showMessage(-1, false, 0);
				return;
			}
		}
		else if (state == 5)
		{
			// State 5 follows a trapped cat; confirming claims the reward through skip.
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				hud.showMessage(-1, false, 0);
				skip();
			}
		}

		prevDown = down;
		prevUp = up;
		prevLeft = left;
		prevRight = right;
		prevCancel = cancel;
	}

	private int cellWidth()
	{
		return tileSet.getFrameWidth(0, 0);
	}

	/**
	 * One pixel less than the tile height, so adjacent rows overlap by a pixel.
	 */
	private int cellHeight()
	{
		return tileSet.getFrameHeight(0, 0) - 1;
	}

	/**
	 * Centers 11 cells plus the odd rows' half-cell shift; with 20-pixel cells on a 240-pixel
	 * screen the board is 230 wide and left is 5.
	 */
	private int boardLeft()
	{
		int cellWidth = cellWidth();
		int left = (GameScreen.getScreenWidth() - (cellWidth * 11 + cellWidth / 2)) / 2;
		return left;
	}

	/**
	 * Centers 11 row steps; with 15-pixel steps on a 320-pixel screen top is (320 - 165) / 2 = 77.
	 */
	private int boardTop()
	{
		int cellHeight = cellHeight();
		int top = (GameScreen.getScreenHeight() - cellHeight * 11) / 2;
		return top;
	}

	/**
	 * Plays tile 1's frames at the last stone's cell, 100 units per frame, then draws nothing;
	 * skipped when an item removed that stone.
	 */
	private void drawStoneAnimation(Graphics g, int left, int top, int cellWidth, int cellHeight)
	{
		if (placingStone)
		{
			if (!cursorCellOpen)
			{
				if (stoneTimer / 100 < tileSet.frames[1].length)
				{
					int px = left + stoneX * cellWidth;
					int py = top + stoneY * cellHeight;

					if ((stoneY & 1) == 1)
					{
						px += cellWidth / 2;
					}

					tileSet.drawFrameClipped(g, 1, stoneTimer / 100, px, py, 0);

				}
			}
		}
	}

	/**
	 * During a slide, blends the pixel positions of prevCat and cat by animProgress over the tile
	 * length times 100; with 4 frames, duration 400 and animProgress 100 the cat is a quarter of
	 * the way. Otherwise frame 5 is drawn at the cat's cell center.
	 */
	private void drawCat(Graphics g, int left, int top, int cellWidth, int cellHeight)
	{
		if (chasing)
		{
			int prevPx = left + prevCatX * cellWidth;
			int prevPy = top + prevCatY * cellHeight;

			if ((prevCatY & 1) == 1)
			{
				prevPx += cellWidth / 2;
			}

			int px = left + catX * cellWidth;
			int py = top + catY * cellHeight;

			if ((catY & 1) == 1)
			{
				px += cellWidth / 2;
			}

			int duration = tileSet.frames[animTile].length * 100;
			int currPx = px * animProgress / duration + prevPx * (duration - animProgress) / duration;
			int currPy = py * animProgress / duration + prevPy * (duration - animProgress) / duration;
			tileSet.drawFrameClipped(g, animTile, animProgress / 100, currPx + cellWidth / 2, currPy + cellHeight / 2, 0);

		}
		else
		{
			int px = left + catX * cellWidth;
			int py = top + catY * cellHeight;

			if ((catY & 1) == 1)
			{
				px += cellWidth / 2;
			}

			tileSet.drawFrameClipped(g, 5, 0, px + cellWidth / 2, py + cellHeight / 2, 0);

		}
	}

	public final void paint(Graphics g)
	{
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		int backgroundTile = 3;
		int tileWidth = tileSet.getFrameWidth(backgroundTile, 0), tileHeight = tileSet.getFrameHeight(backgroundTile, 0), x = 0, y = 0;
		while (y < screenHeight)
		{
			x = 0;

			while (x < screenWidth)
			{
				// Background tile, picked by the parity of x
				tileSet.drawFrameClipped(g, backgroundTile + (x & 1), 0, x, y, 0);
				x = x + tileWidth;
			}

			y = y + tileHeight;
		}
		final int cellWidth = cellWidth();
		final int cellHeight = cellHeight();
		final int left = boardLeft();
		final int top = boardTop();
		// Tile 10 is drawn centered on the screen behind the board.
		tileSet.drawFrameClipped(g, 10, 0, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 0);

		if (state == 3 || state == 4)
		{
			// sound question, instructions: only the message box is drawn
		}
		else
		{
			int row = 0;

			for (; row < 11; row++)
			{
				int column = 0;

				for (; column < 11; column++)
				{
					int px = left + column * cellWidth;
					int py = top + row * cellHeight;

					if ((row & 1) == 1)
					{
						px = px + cellWidth / 2;
					}

					// Base tile first, then a stone or, on an empty cell, item tile 12, so stones
					// hide items; the cursor frame follows blinkTimer.
					tileSet.drawFrameClipped(g, 0, 0, px, py, 0);

					if (occupied[column][row])
					{
						tileSet.drawFrameClipped(g, 2, 0, px, py, 0);

					}
					else if (items[column][row] > 0)
					{
						tileSet.drawFrameClipped(g, 12, 0, px + cellWidth / 2, py + cellHeight / 2, 0);

					}

					if (cursorX == column && cursorY == row)
					{
						tileSet.drawFrameClipped(g, 11, blinkTimer / 100, px + cellWidth / 2, py + cellHeight / 2, 0);
					}
				}
			}

			// Whichever of cat and stone is on the lower row is drawn last so it overlaps the
			// other.
			if (catY > stoneY)
			{
				drawStoneAnimation(g, left, top, cellWidth, cellHeight);
				drawCat(g, left, top, cellWidth, cellHeight);
			}
			else
			{
				drawCat(g, left, top, cellWidth, cellHeight);
				drawStoneAnimation(g, left, top, cellWidth, cellHeight);
			}

			if (popup != null)
			{
				popup.render(g, null);
			}

			if (state == 1)
			{
				GameCore.paintBackground(g, 10, -1, 8);
			}
		}

		// Outside play the message box is drawn over the board.
		if (state != 1)
		{
			hud.render(g, 0);

			GameCore.paintBackground(g, 0, -1, -1);
		}
	}

	static
	{
		neighborDx = new int[][]{{-1, 1, 0, 0, -1, -1}, {-1, 1, 0, 0, 1, 1}};
		neighborDy = new int[][]{{0, 0, -1, 1, -1, 1}, {0, 0, -1, 1, -1, 1}};
		// Six entries, one per direction.
		neighborSlots = new int[]{1, 1, 1, 1, 1, 1};
		itemCounts = new int[]{0, 3, 2, 2, 2, 2, 1, 1, 2, 2};
		itemTextIds = new int[]{0, 80, 81, 82, 84, 85, 86, 48, 87, 88};
	}

	/**
	 * Cell before the latest move; drawCat slides from here and moveCat compares against it to
	 * pick the frame.
	 */
	private int prevCatX;
	private int prevCatY;

}
