/*
 * Payload queued with each board event: the affected cell, which may be null, and the direction,
 * column number and that column's cell list.
 */
package com.britevo.game.robots.data;

import com.britevo.game.engine.util.Direction;

import java.util.List;

public class GameCellEventData {
	// event data
	public GameCell gameCell;
	public int colNum;
	public Direction direction;
	public List<GameCell> characterList;

	public GameCellEventData() {
	}

	public GameCellEventData(int _colNum, Direction _direction, GameCell _gameCell, List<GameCell> _characterList) {
		colNum = _colNum;
		direction = _direction;
		gameCell = _gameCell;
		characterList = _characterList;
	}
}
