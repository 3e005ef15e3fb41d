package com.britevo.game.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.ui.GameSurfaceView;

/**
 * Owns the off-screen bitmap and a growable table of render chains addressed by integer reference;
 * chains 0-2 are created in the constructor in the order of the constants below, so those
 * constants must match that order.
 */
public class GameRenderer implements IEngineActivityChangeListener {

    public static final int FULL_GAME_MAP_RENDERER = 0; // The default game map redraw (draws background, characters and anything else defined by custom renderer)
    public static final int UPDATE_SCREEN_RENDERER = 1;
    public static final int RESTORE_CHARACTER_BACKGROUNDS_RENDERER = 2;

    /**
     * Shared scratch rectangles; every renderer that draws bitmaps writes into these same
     * instances, so they are only valid within a single draw call.
     */
    public static Rect srcRect = new Rect();
    public static Rect destRect = new Rect();

    public static boolean antiAliasPaint = false;

    private RendererParams m_renderParams;

    private RenderChain[] m_renderChainList;

    private Bitmap m_bitmap;
    private Canvas m_bitmapCanvas;

    private Canvas m_screenCanvas; // Only used for renderers that need a screen canvas

    private int m_renderChainCount;

    private boolean m_isDisposed;

    public GameRenderer() {
        super();

        // The flag starts true so addRenderChain skips initializing chains before a view exists;
        // initialize() later initializes every chain and clears it.
        m_isDisposed = true; // Do this so we can use the addRenderChain method (which uses this flag)
        m_renderChainCount = 0;

        m_renderParams = new RendererParams();
        // The table starts with room for four chains and grows by four whenever it is full.
        m_renderChainList = new RenderChain[4];

        addRenderChain(new RenderChain(new IRenderer[] {GameMapRenderer.getDefaultInstance(), new CharacterRenderer(), new LargeObjectRenderer(IRenderer.RENDERER_TYPE_BITMAP), new LargeObjectRenderer(IRenderer.RENDERER_TYPE_SCREEN), new TextRenderer(), new ScreenFaderRenderer()}));
        addRenderChain(new RenderChain(new IRenderer[] {new LargeObjectRenderer(IRenderer.RENDERER_TYPE_SCREEN), new TextRenderer(), new ScreenFaderRenderer()}));
        addRenderChain(new RenderChain(new IRenderer[] {new RestoreCharacterBackgroundsRenderer()}));
    }

    /**
     * The full render method which takes no flags
     */
    public void render() {
        render(m_renderChainList[FULL_GAME_MAP_RENDERER], IRenderer.FLAG_NONE);
    }

    /**
     * The full render method which takes a renderer reference and no flags
     */
    public void render(int renderReference) {
        render(m_renderChainList[renderReference], IRenderer.FLAG_NONE);
    }

    /**
     * The full render method which takes a renderer reference and flags
     */
    public void render(int renderReference, int flags) {
        render(m_renderChainList[renderReference], flags);
    }

    /**
     * The full render method which takes a renderer object and flags
     */
    public void render(RenderChain renderChain, int flags) {

        // Flags are stored on the shared params object, so every renderer in the chain and any
        // follow-up chain sees the same flags.
        m_renderParams.flags = flags;

        // Nothing is drawn until the view has a game manager with a loaded map.
        if (m_renderParams.view.gameManager != null && m_renderParams.view.gameManager.gameMap != null) {
            // A chain with no screen renderer, or a nested render while the screen canvas is
            // already locked, draws straight away without locking again.
            if (m_screenCanvas != null || !renderChain.lockScreenCanvas()) {

                // Simply render

                int newRenderReference = renderChain.render(m_bitmap, m_bitmapCanvas, m_screenCanvas, m_renderParams);

                // A chain may return another chain's reference to continue with; -1 ends the
                // sequence.
                if (newRenderReference != -1) {
                    render(m_renderChainList[newRenderReference], flags);
                }
            } else {

                // Get screen canvas, render, release screen canvas

                SurfaceHolder surfaceHolder = m_renderParams.view.getHolder();
                // lockCanvas can return null (for example while the surface is not ready), in
                // which case the frame is skipped.
                m_screenCanvas = surfaceHolder.lockCanvas();

                if (m_screenCanvas != null) {

                    try {
                        int newRenderReference = renderChain.render(m_bitmap, m_bitmapCanvas, m_screenCanvas, m_renderParams);

                        if (newRenderReference != -1) {
                            render(m_renderChainList[newRenderReference], flags);
                        }
                    } finally {
                        // The canvas is posted and the field cleared even if a renderer throws, so
                        // the next frame can lock the surface again.
                        surfaceHolder.unlockCanvasAndPost(m_screenCanvas);
                        m_screenCanvas = null;
                    }
                }
            }
        }
    }

