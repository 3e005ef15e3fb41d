/*
 * Paints a game map: a background bitmap stretched over the whole view, then the map's tiles from
 * the objects bitmap, each tile in up to two layers. The map and scroll offset come from the
 * constructor or, when none was given, from the view's game manager on every render. initialize
 * creates a static filtering paint when bitmap tiles are smaller than screen tiles and dispose
 * clears it; CharacterRenderer reads the same paint. Source and destination rectangles are the
 * static ones shared with GameRenderer.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.game.map.Tile;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;

/**
 * Renderer for painting tiles to the Canvas, using Bitmap values from the game map's background and objects bitmaps.
 */
public class GameMapRenderer implements IRenderer {
    public static final int ORDER    = 100;

    /**
     * Static and shared by all instances; null until initialize needs it, and null again after
     * dispose.
     */
    public static Paint     antiAliasPaint;

    private static GameMapRenderer m_instance;

    private int      m_type;
    private int      m_order;
    private Rect     m_srcRect  = GameRenderer.srcRect;
    private Rect     m_destRect = GameRenderer.destRect;
    /**
     * When set, render uses this map and m_mapScrollOffset and ignores the no-redraw flag; when
     * null, both are read from the view on each call.
     */
    private GameMap  m_gameMap;
    private PointF   m_mapScrollOffset;


    /**
     * Constructs a Game Map Renderer.
     *
     * @param type          Renderer type.
     * @param order         Renderer order.
     */
    public GameMapRenderer(final int type, final int order) {
        m_type = type;
        m_order = order;
    }

    /**
     * Constructs a Game Map Renderer with custom parameters to render the map with, instead of defer to the current
     * gameManager instance on the GameSurfaceView.
     *
     * @param type              Renderer type.
     * @param order             Renderer order.
     * @param gameMap           GameMap to use for the renderer.
     * @param mapScrollOffset   PointF coordinate pair for map scroll offset.
     */
    public GameMapRenderer(final int type, final int order, final GameMap gameMap, final PointF mapScrollOffset) {
        m_type = type;
        m_order = order;
        m_gameMap = gameMap;
        m_mapScrollOffset = mapScrollOffset;
    }

