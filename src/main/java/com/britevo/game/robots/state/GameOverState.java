/*
 * Plays the scripted end-of-game sequence. start loads three sound effects, adds a
 * GameOverEffectsRenderer to the given chain, saves the current screen fader, and hands the
 * player, the enemy and the player's position to the doEndgame script. The script calls back to
 * create characters, explosions and sounds, and drives the effects renderer through callExternal.
 * Its "fadeComplete" call pushes GameStatsState, and when that returns, resume pops this state.
 * Each tick advances the global frame count, animates the lightning and renders the chain, then
 * the background restore pass.
 */
package com.britevo.game.robots.state;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.impl.SimpleAnimatedCharacter;
import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.ScreenFader;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.character.EnemyCharacter;
import com.britevo.game.robots.character.ExplosionLargeObjectFactory;
import com.britevo.game.robots.character.PlayerCharacter;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.renderer.GameOverEffectsRenderer;

public class GameOverState extends ScriptState {

	private ICharacter m_enemyCharacter;
	private PlayerCharacter m_playerCharacter;
	/**
	 * Saved in start and put back in stop, so any fader set during the sequence does not outlive
	 * this state.
	 */
	private ScreenFader m_oldScreenFader;
	private int m_rendererFlags;
	private int m_renderChainRef;

	private SimpleAnimatedCharacter m_lightningCharacter;
	private GameOverEffectsRenderer m_gameOverEffectsRenderer;
	
	public GameOverState(final EngineActivity activity, final PlayerCharacter playerCharacter,
		final ICharacter enemyCharacter, final int renderChainRef, final int rendererFlags) {
		super(activity, R.id.gameView);
		m_playerCharacter = playerCharacter;
		m_enemyCharacter = enemyCharacter;
		m_renderChainRef = renderChainRef;
		m_rendererFlags = rendererFlags;
		
		// Fast walking is switched on at construction, before start, and only for EnemyCharacter
		// instances.
		if (enemyCharacter instanceof EnemyCharacter) {
			((EnemyCharacter) enemyCharacter).animateFastWalk(true);
		}
	}

	@Override
	public void start() {
		super.start();
		
		activity.soundManager.loadSoundEffect(R.raw.sparks);
		activity.soundManager.loadSoundEffect(R.raw.explosion);
		activity.soundManager.loadSoundEffect(R.raw.evil_robot);
		
		m_gameOverEffectsRenderer = new GameOverEffectsRenderer();
		view.gameRenderer.findRenderChain(m_renderChainRef).addRenderer(m_gameOverEffectsRenderer);
		m_gameOverEffectsRenderer.resetAnimation();
		
		m_oldScreenFader = gameManager.getScreenFader();
		
		setNamedObject("enemyCharacter", m_enemyCharacter);
		setNamedObject("playerCharacter", m_playerCharacter);
		// chX and chY hold the player's position as it was at start, read from getLocation.
		setNamedObject("chX", m_playerCharacter.getLocation().x);
		setNamedObject("chY", m_playerCharacter.getLocation().y);
		executeScript("doEndgame");
	}

	@Override
	public void stop() {
		super.stop();
		
		gameManager.setScreenFader(m_oldScreenFader);
		view.gameRenderer.findRenderChain(m_renderChainRef).removeRenderer(m_gameOverEffectsRenderer);
	}
	
	@Override
	public void resume(final IState stateObj) {
		activity.frameTimer.popActiveState();
	}
	
	@Override
	public ICharacter createNamedCharacter(final String chName, final int chId, final float chX, final float chY) {
		ICharacter result = null;
		final GameCharacter gameCharacter = new GameCharacter();
		gameCharacter.locationX = chX;
		gameCharacter.locationY = chY;
		
		switch (chId) {
		case 100:
			// Id 100 is a static copy of the player's current tile at the given spot with z-index
			// 0. characterNeedsUpdate always returns true, so it is updated every frame.
			StaticCharacter staticCharacter = new StaticCharacter(gameCharacter, m_playerCharacter.getTilenum()) {
				@Override
				public boolean characterNeedsUpdate() {
					return true;
				}
			};
			staticCharacter.setZIndex(0);
			result = staticCharacter;
			break;

		case 101:
			final int startTileLeft = 66;
			final int startTileRight = 66;
			// Id 101 is the lightning, using tile 66 for both directions. It is kept in a field so
			// onTick can advance it, and its z-index of 10001 is set high.
			m_lightningCharacter = new SimpleAnimatedCharacter(gameCharacter, chId, startTileLeft, startTileRight, 4, 2) {
				@Override
				public boolean characterNeedsUpdate() {
					return true;
				}
			};
			m_lightningCharacter.setZIndex(10001);
			result = m_lightningCharacter;
			break;
		}
		// Any other id gives null.
		return result;
	}
	
	@Override
	public LargeObject createNamedLargeObject(final String nlobName, final int nlobId, final float nlobX,
		final float nlobY, final boolean isBanner) {
		return ExplosionLargeObjectFactory.create(nlobId, nlobX, nlobY);
	}

	@Override
	public int createNamedSound(final String name) {
		// Unknown names give -1.
		int result = -1;
		
		if ("sparks".equals(name)) {
			result = R.raw.sparks;
		} else if ("explosion".equals(name)) {
			result = R.raw.explosion;
		} else if ("evilRobot".equals(name)) {
			result = R.raw.evil_robot;
		}
		
		return result;
	}
	
	@Override
	public void callExternal(final String methodName, final Object... args) {
		if (methodName.equals("startEnemyAnimation")) {
			m_gameOverEffectsRenderer.startAnimation(gameManager, m_enemyCharacter);
		} else if (methodName.equals("rotateEnemyAnimation")) {
			m_gameOverEffectsRenderer.startRotateEnemy();
		} else if (methodName.equals("fadeComplete")) {
			m_gameOverEffectsRenderer.resetAnimation();
			// The renderer is reset before the stats state is pushed.
			activity.frameTimer.addActiveState(new GameStatsState(activity));
		}
	}
	
	@Override
	public void onTick(final int frameTicks) {
		super.onTick(frameTicks);
		// The frame count keeps rising during game over; GameStatsState divides it by 24 to show
		// play time.
		AppGlobals.gameFrame++;
		// Null until the script creates character 101.
		if (m_lightningCharacter != null) {
			m_lightningCharacter.preMove(frameTicks);
		}
		view.gameRenderer.render(m_renderChainRef, m_rendererFlags);
		// The character backgrounds are restored after the main chain on every tick.
		view.gameRenderer.render(GameRenderer.RESTORE_CHARACTER_BACKGROUNDS_RENDERER);
	}

}
