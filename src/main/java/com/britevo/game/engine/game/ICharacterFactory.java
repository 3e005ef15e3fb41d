/*
 * Turns GameCharacter map entries into ICharacter objects for GameMap parsing.
 */
package com.britevo.game.engine.game;

import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.game.map.GameCharacter;

public interface ICharacterFactory {
	public ICharacter createCharacter(GameCharacter gameCharacter);
}
