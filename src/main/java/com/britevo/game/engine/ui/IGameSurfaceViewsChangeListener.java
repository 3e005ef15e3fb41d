package com.britevo.game.engine.ui;

/**
 * Used to listen for changes to the active set of game views.
 */
public interface IGameSurfaceViewsChangeListener
{
    /**
     * Takes no arguments, so listeners must query the current set of views themselves.
     */
    public void onGameSurfacesChanged();
}
