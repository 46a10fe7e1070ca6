/*
 * Runs an 8 by 8 chain-reaction puzzle: start builds a board of mines, the player places a limited
 * stock of four piece types with fire, and confirm on a piece starts a timed reveal that clears
 * whatever each piece reaches. Boards are indexed [column][row], with 0 for empty, -1 for a mine
 * and 1 to 4 for a piece type, plus a direction per cell for type 1. Setup and reveal share
 * expandCell, which marks a piece's reach in a boolean grid; setup also uses isFreeNeighbor, which
 * asks whether that reach still holds an unmarked cell. load must run before paint, which draws
 * through the sprite sheet load creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The level value is read when choosing the loss message.
 */
public final class MinesGame implements GameScreen2
{
	// level
	private int level;

	// resources and data
	private SpriteSheet spriteSheet;
	private GameController host;

	// pieces
	private byte[] pieceCounts;
	/**
	 * Cursor column and row; cursorX is the first index into the board arrays, matching paint's
	 * [col][row] lookups.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Cell contents: 0 empty, -1 mine, 1 to 4 a piece type.
	 */
	private byte[][] cellValues;
	/**
	 * Direction of a type 1 piece: 0 steps y down to row 0, 1 steps x up, 2 steps y up, 3 steps x
	 * down, as expandCell walks them.
	 */
	private byte[][] cellDirections;

	// cells
	private boolean[][] opened;
	/**
	 * Collects the reach of this reveal step's opened pieces before it is copied into opened, so
	 * each step expands only from cells opened by the previous step.
	 */
	private boolean[][] pendingOpen;
	private boolean revealing;
	/**
	 * Milliseconds since the last reveal step; paint divides it by 100 to pick the opening
	 * animation frame.
	 */
	private int revealTimer;

	// game state
	private boolean showingIntro;
	private boolean lost;
	private boolean won;

	// "support" keys
	private boolean prevLeft;
	/**
	 * Last frame's key states, so arrows, menu and the extra key act only on the press edge; fire
	 * and confirm rely on the caller's held flags instead.
	 */
	private boolean prevRight;
	private boolean prevUp;
	private boolean prevDown;
	private boolean prevMenu;
	private boolean prevCycle;

	// UI
	private MessageBox statusBar;
	/**
	 * Set after the intro when hints are on; while set, update waits for OK or fire.
	 */
	private boolean paused;

	/**
	 * Most mines one layout attempt can place; start retries until at least 12 fit.
	 */
	private static final int MAX_MINES = 16;
	private static final int PIECE_TYPE_COUNT = 4;
	/**
	 * Stock of each piece type, so 8 pieces in all.
	 */
	private static final int PIECES_PER_TYPE = 2;

	public MinesGame(GameController host, int level)
	{
		this.host = host;
		this.level = level;

		// Indexed by piece type 1 to 4; slot 0 is given no stock by start.
		pieceCounts = new byte[PIECE_TYPE_COUNT + 1];
		cellValues = new byte[8][8];
		cellDirections = new byte[8][8];
		opened = new boolean[8][8];
		pendingOpen = new boolean[8][8];
		statusBar = new MessageBox(this.host);
	}

	public final void load(MIDlet midlet)
	{
		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();
		this.spriteSheet = new SpriteSheet(midlet, "mines_game.sai", "mines_game.sgs", screenWidth, screenHeight, 0, null, GameScreen.isDoubleSize());
	}

