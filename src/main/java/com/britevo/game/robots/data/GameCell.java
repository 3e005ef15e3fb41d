package com.britevo.game.robots.data;

import com.britevo.game.engine.character.ICharacter;

public class GameCell {
	// contains a cell state and character data
	public ICharacter character;
	/**
	 * Null for bonus cells.
	 */
	public CharacterColor characterColor;
	public GameCellState gameCellState;
}
