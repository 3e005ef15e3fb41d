/*
 * Builds an on-screen control pad: four direction buttons plus one action button, queued as
 * characters and placed near the bottom corners of the screen. The five buttons go to the
 * "initializeJoystickControls" script under the keys &up, &right, &down, &left and &btn. Positions
 * are recomputed whenever the surfaces change. The activity reference follows activity changes,
 * and dispose unregisters both listeners.
 */
package com.britevo.game.robots.ui;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.character.ControlButtonCharacter;
import com.britevo.game.robots.free.R;

import java.util.HashMap;
import java.util.Map;

public class JoystickControls implements IGameSurfaceViewsChangeListener, IEngineActivityChangeListener {
	private GameManager m_gameManager;
	private EngineActivity m_activity;
	
	private ControlButtonCharacter m_upCh;
	private ControlButtonCharacter m_rightCh;
	private ControlButtonCharacter m_downCh;
	private ControlButtonCharacter m_leftCh;
	private ControlButtonCharacter m_buttonCh;
	
	public JoystickControls(
			EngineActivity activity,
			GameManager gameManager,
			ScriptState scriptState) {
		
		this.m_activity = activity;
		this.m_gameManager = gameManager;
		
		activity.addGameSurfaceViewsChangedListener(this);
		activity.addEngineActivityChangedListener(this);
		
		m_upCh = new ControlButtonCharacter(Direction.UP); 
		m_rightCh = new ControlButtonCharacter(Direction.RIGHT); 
		m_downCh = new ControlButtonCharacter(Direction.DOWN); 
		m_leftCh = new ControlButtonCharacter(Direction.LEFT);
		// A null direction marks the action button.
		m_buttonCh = new ControlButtonCharacter(null);
		
		gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_upCh);
		gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_rightCh);
		gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_downCh);
		gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_leftCh);
		gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_buttonCh);
		
		// Buttons are positioned after their add events are queued and before the script sees
		// them.
		positionCharacters();
		
		final Map<String,Object> tempMap = new HashMap<String,Object>();

		tempMap.put("&up", m_upCh);
		tempMap.put("&right", m_rightCh);
		tempMap.put("&down", m_downCh);
		tempMap.put("&left", m_leftCh);
		tempMap.put("&btn", m_buttonCh);
		
		scriptState.executeScript("initializeJoystickControls", tempMap);
	}
	
	public void dispose() {
		m_activity.removeGameSurfaceViewsChangedListener(this);
		m_activity.removeEngineActivityChangedListener(this);
	}
	
	@Override
	public void onGameSurfacesChanged() {
		positionCharacters();
	}
	
	@Override
	public void onEngineActivityChanged(EngineActivity activity){
		this.m_activity = activity;
	}
	
	private void positionCharacters() {
		// Subtracting the scroll offset turns screen tile positions into map positions, so the
		// buttons stay put on screen while the map scrolls.
		final PointF offset = m_gameManager.getMapScrollOffset();
		GameSurfaceView view = m_activity.findGameSurfaceView(R.id.gameView);
		
		float right = view.VIEW_SCREEN_TILES_X_EXACT;
		float bottom = view.VIEW_SCREEN_TILES_Y_EXACT;
		
		// The cross is centered 1.5 tiles from the left and 2.5 from the bottom; with bottom 12
		// and offset 0, up sits at (1.5, 8.5) and down at (1.5, 10.5).
		this.m_upCh.setLocation(-offset.x + 1.5f, bottom - offset.y - 3.5f);
		this.m_rightCh.setLocation(-offset.x + 2.5f, bottom - offset.y - 2.5f);
		this.m_downCh.setLocation(-offset.x + 1.5f, bottom - offset.y - 1.5f);
		this.m_leftCh.setLocation(-offset.x + 0.5f, bottom - offset.y - 2.5f);
		// The action button sits 1.5 tiles in from the bottom-right corner.
		this.m_buttonCh.setLocation(right - offset.x - 1.5f, bottom - offset.y - 1.5f);
	}
}
