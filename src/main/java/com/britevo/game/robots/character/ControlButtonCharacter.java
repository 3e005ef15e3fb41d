/*
 * A static on-screen button that holds a direction and shows a tile chosen by it, with its own
 * tile when the direction is null. It always reports that it needs updating.
 */
package com.britevo.game.robots.character;

import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Direction;

public class ControlButtonCharacter extends StaticCharacter
{
	private Direction m_direction;
	
	public ControlButtonCharacter(Direction direction)
	{
		super(new GameCharacter(), (short)0);
		m_direction = direction;
	}

	@Override
	public short getTileNum()
	{
		int tilenum;
		// A null direction picks tile 28, and any enum value without a case falls back to 0.
		if (m_direction == null)
			tilenum = 28;
		else
		{
			switch (m_direction)
			{
				case LEFT:
					tilenum = 36;
					break;
				case RIGHT:
					tilenum = 27;
					break;
				case UP:
					tilenum = 26;
					break;
				case DOWN:
					tilenum = 37;
					break;
				default:
					tilenum = 0;
					break;
			}
		}

		return (short)tilenum;
	}
	
	public Direction getDirection()
	{
		return m_direction;
	}
	
	@Override
	public boolean characterNeedsUpdate()
	{
		return true;
	}
}