	/**
	 * Shows the intro and builds a new board, retrying until a layout holds at least 12 mines;
	 * only the mines survive, and every piece count ends at PIECES_PER_TYPE.
	 */
	public final void start()
	{
		int cellType;
		boolean placed;
		int i;
		byte direction;
		int setupDone;
		int x;
		int y;
		int mineCount;
		Vector expansionCells;
		Cell expansionCell;

		showingIntro = true;
		statusBar.showMessage(107, true, 0);
		lost = false;
		cursorX = 0;
		cursorY = 0;
		revealing = false;

		setupDone = 0;
		while (setupDone == 0)
		{
			// Clears all three grids; during setup opened marks cells that some placed piece
			// reaches.
			for (x = 0; x < cellValues.length; x++)
			{
				for (y = 0; y < cellValues[x].length; y++)
				{
					cellValues[x][y] = 0;
					cellDirections[x][y] = 0;
					opened[x][y] = false;
				}
			}

			for (int k = 1; k <= PIECE_TYPE_COUNT; k++)
			{
				pieceCounts[k] = PIECES_PER_TYPE;
			}
			expansionCells = new Vector();
			// The first piece's type and cell are random; its count is taken now and given back
			// after the loop.
			cellType = GameUtil.randomInt(1, PIECE_TYPE_COUNT);

			direction = 0;

			// directional pieces get a random direction
			if (cellType == 1)
			{
				direction = (byte) GameUtil.randomInt(0, 3);
			}

			//get random cell
			x = GameUtil.randomInt(0, 7);
			y = GameUtil.randomInt(0, 7);
			cellValues[x][y] = (byte) cellType;
			cellDirections[x][y] = direction;
			// Marks the first piece's reach and queues the reached cells as candidates for later
			// pieces.
			expandCell(opened, x, y, expansionCells);
			pieceCounts[cellType] -= 1;

			/*
			* Chain the remaining pieces onto cells reached by the pieces placed so far
			*/
			for (int k = 1; k <= PIECE_TYPE_COUNT; k++)
			{
				i = 0;

				// Each pick removes its candidate even when nothing is placed there, so the loop
				// ends once candidates run out; i counts only placed pieces, and pieceCounts is
				// not decremented here.
				while (i < pieceCounts[k] && ((expansionCell = pickRandomCell(expansionCells)) != null))
				{
					placed = false;
					// A piece goes on the candidate only if its reach from there still has an
					// unmarked cell, so each placed piece extends the reached area.
					if (isFreeNeighbor(opened, expansionCell.row, expansionCell.col, k, direction = (byte) GameUtil.randomInt(0, 3)))
					{
						placed = true;
					}
					else
					{
						// a directional piece tries every direction
						if (k == 1)
						{
							// Fallback order is 3, 1, 0, 2; direction keeps the last value tried,
							// which is the one stored when placement succeeds.
							if (isFreeNeighbor(opened, expansionCell.row, expansionCell.col, k, direction = 3))
							{
								placed = true;
							}
							else if (isFreeNeighbor(opened, expansionCell.row, expansionCell.col, k, direction = 1))
							{
								placed = true;
							}
							else if (isFreeNeighbor(opened, expansionCell.row, expansionCell.col, k, direction = 0))
							{
								placed = true;
							}
							else if (isFreeNeighbor(opened, expansionCell.row, expansionCell.col, k, direction = 2))
							{
								placed = true;
							}
						}
					}

					// place the piece
					if (placed)
					{
						opened[x][y] = false;
						cellValues[expansionCell.row][expansionCell.col] = (byte) k;
						// Only type 1 keeps a direction; other types store 0.
						cellDirections[expansionCell.row][expansionCell.col] = (k == 1 ? direction : 0);
						expandCell(opened, expansionCell.row, expansionCell.col, expansionCells);
						i++;
					}
				}
			}

			/*
			* Place up to MAX_MINES mines on reachable cells
			*/
			mineCount = 0;
			// Mines go only on empty candidates, so every mine lies on a cell some generated piece
			// reaches; once a cell is -1, pickRandomCell skips its duplicate entries.
			for (i = 0; i < MAX_MINES; i++)
			{
				if ((expansionCell = pickRandomCell(expansionCells)) != null)
				{
					cellValues[expansionCell.row][expansionCell.col] = -1;
					mineCount++;
				}
				else
				{
					break;
				}
			}

			// Example: if only 10 empty candidates remain, mineCount is 10, setupDone stays 0 and
			// the whole layout is rebuilt.
			if (mineCount >= 12)
			{
				setupDone = 1;
			}

			// keep the mines, remove the pieces
			for (x = 0; x < 8; x++)
			{
				for (y = 0; y < 8; y++)
				{
					// Positive values are pieces; clearing them hides the layout while the -1
					// mines stay.
					if (cellValues[x][y] > 0)
					{
						cellValues[x][y] = 0;
					}

					cellDirections[x][y] = 0;
					opened[x][y] = false;
				}
			}

			// Returns the first piece's count, so each type is back at PIECES_PER_TYPE.
			pieceCounts[cellType] += 1;
		}
	}