    /**
     * Lazily created instance that uses the view's game manager, the bitmap renderer type and
     * ORDER.
     */
    public static GameMapRenderer getDefaultInstance() {
        if (m_instance == null) {
            m_instance = new GameMapRenderer(RENDERER_TYPE_BITMAP, ORDER);
        }

        return m_instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRendererOrder() {
        return m_order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final EngineActivity activity, final GameSurfaceView view) {
        // Filtering only matters when tiles are scaled up, such as 16-pixel bitmap tiles shown at
        // 48 pixels; the null test keeps one paint across several renderers.
        if (activity.BITMAP_TILE_PIXEL_SIZE < activity.SCREEN_TILE_PIXEL_SIZE && antiAliasPaint == null) {
            antiAliasPaint = new Paint();
            antiAliasPaint.setAntiAlias(true);
            antiAliasPaint.setFilterBitmap(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Clears the static paint for every instance, so the anti-alias option then draws with a
        // null paint until initialize runs again.
        antiAliasPaint = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(final RendererParams params) {
        Canvas canvas = params.canvas;
        Rect srcRect = m_srcRect;
        GameMap gameMap;
        PointF mapScrollOffset;

        if (m_gameMap != null) {
            gameMap = m_gameMap;
            mapScrollOffset = m_mapScrollOffset;
        } else {
            // Skip when the flags exclude tiles from this pass.
            if ((params.flags & FLAG_NO_REDRAW_GAME_MAP) > 0) {
                return;
            }
            gameMap = params.view.gameManager.gameMap;
            mapScrollOffset = params.view.gameManager.getMapScrollOffset();
        }

        // Neither source may supply a map, and then nothing is drawn.
        if (gameMap == null) {
            return;
        }

        Paint paint = (GameRenderer.antiAliasPaint ? antiAliasPaint : null);

        int sizeX = gameMap.sizeX;
        int sizeY = gameMap.sizeY;
        int bitmapTilePixelSize = params.activity.BITMAP_TILE_PIXEL_SIZE;
        int screenTilePixelSize = params.activity.SCREEN_TILE_PIXEL_SIZE;

        // A reference of -1 means no background bitmap, so the view is painted only from tiles.
        if (gameMap.properties.backgroundBitmapReference != -1) {
            BitmapDefinition backgroundBitmapDefinition = params.activity.bitmapManager.getBitmap(params.view,
                    gameMap.properties.backgroundBitmapReference);
            Bitmap background = backgroundBitmapDefinition.bitmap;

            // Draw entire background in-case tiles are drawn partially
            srcRect.top = 0;
            srcRect.left = 0;
            // The source always starts at the bitmap's top-left and covers the view's exact tile
            // count at bitmap scale, so the background does not follow the scroll offset; 10.5
            // tiles at 16 pixels reads 168 pixels, stretched to the full view width.
            srcRect.right = (int) (params.view.VIEW_SCREEN_TILES_X_EXACT * bitmapTilePixelSize);
            srcRect.bottom = (int) (params.view.VIEW_SCREEN_TILES_Y_EXACT * bitmapTilePixelSize);

            m_destRect.top = 0;
            m_destRect.left = 0;
            m_destRect.right = params.view.VIEW_SCREEN_PIXELS_X;
            m_destRect.bottom = params.view.VIEW_SCREEN_PIXELS_Y;

            canvas.drawBitmap(background, srcRect, m_destRect, paint);
        }

        if (gameMap.properties.objectsBitmapReference != -1) {
            BitmapDefinition objectsBitmapDefinition = params.activity.bitmapManager.getBitmap(params.view,
                    gameMap.properties.objectsBitmapReference);
            Bitmap objects = objectsBitmapDefinition.bitmap;

            int left, top;

            // First visible tile column/row, taken from the negated map scroll offset; a negative value
            // starts drawing at tile 0 instead.
            int tooLeftInvisibleTile = -(int)mapScrollOffset.x, tooTopInvisibleTile = -(int)mapScrollOffset.y;
            int startPixelX, startPixelY;
            int srcX, srcY;
            boolean secondLayerAbove;
            Tile currentMapTile;
            int layer1TileNum;
            int layer2TileNum;

            // Example with 48-pixel tiles: offset x -3.4 gives first column 3 and startPixelX
            // (int)(-163.2) + 144 = -19, so column 3 starts 19 pixels past the left edge; offset
            // 1.5 gives -1, so drawing starts at column 0, 72 pixels in.
            if (tooLeftInvisibleTile < 0) {
                left = 0;
                startPixelX = (int)(mapScrollOffset.x * screenTilePixelSize);
            } else {
                startPixelX = (int)(mapScrollOffset.x * screenTilePixelSize) + (screenTilePixelSize*tooLeftInvisibleTile);
                left = tooLeftInvisibleTile;
            }

            if (tooTopInvisibleTile < 0) {
                top = 0;
                startPixelY = (int)(mapScrollOffset.y * screenTilePixelSize);
            } else {
                startPixelY = (int)(mapScrollOffset.y * screenTilePixelSize) + (screenTilePixelSize*tooTopInvisibleTile);
                top = tooTopInvisibleTile;
            }

            // The destination is moved one tile at a time from here rather than recomputed per
            // tile, so every path through the loops must still advance it.
            m_destRect.left = startPixelX;
            m_destRect.top = startPixelY;
            m_destRect.right = startPixelX + screenTilePixelSize;
            m_destRect.bottom = startPixelY + screenTilePixelSize;

            Tile[][] staticMap = gameMap.map;
            // Columns stop once the next tile would start at or past the view's right edge or the
            // map runs out of columns; rows below stop the same way at the bottom edge.
            for (int tileX = left; m_destRect.left < params.view.VIEW_SCREEN_PIXELS_X && tileX < sizeX; tileX++) {
                // Each column restarts at the first visible row.
                m_destRect.top = startPixelY;
                m_destRect.bottom = startPixelY + screenTilePixelSize;
                for (int tileY = top; m_destRect.top < params.view.VIEW_SCREEN_PIXELS_Y && tileY < sizeY; tileY++) {
                    // The map is indexed column first, as [x][y].
                    currentMapTile = staticMap[tileX][tileY];

                    // Tiles with anything on them have 2 layers, so we need to draw both of them.
                    if (currentMapTile == null) {
                        // Empty tiles still move the destination down one row so later tiles in
                        // the column stay aligned.
                        m_destRect.top += screenTilePixelSize;
                        m_destRect.bottom += screenTilePixelSize;
                        continue;
                    }

                    // Tile numbers count row by row across the objects bitmap, so with 10 tiles
                    // per row tile 23 is column 3, row 2; -1 marks an empty layer.
                    layer1TileNum = currentMapTile.layer1TileNum;
                    layer2TileNum = currentMapTile.layer2TileNum;

                    // Layer 2 with flag 1 set is drawn first, below layer 1.
                    if (layer2TileNum != -1 && (currentMapTile.layer2Flags & Tile.TILE_FLAGS_LAYER2_BACKGROUND) > 0) {
                        srcX = ((currentMapTile.layer2TileNum % objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);
                        srcY = ((currentMapTile.layer2TileNum / objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);

                        srcRect.left = srcX;
                        srcRect.top = srcY;
                        srcRect.right = (srcX + bitmapTilePixelSize);
                        srcRect.bottom = (srcY + bitmapTilePixelSize);

                        canvas.drawBitmap(objects, srcRect, m_destRect, paint);
                    }

                    // Layer 1 sits between the two layer 2 cases, and their flag tests are
                    // opposite, so a layer 2 tile is drawn once, either under or over it.
                    if (layer1TileNum != -1) {
                        srcX = ((currentMapTile.layer1TileNum % objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);
                        srcY = ((currentMapTile.layer1TileNum / objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);

                        srcRect.left = srcX;
                        srcRect.top = srcY;
                        srcRect.right = (srcX + bitmapTilePixelSize);
                        srcRect.bottom = (srcY + bitmapTilePixelSize);

                        canvas.drawBitmap(objects, srcRect, m_destRect, paint);
                    }

                    // Otherwise layer 2 is drawn over layer 1.
                    secondLayerAbove = layer2TileNum != -1 && (currentMapTile.layer2Flags & Tile.TILE_FLAGS_LAYER2_BACKGROUND) == 0;

                    if (secondLayerAbove) {
                        srcX = ((currentMapTile.layer2TileNum % objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);
                        srcY = ((currentMapTile.layer2TileNum / objectsBitmapDefinition.numTilesX) * bitmapTilePixelSize);

                        srcRect.left = srcX;
                        srcRect.top = srcY;
                        srcRect.right = (srcX + bitmapTilePixelSize);
                        srcRect.bottom = (srcY + bitmapTilePixelSize);

                        canvas.drawBitmap(objects, srcRect, m_destRect, paint);
                    }


                    m_destRect.top += screenTilePixelSize;
                    m_destRect.bottom += screenTilePixelSize;
                }

                // Moves to the next column; top and bottom are reset when that column starts.
                m_destRect.left += screenTilePixelSize;
                m_destRect.right += screenTilePixelSize;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRendererType() {
        return m_type;
    }
}
