package com.britevo.game.engine.renderer;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.ui.GameSurfaceView;

public interface IRenderer {

    /* No rendering flags. */
    public static final int FLAG_NONE = 0x0000;

    /* Flag to indicate that the map should not be redrawn. */
    public static final int FLAG_NO_REDRAW_GAME_MAP = 0x0001;

    /* Flag to indicate that large objects should not be redrawn. */
    public static final int FLAG_NO_REDRAW_LARGE_OBJECTS = 0x0002;

    /* Flag to indicate that characters should not be redrawn. */
    public static final int FLAG_NO_REDRAW_CHARACTERS = 0x0004;

    /* Flag to indicate that the client ID should not be redrawn. */
    public static final int FLAG_NO_REDRAW_CLIENT_ID = 0x10000;

    /* The Renderer is a system renderer. */
    public static final int RENDERER_SCOPE_SYSTEM = 1;
    /**
     * Renderer scope: a LargeObjectRenderer draws only objects whose rendererScope equals its own.
     */
    public static final int RENDERER_SCOPE_CUSTOM = 2;

    /* Draws the renderer on the bitmap. */
    public static final int RENDERER_TYPE_BITMAP = 1;

    /* Draws the renderer on the screen. */
    public static final int RENDERER_TYPE_SCREEN = 2;

    /**
     * A method called when the renderer is initialized.
     */
    public void initialize(EngineActivity activity, GameSurfaceView view);

    /**
     * A method called when the renderer is disposed.
     */
    public void dispose();

    /**
     * Draws this renderer using the given parameters.
     */
    public void render(RendererParams rendererParams);

    /**
     * Chains sort by type first (bitmap 1 before screen 2), then by ascending order.
     */
    public int getRendererType();
    public int getRendererOrder();
}