	/**
	 * Draws random candidates, removing each, until one sits on an empty cell; returns null if the
	 * vector empties first.
	 */
	private Cell pickRandomCell(Vector expansionCells)
	{
		int index;
		Cell expansionCell;

		expansionCell = null;
		while (expansionCells.size() != 0)
		{
			index = GameUtil.randomInt(0, expansionCells.size() - 1);
			expansionCell = ((Cell) expansionCells.elementAt(index));
			expansionCells.removeElementAt(index);

			if (cellValues[expansionCell.row][expansionCell.col] == 0)
			{
				break;
			}
			expansionCell = null;
		}

		return expansionCell;
	}

	/**
	 * Returns the first type at or above firstType that still has pieces, or 0 if none does.
	 */
	private int findPieceType(int firstType)
	{
		int k;
		int type;

		type = 0;
		// update calls this with 0 from an empty cell and with the current type plus one while
		// cycling.
		for (k = firstType; k <= PIECE_TYPE_COUNT; k++)
		{
			if (pieceCounts[k] > 0)
			{
				type = k;
				break;
			}
		}
		return type;
	}

	private static boolean inBounds(int x, int y)
	{
		// Both indexes run 0 to 7 on the fixed 8 by 8 board.
		return (x >= 0) && (y >= 0) && (x < 8) && (y < 8);
	}

	/**
	 * The bounds check lets callers pass neighbour offsets at the board edge without guarding
	 * them; an in-board cell is always set to true.
	 */
	private static void markCell(boolean[][] cells, int x, int y, boolean state)
	{
		if ((x >= 0) && (y >= 0) && (x < 8) && (y < 8))
		{
			cells[x][y] = true;
		}
	}

