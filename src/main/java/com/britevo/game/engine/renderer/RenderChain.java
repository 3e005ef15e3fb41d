/*
 * Holds an ordered set of renderers and runs them in one pass: bitmap-type renderers draw to the
 * off-screen bitmap first, and everything from the first screen-type renderer onward draws to the
 * screen. Renderers are kept in a sorted list mirrored into an array cache, rebuilt on every add
 * or remove together with a flag telling the caller whether a screen canvas must be locked.
 * Initialization stores the view and initializes each renderer. After that, adding or removing a
 * renderer also initializes or disposes it, until dispose clears the view.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.util.SortedList;

import java.util.Comparator;
import java.util.List;

public class RenderChain {

    private List<IRenderer> m_rendererList;
    private IRenderer[] m_rendererCache;

    private GameSurfaceView m_view;

    private boolean m_lockScreenCanvas; // True when any renderer in the chain draws to the screen

    public RenderChain(IRenderer[] rendererArray) {
        super();

        m_lockScreenCanvas = false;

        // Sorts by renderer type first, so bitmap-type (1) comes before screen-type (2), then by
        // ascending order within a type.
        m_rendererList = new SortedList<IRenderer>(new Comparator<IRenderer>() {
            @Override
            public int compare(IRenderer lhs, IRenderer rhs) {
                int result = -1;

                final int lhsType = lhs.getRendererType();
                final int rhsType = rhs.getRendererType();

                if (lhsType != rhsType) {
                    result = lhsType < rhsType ? -1 : 1;
                } else {
                    final int lhsOrder = lhs.getRendererOrder();
                    final int rhsOrder = rhs.getRendererOrder();

                    result = lhsOrder < rhsOrder ? -1 : (lhsOrder > rhsOrder ? 1 : 0);
                }

                return result;
            }

        });

        for (int x = 0; x < rendererArray.length; x++) {
            m_rendererList.add(rendererArray[x]);
        }

        updateCache();
    }

    protected int render(Bitmap memoryBitmap, Canvas bitmapCanvas, Canvas screenCanvas, RendererParams params) {

        // Iterates a local reference so that a cache rebuilt by addRenderer or removeRenderer
        // during the pass does not change the array being walked.
        final IRenderer[] rendererCacheClone = m_rendererCache;
        boolean hasRenderedScreen = false;
        IRenderer renderer;

        int rendererType = -1;

        params.canvas = bitmapCanvas;

        for (int x = 0; x < rendererCacheClone.length; x++) {

            renderer = rendererCacheClone[x];

            rendererType = renderer.getRendererType();

            // On reaching the first screen-type renderer, the finished bitmap is copied to the
            // screen at the origin, and every later renderer draws to the screen canvas whatever
            // its type; before that point, renderers of other types are skipped. screenCanvas is
            // only touched here, so it may be null for chains without screen renderers.
            if (hasRenderedScreen || rendererType == IRenderer.RENDERER_TYPE_SCREEN) {
                if (!hasRenderedScreen) {
                    hasRenderedScreen = true;
                    params.canvas = screenCanvas;

                    screenCanvas.drawBitmap(memoryBitmap, 0, 0, null);
                }

                renderer.render(params);
            } else if (rendererType == IRenderer.RENDERER_TYPE_BITMAP) {
                renderer.render(params);
            }
        }

        // GameRenderer follows a result other than -1 with another chain; this chain always ends
        // the pass.
        return -1;
    }

    public void addRenderer(IRenderer renderer) {
        m_rendererList.add(renderer);

        updateCache();

        // Renderers added before initialize are set up later by initialize itself.
        if (m_view != null) {
            renderer.initialize((EngineActivity) m_view.getContext(), m_view);
        }
    }

    public void removeRenderer(IRenderer renderer) {
        m_rendererList.remove(renderer);

        updateCache();

        if (m_view != null) {
            renderer.dispose();
        }
    }

    public void removeRenderer(Class<?> rendererClass) {

        IRenderer targetRenderer = findFirstRenderer(rendererClass);

        if (targetRenderer != null) {
            removeRenderer(targetRenderer);
        }
    }

    /**
     * Searches the sorted cache, so the first match is the one with the lowest type and order.
     */
    public IRenderer findFirstRenderer(Class<?> rendererClass) {
        for (int x = 0; x < m_rendererCache.length; x++) {
            if (rendererClass.isInstance(m_rendererCache[x])) {
                return m_rendererCache[x];
            }
        }

        return null;
    }

     public boolean lockScreenCanvas() {
        return m_lockScreenCanvas;
    }

    private void updateCache() {

        m_rendererCache = m_rendererList.toArray(new IRenderer[m_rendererList.size()]);
        m_lockScreenCanvas = false;

        // Screen-type renderers sort last, so scanning from the end finds one soonest.
        for (int x = m_rendererCache.length - 1; x >= 0; x--) {
            if (m_rendererCache[x].getRendererType() == IRenderer.RENDERER_TYPE_SCREEN) {
                m_lockScreenCanvas = true;
                break;
            }
        }
    }

    /**
     * Clearing the view stops addRenderer and removeRenderer from initializing or disposing
     * renderers until initialize runs again.
     */
    public void dispose() {
        for (int x = 0; x < m_rendererCache.length; x++) {
            m_rendererCache[x].dispose();
        }

        m_view = null;
    }

    public void initialize(GameSurfaceView view) {
        m_view = view;

        for (int x = 0; x < m_rendererCache.length; x++) {
            m_rendererCache[x].initialize((EngineActivity) view.getContext(), view);
        }
    }
}
