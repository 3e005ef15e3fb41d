package com.britevo.game.robots.state;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.event.EventManager;
import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.UiEventType;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.engine.util.HotspotData;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.PrimaryActivity;
import com.britevo.game.robots.character.BonusCharacter;
import com.britevo.game.robots.character.EnemyCharacter;
import com.britevo.game.robots.character.EnemyDeathCharacter;
import com.britevo.game.robots.character.PlayerCharacter;
import com.britevo.game.robots.data.BonusType;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.data.GameBoard;
import com.britevo.game.robots.data.GameCell;
import com.britevo.game.robots.data.GameCellEventData;
import com.britevo.game.robots.data.GameCellState;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.renderer.PlayerEffectsRenderer;
import com.britevo.game.robots.ui.BonusBoard;
import com.britevo.game.robots.ui.JoystickControls;
import com.britevo.game.robots.ui.ScoreBoard;
import com.britevo.game.robots.ui.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class GameState extends ScriptState implements IEventListener {
	/**
	 * This event id must stay outside the 1001 to 1015 range used for game cell events.
	 */
	private static final int EVENT_REPOSITION_CHARACTERS = 1100;
	
	/**
	 * The flags with which the states shown over the game (pause, level intro, game over, call
	 * ship) render its chain: neither the game map nor its large objects are redrawn.
	 */
	static final int OVERLAY_RENDER_FLAGS = IRenderer.FLAG_NO_REDRAW_GAME_MAP | IRenderer.FLAG_NO_REDRAW_LARGE_OBJECTS;
	
	private static final String[] POINT_LIST = new String[] {"100","200","400","800","1600","3200"};
	
	private int m_enemyHits = 0;
	private BonusBoard m_bonusBoard;
	private GameBoard m_gameBoard;
	private ScoreBoard m_scoreBoard;
	private PlayerCharacter m_playerCharacter;
	private PlayerEffectsRenderer m_playerEffectsRenderer;
	private JoystickControls m_joystickControls;
	
	private boolean m_renderScreen = true;
	private int m_redrawLargeObjectsCount = 0;
	private boolean m_processEndGame = false;
	private int m_addNextEnemyFrame = 72;
	private ICharacter m_enemyDeathCharacter = null;
	private BonusType m_activeBonus = null;
	private int m_characterExplosionSoundEffectFrame = -1;
	
	private int m_lastMusicResourceId = -1;
	private int m_showAdLevel = -1;
	
	private Map<String, Object> m_scratchMap = new HashMap<String, Object>();


	
	public GameState(EngineActivity _engineActivity) {
		super(_engineActivity, R.id.gameView);
		processTapOnEventStart = true;
		
		m_showAdLevel = -1;
		// With 60% probability, one level from 3 to 6 is chosen for the ad. Otherwise it stays -1,
		// which never equals a level.
		if (Math.random() > 0.4) {
			m_showAdLevel = ((int)(Math.random() * 4)) + 3;   // Show ad level 3-6
		}
	}



	@Override
	public GameManager getGameManager(int viewResourceId) {
		gameManager = new GameManager(activity, R.id.gameView, null);
		gameManager.loadGameMap(this, "level_0.map");
		gameManager.includeScriptsFromGameMap("shared_scripts.map");
		
		return gameManager;
	}
	
	private static final int QUADRANT_TOP_START_X = 10;
	private static final int QUADRANT_TOP_START_Y = 2;
	
	private static final int QUADRANT_LEFT_START_X = 4;
	private static final int QUADRANT_LEFT_START_Y = 6;
	
	private static final int QUADRANT_RIGHT_START_X = 19;
	private static final int QUADRANT_RIGHT_START_Y = 6;
	
	private static final int QUADRANT_BOTTOM_START_X = 10;
	private static final int QUADRANT_BOTTOM_START_Y = 13;
	
	
	private static HotspotData[] hotspotData = new HotspotData[] {
		new HotspotData(  10,   6,  14,  10, null),  // Center area, used for positioning the player
		new HotspotData(   0,   6,  10,  10, Direction.LEFT),    // Left
		new HotspotData(  14,   6,  24,  10, Direction.RIGHT),   // Right
		new HotspotData(  10,   0,  14,   6, Direction.UP),      // Top
		new HotspotData(  10,  10,  14,  16, Direction.DOWN),    // Bottom
	};
	
	/**
	 * Adds this state as a listener for the game board events.
	 */
	private void registerListeners(GameManager gameManager) {
		// Add listener for game cell events (1001-1015)
		EventManager em = gameManager.eventManager;
		em.addEventListener(GameBoard.EVENT_CHARACTER_ADDED, this);
		em.addEventListener(GameBoard.EVENT_CHARACTER_LIMIT_REACHED, this);
		em.addEventListener(GameBoard.EVENT_SHOT_MISSED, this);
		em.addEventListener(GameBoard.EVENT_SHOT_HIT_ENEMY, this);
		em.addEventListener(GameBoard.EVENT_SHOT_HIT_BONUS, this);
		em.addEventListener(GameBoard.EVENT_SHOT_HIT_CHANGE_COLOR, this);
		em.addEventListener(GameBoard.EVENT_DESTROYED_ENEMY, this);
		em.addEventListener(GameBoard.EVENT_DESTROYED_BONUS, this);
		em.addEventListener(GameBoard.EVENT_CULLED_CHARACTER, this);
		em.addEventListener(GameBoard.EVENT_BONUS_DESTROY_LINE, this);
		em.addEventListener(GameBoard.EVENT_BONUS_DESTROY_3X3, this);
		em.addEventListener(GameBoard.EVENT_BONUS_BLANK_COLOR, this);
		em.addEventListener(GameBoard.EVENT_BONUS_DESTROY_CROSS, this);
		em.addEventListener(GameBoard.EVENT_BONUS_CALL_SHIP, this);
		em.addEventListener(GameBoard.EVENT_BONUS_SWAP_ENEMIES, this);
		
		em.addEventListener(EVENT_REPOSITION_CHARACTERS, this);
	}
	
	

	
	/**
	 * Called before onTick is called the first time.
	 */
	@Override
	public void start() {
		// Sound effects are loaded before super.start(), so they are ready before any script can
		// play them.
		activity.soundManager.loadSoundEffect(R.raw.laser);
		activity.soundManager.loadSoundEffect(R.raw.laser_tower_shoot);
		activity.soundManager.loadSoundEffect(R.raw.small_explosion);
		
		super.start();
		
		RenderChain rc = this.view.gameRenderer.findRenderChain(GameRenderer.FULL_GAME_MAP_RENDERER);

		m_playerEffectsRenderer = new PlayerEffectsRenderer();
		rc.addRenderer(m_playerEffectsRenderer);
		
		m_renderScreen = true;
		// Listeners are registered before the game board is created, so events raised during setup
		// reach this state.
		registerListeners(gameManager);
		UiUtils.centerGameMap(gameManager, view);
		
		// Add game board
		m_gameBoard = new GameBoard(gameManager);
		
		// Add score board
		m_scoreBoard = new ScoreBoard(activity, gameManager);
		// The score board is filled in before the bonus board and controls are created, because
		// the scripts run after them.
		m_scoreBoard.updateLevel();
		
		// Add bonus board
		m_bonusBoard = new BonusBoard(activity, this, gameManager);
		
		if (AppGlobals.controlScheme == AppGlobals.ControlScheme.JOYSTICK) {
			m_joystickControls = new JoystickControls(activity, gameManager, this);
		}
		
		// Allow for character objects to be created and update based on the control scheme
		executeScript("initializeGameControls");
		
		// Show score
		updateScoreBoardScores();
		
		// The level's enemies are initialized before the player character is queued.
		m_gameBoard.initializeLevelEnemies();
		
		// Add player character
		addPlayerCharacter();
		
		// Change the music to a random game track (ensuring it is not the same track as last time)
		activity.soundManager.stopMusic();
		AppGlobals.resetMusicVolume(activity);
		playGameMusic();
	}

	
	/**
	 * Releases the boards, listeners and renderer used by this state.
	 */
	@Override
	public void stop() {
		// Both boards and the listeners are released before the game manager is disposed, since
		// they were created from it.
		super.stop();
		
		m_bonusBoard.dispose();
		if (m_joystickControls != null) {
			m_joystickControls.dispose();
		}
		
		// Remove listeners from the game manager
		gameManager.eventManager.removeEventListener(this);
		gameManager.dispose();
		
		RenderChain rc = this.view.gameRenderer.findRenderChain(GameRenderer.FULL_GAME_MAP_RENDERER);
		rc.removeRenderer(m_playerEffectsRenderer);
	}
	
	/**
	 * Called when this state becomes active again.
	 * @param resumedState Refers to the state that was active on top of this state.
	 */
	@Override
	public void resume(IState resumedState) {
		super.resume(resumedState);
		
		Class<?> resumedStateClass = resumedState.getClass();
		// When the game-over screen finishes, this state is popped as well, leaving the game.
		if (resumedStateClass.equals(GameOverState.class)) {
			activity.frameTimer.popActiveState();
		} else if (resumedStateClass.equals(LevelIntroState.class)) {
			m_scoreBoard.updateLevel();		
			m_scoreBoard.updateEnemiesLeft();
			m_renderScreen = true;
			// Enemies are set up again for the level that was incremented when the intro was
			// queued.
			m_gameBoard.initializeLevelEnemies();
			
			// Make sure there is gameplay music
			if (!activity.soundManager.isPlayingMusic()) {
				playGameMusic();	
			}
			
			int currentLevel = AppGlobals.playerData.level;
			((PrimaryActivity)activity).showAd((currentLevel == m_showAdLevel));
		} else if (resumedStateClass.equals(PauseState.class)) {
			// When the pause screen ends the game, this state is popped. Otherwise the sound
			// paused in onBackButtonExit is resumed.
			if (((PauseState)resumedState).endGame()) {
				activity.frameTimer.popActiveState();
			} else {
				activity.soundManager.resume();
			}
		} else if (resumedStateClass.equals(CallShipBonusState.class)) {
			m_gameBoard.doCallShipDestroyEnemies();
			m_renderScreen = true;			
		} else {
			m_renderScreen = true;
		}
	}
	
	/**
	 * Called on every frame.
	 */
	@Override
	public void onTick(int gameFrame) {
		if (m_processEndGame) {
			GameOverState gameOverState = new GameOverState(activity, m_playerCharacter, m_enemyDeathCharacter,
					GameRenderer.FULL_GAME_MAP_RENDERER, OVERLAY_RENDER_FLAGS);
			activity.frameTimer.addActiveState(gameOverState);
		} else if (AppGlobals.playerData.levelEnemiesHit >= AppGlobals.playerData.levelEnemiesTotal) {
			// This level is complete (no end game)
			LevelIntroState levelIntroState = new LevelIntroState(activity, GameRenderer.FULL_GAME_MAP_RENDERER, OVERLAY_RENDER_FLAGS);
			activity.frameTimer.addActiveState(levelIntroState);
			
			// Increment to the next level
			AppGlobals.playerData.incrementLevel();
		} else {			
			AppGlobals.gameFrame = gameFrame;
			// The hit streak is reset every tick, so a combo counts only the hits scored within
			// one frame, such as several enemies destroyed by one shot.
			m_enemyHits = 0;
			
			// Check to see if it is time to add a new enemy
			if (gameFrame >= m_addNextEnemyFrame) {
				// The next spawn is a random delay in [min, max) frames. For example, with min 48
				// and max 96, an enemy spawned at frame 100 sets the next spawn to 148 through
				// 195. The int cast truncates, so max itself is never reached.
				m_addNextEnemyFrame = gameFrame + AppGlobals.playerData.minNewEnemyFrames + (int)(Math.random() * (AppGlobals.playerData.maxNewEnemyFrames - AppGlobals.playerData.minNewEnemyFrames));
				m_gameBoard.addEnemy(false, true);
			}
			
			// Every 480 frames, if the music is not playing, play a random game track
			if ((gameFrame % 480 == 0) && !activity.soundManager.isPlayingMusic()) {
				playGameMusic();
			}
			
			// Process scripts.  Calling super's onTick should handle everything.
			super.onTick(gameFrame);
			
			if (m_renderScreen) {
				// Render everything once after the screen changes
				m_renderScreen = false;
				
				this.view.gameRenderer.render();
				this.view.gameRenderer.render(GameRenderer.RESTORE_CHARACTER_BACKGROUNDS_RENDERER);
			} else {
				// The game map is not redrawn on these frames. Large objects are redrawn only while
				// m_redrawLargeObjectsCount is above zero, that is while a bonus activation or bonus
				// transition is running. Each of those raises the count, and each "bonusComplete"
				// call lowers it.
				int renderFlags = IRenderer.FLAG_NO_REDRAW_GAME_MAP | (m_redrawLargeObjectsCount == 0 ? IRenderer.FLAG_NO_REDRAW_LARGE_OBJECTS : 0);
				this.view.gameRenderer.render(GameRenderer.FULL_GAME_MAP_RENDERER, renderFlags);   // Generic renderer
				this.view.gameRenderer.render(GameRenderer.RESTORE_CHARACTER_BACKGROUNDS_RENDERER);
			}
		}
	}
	
	
	/**
	 * Handles screen controls and tapping on collected bonuses.
	 */
	@Override
	public void onTouchStart(GameSurfaceView gameSurface, PointF touchPoint) {
		float x = touchPoint.x - gameManager.getMapScrollOffset().x;
		float y = touchPoint.y - gameManager.getMapScrollOffset().y;
		
		// If this is screen controls, check to see if they want to either shoot or move in a certain direction
		if (AppGlobals.controlScheme == AppGlobals.ControlScheme.SCREEN) {
			HotspotData hotspot = HotspotData.getContainedHotspot(hotspotData, x, y);
			if (hotspot != null) {
				Direction direction = (Direction)hotspot.location;
				if (direction == null) {
					// When they are in the middle of the screen they are "positioning"
					movePlayerCharacter((int)x - QUADRANT_TOP_START_X, (int)y - QUADRANT_LEFT_START_Y);
				} else {
					// Otherwise, they are shooting							
					AppGlobals.playerData.direction = direction;
					doPlayerShot(direction);
				}
				return;
			}
		}
		
		// Check if the player has touched a BonusCharacter to see if they should collect it
		BonusCharacter[] bonusCharacterList = m_bonusBoard.getBonusCharacterList();
		boolean bonusTapped = false;
		// The bonus board is read as exactly four slots. Empty slots are null.
		for (int i=0; i<AppGlobals.MAX_BONUSES; i++) {
			BonusCharacter bonusCharacter = bonusCharacterList[i];
			if (bonusCharacter != null) {
				PointF bonusLocation = bonusCharacter.getLocation();
				// The hitbox should be the width of a regular enemy and slightly taller
				if (bonusLocation.x < x && (bonusLocation.y - .5F) < y && (bonusLocation.x + 1.0F) > x && (bonusLocation.y + 1.5F) > y) {
					m_bonusBoard.removeBonus(i);
					activateBonus(bonusCharacter);
					bonusTapped = true;
					break;
				}
			}
		}
		
		// Do the default start touch action
		if (!bonusTapped) {
			// The default touch handling runs only when no bonus consumed the tap.
			super.onTouchStart(gameSurface,touchPoint);
		}
	}
	
	
	
	@Override
	public int getTouchEventFlags() {
		return UiEventType.TOUCH_START.mask;
	}
	


	/**
	 * Creates a non-generic character.
	 */
	@Override
	public ICharacter createNamedCharacter(String stringId, int namedId, float locationX, float locationY) {
		ICharacter newCharacter;
		
		switch (namedId) {
		case 100:  // Enemy death character
			newCharacter = new EnemyDeathCharacter(locationX, locationY);
			break;
		default:
			newCharacter = null;
		}

		
		return newCharacter;
	}
	
	
	

	
	@Override
	public TextObject createNamedTextObject(String stringId, String text, float locationX, float locationY, float textSize, boolean highlighted) {
		TextObject textObject = super.createNamedTextObject(stringId, text, locationX, locationY, textSize, highlighted);
		
		textObject.setTypeface(activity, AppGlobals.FONT_DIGITAL);
		
		return textObject;
	}
	
	/**
	 * Function that can be called from an external source to perform an action
	 * @param callName - Name of the action to perform
	 * @param objectList - Any data needed to perform the action
	 */
	@Override
	public void callExternal(String callName, Object... objectList) {
		char firstChar = callName.charAt(0);
		// Testing the first character is a cheap prefilter before the full string comparison.
		// callName must be non-empty, since charAt(0) throws on an empty string.
		if (firstChar == 'u' && callName.equals("up")) {
			movePlayerCharacterRelative(Direction.UP);
		} else if (firstChar == 'r'&& callName.equals("right")) {
			movePlayerCharacterRelative(Direction.RIGHT);
		} else if (firstChar == 'd'&& callName.equals("down")) {
			movePlayerCharacterRelative(Direction.DOWN);
		} else if (firstChar == 'l'&& callName.equals("left")) {
			movePlayerCharacterRelative(Direction.LEFT);
		} else if (firstChar == 'b'&& callName.equals("btn")) {
			doPlayerShot(AppGlobals.playerData.direction);
		} else if (firstChar == 'b'&& callName.equals("bonusTransitionComplete")) {
			m_bonusBoard.addBonus((BonusType)objectList[0]);
		} else if (firstChar == 'b'&& callName.equals("bonusComplete")) {
			m_redrawLargeObjectsCount--;
		} else if (firstChar == 'r'&& callName.equals("repositionCharacters")) {
			positionCharacters((GameCellEventData)objectList[0], false);
		} else if (firstChar == 'a'&& callName.equals("addRobots")) {
			int numberToAdd = 3;
			for (int i=0; i<numberToAdd; i++) {
				m_gameBoard.addEnemy(false, true);
			}
		}
	}
	
	
	private void movePlayerCharacterRelative(Direction direction) {
		// The first press in a new direction only turns the player. A second press in the same
		// direction moves them.
		if (AppGlobals.playerData.direction != direction) {
			// Player is changing directions (no movement)
			AppGlobals.playerData.direction = direction;
		} else {
			// Compute the new grid location to move to
			int newGridX = AppGlobals.playerData.gridLocationX;
			int newGridY = AppGlobals.playerData.gridLocationY;
			
			switch (direction) {
			case LEFT:
				// The grid is 4x4 (0 to 3). A move past the edge leaves the position unchanged.
				if (newGridX > 0) {
					newGridX--;
				}
				break;
			case RIGHT:
				if (newGridX < 3) {
					newGridX++;
				}
				break;
			case UP:
				if (newGridY > 0) {
					newGridY--;
				}
				break;
			case DOWN:
				if (newGridY < 3) {
					newGridY++;
				}
				break;
			}
			
			// If the player cannot move, keep them in the same location but set the direction
			if (newGridX == AppGlobals.playerData.gridLocationX && newGridY == AppGlobals.playerData.gridLocationY) {
				// Player did not move (no movement)
				AppGlobals.playerData.direction = direction;
			} else {
				movePlayerCharacter(newGridX, newGridY);
			}
		}
	}
	
	
	private void movePlayerCharacter(int newGridLocationX, int newGridLocationY) {
		// Compute the direction of movement based on the x and y offset values
		int offsetX = newGridLocationX - AppGlobals.playerData.gridLocationX;
		int offsetY = newGridLocationY - AppGlobals.playerData.gridLocationY;
		// Ties favor horizontal. A zero offset, such as tapping the current cell, faces RIGHT.
		if (Math.abs(offsetX) >= Math.abs(offsetY)) {
			// More of an horizontal move, see if they are going left or right
			AppGlobals.playerData.direction = offsetX >= 0 ? Direction.RIGHT : Direction.LEFT;
		} else {
			// More of an vertical move, see if they are going up or down
			AppGlobals.playerData.direction = offsetY >= 0 ? Direction.DOWN : Direction.UP;
		}
		
		// Add a new player to replace this one at the new location
		m_playerEffectsRenderer.doPlayerTransition(AppGlobals.playerData.gridLocationX, AppGlobals.playerData.gridLocationY, newGridLocationX, newGridLocationY);
		
		// Set the player's new location to the current values.
		AppGlobals.playerData.gridLocationX = newGridLocationX;
		AppGlobals.playerData.gridLocationY = newGridLocationY;
	}
	
	private void doPlayerShot(Direction direction) {
		// Compute the row or column to shoot along
		int rowNumber;
		// Horizontal shots travel along the player's row (grid Y). Vertical shots travel along the
		// player's column (grid X).
		switch (direction) {
		case LEFT:
		case RIGHT:
			rowNumber = AppGlobals.playerData.gridLocationY;
			break;
		case UP:
		case DOWN:
		default:
			rowNumber = AppGlobals.playerData.gridLocationX;
		}
			
		// Only play the bonus sound effect if a bonus is active
		if (m_activeBonus == null) {
			activity.soundManager.playSoundEffect(R.raw.laser);
			m_gameBoard.shoot(direction, rowNumber);
		} else {
			activity.soundManager.playSoundEffect(R.raw.laser_tower_shoot);
			m_gameBoard.shootBonus(direction, rowNumber, m_activeBonus);
			m_playerEffectsRenderer.removeActiveBonusEffect();
			m_activeBonus = null;
		}
	}
	
	private void addPlayerCharacter() {
		m_playerCharacter = new PlayerCharacter();
		// The player is added through the game manager's event queue, so it appears when that
		// queue is processed rather than immediately.
		gameManager.queueEvent(GameManager.EVENT_BANNER_OBJECT_ADDED, m_playerCharacter);
	}
	
	@Override
	public void onEvent(int type, Object data) {
		if (type == GameBoard.EVENT_BONUS_CALL_SHIP) {
			// Player activated the call ship bonus
			CallShipBonusState callShipBonusState = new CallShipBonusState(activity, GameRenderer.FULL_GAME_MAP_RENDERER, OVERLAY_RENDER_FLAGS);
			activity.frameTimer.addActiveState(callShipBonusState);
		} else {
			GameCellEventData eventData = (GameCellEventData)data;
			
			switch (type) {
			// Occurs when an add robot action is performed
			case GameBoard.EVENT_CHARACTER_ADDED:
				ICharacter enemy;
				switch (eventData.gameCell.gameCellState) {
				case ACTIVE_BONUS:
					enemy = new BonusCharacter();
					break;
				default:
					// Otherwise an enemy character
					enemy = new EnemyCharacter(eventData.gameCell);
					break;
				}
				// The character is stored on the cell before positioning, because
				// positionCharacters skips cells whose character is null.
				eventData.gameCell.character = enemy;   // Set the newly added enemy to the correct wrapper character
				positionCharacters(eventData, false);
				gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, enemy);
				return;
				
			// An enemy reached the player, end the game
			case GameBoard.EVENT_CHARACTER_LIMIT_REACHED:
				positionCharacters(eventData, true);
				// The game-over state is opened on the next tick, from onTick, rather than inside
				// the event handler.
				m_processEndGame = true;
				m_enemyDeathCharacter = eventData.gameCell.character;
				return;
				
			// The player missed shooting the direction they are facing	
			case GameBoard.EVENT_SHOT_MISSED:
				m_playerEffectsRenderer.doPlayerShot(-1, null);
				return;
				
			// Player hit an enemy robot
			case GameBoard.EVENT_SHOT_HIT_ENEMY:
				// Only the first hit in a frame draws the shot effect, so one shot through several
				// enemies is drawn once.
				if (m_enemyHits == 0) {
					m_playerEffectsRenderer.doPlayerShot(eventData.characterList.indexOf(eventData.gameCell), null);
				}
				// Purposely falls through to score the hit
				
			case GameBoard.EVENT_DESTROYED_ENEMY:
				// First calculate the score
				m_enemyHits++;
				AppGlobals.playerData.score += calculateHitScore();
				AppGlobals.playerData.levelEnemiesHit++;
				
				// Store the fact that an enemy was hit
				AppGlobals.playerData.gameEnemyHitCount[eventData.gameCell.characterColor.ordinal]++;
				
				// Update the score
				updateScoreBoardScores();
				break;
				
			// Player hit a bonus
			case GameBoard.EVENT_SHOT_HIT_BONUS:
				m_playerEffectsRenderer.doPlayerShot(eventData.characterList.indexOf(eventData.gameCell), null);
				doBonusAnimation(eventData);
				return;
				
			// Player hit an enemy robot and the color was different 
			case GameBoard.EVENT_SHOT_HIT_CHANGE_COLOR:
				m_playerEffectsRenderer.doPlayerShot(eventData.characterList.indexOf(eventData.gameCell), eventData.gameCell.characterColor);
				
				// Swap player and enemy colors
				CharacterColor newColor = eventData.gameCell.characterColor;
				// The player and the hit enemy exchange colors.
				eventData.gameCell.characterColor = AppGlobals.playerData.color;
				AppGlobals.playerData.color = newColor;
				return;
				
			// A destroyed bonus is removed without a death animation
			case GameBoard.EVENT_DESTROYED_BONUS:
				int removeListCount = eventData.characterList.size();
				// This follows the same rule as the death path: the remaining characters are
				// repositioned only when the removed cell is not the last one.
				if (removeListCount > 0 && eventData.characterList.get(removeListCount - 1) != eventData.gameCell) {
					positionCharacters(eventData, false);
				}
				gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, eventData.gameCell.character);
				return;
				
			// Robot enemy has died
			case GameBoard.EVENT_CULLED_CHARACTER:
				// Breaking here, instead of returning, runs the death animation below without
				// adding score.
				break;
				
			case GameBoard.EVENT_BONUS_DESTROY_LINE:
				m_playerEffectsRenderer.doPlayerDestroyColumn();
				return;
				
			case GameBoard.EVENT_BONUS_DESTROY_3X3:
				m_playerEffectsRenderer.doPlayerDestroy3x3(eventData.characterList.indexOf(eventData.gameCell));
				return;
				
			// Player hit a monster
			case GameBoard.EVENT_BONUS_BLANK_COLOR:
				m_playerEffectsRenderer.doPlayerShot(eventData.characterList.indexOf(eventData.gameCell), eventData.gameCell.characterColor);
				
				// Update the player's color to match the monster's color
				if (eventData.gameCell.characterColor != null) {
					AppGlobals.playerData.color = eventData.gameCell.characterColor;
				}
				return;

			case GameBoard.EVENT_BONUS_DESTROY_CROSS:
				m_playerEffectsRenderer.doPlayerDestroyCross(eventData.characterList.indexOf(eventData.gameCell));
				return;
				
			case GameBoard.EVENT_BONUS_SWAP_ENEMIES:
				m_playerEffectsRenderer.doPlayerShot(eventData.characterList.indexOf(eventData.gameCell), null);
				positionCharacters(eventData, false);
				return;
				
			case EVENT_REPOSITION_CHARACTERS:
				positionCharacters(eventData, false);
				return;
				
			default:
				return;
			}
			
			// Robot enemy has died, play the death animation and sound effect
			GameCellEventData repositionEventData = null;
			int listCount = eventData.characterList.size();
			if (listCount > 0) {
				// Only reposition objects if the hit enemy is not the last one in the list.
				// Otherwise there is nothing behind it to close the gap.
				if (eventData.characterList.get(listCount - 1) != eventData.gameCell) {
					repositionEventData = eventData;
				}
			}
			
			// Play small explosion sound effect (once per frame)
			if (frame != m_characterExplosionSoundEffectFrame) {
				m_characterExplosionSoundEffectFrame = frame;
				activity.soundManager.playSoundEffect(R.raw.small_explosion);
			}
			
			// Get the starting enemy death coordinates and create the enemy death animation
			PointF enemyCharacterLocation = eventData.gameCell.character.getLocation();
			doEnemyDeathAnimation(repositionEventData, eventData.direction, enemyCharacterLocation.x, enemyCharacterLocation.y);
			
			gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, eventData.gameCell.character);
		}
	}

	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		
		UiUtils.centerGameMap(gameManager, view);
		m_renderScreen = true;
	}
	
	@Override
	public boolean onBackButtonExit() {
		// Returning false, after pushing the pause state, keeps the activity open.
		this.activity.frameTimer.addActiveState(new PauseState(activity, GameRenderer.FULL_GAME_MAP_RENDERER, OVERLAY_RENDER_FLAGS));
		activity.soundManager.pause();
		return false;
	}
	
	/* Position characters according to a list of GameCells */
	private void positionCharacters(GameCellEventData eventData, boolean skipAnimation) {
		float x;
		float y;
		float incrementX = 0;
		float incrementY = 0;
		
		/* Depending on the direction of movement, get a starting coordinate and increment direction */
		switch(eventData.direction) {
			// Each side's line starts at its outer edge and grows toward the center. The colNum
			// picks which of the four lanes is used.
			case LEFT: 
				x = QUADRANT_LEFT_START_X;
				y = QUADRANT_LEFT_START_Y + eventData.colNum;
				incrementX = 1.0f;
				break;
			case RIGHT:
				x = QUADRANT_RIGHT_START_X;
				y = QUADRANT_RIGHT_START_Y + eventData.colNum;
				incrementX = -1.0f;
				break;
			case DOWN:
				x = QUADRANT_BOTTOM_START_X + eventData.colNum;
				y = QUADRANT_BOTTOM_START_Y;
				incrementY = -1.0f;
				break;
			default: 
				x = QUADRANT_TOP_START_X + eventData.colNum;
				y = QUADRANT_TOP_START_Y;
				incrementY = 1.0f;
		}
		
		// Move every active character in the list to its position
		m_scratchMap.clear();
		for (int i=0; i<eventData.characterList.size(); i++) {
			GameCell gameCell = eventData.characterList.get(i);
			if (gameCell.character != null && (gameCell.gameCellState == GameCellState.ACTIVE_BONUS || gameCell.gameCellState == GameCellState.ACTIVE_CHARACTER)) {
				
				// Animate move
				PointF characterLocation = gameCell.character.getLocation();
				// A character already at its slot is left untouched.
				if (characterLocation.x != x || characterLocation.y != y) {
					// A move is animated only when it is along one axis and animation is allowed.
					// Diagonal moves, and end-of-game placement, snap instantly.
					if (!skipAnimation && (characterLocation.x == x || characterLocation.y == y)) {
						m_scratchMap.put("&ch", gameCell.character);
						m_scratchMap.put("&chX", x);
						m_scratchMap.put("&chY", y);
						m_scratchMap.put("&speed", 0.2f);
						executeScript("moveCharacter", m_scratchMap);
					} else {
						characterLocation.x = x;
						characterLocation.y = y;
					}
				}
				
				// The slot advances only for active cells, so inactive cells leave no gap and the
				// line closes up.
				x += incrementX;
				y += incrementY;
			}
		}
	}
	
	/**
	 * Updates ScoreBoard based on the hit count and level.
	 */
	private void updateScoreBoardScores() {
		m_scoreBoard.updateScore();
		m_scoreBoard.updateEnemiesLeft();
	}
	
	/**
	 * Does the enemy death animation, showing the score for the current number of enemies hit
	 */
	private void doEnemyDeathAnimation(GameCellEventData eventData, Direction direction, float x, float y) {
		String score;
		// m_enemyHits is zero when the death comes from event 1009, which does not score, so no
		// score text is shown.
		if (m_enemyHits <= 0) {      // Score is not displayed
			score = "";
		} else if(m_enemyHits <= POINT_LIST.length) {  // fetch score from the POINT_LIST (no need  to calculate it)
			// For 1 to 6 hits these strings equal calculateHitScore(), so this lookup and the
			// calculation must change together.
			score = POINT_LIST[m_enemyHits - 1];
		} else {   // calculate the score for a progressively increasing combination
			score = Integer.toString(calculateHitScore());   // capped at 3200
		}
		
		// Do the actual enemy death scripts
		m_scratchMap.clear();
		m_scratchMap.put("&chX", x);
		m_scratchMap.put("&chY", y);
		// This flag is 1 only for shots fired upward. Its meaning belongs to the doEnemyDeath
		// script.
		m_scratchMap.put("&onlyX", direction == Direction.UP ? 1.0f : 0.0f);
		m_scratchMap.put("&score", score);  
		if (eventData != null) {
			m_scratchMap.put("&gameCellEventData", eventData);
		}
		executeScript("doEnemyDeath", m_scratchMap);
	}
	
	private void activateBonus(BonusCharacter bonusCharacter) {
		m_redrawLargeObjectsCount++;	
		m_playerEffectsRenderer.doPlayerActivateBonus(bonusCharacter);
		
		// Record the active bonus (cleared on a player shot)
		m_activeBonus = bonusCharacter.bonusType;
		
		// Notify when the bonus activation is complete
		m_scratchMap.clear();
		// Together with the increment above, this "notifyBonusComplete" script is balanced by the
		// decrement in callExternal("bonusComplete").
		m_scratchMap.put("&wait", 24);
		executeScript("notifyBonusComplete", m_scratchMap);
	}
	
	private void doBonusAnimation(GameCellEventData eventData) {
		m_redrawLargeObjectsCount++;
		
		PointF bonusBoardLocation = m_bonusBoard.getLocation();
		PointF mapScrollOffset = gameManager.getMapScrollOffset();
		float midDiffY; 
		
		switch(eventData.direction) {
		case UP:
			// This is the vertical midpoint offset for the bonus fly-to-board arc, chosen per shot
			// direction.
			midDiffY = 6.0F;
			break;
		case DOWN:
			midDiffY = -4.0F;
			break;
		default:
			midDiffY = 4.0F;
			break;
		}
		
		// Do the animation script and after the script is finished, tell the GameState
		m_scratchMap.clear();
		// This is the distance from the view edge to the bonus board's right end, in map tiles,
		// with the scroll offset removed.
		m_scratchMap.put("&dX", view.VIEW_SCREEN_TILES_X_EXACT - bonusBoardLocation.x - mapScrollOffset.x + m_bonusBoard.getWidth() - 1F);
		m_scratchMap.put("&dY", view.VIEW_SCREEN_TILES_Y_EXACT - bonusBoardLocation.y - mapScrollOffset.y);
		m_scratchMap.put("&midDiffY", midDiffY); 
		m_scratchMap.put("&bonus", eventData.gameCell.character);
		m_scratchMap.put("&bonusType", ((BonusCharacter)eventData.gameCell.character).bonusType);
		executeScript("doBonusTransition", m_scratchMap);
		
		// Notify when the bonus transition is complete
		m_scratchMap.clear();
		// This wait (48) is longer than the 24 used on activation, so that the bonus transition
		// can finish before the large-object redraw count drops.
		m_scratchMap.put("&wait", 48);
		executeScript("notifyBonusComplete", m_scratchMap);
	}
	
	/**
	 * Calculates the hit score based on the player's current hit streak.
	 */
	private int calculateHitScore() {
		// The score doubles per hit in the current tick, then is capped. For example, 1 hit scores
		// 100, 3 hits score 400, 6 hits score 3200, and 7 hits would score 6400 but are capped to
		// 3200.
		int hitScore = (int)Math.pow(2, m_enemyHits - 1) * 100;
		if (hitScore > 3200) {
			hitScore = 3200;
		}
		
		return hitScore;
	}
	
	/**
	 * Play a random game music track (ensuring it is not the same track as last time)
	 */
	private void playGameMusic() {
		int newResource;
		// The loop redraws until the track differs from the last one. It therefore needs at least
		// two distinct track ids once a track has played.
		do {
			newResource = AppGlobals.GAME_MUSIC_LIST[(int)(Math.random() * AppGlobals.GAME_MUSIC_LIST.length)];
		} while (newResource == m_lastMusicResourceId);
		
		m_lastMusicResourceId = newResource;
		activity.soundManager.playMusic(newResource, false);
	}
}
