package com.britevo.game.engine.ui;

import android.graphics.Bitmap;

import com.britevo.game.engine.EngineActivity;

import java.util.HashMap;
import java.util.Map;

public class BitmapDefinition {
	// context needed for accessing tile dimensions
	private EngineActivity m_activity;

	// the reference to the bitmap resource itself
	public int bitmapReference;
	
	// the diced Bitmap image
	public Bitmap bitmap;
	
	// the width of this bitmap after being diced up into tiles
	public int numTilesX;

	// the height of this bitmap after being diced up into tiles
	public int numTilesY;

	// a map of bit-flipped image alpha data mapped to the tile number
	private Map<Integer,long[]> m_tileAlphaMap = new HashMap<Integer,long[]>(); 
	
	public BitmapDefinition(EngineActivity activity, Bitmap _bitmap) {
		m_activity = activity;
		bitmap = _bitmap;
		numTilesX = bitmap.getWidth() / m_activity.BITMAP_TILE_PIXEL_SIZE;
		numTilesY = bitmap.getHeight() / m_activity.BITMAP_TILE_PIXEL_SIZE;
	}

	public long[] getTileAlphaMap(int tilenum) {
		if (!m_tileAlphaMap.containsKey(tilenum)) {
			// parse the image tile and break out the alpha channel
			int x = ((tilenum % numTilesX) * m_activity.BITMAP_TILE_PIXEL_SIZE);
			// Tiles are numbered row by row: with 4 tiles across, tile 6 is at column 2, row 1.
			int y = ((tilenum / numTilesX) * m_activity.BITMAP_TILE_PIXEL_SIZE);
			long[] mask = new long[m_activity.BITMAP_TILE_PIXEL_SIZE];
			int[] maskLine = new int[m_activity.BITMAP_TILE_PIXEL_SIZE];
			for (int rowOffset = 0; rowOffset < m_activity.BITMAP_TILE_PIXEL_SIZE; rowOffset++) {
				// get the mask line
				long maskLineValue = 0;
				// Reads a single row of one tile; the tile must lie fully inside the bitmap or
				// getPixels throws.
				bitmap.getPixels(maskLine, 0, m_activity.BITMAP_TILE_PIXEL_SIZE, x,
						y + rowOffset, m_activity.BITMAP_TILE_PIXEL_SIZE, 1);

				for (int c = 0; c < m_activity.BITMAP_TILE_PIXEL_SIZE; c++) {
					// The leftmost pixel ends in the highest used bit, so a row holds at most 64
					// pixels.
					maskLineValue = maskLineValue << 1;
					// Any non-zero alpha counts as solid; partly transparent pixels are set too.
					if ((maskLine[c] & 0xFF000000) != 0) {
						// if this pixel has any alpha value (i.e. visible)
						maskLineValue = maskLineValue | 0x01;
					}
				}
				mask[rowOffset] = maskLineValue;
			}

			// cache the result
			m_tileAlphaMap.put(tilenum, mask);
		}

		return m_tileAlphaMap.get(tilenum);
	}
	
	public void dispose() {
		// After dispose the bitmap is null, so getTileAlphaMap must not be called again on this
		// definition.
		bitmap.recycle();
		bitmap = null;
		m_tileAlphaMap.clear();
	}
}