	/*
	 Tells whether a piece of the given type at (x, y) would reach at least one cell
	 that is not yet marked in state.
	 */
	private boolean isFreeNeighbor(boolean[][] state, int x, int y, int pieceType, int direction)
	{
		// Returns at the first unmarked cell found; type 2 checks both the orthogonal and diagonal
		// groups, type 4 only orthogonals and type 3 only diagonals.
		int maxIterations;
		int i;

		// orthogonal neighbours
		if (pieceType == 4 || pieceType == 2)
		{
			//Same column on previous row
			if (inBounds(x - 1, y))
			{
				if (!state[x - 1][y])
				{
					return true;
				}
			}

			//Same column on next row
			if (inBounds(x + 1, y))
			{
				if (!state[x + 1][y])
				{
					return true;
				}
			}
			//Same row on previous column
			if (inBounds(x, y - 1))
			{
				if (!state[x][y - 1])
				{
					return true;
				}
			}
			//Same row on next column
			if (inBounds(x, y + 1))
			{
				if (!state[x][y + 1])
				{
					return true;
				}
			}
		}
		// diagonal neighbours
		if (pieceType == 3 || pieceType == 2)
		{
			//Top left
			if (inBounds(x - 1, y - 1))
			{
				if (!state[x - 1][y - 1])
				{
					return true;
				}
			}
			//Top right
			if (inBounds(x - 1, y + 1))
			{
				if (!state[x - 1][y + 1])
				{
					return true;
				}
			}
			// Bottom left
			if (inBounds(x + 1, y - 1))
			{
				if (!state[x + 1][y - 1])
				{
					return true;
				}
			}
			//Bottom right
			if (inBounds(x + 1, y + 1))
			{
				if (!state[x + 1][y + 1])
				{
					return true;
				}
			}
		}

		//Directional piece
		if (pieceType == 1)
		{
			// Steps 1 to 7 cover the whole line to the board edge from any cell; off-board steps
			// are skipped without ending the scan.
			maxIterations = Math.max(8, 8);
			for (i = 1; i < maxIterations; i++)
			{
				//check for each direction
				if (direction == 3)
				{
					if (inBounds(x - i, y))
					{
						if (!state[x - i][y])
						{
							return true;
						}
					}
				}
				else if (direction == 1)
				{
					if (inBounds(x + i, y))
					{
						if (!state[x + i][y])
						{
							return true;
						}
					}
				}
				else if (direction == 0)
				{
					if (inBounds(x, y - i))
					{
						if (!state[x][y - i])
						{
							return true;
						}
					}
				}
				else if (direction == 2)
				{
					if (inBounds(x, y + i))
					{
						if (!state[x][y + i])
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Marks in status every cell the piece at (x, y) reaches and, when activeCells is not null,
	 * appends those cells too; empty and mine cells mark nothing, and a cell may be appended more
	 * than once across calls.
	 */
	private void expandCell(boolean[][] status, int x, int y, Vector activeCells)
	{
		int i;
		byte pieceType;
		byte pieceDirection;
		int maxIterations;

		// piece on this cell
		pieceType = cellValues[x][y];
		pieceDirection = cellDirections[x][y];

		if (pieceType == 4 || pieceType == 2)
		{
			markCell(status, x - 1, y, true);
			markCell(status, x + 1, y, true);
			markCell(status, x, y - 1, true);
			markCell(status, x, y + 1, true);

			// Setup passes a vector to collect candidates; the reveal passes null and needs only
			// the marks.
			if (activeCells != null)
			{
				if (inBounds(x - 1, y))
				{
					activeCells.addElement(new Cell(x - 1, y));
				}
				if (inBounds(x + 1, y))
				{
					activeCells.addElement(new Cell(x + 1, y));
				}
				if (inBounds(x, y - 1))
				{
					activeCells.addElement(new Cell(x, y - 1));
				}
				if (inBounds(x, y + 1))
				{
					activeCells.addElement(new Cell(x, y + 1));
				}
			}
		}

		if (pieceType == 3 || pieceType == 2)
		{
			markCell(status, x - 1, y - 1, true);
			markCell(status, x + 1, y - 1, true);
			markCell(status, x - 1, y + 1, true);
			markCell(status, x + 1, y + 1, true);

			if (activeCells != null)
			{
				if (inBounds(x - 1, y - 1))
				{
					activeCells.addElement(new Cell(x - 1, y - 1));
				}
				if (inBounds(x + 1, y - 1))
				{
					activeCells.addElement(new Cell(x + 1, y - 1));
				}
				if (inBounds(x - 1, y + 1))
				{
					activeCells.addElement(new Cell(x - 1, y + 1));
				}
				if (inBounds(x + 1, y + 1))
				{
					activeCells.addElement(new Cell(x + 1, y + 1));
				}
			}
		}

		if (pieceType == 1)
		{
			maxIterations = Math.max(8, 8);
			// A ray reaches every cell up to the board edge in its direction and does not stop at
			// mines or other pieces.
			for (i = 1; i < maxIterations; i++)
			{
				if (pieceDirection == 3)
				{
					markCell(status, x - i, y, true);
				}
				else if (pieceDirection == 1)
				{
					markCell(status, x + i, y, true);
				}
				else if (pieceDirection == 0)
				{
					markCell(status, x, y - i, true);
				}
				else if (pieceDirection == 2)
				{
					markCell(status, x, y + i, true);
				}

				if (activeCells != null)
				{
					if (pieceDirection == 3)
					{
						if (inBounds(x - i, y))
						{
							activeCells.addElement(new Cell(x - i, y));
						}
					}
					else if (pieceDirection == 1)
					{
						if (inBounds(x + i, y))
						{
							activeCells.addElement(new Cell(x + i, y));
						}
					}
					else if (pieceDirection == 0)
					{
						if (inBounds(x, y - i))
						{
							activeCells.addElement(new Cell(x, y - i));
						}
					}
					else if (pieceDirection == 2)
					{
						if (inBounds(x, y + i))
						{
							activeCells.addElement(new Cell(x, y + i));
						}
					}
				}
			}
		}
	}

	/**
	 * Awards 500 credits and moves the host on; update calls this once a win is confirmed.
	 */
	public final void skip()
	{
		host.addCredits(500, true);
		host.advance();
	}

	/**
	 * Per frame: modal screens take the input first, then the reveal advances, then cursor, piece
	 * and direction edits run, and the menu key is checked last.
	 */
	public final void update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean fireHeld, boolean extra, boolean confirm, boolean confirmHeld, boolean cancel, int delta)
	{
		int i;
		int k;
		int count;

		// The status bar gets the up and down keys every frame, even under a modal screen.
		statusBar.tickWithScroll(delta, up, down);
		// Intro, pause, loss and win screens take the whole input and wait for OK or fire.
		if (showingIntro)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				showingIntro = false;
				// With hints on, message 108 is shown as a pause before play.
				if (GameCore.isHintsOn())
				{
					paused = true;
					statusBar.showMessage(108, false, 0);
				}
				else
				{
					statusBar.showMessage(-1, false, 0);
				}
			}
			return;
		}
		else if (paused)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				paused = false;
				statusBar.showMessage(-1, false, 0);
			}
			return;
		}
		else if (lost)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				// A loss restarts with a newly generated board.
				start();
				lost = false;
			}
			return;
		}
		else if (won)
		{
			if ((confirm && !confirmHeld) || (fire && !fireHeld))
			{
				statusBar.showMessage(-1, false, 0);
				skip();
			}
			return;
		}

		// The reveal block does not return, so the cursor still moves during it; only piece
		// placement and new reveals are blocked.
		if (revealing)
		{
			// reveal one step
			revealTimer += delta;
			// One step per 1500 ms: every opened cell is cleared, and opened pieces mark their
			// reach in pendingOpen.
			if (revealTimer >= 1500)
			{
				// expand opened cells
				boolean keepRevealing = false;
				for (i = 0; i < 8; i++)
				{
					for (k = 0; k < 8; k++)
					{
						if (opened[i][k])
						{
							// Only pieces spread; an opened mine is just cleared. The value is
							// zeroed after expandCell, which reads the cell's type.
							if (cellValues[i][k] > 0)
							{
								expandCell(pendingOpen, i, k, null);
								keepRevealing = true;
							}
							cellValues[i][k] = 0;
						}
					}
				}
				// Installs the next frontier and resets pendingOpen for the following step.
				for (i = 0; i < 8; i++)
				{
					for (k = 0; k < 8; k++)
					{
						opened[i][k] = pendingOpen[i][k];
						pendingOpen[i][k] = false;
					}
				}

				// Another step runs only if some opened cell held a piece, since only those open
				// new cells.
				if (keepRevealing)
				{
					revealTimer = 0;
					GameScreen.playSound(5, false);
				}
				else
				{
					// done
					revealing = false;

					for (i = 0; i < 8; i++)
					{
						for (k = 0; k < 8; k++)
						{
							// Any mine the chain did not clear loses the level; the message lookup
							// uses level - 1, so level must be at least 1.
							if (cellValues[i][k] == -1)
							{
								// a mine is left
								lost = true;
								statusBar.showMessage(LevelData.data[15][level - 1][4], true, 0);
								return;
							}
						}
					}

					// won
					if (!lost)
					{
						won = true;
						GameScreen.vibrate();
						statusBar.showMessage(110, true, 0);
					}
				}
			}
		}

		// Moves act on the press edge only, keeping the cursor within 0 to 7.
		if (left && !prevLeft && cursorX > 0)
		{
			cursorX--;
		}
		if (right && !prevRight && cursorX + 1 < 8)
		{
			cursorX++;
		}
		if (up && !prevUp && cursorY > 0)
		{
			cursorY--;
		}
		if (down && !prevDown && cursorY + 1 < 8)
		{
			cursorY++;
		}
		// Fire cycles the piece in the cell: empty, then each available type in increasing
		// order, then back to empty. Mine cells are never changed.
		if (fire && !fireHeld && !revealing && cellValues[cursorX][cursorY] >= 0)
		{
			// piece controls
			count = 0;
			// Total stock left decides whether fire can hand out a piece or only take one back.
			for (i = 1; i <= PIECE_TYPE_COUNT; i++)
			{
				count += pieceCounts[i];
			}

			if (count > 0)
			{
				// empty cell: place the first piece type still available
				if (cellValues[cursorX][cursorY] == 0)
				{
					cellValues[cursorX][cursorY] = (byte) findPieceType(0);
					pieceCounts[cellValues[cursorX][cursorY]] -= 1;
				}
				else if (cellValues[cursorX][cursorY] < PIECE_TYPE_COUNT)
				{
					// Example: counts 1:2, 2:0, 3:1, 4:2 on a type 1 cell: type 1 goes back to 3,
					// findPieceType(2) finds 3, and its count drops to 0.
					pieceCounts[cellValues[cursorX][cursorY]] += 1;
					cellValues[cursorX][cursorY] = (byte) findPieceType(cellValues[cursorX][cursorY] + 1);
					pieceCounts[cellValues[cursorX][cursorY]] -= 1;
				}
				else // last piece type: take it back
				{
					// Type 4 has no higher type, so the cell empties and its piece returns to
					// stock.
					pieceCounts[cellValues[cursorX][cursorY]] += 1;
					cellValues[cursorX][cursorY] = 0;
					cellDirections[cursorX][cursorY] = 0;
				}
			}
			else if (cellValues[cursorX][cursorY] > 0)
			{
				//return cell's original piece to its counter
				pieceCounts[cellValues[cursorX][cursorY]] += 1;
				cellValues[cursorX][cursorY] = 0;
				cellDirections[cursorX][cursorY] = 0;
			}
		}
		// Only a cell with a piece can start the chain; it is opened now and spreads at the first
		// 1500 ms step.
		if (confirm && !confirmHeld && !revealing && cellValues[cursorX][cursorY] > 0)
		{
			revealing = true;
			opened[cursorX][cursorY] = true;
			revealTimer = 0;
			GameScreen.playSound(5, false);
		}

		// directional pieces cycle their direction
		if (extra && !prevCycle && !GameScreen.isCompact() && cellValues[cursorX][cursorY] == 1)
		{
			// Not offered on compact screens; cycles 0 to 3 and wraps, and is not blocked during a
			// reveal.
			cellDirections[cursorX][cursorY]++;
			if (cellDirections[cursorX][cursorY] >= 4)
			{
				cellDirections[cursorX][cursorY] = 0;
			}
		}

		// menu
		if (cancel && !prevMenu)
		{
			// Cancel opens the overlay and pauses; returning here skips the key-state update
			// below.
			GameScreen.resetKeys();
			host.showOverlay();
			GameCore.pause();
			return;
		}

		// update support key states
		prevLeft = left;
		prevRight = right;
		prevUp = up;
		prevDown = down;
		prevMenu = cancel;
		prevCycle = extra;
	}


	/**
	 * Draws back to front: tiled background, piece HUD and counters, board frame, cells with
	 * pieces, mines and reveal frames, cursor, then the status layer.
	 */
	public final void paint(Graphics g)
	{
		int x;
		int y;
		int row;
		int col;
		int cellWidth;
		int topBarHeight;
		int tileWidth;
		int boardY;
		int cellX;
		int cellY;
		int piecesCounterX;
		int piecesCounterY;
		int boardWidth;
		int cellHeight;
		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();
		// Tiles frame 15 over the whole screen: x steps across by the frame width, y steps down
		// by its height.
		for (y = 0, tileWidth = spriteSheet.getFrameWidth(15, 0), cellWidth = spriteSheet.getFrameHeight(15, 0); y < screenHeight; y += cellWidth)
		{
			for (x = 0; x < screenWidth; x += tileWidth)
			{
				spriteSheet.drawFrameClipped(g, 15, 0, x, y, 0);
			}
		}

		// Frame 4 is one cell; the board is eight of them wide.
		cellWidth = spriteSheet.getFrameWidth(4, 0);
		cellHeight = spriteSheet.getFrameHeight(4, 0);
		boardWidth = cellWidth * 8;

		// draw HUD
		piecesCounterX = (GameScreen.getScreenWidth() - spriteSheet.getFrameWidth(14, 0)) / 2;
		// The counter HUD sits centred against the bottom edge.
		piecesCounterY = GameScreen.getScreenHeight() - spriteSheet.getFrameHeight(14, 0);
		spriteSheet.drawFrameClipped(g, 14, 0, piecesCounterX, piecesCounterY, 0);

		// draw piece counters
		for (row = 0; row < PIECE_TYPE_COUNT; row++)
		{
			// Each type's counter is placed at the offset of frames 17 to 20, relative to the HUD.
			cellX = piecesCounterX + spriteSheet.getFrameOffsetX(row + 17, 0);
			cellY = piecesCounterY + spriteSheet.getFrameOffsetY(row + 17, 0);
			String counter = Integer.toString(pieceCounts[row + 1]);
			GameController.getStrings().drawText(g, counter.toCharArray(), cellX, cellY, 17);
		}

		// color background board
		x = (GameScreen.getScreenWidth() - boardWidth) / 2;
		topBarHeight = spriteSheet.getFrameHeight(1, 0);
		// Centres the board frame between the top bar and the HUD, clamped below the bar; example:
		// bar 20, HUD at 300, board 200 high gives (20 + 100) / 2 = 60.
		boardY = (topBarHeight + (piecesCounterY - spriteSheet.getFrameHeight(0, 0))) / 2;
		if (boardY < topBarHeight)
		{
			boardY = topBarHeight;
		}
		// With no board frame, centres eight cell heights around mid-screen.
		if (spriteSheet.frames[0].length == 0)
		{
			boardY = GameScreen.getScreenHeight() / 2 - cellHeight * 4;
		}

		spriteSheet.drawFrameClipped(g, 0, 0, x, boardY, 0);

		// draw cells in board
		for (row = 0; row < 8; row++)
		{
			for (col = 0; col < 8; col++)
			{
				// Cell centre, for example x 10, cellWidth 20, col 2: 10 + 40 + 10 = 60.
				cellX = x + col * cellWidth + cellWidth / 2;
				cellY = boardY + row * cellHeight + cellHeight / 2;
				int frame;

				// empty cell
				spriteSheet.drawFrameClipped(g, 4, 0, cellX, cellY, 0);
				// Opened cells show frame revealTimer / 100 of animation 13, and nothing once the
				// animation runs out.
				if (opened[col][row])
				{
					if ((frame = (revealTimer / 100)) < spriteSheet.frames[13].length)
					{
						spriteSheet.drawFrameClipped(g, 13, frame, cellX, cellY, 0);
					}
				}
				else if (cellValues[col][row] == -1)
				{
					// Mines are drawn with frame 12 whenever they are not being opened.
					spriteSheet.drawFrameClipped(g, 12, 0, cellX, cellY, 0);
				}
				else if (cellValues[col][row] > 0)
				{
					if (cellValues[col][row] == 1)
					{
						// Directional pieces use frames 5 to 8 by direction; types 2 to 4 use
						// frames 9 to 11.
						spriteSheet.drawFrameClipped(g, cellDirections[col][row] + 5, 0, cellX, cellY, 0);
					}
					else
					{
						spriteSheet.drawFrameClipped(g, cellValues[col][row] + 9 - 2, 0, cellX, cellY, 0);
					}
				}

				if (cursorX == col && cursorY == row)
				{
					// Frame 16 marks the cursor over its cell.
					spriteSheet.drawFrameClipped(g, 16, 0, cellX, cellY, 0);
				}
			}
		}

		// statusBar
		if (!paused && !lost && !won && !showingIntro)
		{
			// During play no status message is rendered; modal states render the status bar first.
			GameCore.paintBackground(g, 9, -1, 8);
		}
		else
		{
			statusBar.render(g, 0);
			GameCore.paintBackground(g, 0, -1, -1);
		}
	}
}
