/*
 * Scrolls the map along a straight line by running a linear path on the negated map scroll offset
 * and writing each new point back to the game manager. The path has no destination object.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.game.GameManager;

public class LinearMapScrollPath extends LinearCharacterPath
{
	private GameManager m_gameManager;
	
	public LinearMapScrollPath(GameManager gameManager, float a_endX, float a_endY, float a_speedBase)
	{
		// A fresh PointF holds the negated offset, so the game manager's own offset object is not
		// changed directly.
		super(new PointF(-gameManager.getMapScrollOffset().x, -gameManager.getMapScrollOffset().y), null, a_endX, a_endY, a_speedBase);
		
		m_gameManager = gameManager;
	}
	
	@Override
	public void calculateNextLocation()
	{
		super.calculateNextLocation();
		
		PointF scrollLocation = getCharacterLocation();
		
		// The path position is negated again, so it converts back into a scroll offset.
		m_gameManager.setMapScrollOffset(-scrollLocation.x, -scrollLocation.y);
	}
}
