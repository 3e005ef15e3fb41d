/*
 * A static death animation placed at a given location. It steps through eight tiles, two game
 * frames each, counted from its creation, and then stays on the last tile.
 */
package com.britevo.game.robots.character;

import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.robots.AppGlobals;

public class EnemyDeathCharacter extends StaticCharacter
{
	private int m_startFrame;

	private final static short[] tileList = new short[] { 76, 77, 78, 79, 86, 87, 88, 89 };
	
	public EnemyDeathCharacter(float xLocation, float yLocation)
	{
		super(new GameCharacter(), (short)0);
		m_location.x = xLocation;
		m_location.y = yLocation;
		m_startFrame = AppGlobals.gameFrame;
	}

	@Override
	public short getTileNum()
	{
		// For example, 7 frames after creation gives index 3, which is tile 79. From 16 frames on
		// the index would pass 7, so it is held at 7.
		int index = (AppGlobals.gameFrame - m_startFrame) / 2;
		if (index >= tileList.length)
			index = tileList.length - 1;
		
		return tileList[index];
	}

	@Override
	public boolean characterNeedsUpdate()
	{
		return true;
	}
}
