/*
 * Keeps a row of up to MAX_BONUSES bonus icons inside a box anchored at the lower right of the
 * screen. Slot 0 holds the newest bonus and is drawn rightmost. addBonus pushes older ones one
 * slot left and drops the last, and removeBonus closes the gap. Characters already on screen are
 * animated through the "moveCharacter" script, while a new one is placed directly. The board
 * listens for surface and activity changes to keep positions and its activity reference current,
 * and dispose unregisters both listeners.
 */
package com.britevo.game.robots.ui;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.character.BonusCharacter;
import com.britevo.game.robots.data.BonusType;
import com.britevo.game.robots.free.R;

import java.util.HashMap;
import java.util.Map;

public class BonusBoard implements IGameSurfaceViewsChangeListener, IEngineActivityChangeListener {
	/**
	 * Inset in tiles from the box edge to the first icon, used for both x and y.
	 */
	private static final float BORDER_WIDTH = 0.09375f;
	
	private ScriptState m_scriptState;
	private GameManager m_gameManager;
	
	private LargeObject m_bonusbox;
	/**
	 * Index 0 is the newest bonus; null entries are empty slots.
	 */
	private BonusCharacter[] m_bonusCharacterList = new BonusCharacter[AppGlobals.MAX_BONUSES];
	
	private EngineActivity m_activity;
	
	/**
	 * Reused for every moveCharacter call and cleared each time, so the script receives the same
	 * map instance on every call.
	 */
	private Map<String,Object> m_scratchMap = new HashMap<String,Object>();
	
	public BonusBoard(EngineActivity activity, ScriptState scriptState, GameManager gameManager) {
		m_activity = activity;
		m_scriptState = scriptState;
		m_gameManager = gameManager;
		
		m_activity.addGameSurfaceViewsChangedListener(this);
		m_activity.addEngineActivityChangedListener(this);
		
		// The box sits at y 2.5 with the SCREEN control scheme and at 3.25 otherwise.
		float bonusBoxY = AppGlobals.controlScheme == AppGlobals.ControlScheme.SCREEN ? 2.5f : 3.25f;
		
		m_bonusbox = new LargeObject(
				100,
				new RectF(0, 0, 4.1875f, 1.1875f),
				new PointF(5, bonusBoxY),
				AppGlobals.BITMAP_REFERENCE_BONUS_BOX,
				Anchor.LOWER_RIGHT);
		
		positionBonusBoxCharacters();
		
		gameManager.queueEvent(GameManager.EVENT_LARGE_OBJECT_ADDED, m_bonusbox);
	}
	
	public void addBonus(BonusType bonusType) {
		// Captured before the shift, because the loop overwrites the last slot.
		BonusCharacter removedCharacter = m_bonusCharacterList[AppGlobals.MAX_BONUSES - 1];
		
		// if the first slot is null, we don't need to do anything important
		if (m_bonusCharacterList[0] != null) {
			// work backwards since we're sliding everyone right to make room for the new bonus
			for (int i = AppGlobals.MAX_BONUSES - 1; i > 0; i--) {
				m_bonusCharacterList[i] = m_bonusCharacterList[i - 1];
				
				if (m_bonusCharacterList[i] != null) {
					moveCharacter(i);
				}
			}
		}
		
		m_bonusCharacterList[0] = new BonusCharacter(bonusType);
		m_gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, m_bonusCharacterList[0]);
		
		positionCharacter(0, m_activity.findGameSurfaceView(R.id.gameView));

		if (removedCharacter != null) {
			m_gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, removedCharacter);
		}
	}
	
	public void removeBonus(int removeIndex) {
		BonusCharacter removedCharacter = m_bonusCharacterList[removeIndex];
		
		// With MAX_BONUSES of 3, removing index 0 from [A,B,C] gives [B,C,C] after the loop, and
		// the last slot is then cleared to give [B,C,null].
		for (int i = removeIndex; i < AppGlobals.MAX_BONUSES - 1; i++) {
			m_bonusCharacterList[i] = m_bonusCharacterList[i + 1];

			if (m_bonusCharacterList[i] != null) {
				moveCharacter(i);
			}
		}
		
		m_bonusCharacterList[AppGlobals.MAX_BONUSES - 1] = null;

		// An empty slot passes null to EVENT_CHARACTER_REMOVED.
		m_gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, removedCharacter);
	}
	
	public PointF getLocation() {
		return m_bonusbox.getLocation();
	}
	
	public float getWidth() {
		// The box rect starts at 0, so its right edge equals its width, 4.1875 tiles.
		return m_bonusbox.getDimensions().right;
	}
	
	public void dispose() {
		m_activity.removeGameSurfaceViewsChangedListener(this);
		m_activity.removeEngineActivityChangedListener(this);
	}
	
	public BonusCharacter[] getBonusCharacterList() {
		// Returns the live array, so any write by a caller changes the board.
		return m_bonusCharacterList;
	}
	
	@Override
	public void onGameSurfacesChanged() {
		positionBonusBoxCharacters();
	}
	
	private void positionBonusBoxCharacters() {
		GameSurfaceView view = m_activity.findGameSurfaceView(R.id.gameView);
		
		for (int i = 0; i < AppGlobals.MAX_BONUSES; i++) {
			if (m_bonusCharacterList[i] != null){
				positionCharacter(i, view);
			}
		}
	}
	
	@Override
	public void onEngineActivityChanged(EngineActivity activity) {
		m_activity = activity;
	}
	
	private void moveCharacter(int characterNum){
		GameSurfaceView view = m_activity.findGameSurfaceView(R.id.gameView);
		
		m_scratchMap.clear();
		m_scratchMap.put("&ch", m_bonusCharacterList[characterNum]);
		m_scratchMap.put("&chX", getCharacterPositionX(characterNum, view));
		m_scratchMap.put("&chY", m_bonusCharacterList[characterNum].getLocation().y);
		m_scratchMap.put("&speed", 0.1f);
		m_scriptState.executeScript("moveCharacter", m_scratchMap);
	}
	
	private void positionCharacter(int characterNum, GameSurfaceView view) {
		BonusCharacter bonusCh = m_bonusCharacterList[characterNum];
		if (bonusCh != null) {
			final PointF offset = m_gameManager.getMapScrollOffset();
			bonusCh.getLocation().x = getCharacterPositionX(characterNum, view);
			// Screen height minus the box y, matching its LOWER_RIGHT anchor; a height of 12, box
			// y 2.5 and scroll y 0 give 9.59375.
			bonusCh.getLocation().y = view.VIEW_SCREEN_TILES_Y_EXACT - m_bonusbox.getLocation().y + BORDER_WIDTH - offset.y;
		}
	}
	
	public float getCharacterPositionX(int characterNum, GameSurfaceView view){
		final PointF offset = m_gameManager.getMapScrollOffset();
		// Subtracting the scroll offset keeps icons fixed on screen. With width 20, box x 5,
		// offset 0 and MAX_BONUSES 3, slot 0 gets 17.09375 and slot 2 gets 15.09375.
		return view.VIEW_SCREEN_TILES_X_EXACT - m_bonusbox.getLocation().x + BORDER_WIDTH - offset.x + (AppGlobals.MAX_BONUSES - characterNum - 1);
	}
}
