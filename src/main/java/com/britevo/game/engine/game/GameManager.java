/*
 * Holds the state of one loaded game map: the map itself, the z-ordered list of active characters,
 * a clamped scroll offset, and an EventManager. Character, large-object, banner and text additions
 * and removals are queued on that EventManager and applied later in onEvent, when
 * processEventQueue runs. loadGameMap has to run before setActiveWave, cloneScript,
 * includeScriptsFromGameMap or the map-object events, because they all dereference gameMap. The
 * manager follows its EngineActivity through listener callbacks and looks up the GameSurfaceView
 * again whenever surfaces change. dispose detaches these callbacks and clears its fields.
 */
package com.britevo.game.engine.game;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.event.EventManager;
import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.game.script.Script;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.engine.ui.ScreenFader;
import com.britevo.game.engine.util.SortedList;
import com.britevo.game.engine.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GameManager implements IEventListener, IGameSurfaceViewsChangeListener, IEngineActivityChangeListener {
	public final int viewResourceId;
	public GameMap gameMap;
	public EventManager eventManager = new EventManager();
	/**
	 * Kept in ascending zIndex order by CharacterComparator.
	 */
	public SortedList<ICharacter> characterList = new SortedList<ICharacter>(new CharacterComparator());
	public GameSurfaceView gameSurfaceView;

	public static final int EVENT_CHARACTER_ADDED = 1;
	public static final int EVENT_CHARACTER_REMOVED = 2;
	public static final int EVENT_LARGE_OBJECT_ADDED = 3;
	public static final int EVENT_LARGE_OBJECT_REMOVED = 4;
	public static final int EVENT_BANNER_OBJECT_ADDED = 5;
	public static final int EVENT_BANNER_OBJECT_REMOVED = 6;
	public static final int EVENT_TEXT_ADDED = 7;
	public static final int EVENT_TEXT_REMOVED = 8;

	private int m_activeWave = 0;
	private ScreenFader m_screenFader = null;
	private PointF m_mapScrollOffset = new PointF();
	private boolean m_allowMapScrollingX = true;
	private boolean m_allowMapScrollingY = true;

	private ICharacterFactory m_characterFactory;

	private EngineActivity m_activity;

	/**
	 * onGameSurfacesChanged is called here so that gameSurfaceView is set before any scroll
	 * clamping. The manager also subscribes itself to all eight of its own event ids.
	 */
	public GameManager(EngineActivity activity, int viewResourceId, ICharacterFactory characterFactory) {
		m_activity = activity;
		m_activity.addGameSurfaceViewsChangedListener(this);
		m_activity.addEngineActivityChangedListener(this);

		this.viewResourceId = viewResourceId;
		onGameSurfacesChanged();

		m_characterFactory = characterFactory;

		eventManager.addEventListener(EVENT_CHARACTER_ADDED, this);
		eventManager.addEventListener(EVENT_CHARACTER_REMOVED, this);
		eventManager.addEventListener(EVENT_LARGE_OBJECT_ADDED, this);
		eventManager.addEventListener(EVENT_LARGE_OBJECT_REMOVED, this);
		eventManager.addEventListener(EVENT_BANNER_OBJECT_ADDED, this);
		eventManager.addEventListener(EVENT_BANNER_OBJECT_REMOVED, this);
		eventManager.addEventListener(EVENT_TEXT_ADDED, this);
		eventManager.addEventListener(EVENT_TEXT_REMOVED, this);
	}

	public void loadGameMap(IState ownerState, String filename) {
		InputStream is = null;

		try {
			// Characters from a previous map are dropped before the new map is parsed, so if
			// parsing fails the list stays empty.
			characterList.clear();

			is = Utils.getAssetInputStream(m_activity, filename);
			gameMap = new GameMap(is, ownerState, m_characterFactory);

			// Every character in every wave is initialized now, but only wave 0's characters go
			// into characterList, through setActiveWave(0).
			for (int wave = 0; wave < gameMap.properties.waveCount; wave++) {
				for (ICharacter ch : gameMap.characterWaveList.get(wave)) {
					ch.initialize(m_activity);
				}
			}

			setActiveWave(0);
			setMapScrollOffset(0, 0);
		} catch (IOException e) {
			// The IOException is rethrown unchecked with the file name attached. The stream is
			// closed in finally on both paths.
			throw new IllegalStateException("Could not load game map: " + filename, e);
		} finally {
			Utils.closeQuietly(is);
		}
	}

	public void includeScriptsFromGameMap(String filename) {
		InputStream is = null;

		try {
			is = Utils.getAssetInputStream(m_activity, filename);
			// This map is parsed only for its scripts, with a null owner state. Only custom
			// scripts are appended, and they go to the gameMap that is already loaded.
			GameMap scriptGameMap = new GameMap(is, null, m_characterFactory);

			for (Script script : scriptGameMap.scripts) {
				if (script.type == Script.SCRIPT_CUSTOM) {
					gameMap.scripts.add(script);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not load game map: " + filename, e);
		} finally {
			Utils.closeQuietly(is);
		}
	}

	/**
	 * Finds custom scripts by method name; if several match, the last one wins. With no match
	 * nothing is added. The clone is added after the loop, so the list being iterated is not
	 * changed mid-walk.
	 */
	public void cloneScript(String scriptName, String newScriptName, Map<String, String> substitutionMap) {
		Script newScript = null;
		for (Script script : gameMap.scripts) {
			if (script.type == Script.SCRIPT_CUSTOM && script.method.methodName.equals(scriptName)) {
				newScript = script.createClone(newScriptName, substitutionMap);
			}
		}
		if (newScript != null) {
			gameMap.scripts.add(newScript);
		}
	}

	public void setAllowMapScrollingX(boolean allowMapScrollingX) {
		this.m_allowMapScrollingX = allowMapScrollingX;
	}
	
	public void setAllowMapScrollingY(boolean allowMapScrollingY) {
		this.m_allowMapScrollingY = allowMapScrollingY;
	}
	
	/**
	 * This returns the live PointF, and writing to it directly skips the boundary clamp.
	 */
	public PointF getMapScrollOffset() {
		return m_mapScrollOffset;
	}

	public void setMapScrollOffset(PointF offset) {
		setMapScrollOffset(offset.x, offset.y);
	}

	public void setMapScrollOffset(float x, float y) {
		m_mapScrollOffset.x = x;
		m_mapScrollOffset.y = y;
		ensureMapScrollBoundaries();
	}

	public void offsetMapScrollOffset(float offsetX, float offsetY) {
		m_mapScrollOffset.offset(offsetX, offsetY);
		ensureMapScrollBoundaries();
	}

	/**
	 * Waves add up: characters of earlier waves stay in characterList, and only those not already
	 * present are added. Calling it again with the same wave adds nothing.
	 */
	public void setActiveWave(int wave) {
		if (wave >= gameMap.properties.waveCount) {
			throw new IllegalArgumentException("Invalid wave number: " + wave + " of total: " + gameMap.properties.waveCount);
		} else {
			m_activeWave = wave;
			List<ICharacter> waveCharacterList = gameMap.characterWaveList.get(wave);
			for (ICharacter ch : waveCharacterList) {
				if (!characterList.contains(ch)) {
					characterList.add(ch);
				}
			}
		}
	}

	public int getActiveWave() {
		return m_activeWave;
	}

	public ScreenFader getScreenFader() {
		return m_screenFader;
	}

	public void setScreenFader(ScreenFader screenFader) {
		this.m_screenFader = screenFader;
	}

	public void queueEvent(int event, Object object) {
		eventManager.queueEvent(event, object);
	}

	public void processEventQueue() {
		eventManager.processEventQueue();
	}

	/**
	 * After this, eventManager and gameMap are null, so queueEvent, processEventQueue and the map
	 * methods must not be called.
	 */
	public void dispose() {
		m_characterFactory = null;
		gameMap = null;
		if (this.eventManager != null) {
			eventManager.clearListenerList();
		}
		eventManager = null;
		m_screenFader = null;
		gameSurfaceView = null;

		if (m_activity != null) {
			m_activity.removeGameSurfaceViewsChangedListener(this);
			m_activity.removeEngineActivityChangedListener(this);
		}
		m_activity = null;
	}
	
	/**
	 * Scrolls by the movement between the last two drag points. For example, midPoint (20,30) to
	 * endPoint (25,28) shifts the offset by (5,-2) before clamping.
	 */
	public void scrollMapFromDragEvent(PointF startPoint, PointF midPoint, PointF endPoint) {
		offsetMapScrollOffset(endPoint.x - midPoint.x, endPoint.y - midPoint.y);
	}

	@Override
	public void onEvent(int event, Object object) {
		// Runs inside processEventQueue. Ids without a case are ignored, and the map-object cases
		// need a loaded gameMap.
		switch (event) {
		case EVENT_CHARACTER_ADDED:
			characterList.add((ICharacter) object);
			break;
		case EVENT_CHARACTER_REMOVED:
			characterList.remove(object);
			break;
		case EVENT_LARGE_OBJECT_ADDED:
			gameMap.largeObjects.add((LargeObject) object);
			break;
		case EVENT_LARGE_OBJECT_REMOVED:
			gameMap.largeObjects.remove(object);
			break;
		case EVENT_BANNER_OBJECT_ADDED:
			gameMap.bannerObjects.add((LargeObject) object);
			break;
		case EVENT_BANNER_OBJECT_REMOVED:
			gameMap.bannerObjects.remove(object);
			break;
		case EVENT_TEXT_ADDED:
			gameMap.textObjects.add((TextObject) object);
			break;
		case EVENT_TEXT_REMOVED:
			gameMap.textObjects.remove(object);
			break;
		}
	}

	/**
	 * Orders by ascending zIndex and breaks ties by hashCode, so different characters with the
	 * same zIndex compare as unequal unless their hash codes match.
	 */
	private class CharacterComparator implements Comparator<ICharacter> {
		@Override
		public int compare(ICharacter ch1, ICharacter ch2) {
			int result;
			if (ch1 == ch2) {
				result = 0;
			} else {
				result = ch1.zIndex() - ch2.zIndex();
				if (result == 0) {
					result = ch1.hashCode() - ch2.hashCode();
				}
			}
			return result;
		}

	}

	/**
	 * Keeps each offset between (view size minus map size) and 0. For example, with a view of 10
	 * and a map of 30, an offset of -25 gives 10-(-25)=35>30, so it becomes -20. With a view of 10
	 * and a map of 6, any offset first moves up to 4 and is then clamped to 0. An axis with
	 * scrolling turned off is pinned to 0, and nothing is clamped while gameMap is null.
	 */
	private void ensureMapScrollBoundaries() {
		if (gameMap != null) {
			if (m_allowMapScrollingX) {
				if (gameSurfaceView.VIEW_SCREEN_TILES_X_EXACT - m_mapScrollOffset.x > gameMap.sizeX) {
					m_mapScrollOffset.x = gameSurfaceView.VIEW_SCREEN_TILES_X_EXACT - gameMap.sizeX;
				}
				if (m_mapScrollOffset.x > 0) {
					m_mapScrollOffset.x = 0;
				}
			} else {
				// not allow at all
				m_mapScrollOffset.x = 0;
			}
			if (m_allowMapScrollingY) {
				if (gameSurfaceView.VIEW_SCREEN_TILES_Y_EXACT - m_mapScrollOffset.y > gameMap.sizeY) {
					m_mapScrollOffset.y = gameSurfaceView.VIEW_SCREEN_TILES_Y_EXACT - gameMap.sizeY;
				}
				if (m_mapScrollOffset.y > 0) {
					m_mapScrollOffset.y = 0;
				}
			} else {
				// not allow at all
				m_mapScrollOffset.y = 0;
			}
		}
	}

	@Override
	public void onGameSurfacesChanged() {
		// The cast assumes viewResourceId names a GameSurfaceView in the current activity's
		// layout.
		gameSurfaceView = (GameSurfaceView) m_activity.findViewById(viewResourceId);
	}

	@Override
	public void onEngineActivityChanged(EngineActivity engineActivity) {
		// Only the reference is swapped here; the surface view is not looked up again until
		// surfaces change.
		m_activity = engineActivity;
	}
}
