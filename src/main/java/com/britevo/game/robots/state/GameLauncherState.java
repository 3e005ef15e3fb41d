/*
 * Acts as the base state that steps a play session along. start makes fresh player data and pushes
 * either the one-time intro or the level intro. resume runs as each pushed state returns and picks
 * the next step by that state's type. Intro leads to level intro, and level intro leads to a new
 * GameState. A finished game either pops this launcher or first pushes a rating prompt, and that
 * prompt's return pops it. The level intro uses a temporary GameManager on a blank map, held in
 * m_activeGameManager and disposed at the start of every resume.
 */
package com.britevo.game.robots.state;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.PrimaryActivity;
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.free.R;

public class GameLauncherState implements IState {

	/**
	 * Static, so a launcher created later in the same process still skips the intro.
	 */
	private static boolean m_displayedIntro = false;
	
	private EngineActivity m_activity;
	private PlayerData.Difficulty m_difficulty;
	private boolean m_fadeIntroScreenIn;
	private GameManager m_activeGameManager;
	
	public GameLauncherState(EngineActivity activity, PlayerData.Difficulty difficulty, boolean fadeIntroScreenIn) {
		m_activity = activity;
		m_difficulty = difficulty;
		m_fadeIntroScreenIn = fadeIntroScreenIn;
	}
	
	@Override
	public void start() {
		AppGlobals.playerData = new PlayerData(m_difficulty);
		
		// The intro is shown at most once per process and only while the PREF_SHOW_INTRO preference
		// is on; otherwise the game goes straight to the level intro.
		if (!PreferenceUtil.getBoolean(m_activity, AppGlobals.PREF_SHOW_INTRO, true) || m_displayedIntro) {
			startLevelIntro();
			return;
		}
		
		m_displayedIntro = true;
		final IState state = new IntroState(m_activity, m_fadeIntroScreenIn);
		m_activity.frameTimer.addActiveState(state);
	}

	@Override
	public void pause(IState stateObj) {
	}

	@Override
	public void resume(IState stateObj) {
		// Runs before every branch, so no path keeps the blank-map manager that startLevelIntro
		// built.
		disposeActiveGameManager();
		
		if (stateObj instanceof IntroState) {
			startLevelIntro();
		} else if (stateObj instanceof LevelIntroState) {
			startNewGame();
		} else if (stateObj instanceof RateApplicationState) {
			m_activity.frameTimer.popActiveState();
		} else if (stateObj instanceof GameState) {
			boolean popState = true;
			// startNewGame has already counted the game just finished, so a value of 3 means the
			// third game has ended.
			final int gamesPlayed = PreferenceUtil.getInt(m_activity, AppGlobals.PREF_GAMES_PLAYED, 0);
			if (gamesPlayed == 3 || gamesPlayed == 10 || gamesPlayed == 20) { // prompt for rating only
																				// after 3, 10 and 20 games
				if (!PreferenceUtil.getBoolean(m_activity, AppGlobals.PREF_RATED_GAME, false)) {
					// The launcher stays for now; the RateApplicationState branch pops it when the
					// prompt returns.
					popState = false;
					m_activity.frameTimer.addActiveState(new RateApplicationState(m_activity));
				}
			}
			if (popState) {
				m_activity.frameTimer.popActiveState();
			}
		}
	}

	@Override
	public void stop() {
		m_activity.soundManager.clearMediaPlayers();
	}

	@Override
	public void onTick(int frameTicks) {
	}
	
	private void disposeActiveGameManager() {
		if (m_activeGameManager != null) {
			m_activeGameManager.dispose();
			m_activeGameManager = null;
		}
	}
	
	private void startLevelIntro() {
		disposeActiveGameManager();
				
		m_activeGameManager = new GameManager(m_activity, R.id.gameView, null);
		m_activeGameManager.loadGameMap(this, "blank.map");
		m_activeGameManager.includeScriptsFromGameMap("shared_scripts.map");
		m_activity.setActiveGameManager(R.id.gameView, m_activeGameManager);
		// A full render shows the blank map before the level intro state takes over.
		m_activity.findGameSurfaceView(R.id.gameView).gameRenderer.render();

		IState levelState = new LevelIntroState(m_activity, GameRenderer.UPDATE_SCREEN_RENDERER, IRenderer.FLAG_NONE);
		m_activity.frameTimer.addActiveState(levelState);
	}
	
	private void startNewGame() {
		m_activity.bitmapManager.clearBitmapDefinitions();
		((PrimaryActivity) m_activity).showAd(false);
		AppGlobals.updateControlScheme(m_activity);
		// PlayerData is built again here, so each new game begins from a fresh instance with the
		// chosen difficulty.
		AppGlobals.playerData = new PlayerData(m_difficulty);

		IState state = new GameState(m_activity);
		m_activity.frameTimer.addActiveState(state);

		final int gamesPlayed = PreferenceUtil.getInt(m_activity, AppGlobals.PREF_GAMES_PLAYED, 0);
		// The count goes up as the game starts, and resume reads it when the GameState comes back.
		PreferenceUtil.setInt(m_activity, AppGlobals.PREF_GAMES_PLAYED, gamesPlayed + 1);
	}

	@Override
	public boolean onBackButtonExit() {
		return false;
	}

	@Override
	public void onEngineActivityChanged( final EngineActivity activity ) {
		// Later calls use the new activity for the timer, sound manager, preferences and views.
		m_activity = activity;
	}
	
}
