/*
 * Moves a point in a straight line toward a target at a fixed step per frame and stops exactly on
 * the target. changePathDestination splits the scalar speed into per-axis steps that are
 * proportional to the remaining distance on each axis. calculateSingleFrame then advances one axis
 * by one step and clamps the result if it would pass the end. The path writes into the PointF it
 * was given, so whoever supplied that point sees each update.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

public class LinearCharacterPath implements ICharacterPath
{
	private IGameObject m_destinationCharacter;
	private PointF m_characterLocation;
	private float m_speedX;
	private float m_speedY;
	private float m_endX;
	private float m_endY;
	private float m_speedBase;
	
	
	public LinearCharacterPath(IGameObject gameObject, IGameObject destinationObject, float a_endX, float a_endY, float a_speedBase)
	{
		// The character's own PointF is passed on, so path updates move that character directly.
		this(gameObject.getLocation(), destinationObject, a_endX, a_endY, a_speedBase);
	}
	
	/**
	 * a_speedBase is treated as a magnitude, because its sign is dropped in changePathDestination.
	 */
	public LinearCharacterPath(PointF gameObjectLocation, IGameObject destinationObject, float a_endX, float a_endY, float a_speedBase)
	{
		m_characterLocation = gameObjectLocation;
		m_destinationCharacter = destinationObject;
		
		// The destination must be set in the constructor so that the per-axis speeds exist before
		// any frame is calculated.
		changePathDestination(a_endX, a_endY, a_speedBase);
	}
	
	/**
	 * Note that this destination character can actually be null; for example
	 * for linear scroll paths.
	 */
	public IGameObject getDestinationObject()
	{
		return m_destinationCharacter;
	}
	
	/**
	 * This method returns the current location of the character along the path.
	 */
	public PointF getCharacterLocation()
	{
		return m_characterLocation;
	}
	
	@Override
	public void calculateNextLocation()
	{
		m_characterLocation.x = calculateSingleFrame(m_speedX, m_characterLocation.x, m_endX);
		m_characterLocation.y = calculateSingleFrame(m_speedY, m_characterLocation.y, m_endY);
	}

	/**
	 * Returns the next x without storing it; the caller must assign the result for the path to
	 * advance.
	 */
	public float calculateSingleFrameX()
	{
		return calculateSingleFrame(m_speedX, m_characterLocation.x, m_endX);
	}

	public float calculateSingleFrameY()
	{
		return calculateSingleFrame(m_speedY, m_characterLocation.y, m_endY);
	}
	
	/**
	 * The direction comes from comparing the current position with the end, because speeds are
	 * never negative. If characterLoc is 28, endLoc is 30 and speed is 3, newLoc is 31, which
	 * passes the end, so 30 is returned.
	 */
	private float calculateSingleFrame(float speed, float characterLoc, float endLoc)
	{
		if (characterLoc != endLoc)
		{
			float newLoc = characterLoc + ((characterLoc < endLoc && speed < 0 || characterLoc > endLoc && speed > 0)
								? -speed
								: speed);
			if (characterLoc < endLoc && endLoc < newLoc || newLoc < endLoc && endLoc < characterLoc)
			{
				// overshoot detected so adjust accordingly
				characterLoc = endLoc;
			}
			else
			{
				characterLoc = newLoc;
			}
		}
		
		return characterLoc;
	}
	
	public void changePathDestination(float a_endX, float a_endY)
	{
		changePathDestination(a_endX, a_endY, m_speedBase);
	}
	
	@Override
	public void changePathDestination(float a_endX, float a_endY, float a_speedBase)
	{
		m_speedBase = Math.abs(a_speedBase);
		m_endX = a_endX;
		m_endY = a_endY;
		
		PointF sourceLocation = m_characterLocation;
		
		float diffX = Math.abs(a_endX - sourceLocation.x);
		float diffY = Math.abs(a_endY - sourceLocation.y);
		// If the point already sits on the target, length is 0 and both speeds become NaN.
		// calculateSingleFrame never reads them in that case, because location equals the end.
		double length = Math.hypot(diffX, diffY);
		
		// From (0,0) to (30,40) with speedBase 5, length is 50, so speedX is 3 and speedY is 4.
		m_speedX = (float)(m_speedBase * diffX / length);
		m_speedY = (float)(m_speedBase * diffY / length);
	}
	
	@Override
	public boolean pathComplete()
	{
		// This is exact float equality; it can hold only because calculateSingleFrame clamps each
		// axis onto the end value.
		return m_characterLocation.x == m_endX && m_characterLocation.y == m_endY;
	}
}
