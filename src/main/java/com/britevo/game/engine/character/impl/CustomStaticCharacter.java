/*
 * Represents a character with a fixed object type, location and tile number. It has no animation
 * or movement logic, and it is not tied to any GameCharacter data. All the per-frame hooks do
 * nothing, and it never asks for updates or collision checks. Its tile can still be changed from
 * outside through setTileNum.
 */
package com.britevo.game.engine.character.impl;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.IGameObject;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Side;

/**
 * Reports z-index 0 and returns null from getGameCharacterObject. Callers of that method must
 * therefore handle a null result.
 */
public class CustomStaticCharacter implements ICharacter
{
	private int m_gameObjectType;
	protected short m_tileNum;
	protected PointF m_location;
	
	public CustomStaticCharacter(int gameObjectType, float x, float y, short tilenum)
	{
		m_gameObjectType = gameObjectType;
		m_location = new PointF(x, y);
		m_tileNum = tilenum;
	}
	
	@Override
	public void initialize(EngineActivity activity)
	{
		
	}

	@Override
	public int getGameObjectType()
	{
		return m_gameObjectType;
	}

	@Override
	public void processCollision(IGameObject collisionObject, Side collisionSide)
	{
		
	}

	@Override
	public PointF getLocation()
	{
		return m_location;
	}
	
	@Override
	public short getTileNum()
	{
		return m_tileNum;
	}
	
	public void setTileNum(short tileNum)
	{
		m_tileNum = tileNum;
	}
	
	/**
	 * The coordinates are copied into the existing PointF, so references already obtained from
	 * getLocation stay valid.
	 */
	@Override
	public void setLocation(PointF newLocation)
	{
		m_location.x = newLocation.x;
		m_location.y = newLocation.y;
	}

	@Override
	public void preMove(int frameCount)
	{
		
	}

	@Override
	public void postMove(int frameCount)
	{
		
	}

	@Override
	public void moveSingleFrameX(int frameCount)
	{
		
	}

	@Override
	public void moveSingleFrameY(int frameCount)
	{
		
	}

	@Override
	public GameCharacter getGameCharacterObject()
	{
		return null;
	}

	@Override
	public boolean characterNeedsUpdate()
	{
		return false;
	}

	@Override
	public boolean checkForCharacterCollisions()
	{
		return false;
	}

	@Override
	public int zIndex()
	{
		return 0;
	}
}
