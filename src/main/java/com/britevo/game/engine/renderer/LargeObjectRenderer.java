/*
 * Draws large map objects as bitmap slices. It takes its objects from a list supplied at
 * construction or, if none was given, from the game map: large objects for bitmap-type renderers
 * and banner objects otherwise. For each object whose scope matches this renderer, it cuts a
 * source rectangle from the object's bitmap in bitmap-tile units. It then places the slice on
 * screen by the object's anchor and the map scroll offset, in screen-tile units, and draws it onto
 * whichever canvas the chain has put in the params.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;

import java.util.List;

public class LargeObjectRenderer implements IRenderer {

    public static final int ORDER = 200;

    private List<LargeObject> m_largeObjectList;

    /**
     * Aliases of the static rectangles on GameRenderer, which other renderers share, so their
     * contents only hold for the draw call in progress.
     */
    private Rect m_srcRect;
    private Rect m_destRect;

    private int m_order;
    private int m_rendererType;
    private int m_rendererScope;

    public LargeObjectRenderer(int rendererScope, int rendererType, int order, List<LargeObject> largeObjectList) {

        m_srcRect = GameRenderer.srcRect;
        m_destRect = GameRenderer.destRect;

        m_rendererScope = rendererScope;
        m_rendererType = rendererType;
        m_order = order;
        m_largeObjectList = largeObjectList;
    }

    /**
     * System-scope renderer at the default order that reads its objects from the game map on each
     * render.
     */
    public LargeObjectRenderer(int rendererType) {
        this(IRenderer.RENDERER_SCOPE_SYSTEM, rendererType, ORDER, null);
    }

    public LargeObjectRenderer(int rendererScope, int rendererType, int order) {
       this(rendererScope, rendererType, order, null);
    }

    @Override
    public void initialize(EngineActivity activity, GameSurfaceView view) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void render(RendererParams params) {

        List<LargeObject> objectList = null;

        // A supplied list takes precedence, so the no-redraw flag is never checked for it.
        if (m_largeObjectList != null) {
            objectList = m_largeObjectList;
        } else if (m_rendererType == RENDERER_TYPE_BITMAP){

            // Only the game map's bitmap-type path honours FLAG_NO_REDRAW_LARGE_OBJECTS; banner
            // objects are drawn regardless.
            if ((params.flags & IRenderer.FLAG_NO_REDRAW_LARGE_OBJECTS) > 0) {
                return;
            }

            objectList = params.view.gameManager.gameMap.largeObjects;

        } else {
            objectList = params.view.gameManager.gameMap.bannerObjects;
        }

        // A null paint makes drawBitmap use default settings; the shared anti-alias paint is used
        // only while GameRenderer.antiAliasPaint is on.
        Paint antiAliasPaint = null;

        if (GameRenderer.antiAliasPaint) {
            antiAliasPaint = GameMapRenderer.antiAliasPaint;
        }

        int bitmapReference = -1;
        BitmapDefinition bitmapDefinition = null;

        PointF mapScrollOffset = params.view.gameManager.getMapScrollOffset();

        RectF drawRect;
        LargeObject tempLargeObject;

        int size = objectList.size();
        PointF tempLocation;
        float x;
        float y;

        int tempBitmapReference;

        for (int z = 0; z < size; z++) {
            tempLargeObject = objectList.get(z);

            if (tempLargeObject.rendererScope == m_rendererScope) {

                tempBitmapReference = tempLargeObject.bitmapReference;

                // The bitmap lookup runs only when an object's reference differs from the previous
                // drawn object's, so consecutive objects sharing a bitmap reuse one definition.
                if (tempBitmapReference != bitmapReference) {
                    bitmapReference = tempBitmapReference;
                    bitmapDefinition = params.activity.bitmapManager.getBitmap(params.view, bitmapReference);
                }

                drawRect = tempLargeObject.getDimensions();

                // Object dimensions are in tiles; scaling by the bitmap tile size gives pixel
                // coordinates within the source bitmap, truncated to int.
                m_srcRect.left = (int) (drawRect.left * params.activity.BITMAP_TILE_PIXEL_SIZE);
                m_srcRect.right = (int) (drawRect.right * params.activity.BITMAP_TILE_PIXEL_SIZE);
                m_srcRect.top = (int) (drawRect.top * params.activity.BITMAP_TILE_PIXEL_SIZE);
                m_srcRect.bottom = (int) (drawRect.bottom * params.activity.BITMAP_TILE_PIXEL_SIZE);

                tempLocation = tempLargeObject.getLocation();

                x = tempLocation.x;
                y = tempLocation.y;

                // Anchors choose which axes follow the map scroll: MAP scrolls both, LEFT and
                // RIGHT scroll only vertically, TOP and BOTTOM only horizontally, and the four
                // corners stay fixed on screen. RIGHT, BOTTOM and the right or lower corners
                // measure the location back from the view's far edge, e.g. with a view 20 tiles
                // wide, x = 3 under RIGHT becomes 17.
                switch (tempLargeObject.anchor) {

                    case MAP:
                        x += mapScrollOffset.x;
                        y += mapScrollOffset.y;
                        break;

                    case LEFT:
                        y += mapScrollOffset.y;
                        break;

                    case RIGHT:
                        x = params.view.VIEW_SCREEN_TILES_X_EXACT - x;
                        y += mapScrollOffset.y;
                        break;

                    case TOP:
                        x += mapScrollOffset.x;
                        break;

                    case BOTTOM:
                        x += mapScrollOffset.x;
                        y = params.view.VIEW_SCREEN_TILES_Y_EXACT - y;
                        break;

                    case UPPER_LEFT:
                        break;

                    case UPPER_RIGHT:
                        x = params.view.VIEW_SCREEN_TILES_X_EXACT - x;
                        break;

                    case LOWER_LEFT:
                        y = params.view.VIEW_SCREEN_TILES_Y_EXACT - y;
                        break;

                    case LOWER_RIGHT:
                        x = params.view.VIEW_SCREEN_TILES_X_EXACT - x;
                        y = params.view.VIEW_SCREEN_TILES_Y_EXACT - y;
                        break;
                }

                // Converts the tile position to screen pixels, e.g. 17 tiles at 32 pixels per tile
                // gives 544.
                x *= params.activity.SCREEN_TILE_PIXEL_SIZE;
                y *= params.activity.SCREEN_TILE_PIXEL_SIZE;

                // Set up the destination rect

                m_destRect.left = (int) x;
                m_destRect.top = (int) y;
                // Destination size uses the screen tile size, so the slice is scaled from bitmap
                // tiles to screen tiles; a 3-tile-wide object at 32 pixels starting at 544 ends at
                // 640.
                m_destRect.right = m_destRect.left + (int) ((drawRect.right - drawRect.left) * params.activity.SCREEN_TILE_PIXEL_SIZE);
                m_destRect.bottom = m_destRect.top + (int) ((drawRect.bottom - drawRect.top) * params.activity.SCREEN_TILE_PIXEL_SIZE);

                params.canvas.drawBitmap(bitmapDefinition.bitmap, m_srcRect, m_destRect, antiAliasPaint);
            }
        }
    }

    @Override
    public int getRendererType() {
        return m_rendererType;
    }

    @Override
    public int getRendererOrder() {
        return m_order;
    }
}
