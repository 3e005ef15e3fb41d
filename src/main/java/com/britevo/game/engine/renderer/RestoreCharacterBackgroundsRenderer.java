/*
 * Repaints the map underneath characters that report needing an update, drawing onto the
 * off-screen bitmap. For each such character it first copies a one-tile patch of the map's
 * background bitmap at the character's screen position. It then redraws every map tile the
 * character overlaps from the objects bitmap, in three passes: layer 2 background, then layer 1,
 * then layer 2 foreground. A per-frame cache of packed tile keys makes sure each tile is redrawn
 * only once, even when several characters share it. The source and destination rectangles are
 * GameRenderer's shared instances and are overwritten on every draw.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.game.map.Tile;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;

import java.util.Iterator;

public class RestoreCharacterBackgroundsRenderer implements IRenderer {

	/**
	 * Default draw order, used by the no-argument constructor.
	 */
	final public static int ORDER = 50;
	private int m_rendererOrder;

	/**
	 * These hold the same Rect objects as GameRenderer.srcRect and destRect, so every draw here
	 * overwrites that shared state.
	 */
	private Rect m_srcRect;
	private Rect m_destRect;

	/**
	 * Packed tile keys already redrawn in the current frame's objects pass. Only the first
	 * m_renderCacheListCount entries are valid.
	 */
	private int[] m_renderCacheList = new int[32];
	private int m_renderCacheListCount = 0;

	private Iterator<ICharacter> m_characterIterator = null;

	public RestoreCharacterBackgroundsRenderer(int order) {
		m_rendererOrder = order;
		m_srcRect = GameRenderer.srcRect;
		m_destRect = GameRenderer.destRect;
	}

	public RestoreCharacterBackgroundsRenderer() {
		this(ORDER);
	}

	public void initialize(EngineActivity activity, GameSurfaceView view) {

	}

	public void dispose() {

	}

	public void render(RendererParams params) {
		GameManager gameManager = params.view.gameManager;
		GameMap gameMap = gameManager.gameMap;

		PointF mapRenderOffset = gameManager.getMapScrollOffset();

		Paint renderPaint = null;

		if (gameMap != null) {

			// renderPaint stays null, which means default drawing, unless
			// GameRenderer.antiAliasPaint is set.
			if (GameRenderer.antiAliasPaint) {
				renderPaint = GameMapRenderer.antiAliasPaint;
			}

			Tile[][] staticMap = gameMap.map;

			// Resetting the count here limits deduplication to a single render call. The
			// background pass does not consult this cache.
			m_renderCacheListCount = 0;

			byte backgroundReference = gameMap.properties.backgroundBitmapReference;

			// A reference of -1 means the map has no background bitmap, and this whole pass is
			// skipped.
			if (backgroundReference != -1) {
				BitmapDefinition backgroundBitmapDefinition = params.activity.bitmapManager.getBitmap(params.view, backgroundReference);
				Bitmap backgroundBitmap = backgroundBitmapDefinition.bitmap;

				// The previous iterator is passed back in, so the list reuses it rather than
				// allocating one per frame.
				m_characterIterator = gameManager.characterList.iterator(m_characterIterator);
				while (m_characterIterator.hasNext()) {
					ICharacter character = m_characterIterator.next();

					// Characters that don't need an update leave their area untouched in both
					// passes.
					if (!character.characterNeedsUpdate()) {
						continue;
					}

					PointF charLocation = character.getLocation();

					// early location culling
					float screenLocationX = charLocation.x + mapRenderOffset.x;
					float screenLocationY = charLocation.y + mapRenderOffset.y;

					// This culls in tile units with a one-tile margin. For example, location x 10
					// with scroll offset -12 gives -2, so the character is skipped.
					if (screenLocationX <= -1 || screenLocationY <= -1 || screenLocationX > params.view.VIEW_SCREEN_TILES_X_EXACT + 1 || screenLocationY > params.view.VIEW_SCREEN_TILES_Y_EXACT + 1) {
						continue;
					}

					// The source is the character's screen-relative position in the background
					// bitmap, with each term truncated separately. For example, location (4.5, 3),
					// offset (-2, 0) and bitmap tile size 16 give left 72 + (-32) = 40 and top 48,
					// so the rect is (40,48)-(56,64).
					m_srcRect.left = (int) (charLocation.x * params.activity.BITMAP_TILE_PIXEL_SIZE) + (int) (mapRenderOffset.x * params.activity.BITMAP_TILE_PIXEL_SIZE);
					m_srcRect.top = (int) (charLocation.y * params.activity.BITMAP_TILE_PIXEL_SIZE) + (int) (mapRenderOffset.y * params.activity.BITMAP_TILE_PIXEL_SIZE);

					m_srcRect.right = m_srcRect.left + params.activity.BITMAP_TILE_PIXEL_SIZE;
					m_srcRect.bottom = m_srcRect.top + params.activity.BITMAP_TILE_PIXEL_SIZE;

					// This is the same position scaled by the screen tile size, so the
					// bitmap-sized patch is stretched onto one on-screen tile.
					m_destRect.left = (int) (charLocation.x * params.activity.SCREEN_TILE_PIXEL_SIZE) + (int) (mapRenderOffset.x * params
							.activity.SCREEN_TILE_PIXEL_SIZE);
					m_destRect.top = (int) (charLocation.y * params.activity.SCREEN_TILE_PIXEL_SIZE) + (int) (mapRenderOffset.y * params
							.activity.SCREEN_TILE_PIXEL_SIZE);

					m_destRect.right = m_destRect.left + params.activity.SCREEN_TILE_PIXEL_SIZE;
					m_destRect.bottom = m_destRect.top + params.activity.SCREEN_TILE_PIXEL_SIZE;

					params.canvas.drawBitmap(backgroundBitmap, m_srcRect, m_destRect, renderPaint);
				}
			}

			byte objectsBitmapReference = gameMap.properties.objectsBitmapReference;

			if (objectsBitmapReference != -1) {
				BitmapDefinition objectsBitmapDefinition = params.activity.bitmapManager.getBitmap(params.view, objectsBitmapReference);
				Bitmap objectsBitmap = objectsBitmapDefinition.bitmap;

				m_characterIterator = gameManager.characterList.iterator(m_characterIterator);
				while (m_characterIterator.hasNext()) {
					ICharacter character = m_characterIterator.next();

					if (!character.characterNeedsUpdate()) {
						continue;
					}

					PointF charLocation = character.getLocation();

					// A fractional coordinate means the character straddles two tiles on that
					// axis. For example, (3.5, 2) covers tiles (3,2) and (4,2), and (3.5, 2.5)
					// covers four tiles.
					int widthDeficit = 0;
					int heightDeficit = 0;

					if (charLocation.x != (int) charLocation.x) {
						widthDeficit = 1;
					}

					if (charLocation.y != (int) charLocation.y) {
						heightDeficit = 1;
					}

					for (int x = 0; x <= widthDeficit; x++) {

						for (int y = 0; y <= heightDeficit; y++) {
							// check the render cache list to make sure there are no duplicate tile renders

							int finalX = (int) charLocation.x + x;
							int finalY = (int) charLocation.y + y;
							// The column goes in the high 16 bits and the row in the low bits, so
							// (3,2) becomes 196610. The scan runs from the newest entry backwards.
							int renderCacheValue = (finalX << 16) + finalY;

							boolean duplicateTile = false;
							for (int i = m_renderCacheListCount - 1; i >= 0; i--) {
								if (m_renderCacheList[i] == renderCacheValue) {
									duplicateTile = true;
									break;
								}
							}

							if (duplicateTile) {
								continue;
							}

							m_renderCacheList[m_renderCacheListCount] = renderCacheValue;
							m_renderCacheListCount++;
							// resize the render cache array that holds previous translations if it is at capacity
							if (m_renderCacheListCount == m_renderCacheList.length) {

								int[] oldCacheList = m_renderCacheList;
								m_renderCacheList = new int[m_renderCacheListCount + 32];
								System.arraycopy(oldCacheList, 0, m_renderCacheList, 0, m_renderCacheListCount);
							}

							// Off-map tiles are cached before this check, so later characters
							// covering them stop at the duplicate test.
							if (finalX >= gameMap.sizeX || finalY >= gameMap.sizeY || finalX < 0 || finalY < 0) { // involved in render cache but
								// shouldn't be rendered
								// because they're off the map
								// boundaries
								continue;
							}

							// The destination is the whole-tile position plus the scroll offset,
							// both in screen pixels.
							m_destRect.left = params.activity.SCREEN_TILE_PIXEL_SIZE * finalX + (int) (mapRenderOffset.x * params.activity
									.SCREEN_TILE_PIXEL_SIZE);
							m_destRect.top = params.activity.SCREEN_TILE_PIXEL_SIZE * finalY + (int) (mapRenderOffset.y * params.activity
									.SCREEN_TILE_PIXEL_SIZE);

							m_destRect.right = m_destRect.left + params.activity.SCREEN_TILE_PIXEL_SIZE;
							m_destRect.bottom = m_destRect.top + params.activity.SCREEN_TILE_PIXEL_SIZE;

							// last ditch explicit culling
							if (m_destRect.right <= 0 || m_destRect.bottom <= 0 || m_destRect.left >= params.view.VIEW_SCREEN_PIXELS_X || m_destRect.top >= params.view.VIEW_SCREEN_PIXELS_Y) {
								continue;
							}

							Tile tile = staticMap[finalX][finalY];

							// A null tile draws nothing. A layer number of -1 marks an empty
							// layer.
							if (tile != null) {
								int layer1Tile = tile.layer1TileNum;
								int layer2Tile = tile.layer2TileNum;

								// layer 2 with flag bit 1 set is drawn before layer 1
								if (layer2Tile != -1 && (tile.layer2Flags & Tile.TILE_FLAGS_LAYER2_BACKGROUND) > 0) {
									// Tile numbers index the objects bitmap row by row. For
									// example, tile 13 with numTilesX 8 is column 5, row 1, which
									// is source (80,16) with 16-pixel tiles.
									int sourceLocationX = (tile.layer2TileNum % objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;
									int sourceLocationY = (tile.layer2TileNum / objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;

									m_srcRect.left = sourceLocationX;
									m_srcRect.top = sourceLocationY;

									m_srcRect.right = m_srcRect.left + params.activity.BITMAP_TILE_PIXEL_SIZE;
									m_srcRect.bottom = m_srcRect.top + params.activity.BITMAP_TILE_PIXEL_SIZE;

									params.canvas.drawBitmap(objectsBitmap, m_srcRect, m_destRect, renderPaint);
								}

								// draw layer 1
								if (layer1Tile != -1) {
									int sourceLocationX = (tile.layer1TileNum % objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;
									int sourceLocationY = (tile.layer1TileNum / objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;

									m_srcRect.left = sourceLocationX;
									m_srcRect.top = sourceLocationY;

									m_srcRect.right = m_srcRect.left + params.activity.BITMAP_TILE_PIXEL_SIZE;
									m_srcRect.bottom = m_srcRect.top + params.activity.BITMAP_TILE_PIXEL_SIZE;

									params.canvas.drawBitmap(objectsBitmap, m_srcRect, m_destRect, renderPaint);
								}

								// layer 2 without flag bit 1 is drawn after layer 1
								if (layer2Tile != -1 && (tile.layer2Flags & Tile.TILE_FLAGS_LAYER2_BACKGROUND) == 0) {
									int sourceLocationX = (tile.layer2TileNum % objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;
									int sourceLocationY = (tile.layer2TileNum / objectsBitmapDefinition.numTilesX) * params.activity.BITMAP_TILE_PIXEL_SIZE;

									m_srcRect.left = sourceLocationX;
									m_srcRect.top = sourceLocationY;

									m_srcRect.right = m_srcRect.left + params.activity.BITMAP_TILE_PIXEL_SIZE;
									m_srcRect.bottom = m_srcRect.top + params.activity.BITMAP_TILE_PIXEL_SIZE;

									params.canvas.drawBitmap(objectsBitmap, m_srcRect, m_destRect, renderPaint);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Draws on the off-screen bitmap (RENDERER_TYPE_BITMAP).
	 */
	public int getRendererType() {
		return RENDERER_TYPE_BITMAP;
	}

	public int getRendererOrder() {
		return m_rendererOrder;
	}
}
