package com.britevo.game.engine.ui;

import com.britevo.game.engine.game.GameManager;

/**
 * Used to listen for changes to the active game manager instance.
 */
public interface IGameManagerChangeListener
{
    /**
     * The view id tells each listener which game surface the new manager belongs to.
     */
    public void onGameManagerChanged(int gameSurfaceViewId, GameManager activeGameManager);
}
