/*
 * The player sprite as a large object whose bitmap region and location are both recomputed from
 * the global player data each time they are requested. The game bitmap has 10 tiles per row: the
 * player's color picks the column and the direction picks the row.
 */
package com.britevo.game.robots.character;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.AppGlobals;

public class PlayerCharacter extends LargeObject
{
	private static final int BITMAP_TILES_PER_ROW = 10;
	private short m_tilenum = -1;
	
	public PlayerCharacter()
	{
		super(AppGlobals.CHARACTER_PLAYER, AppGlobals.BITMAP_REFERENCE_GAME);
	}
	
	@Override
	public RectF getDimensions()
	{
		// For example, color ordinal 2 facing DOWN gives 2 + 30 = 32, which is column 2, row 3, so
		// the region is (2,3)-(3,4).
		short tilenum = (short)AppGlobals.playerData.color.ordinal();
		switch (AppGlobals.playerData.direction)
		{
			case RIGHT:
				tilenum += BITMAP_TILES_PER_ROW * 2;		// 3rd row
				break;
			case UP:
				tilenum += BITMAP_TILES_PER_ROW;
				break;
			case DOWN:
				tilenum += BITMAP_TILES_PER_ROW * 3;		// 4th row
				break;
			// Leave LEFT in first row
			case LEFT:
			default:
				break;
		}

		// The rectangle is rebuilt only when the tile changes. Since m_tilenum starts at -1 and
		// the computed tile is never negative, the first call always sets it.
		if (tilenum != m_tilenum)
		{
			m_tilenum = tilenum;
			float x = m_tilenum % BITMAP_TILES_PER_ROW;
			float y = m_tilenum / BITMAP_TILES_PER_ROW;
			dimensions.set(x, y, x + 1, y + 1);
		}

		return dimensions;
	}

	/**
	 * Returns -1 until getDimensions has run once.
	 */
	public short getTilenum()
	{
		return m_tilenum;
	}

	@Override
	public PointF getLocation()
	{
		// The grid offsets are added to the player's grid position to give the location returned
		// to the engine.
		location.x = AppGlobals.playerData.gridLocationX + AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X;
		location.y = AppGlobals.playerData.gridLocationY + AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y;
		// The same PointF is returned each time and overwritten in place.
		return location;
	}
}
