/*
 * Draws every character in the game manager's character list as one tile cut from the map's
 * character bitmap, placed at the character's tile location shifted by the map scroll offset.
 * render reads the map, scroll offset and bitmap afresh on each call and skips characters outside
 * the view plus a one-tile margin. It fills source and destination rectangles that are static
 * objects shared with GameRenderer, so their contents only hold until the next draw.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;

import java.util.Iterator;

/**
 * Character renderer for drawing all characters that are currently in the Gamemanager's character list.
 */
public class CharacterRenderer implements IRenderer {
    private static final int ORDER    = 300;

    /**
     * Keeps the last iterator so it can be handed back to characterList.iterator on the next
     * render.
     */
    private Iterator<ICharacter> m_characterIterator;
    private Rect                 m_srcRect  = GameRenderer.srcRect;
    private Rect                 m_destRect = GameRenderer.destRect;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final EngineActivity activity, final GameSurfaceView view) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {

    }

    /**
     * Render all characters onto the canvas.
     */
    @Override
    public void render(final RendererParams params) {
        Canvas canvas = params.canvas;
        Rect destRect = m_destRect;
        Rect srcRect = m_srcRect;
        // Held at true, so the characterNeedsUpdate test in the loop never skips a character.
        boolean forceRedraw = true;

        // Skip when the flags exclude characters from this pass.
        if ((params.flags & FLAG_NO_REDRAW_CHARACTERS) > 0) {
            return;
        }

        GameManager gameManager = params.view.gameManager;
        GameMap gameMap = gameManager.gameMap;
        PointF mapScrollOffset = gameManager.getMapScrollOffset();

        // A reference of -1 means the map has no character bitmap, and then no character is drawn.
        if (gameMap.properties.charactersBitmapReference != -1) {
            BitmapDefinition characterBitmapDefinition = params.activity.bitmapManager.getBitmap(params.view,
                    gameMap.properties.charactersBitmapReference);
            Bitmap characterBitmap = characterBitmapDefinition.bitmap;

            int characterBitmapTilePixelSize = params.activity.BITMAP_TILE_PIXEL_SIZE;
            int screenTilePixelSize = params.activity.SCREEN_TILE_PIXEL_SIZE;

            // Map scroll offset in screen pixels.
            int offsetX = (int) (mapScrollOffset.x * screenTilePixelSize);
            int offsetY = (int) (mapScrollOffset.y * screenTilePixelSize);

            // Iterate through characters, drawing the visible ones.
            Iterator<ICharacter> characters = m_characterIterator = gameManager.characterList.iterator(m_characterIterator);
            // The filtering paint comes from GameMapRenderer, which leaves it null unless
            // initialize found bitmap tiles smaller than screen tiles; a null paint draws
            // unfiltered.
            Paint paint = (GameRenderer.antiAliasPaint ? GameMapRenderer.antiAliasPaint : null);

            while (characters.hasNext()) {
                ICharacter character = characters.next();
                if (!forceRedraw && !character.characterNeedsUpdate()) {
                    continue;
                }

                // Character is off-screen - do nothing.
                PointF location = character.getLocation();
                float offsetLocationX = location.x + mapScrollOffset.x;
                float offsetLocationY = location.y + mapScrollOffset.y;

                // A character is kept when its scrolled position lies above -1 and at most one
                // tile past the exact view size, so tiles cut by any edge are still drawn.
                if (offsetLocationX <= -1 || offsetLocationY <= -1 || offsetLocationX > params.view.VIEW_SCREEN_TILES_X_EXACT
                        + 1 || offsetLocationY > params.view.VIEW_SCREEN_TILES_Y_EXACT + 1) {
                    continue;
                }

                // Determine which one of the tiles on the bitmap will be displayed, and then determine it's location on the
                // state map view.
                int tileNum = character.getTileNum();
                // Tiles are numbered row by row across the bitmap; with 8 tiles per row and
                // 32-pixel bitmap tiles, tile 19 is column 3, row 2, giving left 96 and top 64.
                int left = ((tileNum % characterBitmapDefinition.numTilesX) * characterBitmapTilePixelSize);
                int top = ((tileNum / characterBitmapDefinition.numTilesX) * characterBitmapTilePixelSize);

                srcRect.left = left;
                srcRect.top = top;
                srcRect.right = (left + characterBitmapTilePixelSize);
                srcRect.bottom = (top + characterBitmapTilePixelSize);

                // Determine where on the screen to draw this image
                destRect.left = (int) (location.x*screenTilePixelSize) + offsetX;
                destRect.top = (int) (location.y*screenTilePixelSize) + offsetY;
                destRect.right = destRect.left + screenTilePixelSize;
                destRect.bottom = destRect.top + screenTilePixelSize;

                canvas.drawBitmap(characterBitmap, srcRect, destRect, paint);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRendererType() {
        return RENDERER_TYPE_BITMAP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRendererOrder() {
        return ORDER;
    }
}
