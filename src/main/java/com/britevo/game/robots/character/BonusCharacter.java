/*
 * A static bonus tile whose picture depends on its bonus type and on whether it is a marker. The
 * no-argument constructor picks a random type and makes a normal bonus, while the other takes the
 * given type and makes a marker. Markers use tiles ten further on and report that they need no
 * updates.
 */
package com.britevo.game.robots.character;

import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.robots.data.BonusType;

public class BonusCharacter extends StaticCharacter
{
	public BonusType bonusType;
	public boolean isBonusMarker;

	public BonusCharacter()
	{
		super(new GameCharacter(), (short)0);

		// Select a random bonus type
		bonusType = BonusType.values[(int)(Math.random() * BonusType.values.length)];
		isBonusMarker = false;
	}

	public BonusCharacter(BonusType _bonusType)
	{
		super(new GameCharacter(), (short)0);

		// Use the bonus type that was provided
		bonusType = _bonusType;
		isBonusMarker = true;
	}

	@Override
	public short getTileNum()
	{
		short baseNum;

		// Types without a case use tile 7. For example, a DESTROY_CROSS marker gives 6 + 10 = 16.
		switch (this.bonusType)
		{
			case DESTROY_3x3:
				baseNum = 8;
				break;
			case BLANK_COLOR:
				baseNum = 9;
				break;
			case DESTROY_CROSS:
				baseNum = 6;
				break;
			case SHIP:
				baseNum = 29;
				break;
			case SWAP_ENEMIES:
				baseNum = 49;
				break;
			default:
				baseNum = 7;
				break;
		}

		// Bonus markers use the tiles offset by one row
		if (isBonusMarker)
			baseNum += 10;
		
		return baseNum;
	}

	@Override
	public boolean characterNeedsUpdate()
	{
		return !isBonusMarker;
	}
}