    /**
     * Adds a RenderChain to this renderer
     * @param renderChain the RenderChain to add
     * @return the reference number for that particular RenderChain
     */
    public int addRenderChain(RenderChain renderChain) {

        // Grow by four slots and copy the old entries; references already handed out stay valid.
        if (m_renderChainCount >= m_renderChainList.length) {
            RenderChain[] oldList = m_renderChainList;
            m_renderChainList = new RenderChain[m_renderChainList.length + 4];

            for (int x = 0; x < oldList.length; x++) {
                m_renderChainList[x] = oldList[x];
            }
        }

        if (!m_isDisposed) {
           renderChain.initialize(m_renderParams.view);
        }

        m_renderChainList[m_renderChainCount] = renderChain;

        // The reference is the slot index; removed slots are nulled rather than reused, so
        // references never shift.
        return m_renderChainCount++;
    }

    public void removeRenderChain(int renderChainReference) {

        if (!m_isDisposed) {
            // Disposal is deferred to the frame timer's synchronized UI queue so it does not
            // happen in the middle of a render; the slot is cleared immediately.
            final RenderChain removeChain = m_renderChainList[renderChainReference];

            EngineActivity engineActivity = (EngineActivity) m_renderParams.view.getContext();

            engineActivity.frameTimer.queueSynchronizedUiEvent(new Runnable() {

                @Override
                public void run() {
                    removeChain.dispose();
                }
            }
            );
        }

        // After this, rendering by this reference dereferences a null chain, so callers must stop
        // using it.
        m_renderChainList[renderChainReference] = null;
    }

    public void removeRenderChain(RenderChain renderChain) {

        int renderReference = findRenderChainReference(renderChain);

        if (renderReference != -1) {
            removeRenderChain(renderReference);
        }
    }

    /**
     * Locates the render chain reference of the render chain matching the param specified.
     * Will return -1 if reference not found.
     */
    public int findRenderChainReference(RenderChain rendererChain) {

        int index = -1;

        for (int x = 0; x < m_renderChainCount; x ++) {
            if (m_renderChainList[x] == rendererChain) {
                index = x;
                break;
            }
        }

        return index;
    }

    public RenderChain findRenderChain(int renderReference) {
        return m_renderChainList[renderReference];
    }

    public void initialize(GameSurfaceView gameSurfaceView) {

        m_renderParams.view = gameSurfaceView;
        m_renderParams.activity = (EngineActivity) gameSurfaceView.getContext();
        m_renderParams.activity.addEngineActivityChangedListener(this);

        // The off-screen bitmap is sized to the view's pixel dimensions; chains draw into it and
        // screen renderers copy it to the surface.
        m_bitmap = Bitmap.createBitmap(gameSurfaceView.VIEW_SCREEN_PIXELS_X, gameSurfaceView.VIEW_SCREEN_PIXELS_Y, Bitmap.Config.ARGB_8888);
        m_bitmapCanvas = new Canvas(m_bitmap);

        for (int x = 0; x < m_renderChainCount; x++) {
            if (m_renderChainList[x] != null) {
                m_renderChainList[x].initialize(gameSurfaceView);
            }
        }

        m_isDisposed = false;
    }

    public void dispose() {
        if (!m_isDisposed) {

            m_isDisposed = true;

            m_renderParams.view = null;
            // The listener is removed before the activity reference is cleared, since removal
            // needs that activity.
            m_renderParams.activity.removeEngineActivityChangedListener(this);
            m_renderParams.activity = null;

            // The bitmap is recycled, so initialize() must run again before rendering.
            m_bitmap.recycle();
            m_bitmap = null;

            for (int x = 0; x < m_renderChainCount; x++) {
                if (m_renderChainList[x] != null) {
                    m_renderChainList[x].dispose();
                }
            }

        }
    }

    public boolean isDisposed() {
        return m_isDisposed;
    }

    @Override
    public void onEngineActivityChanged(EngineActivity curActivity) {
        // Keeps params pointing at whichever activity is current so renderers use its bitmap
        // manager and tile sizes.
        m_renderParams.activity = curActivity;
    }
}
