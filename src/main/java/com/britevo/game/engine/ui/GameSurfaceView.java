package com.britevo.game.engine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;

/**
 * The view that contains a single game. Multiple instances of these views will
 * be instantiated for an activity with multiple games involved.
 */
public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, IGameManagerChangeListener
{
    // Current dimensions of the viewable screen area.
    public int VIEW_SCREEN_PIXELS_X              = 0;
    public int VIEW_SCREEN_PIXELS_Y              = 0;
    public float VIEW_SCREEN_TILES_X_EXACT       = 0;      // The total number of viewable on-screen tiles (exact).
    public float VIEW_SCREEN_TILES_Y_EXACT       = 0;
    
    public GameManager gameManager;
    public GameRenderer gameRenderer;
    
    public GameSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public GameSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GameSurfaceView(Context context)
    {
        super(context);
        init();
    }
    
    private void init()
    {
        // Register the surface callback.
        getHolder().addCallback(this);
        
        // Register the touch listener.
        new GameGestureDetector(this);
        
        // Register our interest in the game manager for the activity.
        registerGameManagerListener();
    }
    
    /**
     * Runs even when the size is unchanged; surfaceCreated then compares against the stored
     * dimensions so it can skip the rebuild.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Treat it the same as surface creation.
        surfaceCreated(holder);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // The cast assumes the view is only ever hosted by an EngineActivity.
        EngineActivity context = (EngineActivity)getContext();
        
        // Refresh our copy of the game manager now our view exists in the view hierarchy.
        registerGameManagerListener();
        
        // Work out if the device screen size has changed or if this is the initial surface creation.
        int oldScreenX = this.VIEW_SCREEN_PIXELS_X;
        int oldScreenY = this.VIEW_SCREEN_PIXELS_Y;
        this.VIEW_SCREEN_PIXELS_X = getWidth();
        this.VIEW_SCREEN_PIXELS_Y = getHeight();
        // Tile counts are fractional; e.g. a 1000 pixel wide view with 64 pixel tiles gives 15.625
        // tiles. Both divisions need SCREEN_TILE_PIXEL_SIZE to be non-zero.
        this.VIEW_SCREEN_TILES_X_EXACT = (float)this.VIEW_SCREEN_PIXELS_X / (float)context.SCREEN_TILE_PIXEL_SIZE;
        this.VIEW_SCREEN_TILES_Y_EXACT = (float)this.VIEW_SCREEN_PIXELS_Y / (float)context.SCREEN_TILE_PIXEL_SIZE;
        // A null renderer marks the first surface creation. Any change in pixel size also forces a
        // rebuild, so the render pipeline always matches the current dimensions.
        boolean isSurfaceChanged = gameRenderer == null || oldScreenX != this.VIEW_SCREEN_PIXELS_X || oldScreenY != this.VIEW_SCREEN_PIXELS_Y;
        
        // On initial creation or when the screen dimensions changed, we need to (re)build the render pipeline.
        if (isSurfaceChanged)
            createGameRenderer();
            
        // If we have a manager then request a frame re-draw. The request goes
        // via the frame timer so that rendering is done on the renderer thread.
        if (gameManager != null)
        {
            // Both branches queue the same draw; the rebuild queued by createGameRenderer runs
            // on the same frame timer before this draw.
            if (!isSurfaceChanged)
            {
                // Surface not re-created, handle as a simple frame draw.
                context.frameTimer.queueSynchronizedUiEvent(
                    new Runnable() {
                        public void run()
                        {
                            // The renderer may have been disposed between queueing and running, so
                            // the draw is skipped rather than issued against released resources.
                            if (!gameRenderer.isDisposed())
                                gameRenderer.render();
                        }
                    });
            }
            else
            {
                // Surface WAS re-created.
                context.frameTimer.queueSynchronizedUiEvent(
                    new Runnable() {
                        public void run()
                        {
                            if (!gameRenderer.isDisposed())
                            {
                                gameRenderer.render();
                            }
                        }
                    });
            }
        }
            
        // Notify the parent layout that the surface has been initialised.
        ((GameSurfaceLayout)this.getParent()).notifySurfaceInitialized(this);
    }
    
    /**
     * Runs both from init and on each surface creation; the activity keeps the listener only once.
     * getActiveGameManager may return null before a manager exists for this view id.
     */
    private void registerGameManagerListener()
    {
        EngineActivity context = (EngineActivity)getContext();
        context.addGameManagerChangedListener(this);
        gameManager = context.getActiveGameManager(this.getId());
    }
    
    /**
     * The renderer is cached on the activity by view id, so a recreated view with the same id
     * reuses the existing instance.
     */
    private void createGameRenderer()
    {
        // Retrieve our game renderer instance from the activity (creating if necessary).
        EngineActivity context = (EngineActivity)getContext();
        if (gameRenderer == null)
        {
            gameRenderer = context.getGameRenderer(this.getId());
            if (gameRenderer == null)
            {
                // First access. Create renderer.
                gameRenderer = new GameRenderer();
                context.setGameRenderer(this.getId(), gameRenderer);
            }
        }

        // Initialise surface resources via the delegate mechanism provided by the context.
        context.frameTimer.queueSynchronizedUiEvent(
            new Runnable() {
                public void run()
                {
                    // Disposing before initialize keeps one set of surface resources alive when
                    // the surface is rebuilt after a size change.
                    if (!gameRenderer.isDisposed())
                        gameRenderer.dispose();
                    
                    gameRenderer.initialize(GameSurfaceView.this);
                }
            });
    }

    /**
     * The parent layout is notified before the listener is removed, and the cast assumes the
     * parent is always a GameSurfaceLayout.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {        
        ((GameSurfaceLayout)this.getParent()).notifySurfaceDestroyed(this);
        EngineActivity gameContext = (EngineActivity)getContext();
        gameContext.removeGameManagerChangedListener(this);
    }
    
    public void onGameManagerChanged(int gameSurfaceViewId, GameManager activeGameManager)
    {
        // Every registered view receives every change, so the id filter keeps each view bound only
        // to its own manager.
        if (gameSurfaceViewId == this.getId())
            this.gameManager = activeGameManager;
    }
}
