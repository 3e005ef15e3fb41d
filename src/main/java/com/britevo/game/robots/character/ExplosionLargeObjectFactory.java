package com.britevo.game.robots.character;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.robots.AppGlobals;

public class ExplosionLargeObjectFactory
{
	/**
	 * Indexes 1000 to 1002 pick a region in tile units of the explosion bitmap. Any other index
	 * returns null, so callers must check the result.
	 */
	public static LargeObject create(int explosionIndex, float xLocation, float yLocation)
	{
		RectF dimensions = new RectF();

		switch (explosionIndex)
		{
			case 1000:
				dimensions.set(0, 0, 2, 2);
				break;
			case 1001:
				dimensions.set(2, 0, 5, 2);
				break;
			case 1002:
				dimensions.set(0, 2, 3, 5);
				break;
			default:
				dimensions = null; // Invalid index
				break;
		}
		
		return dimensions != null ? new LargeObject(explosionIndex, dimensions, new PointF(xLocation, yLocation), AppGlobals.BITMAP_REFERENCE_EXPLOSION) : null;
	}
}
