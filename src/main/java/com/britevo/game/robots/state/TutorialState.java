/*
 * Runs the game's interactive tutorial as a scripted state, stepping through a fixed list of Step
 * values. transitionToNextStep moves to the next step, starts that step's named script and
 * sometimes seeds robots on the GameBoard. Taps on the centre hotspot move the player and taps on
 * the four side hotspots fire, each allowed only in certain steps; three moves, three shots or
 * three colour swaps end their steps. GameBoard events come back through onEvent, which builds
 * characters, animates hits and deaths, scores and advances steps, while scripts call back through
 * callExternal. start must run before any touch or event because it builds the boards, renderers
 * and AppGlobals.playerData, and stop disposes of them.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;
import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.event.EventManager;
import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameMapRenderer;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.GameSurfaceView;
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
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.renderer.PlayerEffectsRenderer;
import com.britevo.game.robots.ui.BonusBoard;
import com.britevo.game.robots.ui.ScoreBoard;
import com.britevo.game.robots.ui.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class TutorialState extends ScriptState implements IEventListener {
    
    /**
     * Tile position of the first slot in each robot queue; positionCharacters starts here and
     * steps one tile toward the centre per active character, adding the event's colNum across the
     * queue.
     */
    private static final int QUADRANT_LEFT_START_X = 4, QUADRANT_LEFT_START_Y = 6;
    private static final int QUADRANT_TOP_START_X = 10, QUADRANT_TOP_START_Y = 2;
    private static final int QUADRANT_RIGHT_START_X = 19, QUADRANT_RIGHT_START_Y = 6;
    private static final int QUADRANT_BOTTOM_START_X = 10, QUADRANT_BOTTOM_START_Y = 13;
    
    private static final int EVENT_REPOSITION_CHARACTERS = 1100;
    
    /**
     * Tap regions in map tiles, matched after the scroll offset is taken off the touch; the entry
     * with a null location is the centre movement area, and the others give the direction to fire.
     * The first entry's 10 and 6 equal QUADRANT_TOP_START_X and QUADRANT_LEFT_START_Y, which
     * onTouchStart subtracts to turn a tap into a player grid cell.
     */
    private static HotspotData hotspotData[] = new HotspotData[] {
        new HotspotData(10, 6, 14, 10, null),
        new HotspotData(0, 6, 10, 10, Direction.LEFT),
        new HotspotData(14, 6, 24, 10, Direction.RIGHT),
        new HotspotData(10, 0, 14, 6, Direction.UP),
        new HotspotData(10, 10, 14, 11, Direction.DOWN)
    };
    
    /**
     * Score labels for the first through sixth enemy hit handled in one tick; they match
     * calculateHitScore, so the third hit shows "400".
     */
    private static final String POINT_LIST[] = new String[] {
        "100", "200", "400", "800", "1600", "3200"
    };
    
    /**
     * Order matters: transitionToNextStep advances by ordinal + 1, so inserting a constant changes
     * which step follows which. POP_STATE is terminal.
     */
    private enum Step {
        INTRO,
        MOVEMENT,
        SHOOT,
        COLOR_SWAP_1,
        COLOR_SWAP_2,
        KILL_ROBOT,
        ADD_ROBOTS_BUTTON_1,
        ADD_ROBOTS_BUTTON_2,
        KILL_MULTIPLE_ROBOTS_1,
        KILL_MULTIPLE_ROBOTS_2,
        SHOOT_BONUS,
        USE_BONUS,
        END,
        POP_STATE
    };
    
    private GameBoard m_gameBoard;
    private ScoreBoard m_scoreBoard;
    private BonusBoard m_bonusBoard;
    
    private PlayerEffectsRenderer m_playerEffectsRenderer;
    /**
     * Draws the small background map behind tutorial text, using m_textBackgroundMapScrollOffset,
     * which centerGameMap updates in place rather than replacing.
     */
    private GameMapRenderer m_textBackgroundGameMapRenderer;
    
    private GameManager m_textBackgroundGameManager;
    private PointF m_textBackgroundMapScrollOffset;
    
    private PlayerCharacter m_playerCharacter;
    /**
     * When true, the next onTick does a full render instead of the partial one; set again on every
     * surface change.
     */
    private boolean m_renderScreen = true;
    /**
     * Stays null until the first "next" call, and onTouchStart ignores taps while it is null.
     */
    private Step m_activeStep = null;
    /**
     * Set when a bonus icon is tapped during USE_BONUS; the next shot fires this bonus and clears
     * it.
     */
    private BonusType m_activeBonus = null;
    /**
     * Shared parameter map for every script call here; each user clears it first, so no keys carry
     * over between calls.
     */
    private Map<String, Object> m_scratchMap = new HashMap<String, Object>();
    /**
     * Each counter ends its step at exactly three. m_movementCount counts only moves that change
     * the player's cell.
     */
    private int m_movementCount = 0, m_shootCount = 0, m_colorSwapCount = 0;
    /**
     * Enemy hits handled since the last tick, used for chain scoring; onTick resets it to zero.
     */
    private int m_enemyHits = 0;
    /**
     * Frame in which the explosion sound last played, so several deaths in one frame play it once.
     */
    private int m_characterExplosionSoundEffectFrame = -1;
    /**
     * Bonus animations still running; while it is above zero, onTick lets large objects redraw.
     */
    private int m_redrawLargeObjectsCount = 0;
    /**
     * Number of robot waves added during KILL_MULTIPLE_ROBOTS_2; the third wave ends the step.
     */
    private int m_addRobotCount = 0;
    
    public TutorialState(EngineActivity activity) {
        super(activity, R.id.gameView);
        processTapOnEventStart = true;
    }
    
    @Override
    protected GameManager getGameManager(int viewResourceId) {
        // Loads the tutorial map, passing this state as the first argument, then adds the scripts
        // from the shared map.
        GameManager gameManager = new GameManager(activity, viewResourceId, null);
        gameManager.loadGameMap(this, "level_tut.map");
        gameManager.includeScriptsFromGameMap("shared_scripts.map");
        
        return gameManager;
    }
    
    @Override
    public void start() {
        ((PrimaryActivity) activity).showAd(false);
        activity.bitmapManager.clearBitmapDefinitions();
        
        super.start();
        
        // Music is started only when none is playing, so music already running carries on without
        // a restart.
        if(!activity.soundManager.isPlayingMusic()) {
            AppGlobals.resetMusicVolume(activity);
            executeScript("fadeMusicIn");
            activity.soundManager.setMusicLooping(true);
        }
        
        //Add renderers
        RenderChain renderChain = view.gameRenderer.findRenderChain(GameRenderer.FULL_GAME_MAP_RENDERER);
        
        // Both renderers added to the full-map chain here are removed again in stop.
        m_playerEffectsRenderer = new PlayerEffectsRenderer();
        renderChain.addRenderer(m_playerEffectsRenderer);
        
        //Create text background game manager
        m_textBackgroundGameManager = new GameManager(this.activity, R.id.gameView, null);
        m_textBackgroundGameManager.loadGameMap(this, "bg_14x3.map");
        m_textBackgroundMapScrollOffset = new PointF();
        
        m_textBackgroundGameMapRenderer = new GameMapRenderer(IRenderer.RENDERER_TYPE_BITMAP, 101,
                m_textBackgroundGameManager.gameMap, m_textBackgroundMapScrollOffset);
        renderChain.addRenderer(m_textBackgroundGameMapRenderer);
        
        //Register listeners
        registerListeners(gameManager);
        
        // Must follow the creation of m_textBackgroundMapScrollOffset, which centerGameMap writes
        // into.
        centerGameMap();
        
        //Create initial game data
        AppGlobals.playerData = new PlayerData(PlayerData.Difficulty.NORMAL);
        addPlayerCharacter();
        
        //Create board objects
        m_gameBoard = new GameBoard(gameManager);
        m_scoreBoard = new ScoreBoard(activity, gameManager);
        m_scoreBoard.updateScore();
        m_scoreBoard.updateLevel();
        m_scoreBoard.updateEnemiesLeft();
        m_bonusBoard = new BonusBoard(activity, this, gameManager);
    }
    
    @Override
    public void stop() {
        // The listener is removed before the game manager that owns the event manager is disposed.
        super.stop();
        
        m_bonusBoard.dispose();
        gameManager.eventManager.removeEventListener(this);
        gameManager.dispose();
        m_textBackgroundGameManager.dispose();
        
        RenderChain renderChain = view.gameRenderer.findRenderChain(GameRenderer.FULL_GAME_MAP_RENDERER);
        renderChain.removeRenderer(m_playerEffectsRenderer);
        renderChain.removeRenderer(m_textBackgroundGameMapRenderer);
    }
    
    /**
     * Every GameBoard event type goes to onEvent, but only some have a case there; the rest pass
     * through its switch with no action.
     */
    private void registerListeners(GameManager gameManager) {
        EventManager eventManager = gameManager.eventManager;
        eventManager.addEventListener(GameBoard.EVENT_CHARACTER_ADDED, this);
        eventManager.addEventListener(GameBoard.EVENT_CHARACTER_LIMIT_REACHED, this);
        eventManager.addEventListener(GameBoard.EVENT_SHOT_MISSED, this);
        eventManager.addEventListener(GameBoard.EVENT_SHOT_HIT_ENEMY, this);
        eventManager.addEventListener(GameBoard.EVENT_SHOT_HIT_BONUS, this);
        eventManager.addEventListener(GameBoard.EVENT_SHOT_HIT_CHANGE_COLOR, this);
        eventManager.addEventListener(GameBoard.EVENT_DESTROYED_ENEMY, this);
        eventManager.addEventListener(GameBoard.EVENT_DESTROYED_BONUS, this);
        eventManager.addEventListener(GameBoard.EVENT_CULLED_CHARACTER, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_DESTROY_LINE, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_DESTROY_3X3, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_BLANK_COLOR, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_DESTROY_CROSS, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_CALL_SHIP, this);
        eventManager.addEventListener(GameBoard.EVENT_BONUS_SWAP_ENEMIES, this);

        eventManager.addEventListener(EVENT_REPOSITION_CHARACTERS, this);
    }
    
    @Override
    public TextObject createNamedTextObject(String textName, String text,
            float x, float y, float textSize, boolean highlighted) {
        TextObject returnValue = super.createNamedTextObject(textName, text,
                x, y, textSize, highlighted);
        
        returnValue.setTypeface(activity, AppGlobals.FONT_8_BIT);
        // Styling depends on the name's first character, so a name must be non-empty. Names
        // starting with 'n' are right-aligned in the same colour as 'b' names, and "&text"
        // switches to the digital font.
        if(textName.charAt(0) == 'n') {
            returnValue.alignment = Paint.Align.RIGHT;
            returnValue.color = 0xffccac1f;
        } else if(textName.charAt(0) == 'b') {
            returnValue.color = 0xffccac1f;
        } else if("&text".equals(textName)) {
            returnValue.setTypeface(activity, AppGlobals.FONT_DIGITAL);
        }
        
        return returnValue;
    }
    
    @Override
    public ICharacter createNamedCharacter(String characterName,
            int namedId, float locationX, float locationY) {
        // Every named character, whatever its name or id, becomes an EnemyDeathCharacter at the
        // given location.
        return new EnemyDeathCharacter(locationX, locationY);
    }
    
    @Override
    public int createNamedSound(String soundName) {
        // Every named sound maps to the tick sound, and every named music to the main-menu track
        // below.
        return R.raw.tick;
    }
    
    @Override
    public int createNamedMusic(String musicName) {
        return R.raw.mainmenu;
    }
    
    @Override
    public void callExternal(String instruction, Object... parameters) {
        // Unknown instructions are ignored.
        if(instruction.equals("next")) {
            transitionToNextStep();
        } else if(instruction.equals("addRobots")) {
            // In ADD_ROBOTS_BUTTON_2 one press adds three blue robots to the right queue and ends
            // the step. The next step, KILL_MULTIPLE_ROBOTS_1, has no addRobots branch, so further
            // presses there do nothing.
            if(m_activeStep == Step.ADD_ROBOTS_BUTTON_2) {
                m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.BLUE);
                m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.BLUE);
                m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.BLUE);
                
                transitionToNextStep();
            } else if(m_activeStep == Step.KILL_MULTIPLE_ROBOTS_2 && m_addRobotCount < 3) {
                // Each press adds the next of three fixed waves. The third also moves to
                // SHOOT_BONUS, and the count check blocks any further wave.
                switch(m_addRobotCount) {
                case 0:
                    m_gameBoard.addEnemy(Direction.UP, 2, CharacterColor.WHITE);
                    m_gameBoard.addEnemy(Direction.UP, 2, CharacterColor.BLUE);
                    m_gameBoard.addEnemy(Direction.LEFT, 0, CharacterColor.RED);
                    break;
                case 1:
                    m_gameBoard.addEnemy(Direction.LEFT, 0, CharacterColor.YELLOW);
                    m_gameBoard.addEnemy(Direction.UP, 1, CharacterColor.PURPLE);
                    m_gameBoard.addEnemy(Direction.UP, 2, CharacterColor.YELLOW);                    
                    break;
                case 2:
                    m_gameBoard.addEnemy(Direction.UP, 3, CharacterColor.GREEN);
                    m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.BLUE);
                    // A null color adds a bonus instead of a robot.
                    m_gameBoard.addEnemy(Direction.RIGHT, 2, null);
                    
                    transitionToNextStep();
                    break;
                }
                
                m_addRobotCount++;
            }
        } else if(instruction.equals("bonusTransitionComplete")) {
            // parameters[0] must be a BonusType; the bonus joins the board only when the
            // transition script reports it has finished.
            m_bonusBoard.addBonus((BonusType) parameters[0]);
        } else if(instruction.equals("bonusComplete")) {
            // Balances the increment made in activateBonus or doBonusAnimation when the script
            // reports that the bonus has finished. FLAG_NO_REDRAW_LARGE_OBJECTS stays off while
            // this count is above zero.
            m_redrawLargeObjectsCount--;
        } else if(instruction.equals("repositionCharacters")) {
            // parameters[0] must be the GameCellEventData of the queue to re-lay; moves are
            // animated, not instant.
            positionCharacters((GameCellEventData) parameters[0], false);
        } else if(instruction.equals("viewBonuses")) {
            // Shows the bonus list as another active state on top of this one.
            activity.frameTimer.addActiveState(new ShowBonusesState(activity, GameRenderer.UPDATE_SCREEN_RENDERER));
        }
    }
    
    @Override
    public void onTick(int frame) {
        super.onTick(frame);
        AppGlobals.gameFrame = frame;
        
        // Chain scoring covers only events handled between two ticks, so the count starts from
        // zero each tick.
        m_enemyHits = 0;
        
        // A full render is done once after start or a surface change; later ticks skip redrawing
        // the game map.
        if(m_renderScreen) {
            m_renderScreen = false;
            view.gameRenderer.render();
            view.gameRenderer.render(GameRenderer.RESTORE_CHARACTER_BACKGROUNDS_RENDERER);
        } else {
            // FLAG_NO_REDRAW_LARGE_OBJECTS is only added while no large objects need redrawing
            int renderFlags = IRenderer.FLAG_NO_REDRAW_GAME_MAP;
            if(m_redrawLargeObjectsCount == 0) {
                renderFlags |= IRenderer.FLAG_NO_REDRAW_LARGE_OBJECTS;
            }
            
            view.gameRenderer.render(GameRenderer.FULL_GAME_MAP_RENDERER, renderFlags);
            view.gameRenderer.render(GameRenderer.RESTORE_CHARACTER_BACKGROUNDS_RENDERER);
        }
    }
    
    private void transitionToNextStep() {
        // The first call sets INTRO, which has no case and so runs showIntro through default. Once
        // at POP_STATE, further calls return at once. Otherwise, for example, SHOOT (ordinal 2)
        // becomes COLOR_SWAP_1 (ordinal 3).
        if(m_activeStep == null) {
            m_activeStep = Step.INTRO;
        } else if(m_activeStep == Step.POP_STATE) {
            return;
        } else {
            m_activeStep = Step.values()[m_activeStep.ordinal() + 1];
        }
        
        switch(m_activeStep) {
        case MOVEMENT:
            executeScript("showMovement");
            break;
        case SHOOT:
            executeScript("showShoot");
            break;
        case COLOR_SWAP_1:
            // Seeds five robots before the colour-swap script runs, so there are targets for the
            // swaps in COLOR_SWAP_2.
            m_gameBoard.addEnemy(Direction.RIGHT, 0, CharacterColor.RED);
            m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.PURPLE);
            m_gameBoard.addEnemy(Direction.RIGHT, 1, CharacterColor.BLUE);
            m_gameBoard.addEnemy(Direction.RIGHT, 3, CharacterColor.GREEN);
            m_gameBoard.addEnemy(Direction.LEFT, 2, CharacterColor.WHITE);
            
            executeScript("showColorSwap1");
            break;
        case COLOR_SWAP_2:
            executeScript("showColorSwap2");
            break;
        case KILL_ROBOT:
            executeScript("showKillRobot");
            m_gameBoard.addEnemy(Direction.LEFT, 3, CharacterColor.BLUE);
            m_gameBoard.addEnemy(Direction.UP, 2, CharacterColor.BLUE);
            m_gameBoard.addEnemy(Direction.UP, 0, CharacterColor.RED);
            break;
        case ADD_ROBOTS_BUTTON_1:
            executeScript("showAddRobots1");
            break;
        case ADD_ROBOTS_BUTTON_2:
            // Empties the board so that the robots added by the button press in this step are the
            // only ones shown.
            m_gameBoard.clearAllEnemies();
            executeScript("showAddRobots2");
            break;
        case KILL_MULTIPLE_ROBOTS_1:
            executeScript("showKillMultipleRobots");
            break;
        case KILL_MULTIPLE_ROBOTS_2:
            executeScript("showKillMultipleRobots2");
            break;
        case SHOOT_BONUS:
            executeScript("showShootBonus");
            break;
        case USE_BONUS:
            executeScript("showUseBonus");
            break;
        case END:
            // Marked complete before the end script runs, so leaving during the end screen still
            // counts.
            PreferenceUtil.setBoolean(activity, AppGlobals.PREF_COMPLETED_TUTORIAL, true);
            executeScript("showEnd");
            break;
        case POP_STATE:
            // Reached after the END step; onBackButtonExit runs the "done" script.
            onBackButtonExit();
            break;
        default:
            executeScript("showIntro");
            break;
        }
    }
    
    @Override
    public void onTouchStart(GameSurfaceView view, PointF touchLocation) {
        
        if(isProcessingTouchEvents() && m_activeStep != null) {
            // Converts the screen touch to map tiles by removing the map's scroll offset, which is
            // the same space the hotspots use.
            float x = touchLocation.x - gameManager.getMapScrollOffset().x;
            float y = touchLocation.y - gameManager.getMapScrollOffset().y;
            
            HotspotData hotspot = HotspotData.getContainedHotspot(hotspotData, x, y);
            
            if(hotspot != null) {
                boolean allowMovement;
                boolean allowFire;
                
                // Steps driven by scripts or buttons block both movement and firing. MOVEMENT
                // allows only movement, and every other step allows both.
                switch(m_activeStep) {
                case INTRO:
                case COLOR_SWAP_1:
                case ADD_ROBOTS_BUTTON_1:
                case ADD_ROBOTS_BUTTON_2:
                case KILL_MULTIPLE_ROBOTS_2:
                case END:
                    allowMovement = false;
                    allowFire = false;
                    break;
                case MOVEMENT:
                    allowMovement = true;
                    allowFire = false;
                    break;
                default:
                    allowMovement = true;
                    allowFire = true;
                    break;
                }
                
                Direction direction = (Direction) hotspot.location;
                if(direction == null) {
                    //Movement
                    if(allowMovement) {
                        // Cell inside the centre area: a tap at map (12.4, 7.9) gives grid (2, 1),
                        // with the cast truncating toward zero.
                        int newGridLocationX = (int) x - QUADRANT_TOP_START_X;
                        int newGridLocationY = (int) y - QUADRANT_LEFT_START_Y;
                        
                        PlayerData playerData = AppGlobals.playerData;
                        // Tapping the current cell still redraws the move but does not count
                        // toward the three moves.
                        if(playerData.gridLocationX != newGridLocationX || playerData.gridLocationY != newGridLocationY) {
                            m_movementCount++;
                        }
                        
                        movePlayerCharacter(newGridLocationX, newGridLocationY);
                        
                        if(m_activeStep == Step.MOVEMENT && m_movementCount == 3) {
                            transitionToNextStep();
                        }
                    }
                } else if(allowFire) {
                    // The player turns to face the shot before it is fired.
                    AppGlobals.playerData.direction = direction;
                    doPlayerShot(direction);
                    
                    // Fire is blocked in INTRO and MOVEMENT, so SHOOT is the first step in which
                    // this count can grow from zero.
                    m_shootCount++;
                    if(m_activeStep == Step.SHOOT && m_shootCount == 3) {
                        transitionToNextStep();
                    }
                }
            } else {
                // Taps outside every hotspot during USE_BONUS are tested against each bonus icon.
                // Each hit box is one tile wide and two tiles tall, from half a tile above the
                // icon's y. The first match is used, and the return keeps the tap from reaching
                // the base class.
                if(m_activeStep == Step.USE_BONUS) {
                    BonusCharacter[] bonusCharacterList = m_bonusBoard.getBonusCharacterList();
                    for(int i = 0; i < AppGlobals.MAX_BONUSES; i++) {
                        BonusCharacter bonusCharacter = bonusCharacterList[i];
                        if(bonusCharacter != null) {
                            PointF bonusLocation = bonusCharacter.getLocation();
                            if(bonusLocation.x < x && bonusLocation.y - 0.5f < y
                                    && bonusLocation.x + 1 > x && bonusLocation.y + 1.5f > y) {
                                m_bonusBoard.removeBonus(i);
                                activateBonus(bonusCharacter);
                                
                                return;
                            }
                        }
                    }
                }
                
                super.onTouchStart(view, touchLocation);
            }
        }
    }
    
    @Override
    public void onEvent(int eventType, Object data) {
        // A ship-call bonus opens its own overlay state; its data is not read, so the cast below
        // is skipped.
        if(eventType == GameBoard.EVENT_BONUS_CALL_SHIP) {
            activity.frameTimer.addActiveState(new CallShipBonusState(activity,
                    GameRenderer.FULL_GAME_MAP_RENDERER, GameState.OVERLAY_RENDER_FLAGS));
        } else {
            GameCellEventData eventData = (GameCellEventData) data;
            
            switch (eventType) {
            case GameBoard.EVENT_CHARACTER_ADDED:
                ICharacter character;
                
                // In the tutorial, a bonus cell always gets a DESTROY_LINE bonus character; any
                // other cell gets an enemy built from the cell.
                switch(eventData.gameCell.gameCellState) {
                case ACTIVE_BONUS:
                    character = new BonusCharacter(BonusType.DESTROY_LINE);
                    ((BonusCharacter) character).isBonusMarker = false;
                    break;
                default:
                    character = new EnemyCharacter(eventData.gameCell);
                    break;
                }
                
                // The character is attached before positioning, because positionCharacters skips
                // cells whose character is null.
                eventData.gameCell.character = character;
                
                positionCharacters(eventData, false);
                
                gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, character);
                break;
            case GameBoard.EVENT_SHOT_MISSED:
                m_playerEffectsRenderer.doPlayerShot(-1, null);
                break;
            case GameBoard.EVENT_SHOT_HIT_ENEMY:
                // This case falls through into EVENT_DESTROYED_ENEMY and EVENT_CULLED_CHARACTER,
                // so a hit scores and then animates. The shot effect is drawn only for the first
                // hit in a tick, while m_enemyHits is still zero.
                int hitRow = eventData.characterList.indexOf(eventData.gameCell);
                if(m_enemyHits == 0) {
                    m_playerEffectsRenderer.doPlayerShot(hitRow, null);
                }
                
                // KILL_ROBOT ends only on a blue robot, while KILL_MULTIPLE_ROBOTS_1 ends on any
                // hit.
                if(m_activeStep == Step.KILL_ROBOT && eventData.gameCell.characterColor == CharacterColor.BLUE) {
                    transitionToNextStep();
                } else if(m_activeStep == Step.KILL_MULTIPLE_ROBOTS_1) {
                    transitionToNextStep();
                }
                
            case GameBoard.EVENT_DESTROYED_ENEMY:
                //Add to enemy hits count
                m_enemyHits++;
                
                //Adjust score and levelEnemiesHit
                AppGlobals.playerData.score += calculateHitScore();
                AppGlobals.playerData.levelEnemiesHit++;
                AppGlobals.playerData.gameEnemyHitCount[eventData.gameCell.characterColor.ordinal]++;
                updateScoreBoardScores();
                
            case GameBoard.EVENT_CULLED_CHARACTER:
                //Animate the character
                GameCellEventData animateEventData = null;
                int listSize = eventData.characterList.size();
                if(listSize > 0 && eventData.characterList.get(listSize - 1) != eventData.gameCell) {
                    animateEventData = eventData;
                }
                
                // frame is the state's current tick, so several deaths in one tick share a single
                // explosion sound.
                if(frame != m_characterExplosionSoundEffectFrame) {
                    m_characterExplosionSoundEffectFrame = frame;
                    activity.soundManager.playSoundEffect(R.raw.small_explosion);
                }
                
                PointF location = eventData.gameCell.character.getLocation();
                doEnemyDeathAnimation(animateEventData,
                        eventData.direction, location.x, location.y);
                
                gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED,
                        eventData.gameCell.character);
                
                break;
            case GameBoard.EVENT_SHOT_HIT_BONUS:
                // Any bonus hit plays the shot effect, flies the bonus to the board and moves from
                // SHOOT_BONUS to USE_BONUS.
                hitRow = eventData.characterList.indexOf(eventData.gameCell);
                m_playerEffectsRenderer.doPlayerShot(hitRow, null);
                
                doBonusAnimation(eventData);
                
                transitionToNextStep();
                break;
            case GameBoard.EVENT_SHOT_HIT_CHANGE_COLOR:
                // The shot effect uses the robot's colour before the swap. Then the robot and the
                // player swap colours: a red player hitting a blue robot leaves the robot red and
                // the player blue.
                int swapRow = eventData.characterList.indexOf(eventData.gameCell);
                m_playerEffectsRenderer.doPlayerShot(swapRow, eventData.gameCell.characterColor);
                
                CharacterColor temp = eventData.gameCell.characterColor;
                eventData.gameCell.characterColor =
                    AppGlobals.playerData.color;
                AppGlobals.playerData.color = temp;
                
                // Only swaps made in COLOR_SWAP_2 count, and the third one advances the step.
                if(m_activeStep == Step.COLOR_SWAP_2) {
                    m_colorSwapCount++;
                    
                    if(m_colorSwapCount == 3) {
                        transitionToNextStep();
                    }
                }
                
                break;
            case GameBoard.EVENT_BONUS_DESTROY_LINE:
                // This bonus only triggers the column effect here; the board handles the cells.
                m_playerEffectsRenderer.doPlayerDestroyColumn();
                break;
            }
        }
    }
    
    /**
     * Starts at the queue's first slot. For LEFT with colNum 2 that is (4, 8), and the following
     * active characters get (5, 8), (6, 8) and so on. Each active character not already in its
     * slot either slides there by script at speed 0.2, when it shares a row or column with the
     * slot and moves are not instant, or jumps there. Inactive cells take no slot, so gaps close
     * up.
     */
    private void positionCharacters(GameCellEventData eventData, boolean instantaneous) {
        float x, y, xDelta = 0, yDelta = 0;
        
        switch(eventData.direction) {
        case LEFT:
            x = QUADRANT_LEFT_START_X;
            y = QUADRANT_LEFT_START_Y + eventData.colNum;
            xDelta = 1;
            break;
        case RIGHT:
            x = QUADRANT_RIGHT_START_X;
            y = QUADRANT_RIGHT_START_Y + eventData.colNum;
            xDelta = -1;
            break;
        case DOWN:
            x = QUADRANT_BOTTOM_START_X + eventData.colNum;
            y = QUADRANT_BOTTOM_START_Y;
            yDelta = -1;
            break;
        default:
            x = QUADRANT_TOP_START_X + eventData.colNum;
            y = QUADRANT_TOP_START_Y;
            yDelta = 1;
            break;
        }
        
        m_scratchMap.clear();
        
        // Only active cells move the slot forward, so a removed robot's gap closes up.
        for(int i = 0; i < eventData.characterList.size(); i++) {
            GameCell gameCell = eventData.characterList.get(i);
            
            if(gameCell.character != null
                    && (gameCell.gameCellState == GameCellState.ACTIVE_BONUS
                            || gameCell.gameCellState == GameCellState.ACTIVE_CHARACTER)) {
                PointF enemyLocation = gameCell.character.getLocation();
                if(enemyLocation.x != x || enemyLocation.y != y) {
                    if(!instantaneous && (enemyLocation.x == x || enemyLocation.y == y)) {
                        m_scratchMap.put("&ch", gameCell.character);
                        m_scratchMap.put("&chX", x);
                        m_scratchMap.put("&chY", y);
                        m_scratchMap.put("&speed", 0.2f);
                        executeScript("moveCharacter", m_scratchMap);    
                    } else {
                        enemyLocation.x = x;
                        enemyLocation.y = y;
                    }
                }
                
                x += xDelta;
                y += yDelta;
            }
        }
    }
    
    private void updateScoreBoardScores() {
        m_scoreBoard.updateScore();
        m_scoreBoard.updateEnemiesLeft();
    }
    
    private void doEnemyDeathAnimation(GameCellEventData eventData, Direction direction, float translateX, float translateY) {
        String score;
        // Label chosen by m_enemyHits: zero gives an empty label, one to six come from POINT_LIST,
        // and above six gives calculateHitScore, which is 3200.
        if(m_enemyHits <= 0) {
            score = "";
        } else if(m_enemyHits <= POINT_LIST.length) {
            score = POINT_LIST[m_enemyHits - 1];
        } else {
            score = Integer.toString(calculateHitScore());
        }
        
        m_scratchMap.clear();
        m_scratchMap.put("&chX", translateX);
        m_scratchMap.put("&chY", translateY);
        // Tells the death script to move along x only when the robot came from the top queue.
        m_scratchMap.put("&onlyX", direction == Direction.UP ? 1f : 0f);
        m_scratchMap.put("&score", score);
        if(eventData != null) {
            m_scratchMap.put("&gameCellEventData", eventData);
        }
        
        this.executeScript("doEnemyDeath", m_scratchMap);
    }
    
    /**
     * The increment is matched by the "bonusComplete" callback sent after the 24-frame wait of the
     * notifyBonusComplete script. Setting m_activeBonus makes the next shot in doPlayerShot fire
     * this bonus.
     */
    private void activateBonus(BonusCharacter activeBonusCharacter) {
        m_redrawLargeObjectsCount++;
        
        m_playerEffectsRenderer.doPlayerActivateBonus(activeBonusCharacter);
        m_activeBonus = activeBonusCharacter.bonusType;
        
        m_scratchMap.clear();
        m_scratchMap.put("&wait", 24);
        
        executeScript("notifyBonusComplete", m_scratchMap);
    }
    
    /**
     * Runs two scripts: doBonusTransition carries the bonus toward the bonus board, and
     * notifyBonusComplete sends "bonusComplete" after 48 frames to undo the increment below. The
     * cast is valid because EVENT_CHARACTER_ADDED gives bonus cells a BonusCharacter.
     */
    private void doBonusAnimation(GameCellEventData eventData) {
        m_redrawLargeObjectsCount++;
        
        float yOffset;
        PointF bonusBoardLocation = m_bonusBoard.getLocation();
        PointF scrollOffset = gameManager.getMapScrollOffset();
        
        switch(eventData.direction) {
        case UP:
            yOffset = 6;
            break;
        case DOWN:
            yOffset = -4;
            break;
        default:
            yOffset = 4;
            break;
        }
        
        m_scratchMap.clear();
        // Destination offset built from the screen size in tiles, the bonus board's location and
        // width, and the map scroll offset.
        m_scratchMap.put("&dX", view.VIEW_SCREEN_TILES_X_EXACT - bonusBoardLocation.x - scrollOffset.x + m_bonusBoard.getWidth() - 1);
        m_scratchMap.put("&dY", view.VIEW_SCREEN_TILES_Y_EXACT - bonusBoardLocation.y - scrollOffset.y);
        m_scratchMap.put("&midDiffY", yOffset);
        m_scratchMap.put("&bonus", eventData.gameCell.character);
        m_scratchMap.put("&bonusType", ((BonusCharacter) eventData.gameCell.character).bonusType);
        
        executeScript("doBonusTransition", m_scratchMap);
        m_scratchMap.clear();
        m_scratchMap.put("&wait", 48);
        executeScript("notifyBonusComplete", m_scratchMap);
    }
    
    private int calculateHitScore() {
        // Doubles per hit in the tick: 1 gives 100, 6 gives 3200, and 7 would give 6400 but is
        // capped to 3200. With 0 hits, Math.pow gives 0.5, which the cast turns into 0.
        int returnValue = 100 * (int) Math.pow(2, m_enemyHits - 1);
        
        if(returnValue > 3200) {
            returnValue = 3200;
        }
        
        return returnValue;
    }
    
    @Override
    public void onGameSurfacesChanged() {
        super.onGameSurfacesChanged();
        // Full re-render and re-centring, because the surfaces may have changed size.
        m_renderScreen = true;
        centerGameMap();
    }
    
    /**
     * The text panel sits 4 tiles right of and 10.5 tiles below the main map's offset, so a main
     * offset of (1.5, 2) puts the panel at (5.5, 12.5).
     */
    private void centerGameMap() {
        UiUtils.centerGameMap(gameManager, view);
        
        // The text panel sits 4 tiles right of and 10.5 tiles below the main map's offset.
        if(gameManager != null) {
            PointF gameManagerOffset = gameManager.getMapScrollOffset();
            m_textBackgroundMapScrollOffset.x = gameManagerOffset.x + 4;
            m_textBackgroundMapScrollOffset.y = gameManagerOffset.y + 10.5f;
        }
    }
    
    private void addPlayerCharacter() {
        m_playerCharacter = new PlayerCharacter();
        // Added by a queued event rather than directly, so it appears when the game manager
        // processes its queue.
        gameManager.queueEvent(GameManager.EVENT_BANNER_OBJECT_ADDED,
                m_playerCharacter);        
    }
    
    /**
     * Faces along the larger axis, with ties going horizontal. From (1, 1) to (3, 2), xDiff 2
     * beats yDiff 1, giving RIGHT. A tap on the same cell gives 0 and 0, which faces RIGHT. The
     * transition reads the old cell before playerData is overwritten.
     */
    private void movePlayerCharacter(int newGridLocationX, int newGridLocationY) {
        
        int xDiff = newGridLocationX - AppGlobals.playerData.gridLocationX;
        int yDiff = newGridLocationY - AppGlobals.playerData.gridLocationY;
        
        
        if(Math.abs(xDiff) >= Math.abs(yDiff)) {
            AppGlobals.playerData.direction = xDiff >= 0 ? Direction.RIGHT : Direction.LEFT;
        } else {
            AppGlobals.playerData.direction = yDiff >= 0 ? Direction.DOWN : Direction.UP;
        }
        
        m_playerEffectsRenderer.doPlayerTransition(
                AppGlobals.playerData.gridLocationX,
                AppGlobals.playerData.gridLocationY,
                newGridLocationX,
                newGridLocationY);
		
        AppGlobals.playerData.gridLocationX = newGridLocationX;
        AppGlobals.playerData.gridLocationY = newGridLocationY;
    }
    
    private void doPlayerShot(Direction direction) {
        int colNumber;
        // Left and right shots travel along the player's row, so the board column is
        // gridLocationY; up and down shots use gridLocationX.
        switch(direction) {
        case LEFT:
        case RIGHT:
            colNumber = AppGlobals.playerData.gridLocationY;
            break;
        default:
            colNumber = AppGlobals.playerData.gridLocationX;
            break;
        }
        
        if(m_activeBonus == null) {
            activity.soundManager.playSoundEffect(R.raw.laser);
            m_gameBoard.shoot(direction, colNumber);
        } else {
            activity.soundManager.playSoundEffect(R.raw.laser_tower_shoot);
            m_gameBoard.shootBonus(direction, colNumber, m_activeBonus);
            m_playerEffectsRenderer.removeActiveBonusEffect();
            m_activeBonus = null;
            transitionToNextStep();
        }
    }
    
    @Override
    public boolean onBackButtonExit() {
        // Returns false after starting the "done" script; this same path ends the tutorial at
        // POP_STATE.
        this.executeScript("done");
        return false;
    }
}
