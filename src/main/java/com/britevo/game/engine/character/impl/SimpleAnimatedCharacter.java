/*
 * Animates a character by cycling through a run of tiles whose start depends on the facing
 * direction. When the GameCharacter byte offsets are non-zero, it also patrols back and forth
 * along a linear path. preMove advances the animation frame and, once a leg of the path is done,
 * reverses direction and sets the next leg. moveSingleFrameX and moveSingleFrameY then step each
 * axis. The path holds this character's own location PointF, so both sides read and write the same
 * point.
 */
package com.britevo.game.engine.character.impl;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.IGameObject;
import com.britevo.game.engine.character.LinearCharacterPath;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.engine.util.Side;

public class SimpleAnimatedCharacter implements ICharacter
{
	protected int m_gameObjectType;
	/**
	 * This is an offset within the current tile run, kept in the range 0 to m_tileLength-1;
	 * getTileNum adds the start tile for the facing direction.
	 */
	protected int m_tileNum;
	protected int m_tileStartLeft;
	protected int m_tileStartRight;
	protected int m_tileLength;
	protected int m_framesPerUpdate;
	protected boolean m_updateCharacter = true;
	protected PointF m_location;
	protected Direction m_direction;
	protected GameCharacter m_gameCharacter;
	private LinearCharacterPath m_path;
	private int m_zIndex = 0;
	/**
	 * This flag alternates the vertical offset between legs; it only matters when a path exists.
	 */
	protected boolean m_reverseStrideY;
	/**
	 * When true, frames step backward and wrap from 0 to the last tile.
	 */
	protected boolean m_reverseAnimation = false;
	
	public SimpleAnimatedCharacter(GameCharacter gameCharacter, int gameObjectType,
			int startTileLeft, int startTileRight, int tileLength, int framesPerUpdate)
	{
		m_gameCharacter = gameCharacter;
		m_gameObjectType = gameObjectType;
		m_tileStartLeft = startTileLeft;
		m_tileStartRight = startTileRight;
		m_tileLength = tileLength;
		m_framesPerUpdate = framesPerUpdate;
		// m_location and m_direction must be set before createCharacterPath, because that method
		// reads both and hands this object's location to the path.
		m_location = new PointF(m_gameCharacter.locationX, m_gameCharacter.locationY);
		m_direction = (((gameCharacter.flags & GameCharacter.INITIAL_DIRECTION_LEFT) > 0) ? Direction.LEFT : Direction.RIGHT);
		
		// make sure we calculate a pathing object for simple paths like this, if the
		// game character data says to do it
		if (m_gameCharacter.byteData1 != 0 || m_gameCharacter.byteData2 != 0)
		{
			createCharacterPath();
		}
	}
	
	public void changeTileData(int startTileLeft, int startTileRight, int tileLength, int framesPerUpdate)
	{
		// The offset is reset so it cannot point past the end of the new tile run.
		m_tileNum = 0;
		m_tileStartLeft = startTileLeft;
		m_tileStartRight = startTileRight;
		m_tileLength = tileLength;
		m_framesPerUpdate = framesPerUpdate;
	}

	private void createCharacterPath()
	{
		// For example, with byteData1 at 20 and the character facing right at x 100, the first leg
		// ends at x 120. The next leg heads left back to 100.
		float destinationX = m_location.x + ((m_direction == Direction.LEFT) ? -m_gameCharacter.byteData1 : m_gameCharacter.byteData1);
		float destinationY = m_location.y + m_gameCharacter.byteData2;
		
		// The first return leg therefore subtracts byteData2, which brings the character back to
		// its starting height.
		m_reverseStrideY = true;
		m_path = new LinearCharacterPath(this, null, destinationX, destinationY, m_gameCharacter.floatData);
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
		// For example, facing left with m_tileStartLeft at 10 and offset 2, this returns tile 12.
		return (short)((m_direction == Direction.LEFT) ? (m_tileNum + m_tileStartLeft) : (m_tileNum + m_tileStartRight));
	}
	
	@Override
	public void setLocation(PointF newLocation)
	{
		// set() copies the values into the existing point, which keeps it shared with the path.
		m_location.set(newLocation);
	}

	@Override
	public void preMove(int frameCount)
	{
		// m_framesPerUpdate must not be 0, or the modulo throws. With a value of 4 and
		// m_tileLength at 3, frames 0, 4 and 8 show offsets 1, 2 and 0.
		m_updateCharacter = (frameCount % m_framesPerUpdate) == 0;
		
		if (m_updateCharacter == true)
		{
			m_tileNum += (m_reverseAnimation ? -1 : 1);
			if (m_tileNum < 0)
			{
				m_tileNum = m_tileLength - 1;
			}
			else if (m_tileNum >= m_tileLength)
			{
				m_tileNum = 0;
			}
		}
		
		if (m_path != null)
		{
			// A moving character needs an update on every frame, not just on animation frames.
			m_updateCharacter = true;
			
			if (m_path.pathComplete() == true)
			{
				m_direction = m_direction.getOppositeDirection();
				
				float newDestinationX = m_location.x + ((m_direction == Direction.LEFT) ? -m_gameCharacter.byteData1 : m_gameCharacter.byteData1);
				float newDestinationY = m_location.y + ((m_reverseStrideY == true) ? -m_gameCharacter.byteData2 : m_gameCharacter.byteData2);
				
				// Vertical stride alternates with each leg, so the character moves down one leg
				// and up the next.
				m_reverseStrideY = !m_reverseStrideY ? true : false; // flip-flopping brute force flip-flopper
				m_path.changePathDestination(newDestinationX, newDestinationY, m_gameCharacter.floatData);
			}
		}
	}
	
	@Override
	public void postMove(int frameCount)
	{
		
	}

	@Override
	public void moveSingleFrameX(int frameCount)
	{
		// An axis with a zero offset is never stepped, so NaN speeds from a zero-length leg are
		// not written to it.
		if (m_path != null && m_gameCharacter.byteData1 != 0)
		{
			m_location.x = m_path.calculateSingleFrameX();
		}
	}

	@Override
	public void moveSingleFrameY(int frameCount)
	{
		if (m_path != null && m_gameCharacter.byteData2 != 0)
		{
			m_location.y = m_path.calculateSingleFrameY();
		}
	}
	
	@Override
	public GameCharacter getGameCharacterObject()
	{
		return m_gameCharacter;
	}

	@Override
	public boolean characterNeedsUpdate()
	{
		return m_updateCharacter;
	}

	@Override
	public boolean checkForCharacterCollisions()
	{
		return false;
	}

	public void setZIndex(int zIndex)
	{
		m_zIndex = zIndex;
	}
	
	@Override
	public int zIndex()
	{
		return m_zIndex;
	}
}
