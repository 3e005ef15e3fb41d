/*
 * Represents a map character that shows one tile at the location taken from its GameCharacter
 * data. Its object type and z-index can be changed after construction, and its location can be
 * moved from outside. The per-frame hooks are all empty, and it never requests updates or
 * collision checks, so nothing changes unless a caller uses the setters.
 */
package com.britevo.game.engine.character.impl;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.IGameObject;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Side;

/**
 * A character that never moves or animates and shows one fixed tile; its object type defaults to
 * GAME_OBJECT_TYPE_CHARACTER.
 */
public class StaticCharacter implements ICharacter
{
	protected int m_zIndex = 0;
	protected PointF m_location;
	protected GameCharacter m_gameCharacter;
	/**
	 * This is only the default; setGameObjectType can replace it, for example so the collision
	 * code treats the object differently.
	 */
	protected int m_gameObjectType = GAME_OBJECT_TYPE_CHARACTER;
	protected short m_tilenum;
	
	public StaticCharacter(GameCharacter gameCharacter, short tilenum)
	{
		m_gameCharacter = gameCharacter;
		// The coordinates are copied into a new PointF, so moving this character leaves the
		// GameCharacter's locationX and locationY unchanged.
		m_location = new PointF(m_gameCharacter.locationX, m_gameCharacter.locationY);
		m_tilenum = tilenum;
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
	
	public void setGameObjectType(int type)
	{
		m_gameObjectType = type;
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
		return m_tilenum;
	}
	
	/**
	 * Both setLocation overloads write into the existing PointF, so references already obtained
	 * from getLocation follow the move.
	 */
	@Override
	public void setLocation(PointF newLocation)
	{
		m_location.x = newLocation.x;
		m_location.y = newLocation.y;
	}

	public void setLocation(float x, float y)
	{
		m_location.x = x;
		m_location.y = y;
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
		return m_gameCharacter;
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

	/**
	 * Stays 0 unless setZIndex is called. It is the value callers read to order this character
	 * against others.
	 */
	@Override
	public int zIndex()
	{
		return m_zIndex;
	}
	
	public void setZIndex(int zIndex)
	{
		m_zIndex = zIndex;
	}
}
