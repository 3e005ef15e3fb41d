/*
 * Keeps the enemy board as four columns of cells for each direction, and applies spawning, shots
 * and bonuses to them. In each column list, index 0 is the newest arrival and the last index is
 * the oldest. Every change is reported by packing the direction, column, list and cell into an
 * event queued on the game manager's event manager. Hit cells are only marked SHOT. They are
 * removed later, when this class handles its own cleanup event in onEvent, so any code that marks
 * cells must also fire that cleanup for the column.
 */
package com.britevo.game.robots.data;

import android.util.SparseArray;

import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.AppGlobals;

import java.util.ArrayList;
import java.util.List;

public class GameBoard implements IEventListener {
	// events
	public final static int EVENT_CHARACTER_ADDED = 1001;
	public final static int EVENT_CHARACTER_LIMIT_REACHED = 1002;
	public final static int EVENT_SHOT_MISSED = 1003;
	public final static int EVENT_SHOT_HIT_ENEMY = 1004;
	public final static int EVENT_SHOT_HIT_BONUS = 1005;
	public final static int EVENT_SHOT_HIT_CHANGE_COLOR = 1006; // not our color
	public final static int EVENT_DESTROYED_ENEMY = 1007;
	public final static int EVENT_DESTROYED_BONUS = 1008;
	public final static int EVENT_CULLED_CHARACTER = 1009;

	public final static int EVENT_BONUS_DESTROY_LINE = 1010;
	public final static int EVENT_BONUS_DESTROY_3X3 = 1011;
	public final static int EVENT_BONUS_BLANK_COLOR = 1012;
	public final static int EVENT_BONUS_DESTROY_CROSS = 1013;
	public final static int EVENT_BONUS_CALL_SHIP = 1014;
	public final static int EVENT_BONUS_SWAP_ENEMIES = 1015;
	/**
	 * Only this class listens for this event; it drives the deferred removal of SHOT cells.
	 */
	private final static int INTERNAL_EVENT_CHARACTER_CLEANUP = 1099;

	// board data
	public final static int CHARACTER_ROW_LIMIT_HORIZONTAL = 6;
	public final static int CHARACTER_ROW_LIMIT_VERTICAL = 4;
	public final static int PLAYER_GRID_SIZE = 4;
	private final static int CHARACTER_COLS_PER_DIRECTION = 4;

	// board data
	public double ODDS_MATCH_LAST_MONSTER_COLOR = 0.5;
	public double ODDS_ADD_BONUS = 0.03;
	/**
	 * Extra roll used only until the first bonus appears. The combined chance is then 0.03 + 0.97
	 * * 0.10 = 0.127 per spawn.
	 */
	public double ODDS_ADD_FIRST_BONUS = 0.10;

	/**
	 * The ship bonus destroys 8 plus a random 0..4 more enemies, so 8 to 12 in total.
	 */
	public int BONUS_SHIP_MIN_ENEMIES = 8;
	public int BONUS_SHIP_VAR_ENEMIES = 5;

	/**
	 * Keyed by Direction ordinal; each value holds CHARACTER_COLS_PER_DIRECTION column lists,
	 * created once in the constructor and never replaced.
	 */
	private SparseArray<List<List<GameCell>>> m_data = new SparseArray<List<List<GameCell>>>(); // these are the cell columns in each direction
	private boolean m_receivedFirstBonus = false;
	/**
	 * Slot of the most recent spawn, so the random addEnemy can refuse to spawn twice in a row in
	 * the same column.
	 */
	private Direction m_lastDirection = null;
	private int m_lastColNumber = -1;

	private GameManager m_gameManager;

