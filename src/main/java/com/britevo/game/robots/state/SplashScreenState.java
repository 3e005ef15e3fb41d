/*
 * Splash screen that loads "splash.map" into its own GameManager, centers it and shows an ad on
 * start. When the script asks for the state "main", it creates a MainMenuState. Bitmap definitions
 * are cleared on both stop and pause, and pause also disposes the game manager.
 */
package com.britevo.game.robots.state;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.PrimaryActivity;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

public class SplashScreenState extends ScriptState {
	private boolean m_renderScreen = true;
	
	public SplashScreenState(EngineActivity activity) {
		super (activity, R.id.gameView);
	}
	
	@Override
	public GameManager getGameManager(int viewId) {
		// Builds a new manager instead of calling the base version, so only splash.map is loaded
		// into it.
		final GameManager gameManager = new GameManager(activity, viewId, null);
		
		gameManager.loadGameMap(this, "splash.map");
		
		return gameManager;
	}
	
	@Override
	public void start() {
		super.start();
		
		// set up the game map
		UiUtils.centerGameMap(gameManager, view);
		
		((PrimaryActivity) activity).showAd(true);
	}
	
	@Override
	public void stop() {
		super.stop();
		
		activity.bitmapManager.clearBitmapDefinitions();
	}
	
	@Override
	public void pause(IState nextState) {
		super.pause(nextState);
		
		activity.bitmapManager.clearBitmapDefinitions();
		gameManager.dispose();
	}
	
	@Override
	public IState createNamedState(String stateName) {
		// Any name other than "main" returns null.
		IState state = null;
		
		if (stateName.equals("main")) {
			state = new MainMenuState(activity);
		}
		
		return state;
	}
	
	@Override
	public void onTick(int frame) {
		super.onTick(frame);
		
		// Ticks can arrive before the view or its renderer exist, and those ticks draw nothing.
		if (view != null && view.gameRenderer != null){
			// After start or a surface change the whole screen is drawn once, and later ticks
			// redraw only the UPDATE_SCREEN_RENDERER chain.
			if (m_renderScreen) {
				m_renderScreen = false;
				view.gameRenderer.render();
			} else {
				view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
			}
		}
	}
	
	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		
		UiUtils.centerGameMap(gameManager, view);
		// Forces a full redraw on the next tick after the map is re-centered.
		m_renderScreen = true;
	}
}