	// ==========================================================================
	// ==========================================================================
	public GameBoard(GameManager _gameManager) {
		m_gameManager = _gameManager;
		// Registration is required because SHOT cells are only removed when onEvent receives the
		// cleanup event.
		m_gameManager.eventManager.addEventListener(INTERNAL_EVENT_CHARACTER_CLEANUP, this);

		for (Direction direction : Direction.values) {
			List<List<GameCell>> columnList = new ArrayList<List<GameCell>>();
			m_data.put(direction.ordinal(), columnList);

			for (int i = 0 ; i < CHARACTER_COLS_PER_DIRECTION; i++) {
				List<GameCell> column = new ArrayList<GameCell>();
				columnList.add(column);
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	public void initializeLevelEnemies() {
		int enemiesTotal = 0;
		for (Direction direction : Direction.values) {
			List<List<GameCell>> colList = m_data.get(direction.ordinal());
			for (int col = 0; col < CHARACTER_COLS_PER_DIRECTION; col++) {
				List<GameCell> rowList = colList.get(col);
				int rowCount = rowList.size();
				for (int row = 0; row < rowCount; row++) {
					GameCell gameCell = rowList.get(row);
					switch (gameCell.gameCellState) {
						case ACTIVE_CHARACTER:
						case ACTIVE_BONUS:
							// leave these alone
							break;
						default:
							// remove any cells in the wrong state
							rowList.remove(row);
							row--;
							rowCount--;
							break;
					}
				}
				enemiesTotal += rowCount;
			}
		}
		if (enemiesTotal < AppGlobals.playerData.levelInitialEnemies) {
			// add enemies
			for (int i = enemiesTotal; i < AppGlobals.playerData.levelInitialEnemies; i++) {
				// Spawns respect row limits and never create bonuses, so only plain enemies fill
				// the level.
				addEnemy(true, false);
			}
		} else {
			// remove enemies
			List<List<GameCell>> cleanedUpList = new ArrayList<List<GameCell>> ();
			int removeEnemyCount = enemiesTotal - AppGlobals.playerData.levelInitialEnemies - AppGlobals.playerData.levelInitialEnemiesBuffer;
			while (removeEnemyCount > 0) {
				Direction direction = Direction.values[(int) (Math.random() * Direction.values.length)];
				List<List<GameCell>> quadrantList = m_data.get(direction.ordinal());
				// Starts at a random column of a random side, then walks up to all four columns of
				// that side, wrapping, until one cell is culled.
				int col = (int) (Math.random() * CHARACTER_COLS_PER_DIRECTION);

				boolean removedEnemy = false;
				for (int i = CHARACTER_COLS_PER_DIRECTION; i > 0 && !removedEnemy; i--) {
					List<GameCell> colList = quadrantList.get(col);
					int rowCount = colList.size();
					if (rowCount > 0) {
						int row = (int) (Math.random() * rowCount);
						GameCell gameCell = colList.get(row);
						int event = -1;
						// A randomly picked cell already marked SHOT earlier in this loop is not
						// active, so nothing is counted and the next column is tried.
						switch (gameCell.gameCellState) {
							case ACTIVE_CHARACTER:
							case ACTIVE_BONUS:
								// remove cell and increment counter
								event = EVENT_CULLED_CHARACTER;
								break;
							default:
								// leave these alone
								break;
						}
						if (event != -1) {
							removeEnemyCount--;
							removedEnemy = true;
							gameCell.gameCellState = GameCellState.SHOT;
							fireEvent(event, direction, colList, gameCell, col);

							// fire cleanup if this is the first message for this column
							if (!cleanedUpList.contains(colList)) {
								cleanedUpList.add(colList);
								fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, colList, null, col);
							}
						}
					}
					col = (col + 1 ) % CHARACTER_COLS_PER_DIRECTION;
				}
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	public void addEnemy(boolean limitRowLength, boolean allowBonuses) {
		Direction direction;
		int col;
		List<GameCell> characterList;

		boolean complete;
		do {
			complete = true;
			direction = Direction.values[(int) (Math.random() * Direction.values.length)];
			col = (int) (Math.random() * CHARACTER_COLS_PER_DIRECTION);
			characterList = m_data.get(direction.ordinal()).get(col);

			// make sure we don't have 2 in a row from the same direction and column
			if (direction == m_lastDirection && col == m_lastColNumber) {
				complete = false;
			} else if (limitRowLength) {
				int maxLength;
				switch (direction) {
					case LEFT:
					case RIGHT:
						maxLength = CHARACTER_ROW_LIMIT_HORIZONTAL;
						break;
					default:
						maxLength = CHARACTER_ROW_LIMIT_VERTICAL;
						break;
				}
				if (characterList.size() >= maxLength -1) {
					complete = false;
				}
			}
		} while (!complete);
		m_lastDirection = direction;
		m_lastColNumber = col;

		CharacterColor enemyColor;
		GameCellState enemyState;
		// A bonus cell carries no color; its null color is what marks it as a bonus in the
		// explicit addEnemy overload.
		if (allowBonuses && (Math.random() < ODDS_ADD_BONUS || (!m_receivedFirstBonus && Math.random() < ODDS_ADD_FIRST_BONUS))) {
			enemyColor = null;
			enemyState = GameCellState.ACTIVE_BONUS;
			m_receivedFirstBonus = true;
		} else {
			// Index 0 is the newest cell, so the new enemy's color is biased toward its immediate
			// neighbour.
			CharacterColor previousColor = characterList.size() > 0 ? characterList.get(0).characterColor : null;
			enemyColor = getNextEnemyColor(previousColor);
			enemyState = GameCellState.ACTIVE_CHARACTER;
		}
		GameCell cell = new GameCell();
		cell.characterColor = enemyColor;
		cell.gameCellState = enemyState;
		characterList.add(0, cell); // always add to the front of the list
		fireEvent(EVENT_CHARACTER_ADDED, direction, characterList, cell, col);

		// Adding can push the column past its cap, so the oldest cell is checked right after the
		// insert.
		checkCharacterLimits(direction, characterList, col);
	}

	// ==========================================================================
	// ==========================================================================
	public void addEnemy(Direction direction, int colNumber, CharacterColor color) {
		List<GameCell> characterList = m_data.get(direction.ordinal()).get(colNumber);

		m_lastDirection = direction;
		m_lastColNumber = colNumber;

		GameCell cell = new GameCell();
		cell.characterColor = color;
		cell.gameCellState = (color == null) ? GameCellState.ACTIVE_BONUS : GameCellState.ACTIVE_CHARACTER;
		characterList.add(0, cell); // always add to the front of the list
		fireEvent(EVENT_CHARACTER_ADDED, direction, characterList, cell, colNumber);

		checkCharacterLimits(direction, characterList, colNumber);
	}

	// ==========================================================================
	// ==========================================================================
	public void clearAllEnemies() {
		for (Direction direction : Direction.values) {
			List<List<GameCell>> directionDataList = m_data.get(direction.ordinal());
			for (int col=0; col < directionDataList.size(); col++) {
				List<GameCell> cellList = directionDataList.get(col);
				for (int cellIndex=0; cellIndex < cellList.size(); cellIndex++) {
					GameCell cell = cellList.get(cellIndex);
					int event = -1;
					switch (cell.gameCellState) {
						case ACTIVE_CHARACTER:
						case ACTIVE_BONUS:
							event = EVENT_CULLED_CHARACTER;
							break;
						default:
							break;
					}
					if (event != -1) {
						fireEvent(event, direction, cellList, cell, col);
					}
					cell.gameCellState = GameCellState.SHOT;
				}
				fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, cellList, null, col);
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	public void shoot(Direction direction, int col) {
		List<GameCell> cellList = m_data.get(direction.ordinal()).get(col);
		CharacterColor hitColor = null;
		if (cellList.size() > 0) {
			for (int i = cellList.size() - 1; i >= 0; i--) {
				GameCell cell = cellList.get(i);
				if (cell.gameCellState == GameCellState.ACTIVE_CHARACTER) {
					if (hitColor == null) {
						// first shot
						hitColor = cell.characterColor;
					}
					if (hitColor != cell.characterColor) {
						// no more hits in this column
						break;
					}
					// The player only destroys enemies of their own color. A mismatch reports the
					// first enemy reached, and the loop ends there.
					if (AppGlobals.playerData.color == hitColor) {
						// kill this monster
						cell.gameCellState = GameCellState.SHOT;
						fireEvent(EVENT_SHOT_HIT_ENEMY, direction, cellList, cell, col);
					} else {
						// change color
						fireEvent(EVENT_SHOT_HIT_CHANGE_COLOR, direction, cellList, cell, col);
						break;
					}
				} else if (cell.gameCellState == GameCellState.ACTIVE_BONUS) {
					// A bonus is shot only if it is reached before any enemy. A bonus behind a run
					// of hits ends the run without being touched.
					if (hitColor == null) {
						// bonus hit before any character
						cell.gameCellState = GameCellState.SHOT;
						fireEvent(EVENT_SHOT_HIT_BONUS, direction, cellList, cell, col);
					}
					break;
				}
				// already shot, check next
			}
			// Cleanup is queued for any non-empty column, even when nothing was shot.
			fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, cellList, null, col);
		} else {
			// empty column
			fireEvent(EVENT_SHOT_MISSED, direction, cellList, null, col);
		}
	}

	// ==========================================================================
	// ==========================================================================
	private void checkCharacterLimits(Direction direction, List<GameCell> characterList, int colNum) {
		// check to see we've exceeded our row limit
		int limit;
		switch (direction) {
			case LEFT:
			case RIGHT:
				limit = CHARACTER_ROW_LIMIT_HORIZONTAL;
				break;
			default:
				limit = CHARACTER_ROW_LIMIT_VERTICAL;
				break;
		}
		if (characterList.size() > limit) {
			GameCell cell = characterList.get(characterList.size() - 1);
			if (cell.gameCellState == GameCellState.ACTIVE_CHARACTER) {
				// an active character went past the limit
				fireEvent(EVENT_CHARACTER_LIMIT_REACHED, direction, characterList, cell, colNum);
			} else if (cell.gameCellState == GameCellState.ACTIVE_BONUS) {
				// cull off bottom bonus
				cell.gameCellState = GameCellState.SHOT;
				fireEvent(EVENT_DESTROYED_BONUS, direction, characterList, cell, colNum);
				fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, characterList, null, colNum);
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	public void shootBonus(Direction direction, int colNumber, BonusType bonusType) {
		List<GameCell> cellList = m_data.get(direction.ordinal()).get(colNumber);

		switch (bonusType) {
			case DESTROY_LINE:
				fireEvent(EVENT_BONUS_DESTROY_LINE, direction, cellList, null, colNumber);
				destroyColumn(direction, colNumber, cellList);
				break;
			case DESTROY_3x3:
				int count = cellList.size();
				if (count == 0) {
					// blank shot
					fireEvent(EVENT_SHOT_MISSED, direction, cellList, null, colNumber);
					return;
				}

				GameCell cell = cellList.get(count - 1);
				fireEvent(EVENT_BONUS_DESTROY_3X3, direction, cellList, cell, colNumber);
				List<List<GameCell>> list = m_data.get(direction.ordinal());
				// Center of the 3x3 block. Neighbouring columns are tested against their own
				// sizes, so a shorter neighbour contributes fewer cells. For example, with
				// colNumber 0 and 3 cells, only columns 0 and 1, rows 1 to 3, are considered.
				int rowNumber = cellList.size() - 1;
				for (int col = colNumber - 1; col <= colNumber + 1; col++) {
					if (col < 0 || col >= CHARACTER_COLS_PER_DIRECTION) {
						continue;
					}
					List<GameCell> colList = list.get(col);
					for (int row = rowNumber - 1; row <= rowNumber + 1; row++) {
						if (row < 0 || row >= colList.size()) {
							continue;
						}
						GameCell hitCell = colList.get(row);
						int event = -1;
						switch(hitCell.gameCellState) {
							case ACTIVE_CHARACTER:
								event = EVENT_DESTROYED_ENEMY;
								break;
							case ACTIVE_BONUS:
								event = EVENT_DESTROYED_BONUS;
								break;
							default:
								break;
						}
						if (event != -1) {
							fireEvent(event, direction, colList, hitCell, col);
						}
						hitCell.gameCellState = GameCellState.SHOT;
					}
					// Fired for each column in range, even if nothing in it was hit.
					fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, colList, null, col);
				}
				break;
			case BLANK_COLOR:
				// Bonuses are excluded, so the target is the oldest active enemy. Only the event
				// is fired here; the cell's state is not changed.
				GameCell activeCharacter = findNearestActiveCharacter(cellList, false);
				if (activeCharacter != null) {
					fireEvent(EVENT_BONUS_BLANK_COLOR, direction, cellList, activeCharacter, colNumber);
				} else {
					// blank shot
					fireEvent(EVENT_SHOT_MISSED, direction, cellList, null, colNumber);
					return;
				}
				break;
			case DESTROY_CROSS:
				int crossColumnSize = cellList.size();
				if (crossColumnSize == 0) {
					// blank shot
					fireEvent(EVENT_SHOT_MISSED, direction, cellList, null, colNumber);
					return;
				}
				GameCell crossCell = cellList.get(crossColumnSize -1);
				// The row index is taken before the column is destroyed and is then applied across
				// all four columns of this side.
				int crossRowNumber = cellList.size() - 1;
				fireEvent(EVENT_BONUS_DESTROY_CROSS, direction, cellList, crossCell, colNumber);
				destroyColumn(direction, colNumber, cellList);
				destroyRow(direction, crossRowNumber);
				break;
			case SHIP:
				// tell the main game panel to do the call ship routine
				m_gameManager.queueEvent(EVENT_BONUS_CALL_SHIP, null);
				break;
			case SWAP_ENEMIES:
				int size = cellList.size();
				if (size < 2) {
					// blank shot
					fireEvent(EVENT_SHOT_MISSED, direction, cellList, null, colNumber);
					return;
				}
				// Moving the second-to-last cell to the end swaps the two oldest cells. For
				// example, [A, B, C] becomes [A, C, B].
				GameCell swappedCell = cellList.remove(size - 2);
				cellList.add(swappedCell);
				fireEvent(EVENT_BONUS_SWAP_ENEMIES, direction, cellList, swappedCell, colNumber);
				break;
		}
	}

	// ==========================================================================
	// ==========================================================================
	public void doCallShipDestroyEnemies() {
		ArrayList<GameCellEventData> dataList = new ArrayList<GameCellEventData>();
		int killCount = (int) (Math.random() * BONUS_SHIP_VAR_ENEMIES + BONUS_SHIP_MIN_ENEMIES);
		for (int i = 0; i < killCount; i++) {
			GameCellEventData data = findRandomCharacter(false);
			if (data == null) break;
			dataList.add(data);
			data.gameCell.gameCellState = GameCellState.SHOT;
			fireEvent(EVENT_DESTROYED_ENEMY, data.direction, data.characterList, data.gameCell, data.colNum);
		}

		int cleanupFiredFlags = 0;
		int colId;
		int flag;
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			GameCellEventData data = dataList.get(i);
			// Example: direction ordinal 2 and column 3 give colId 2 * 4 + 3 = 11, so the flag is
			// 1 << 11.
			colId = data.direction.ordinal() * CHARACTER_COLS_PER_DIRECTION + data.colNum;
			flag = 1 << colId;
			if ((cleanupFiredFlags & flag) == 0) {
				fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, data.direction, data.characterList, null, data.colNum);
				cleanupFiredFlags |= flag;
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	private void destroyRow(Direction direction, int rowNumber) {
		List<List<GameCell>> list = m_data.get(direction.ordinal());
		for (int col = 0; col < CHARACTER_COLS_PER_DIRECTION; col++) {
			List<GameCell> cellList = list.get(col);
			if (cellList.size() <= rowNumber) {
				continue;
			}
			GameCell hitCell = cellList.get(rowNumber);
			int event = -1;
			switch(hitCell.gameCellState) {
				case ACTIVE_CHARACTER:
					event = EVENT_DESTROYED_ENEMY;
					break;
				case ACTIVE_BONUS:
					event = EVENT_DESTROYED_BONUS;
					break;
				default:
					break;
			}
			if (event != -1) {
				hitCell.gameCellState = GameCellState.SHOT;
				fireEvent(event, direction, cellList, hitCell, col);
				fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, cellList, null, col);
			}
		}
	}

	// ==========================================================================
	// ==========================================================================
	private void destroyColumn(Direction direction, int colNumber, List<GameCell> cellList) {
		for (int i = 0; i < cellList.size(); i++) {
			GameCell cell = cellList.get(i);
			int event = -1;
			switch(cell.gameCellState) {
				case ACTIVE_CHARACTER:
					event = EVENT_DESTROYED_ENEMY;
					break;
				case ACTIVE_BONUS:
					event = EVENT_DESTROYED_BONUS;
					break;
				default:
					break;
			}
			if (event != -1) {
				fireEvent(event, direction, cellList, cell, colNumber);
			}
			cell.gameCellState = GameCellState.SHOT;
		}
		fireEvent(INTERNAL_EVENT_CHARACTER_CLEANUP, direction, cellList, null, colNumber);
	}

	// ==========================================================================
	// ==========================================================================
	private void fireEvent(int event, Direction direction, List<GameCell> characterList, GameCell cell, int colNum) {
		GameCellEventData eventData = new GameCellEventData();
		eventData.gameCell = cell;
		eventData.colNum = colNum;
		eventData.direction = direction;
		eventData.characterList = characterList;
		m_gameManager.eventManager.queueEvent(event, eventData);
	}

	// ==========================================================================
	// ==========================================================================
	private CharacterColor getNextEnemyColor(CharacterColor previousMonsterColor) {
		CharacterColor newColor = CharacterColor.values[(int) (Math.random() * CharacterColor.values.length)];
		if (previousMonsterColor != newColor && Math.random() < ODDS_MATCH_LAST_MONSTER_COLOR) {
			// reroll to raise the chance of matching the previous color
			return getNextEnemyColor(previousMonsterColor);
		} else {
			return newColor;
		}
	}

	// ==========================================================================
	// ==========================================================================
	// utility functions
	private GameCell findNearestActiveCharacter(List<GameCell> cellList, boolean includeBonuses) {
		GameCell gc = null;
		for (int i = cellList.size() - 1; i >= 0; i--) {
			gc = cellList.get(i);
			if (gc.gameCellState == GameCellState.ACTIVE_CHARACTER) {
				break;
			} else if (includeBonuses && gc.gameCellState == GameCellState.ACTIVE_BONUS) {
				break;
			}
			// Resetting here ensures that a column with no match returns null rather than its last
			// scanned cell.
			gc = null;
		}
		return gc;
	}

	// ==========================================================================
	// ==========================================================================
	private GameCellEventData findRandomCharacter(boolean includeBonuses) {
		Direction[] directions = Direction.values;
		int startDir = (int) (Math.random() * directions.length);
		int startCol = (int) (Math.random() * CHARACTER_COLS_PER_DIRECTION);
		for (int dir = 0; dir < Direction.values.length; dir++) {
			int directionOrdinal = (dir + startDir) % directions.length;
			Direction direction = directions[directionOrdinal];
			List<List<GameCell>> boardSide = m_data.get(directionOrdinal);
			for (int col = 0; col < CHARACTER_COLS_PER_DIRECTION; col++) {
				int colNum = (startCol + col) % CHARACTER_COLS_PER_DIRECTION;
				List<GameCell> cellList = boardSide.get(colNum);
				int size = cellList.size();
				if (size <= 0) continue;
				int startCell = (int) (Math.random() * size);
				for (int cell = 0; cell < size; cell++) {
					boolean validCell = false;
					GameCell gameCell = cellList.get((cell + startCell) % size);
					switch (gameCell.gameCellState) {
						case ACTIVE_CHARACTER:
							validCell = true;
							break;
						case ACTIVE_BONUS:
							validCell = includeBonuses;
							break;
						default:
							validCell = false;
							break;
					}
					if (validCell) {
						return new GameCellEventData(colNum, direction, gameCell, cellList);
					}
				}
			}
		}
		return null;
	}

	// ==========================================================================
	// ==========================================================================
	@Override
	public void onEvent(int event, Object object) {
		// should only get id 1099
		switch (event) {
			case INTERNAL_EVENT_CHARACTER_CLEANUP:
				GameCellEventData data = (GameCellEventData) object;
				// Walks backward so removing an index does not shift cells that are still to be
				// checked.
				for (int i = data.characterList.size() - 1; i >= 0; i--) {
					GameCell cell = data.characterList.get(i);
					if (cell.gameCellState == GameCellState.SHOT) {
						// remove this
						data.characterList.remove(i);
					}
				}
				break;
		}
	}
}
