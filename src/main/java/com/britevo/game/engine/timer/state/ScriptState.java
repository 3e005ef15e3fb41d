package com.britevo.game.engine.timer.state;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.BezierCharacterPath;
import com.britevo.game.engine.character.IAnimatable;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.ICharacterPath;
import com.britevo.game.engine.character.IGameObject;
import com.britevo.game.engine.character.ITouchInputListener;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.LinearCharacterPath;
import com.britevo.game.engine.character.LinearMapScrollPath;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.script.Script;
import com.britevo.game.engine.game.script.ScriptException;
import com.britevo.game.engine.game.script.ScriptMethod;
import com.britevo.game.engine.game.script.ScriptToken;
import com.britevo.game.engine.game.script.ScriptTokenType;
import com.britevo.game.engine.game.script.internal.LocalObjectMap;
import com.britevo.game.engine.game.script.internal.ScopedNamedObjectMap;
import com.britevo.game.engine.game.script.internal.ScriptStack;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.ITimerTrigger;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.engine.ui.ScreenFader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides game scripting functionality. This class executes script events, implements
 * the IState interface to act as a state in the game state stack, and handles
 * scenes and tap events.
 */
public abstract class ScriptState implements IState, ITouchInputListener, IGameSurfaceViewsChangeListener {
	
	protected EngineActivity activity;
	protected GameManager gameManager;
	protected int frame;
	
	protected boolean processTapOnEventStart = false;
	
	protected GameSurfaceView view;
	
	/**
	 * List of ScriptTracker objects for executing scripts.
	 */
	private List<ScriptStack<ScriptTracker>> m_executingScriptsList = new ArrayList<ScriptStack<ScriptTracker>>();
	
	private List<OnTapListener> m_onTapListenerList = new ArrayList<OnTapListener>();
	private List<ScriptEventProcessor> m_scriptEventProcessorList = new ArrayList<ScriptEventProcessor>();
	private Map<IGameObject, ICharacterPath> m_pathMap = new HashMap<IGameObject, ICharacterPath>();
	
	private ScopedNamedObjectMap m_namedObjectPool = new ScopedNamedObjectMap();
	
	private List<OnTapCharacterListener> m_onTapCharacterListenerList = new ArrayList<OnTapCharacterListener>();
	private float m_characterTapForgiveness = 0.5f;
	private final int m_viewResourceId;
	
	/**
	 * Temporary list of objects to be removed at the end of onTick().
	 */
	private List<Object> m_removalList = new ArrayList<Object>();
	
	private List<ScriptStack<ScriptTracker>> m_scriptAdditionList = new ArrayList<ScriptStack<ScriptTracker>>();
	
	/**
	 * Indicates whether touch listeners are currently active.
	 */
	private boolean m_processTouchEvents = false;
	
	/**
	 * Creates a new ScriptState object with the provided parameters.
	 * @param activity the current game engine activity
	 * @param viewResourceId the resource id of the game surface view
	 */
	public ScriptState(EngineActivity activity, int viewResourceId) {
		this.activity = activity;
		m_viewResourceId = viewResourceId;
		
		// The view is looked up before the listener is registered, so it is set even if no surface
		// change ever arrives.
		onGameSurfacesChanged();
		activity.addGameSurfaceViewsChangedListener(this);
	}
	
	/**
	 * The first lookup is cached, and later calls ignore resourceId.
	 */
	protected GameManager getGameManager(int resourceId)
	{
		if(gameManager == null)
			gameManager = activity.getActiveGameManager(resourceId);
		
		return gameManager;
	}
	
	/**
	 * Creates a game state object having the specified name. This method is used to execute
	 * ADD_STATE type script events. If this method returns null, the game engine throws
	 * an exception in response to ADD_STATE events. 
	 * @param stateName the name of the state
	 * @return the state having the specified name, or null to indicate a the state name is not recognized
	 */
	public IState createNamedState(String stateName) {
		return null;
	}
	
	/**
	 * Creates a character having the specified parameters. This method is used to execute ADD_CHARACTER type events.
	 * If this method returns null, the game engine throws an exception in response to ADD_CHARACTER events.
	 * @param characterName the name of the character
	 * @param bitmapResourceId the resource reference of the character
	 * @param mapX the character's initial x-map position
	 * @param mapY the character's initial y-map position
	 * @return the character having the parameters
	 */
	public ICharacter createNamedCharacter(String characterName, int bitmapResourceId, float mapX, float mapY) {
		return null;
	}
	
	/**
	 * Creates a large game object having the specified parameters. This method executes ADD_LARGE_OBJECT
	 * and ADD_BANNER_OBJECT type events. If this method returns null, the game engine throws an exception
	 * in response to those events.
	 * @param objectName the name of the large object
	 * @param bitmapResourceId the resource reference of the object
	 * @param mapX the x center of the object on the map
	 * @param mapY the y center of the object on the map
	 * @param isBanner whether or not the object is a banner
	 * @return the named large object
	 */
	public LargeObject createNamedLargeObject(String objectName, int bitmapResourceId, float mapX, float mapY, boolean isBanner) {
		return null;
	}
	
	/**
	 * Creates a text object having the specified parameters. This method is used to execute ADD_TEXT_OBJECT
	 * and ANIMATE_TEXT_OBJECT type events.
	 * The default implementation of this method creates a TextObject object having the specified parameters and
	 * anchored to Anchor.MAP.
	 * @param textObjectName the name of the text object
	 * @param text the text string
	 * @param mapX the x map position
	 * @param mapY the y map position
	 * @param textSize the text size ratio
	 * @param highlighted whether or not the text object is highlighted
	 * @return the new text object
	 */
	public TextObject createNamedTextObject(String textObjectName, String text, float mapX, float mapY, float textSize, boolean highlighted) {
		return new TextObject(text, mapX, mapY, textSize, Anchor.MAP, highlighted);
	}
	
	/**
	 * Creates a sound resource. This method is used to execute PLAY_SOUND and PLAY_LONG_SOUND type events.
	 * If this method returns -1, play events to the sound are silently ignored.
	 * @param soundResourceName the sound resource name
	 * @return the sound resource id, or -1 to indicate an unknown string id
	 */
	public int createNamedSound(String soundResourceName) {
		return -1;
	}
	
	/**
	 * Creates a music resource. This method is used to execute PLAY_MUSIC type events.
	 * If this method returns -1, play events to the music resource are silently ignored. 
	 * @param musicResourceName the music resource name
	 * @return the music resource id, or -1 to indicate an unknown string id
	 */
	public int createNamedMusic(String musicResourceName) {
		return -1;
	}
	
	/**
	 * Handles external method callName with the specified objects. The contents of objectList is determined by the token executed.
	 * @param callName the external method name
	 * @param objectList the 0-3 objects provided with the external method call
	 */
	public void callExternal(String callName, Object... objectList) {
	}
	
	@Override
	public void start() {
		gameManager = getGameManager(m_viewResourceId);
		activity.setActiveGameManager(m_viewResourceId, gameManager);
		
		m_processTouchEvents = true;
		activity.uiEventQueue.setTouchInputListener(this);
		
		// run scene start scripts
		if(gameManager != null && gameManager.gameMap != null && gameManager.gameMap.scriptEventOwnerState == this) {
			queueScriptByType(Script.SCRIPT_ON_STATE_START);
		}
	}

	@Override
	public void stop() {
		m_processTouchEvents = false;
		activity.uiEventQueue.setTouchInputListener(null);
		activity.removeGameSurfaceViewsChangedListener(this);
		
		if(gameManager != null && gameManager.gameMap != null && gameManager.gameMap.scriptEventOwnerState == this ) {
			// run the scene end script
			Script scriptEnd = findScriptByType(Script.SCRIPT_ON_STATE_STOP);
			if( scriptEnd != null ) {
				// note this is run synchronously
				executeScriptMethod(null, scriptEnd, scriptEnd.method);
			}
		}
		
		m_executingScriptsList.clear();
		m_namedObjectPool.clear();
		
		m_onTapListenerList.clear();
		m_onTapCharacterListenerList.clear();
		m_removalList.clear();
		m_scriptAdditionList.clear();
		
		m_scriptEventProcessorList.clear();
	}

	@Override
	public void pause(IState newState) {
		// clear the user input listener
		m_processTouchEvents = false;
		activity.uiEventQueue.setTouchInputListener(null);
		
		// run pause scene script
		if(gameManager != null && gameManager.gameMap != null && gameManager.gameMap.scriptEventOwnerState == this ) {
			// The pause script runs synchronously, because this state stops ticking while paused.
			Script scriptPause = findScriptByType(Script.SCRIPT_ON_STATE_PAUSE);
			if( scriptPause != null ) {
				executeScriptMethod(null, scriptPause, scriptPause.method);
			}
		}
	}

	@Override
	public void resume(IState previousState) {
		activity.setActiveGameManager(m_viewResourceId, gameManager);
		
		// set the user input listener
		m_processTouchEvents = true;
		activity.uiEventQueue.setTouchInputListener(this);
		
		// run resume scene script
		if(gameManager != null && gameManager.gameMap != null && gameManager.gameMap.scriptEventOwnerState == this ) {
			queueScriptByType(Script.SCRIPT_ON_STATE_RESUME);
		}
	}
	
	/**
	 * Each tick runs in a fixed order: event processors, removal of finished processors, moving
	 * queued stacks into the executing list, running every executing stack, removal of empty
	 * stacks, then the game manager's event queue. Stacks queued during this tick only start
	 * running on the next tick.
	 */
	@Override
	public void onTick(int frame) {
		this.frame = frame;
		
		int listenerSize;
		
		if(!m_scriptEventProcessorList.isEmpty()) {
			// The size is read once, so processors added while this loop runs are first processed
			// on the next tick.
			listenerSize = m_scriptEventProcessorList.size();
			for(int i = 0; i < listenerSize; i++) {
				ScriptEventProcessor eventListener = m_scriptEventProcessorList.get(i);
				if(eventListener.process()) {
					m_removalList.add(eventListener);
					
					// Only processors that block a tracker set it back to RUNNING. Movement, music
					// and text-animation processors run beside the script without pausing it.
					if(eventListener.resetTrackerStatus()) {
						eventListener.tracker.status = ScriptTracker.RUNNING;
					}
				}
			}
		}
		
		// m_removalList is shared by both removal passes, so it must be emptied here before it
		// collects finished stacks below.
		if(!m_removalList.isEmpty()) {
			for(Object obj : m_removalList) {
				m_scriptEventProcessorList.remove(obj);
			}
			m_removalList.clear();
		}
		
		if(!m_scriptAdditionList.isEmpty()) {
			for(ScriptStack<ScriptTracker> obj : m_scriptAdditionList) {
				m_executingScriptsList.add(obj);
			}
			m_scriptAdditionList.clear();
		}
		
		if(!m_executingScriptsList.isEmpty()) {
			// The size is read once, so stacks added during this loop, for example by a FOR body,
			// are not run in this pass.
			listenerSize = m_executingScriptsList.size();
			for(int i = 0; i < listenerSize; i++) {
				ScriptStack<ScriptTracker> stack = m_executingScriptsList.get(i);
				// An empty stack is kept for one more tick and then removed.
				// ScriptCompletionProcessor polls isEmpty on the same object.
				if(!stack.isEmpty()) {
					// execute the stack
					executeStack(stack);
				}
				else {
					m_removalList.add(stack);
				}
			}
		}
		
		if(!m_removalList.isEmpty()) {
			for(Object obj : m_removalList) {
				m_executingScriptsList.remove(obj);
			}
			m_removalList.clear();
		}
		
		// This assumes gameManager was set by start(); onTick before start() would fail here.
		gameManager.processEventQueue();
	}
	
	@Override
	public boolean onBackButtonExit() {
		return false;
	}
	
	/**
	 * Executes a custom-type script by name.
	 * @param name the script name
	 */
	public void executeScript(String name) {
		executeScript(name, null);
	}
	
	/**
	 * Executes a custom-type script by name with a map of provided local objects.
	 * @param name the script name
	 * @param objectMap a map of objects to add to local scope; each object name must begin with '&' (ampersand), otherwise it is inserted
	 */
	public void executeScript(String name, Map<String, Object> objectMap) {
		Script script = findCustomScriptByName(name);
		
		if( script != null ) {
			LocalObjectMap localMap = null;
			
			// if an object map is provided, switch to local object scope
			if(objectMap != null) {
				localMap = new LocalObjectMap();
				for(String key : objectMap.keySet()) {
					Object obj = objectMap.get(key);
					// Names without a leading '&' get one, so "score" is stored as "&score". An
					// empty key throws here.
					if(key.charAt(0) != ScopedNamedObjectMap.LOCAL_VAR_PREFIX)
						key = ScopedNamedObjectMap.LOCAL_VAR_PREFIX + key;
					
					localMap.put(key, obj);
				}
			}
			
			// executes the script method
			executeScriptMethod(localMap, script, script.method);
		}
		else {
			throw new IllegalArgumentException("Unknown script " + name);
		}
	}
	
	/**
	 * Executes the script method with the specified name in custom-type script with the specified script name.
	 * @param scriptName the script name
	 * @param methodName the method name
	 * @throws IllegalArgumentException if the script or method name does not represent a valid script method
	 */
	public void executeScriptMethod(String scriptName, String methodName) {
		Script script = findCustomScriptByName(scriptName);
		
		if( script != null ) {
			ScriptMethod scriptMethod = null;
			for(ScriptMethod method : script.supportingMethods) {
				if(method.methodName.equals(methodName))
					scriptMethod = method;
			}
			
			if( scriptMethod != null ) {
				executeScriptMethod(null, script, scriptMethod);
			}
			else {
				throw new IllegalArgumentException("Unknown script method " + scriptName + "." + methodName);
			}
		}
		else {
			throw new IllegalArgumentException("Unknown script " + scriptName);
		}
	}
	
	/**
	 * Retrieves the global object with the specified name from the global scripting object pool.
	 * If the object is not defined, null is return.
	 * @param name the name of the global object
	 * @return the global defined in the script object pool, or null if the object is not defined
	 */
	public Object getNamedObject(String name) {
		if( m_namedObjectPool.containsKey(null, name) ) {
			return m_namedObjectPool.getObject(null, name, false);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Adds or removes the specified object name to the global script object pool. If object is null,
	 * removes name from the global pool.
	 * @param name the name of the object
	 * @param object the object whose name is to be added or removed
	 */
	public void setNamedObject(String name, Object object) {
		if( object != null ) {
			m_namedObjectPool.put(null, name, object);
		}
		else {
			m_namedObjectPool.remove(null, name);
		}
	}
	
	/**
	 * Sets the character tap forgiveness value, the distance around a character's location within which
	 * a tap still counts for that character.
	 * @param characterTapForgiveness the character forgiveness value
	 */
	public void setCharacterTapForgiveness(float characterTapForgiveness) {
		m_characterTapForgiveness = characterTapForgiveness;
	}
	
	/**
	 * Returns true if this object is processing user input touch input.
	 * @return true if this object is processing user input touch input
	 */
	public boolean isProcessingTouchEvents() {
		return m_processTouchEvents;
	}
	
	/**
	 * Handles touch-start events when {@link #processTapOnEventStart} is true.
	 */
	@Override
	public void onTouchStart(GameSurfaceView view, PointF point) {
		// processTapOnEventStart picks whether taps fire on touch start or on the tap end, never
		// both.
		if(m_processTouchEvents && processTapOnEventStart) {
			processTapEvent(point);
		}
	}
	
	/**
	 * Handles tap-end events when {@link #processTapOnEventStart} is false.
	 */
	@Override
	public void onTap(GameSurfaceView view, PointF point) {
		if(m_processTouchEvents && !processTapOnEventStart) {
			processTapEvent(point);
		}
	}
	
	/**
	 * Handles a tap event.
	 * @param screenPoint the tap location in screen coordinates
	 */
	private void processTapEvent(PointF screenPoint) {
		// convert screen to map position
		PointF scrollOffset = gameManager.getMapScrollOffset();
		float mapX = screenPoint.x - scrollOffset.x;
		float mapY = screenPoint.y - scrollOffset.y;
				
		// Character listeners are checked before rectangle listeners. A direct hit wins at once;
		// if there is none, the last listener whose forgiveness box holds the tap is used, not the
		// first one found.
		OnTapCharacterListener nearHitListener = null;
		// check character taps first
		for(OnTapCharacterListener listener : m_onTapCharacterListenerList) {
			PointF characterPoint = listener.character.getLocation();
			// check if the tap could be valid for this listener
			if((characterPoint.x - m_characterTapForgiveness < mapX) && (characterPoint.y - m_characterTapForgiveness < mapY) && (characterPoint.x + m_characterTapForgiveness + 1 > mapX) && (characterPoint.y + m_characterTapForgiveness + 1 > mapY)) {
				// check for a direct hit
				if( (characterPoint.x < mapX) && (characterPoint.y < mapY) && (characterPoint.x + 1 > mapX) && (characterPoint.y + 1 > mapY)) {
					queueScriptMethod(listener.localMap, listener.script, listener.method);
					return;
				}
				// otherwise remember it as a near hit
				else {
					nearHitListener = listener;
				}
			}
		}
		
		// check if there is an applicable tap-character event, and if so, queue the method
		if(nearHitListener != null) {
			queueScriptMethod(nearHitListener.localMap, nearHitListener.script, nearHitListener.method);
			return;
		}
		
		// otherwise, check rect taps last
		for(OnTapListener listener : m_onTapListenerList) {
			if( listener.rect.contains(mapX, mapY)) {
				// queue the method
				queueScriptMethod(listener.localMap, listener.script, listener.method);
				break;
			}
		}
	}
	
	/**
	 * Unsupported for ScriptState.
	 */
	@Override
	public void onFling(GameSurfaceView view, PointF startPoint, PointF endPoint, float velocity) {
		
	}
	
	/**
	 * Unsupported for ScriptState.
	 */
	@Override
	public void onDrag(GameSurfaceView view, PointF startPoint, PointF previousPoint, PointF currentPoint) {
		
	}
	
	/**
	 * Unsupported for ScriptState.
	 */
	@Override
	public void onDragComplete(GameSurfaceView view) {
		
	}
	
	@Override
	public int getTouchEventFlags() {
		// return all touch events, process flags in onTouchStart and onTap
		return ~0;
	}
	
	/**
	 * Executes the specified script peeked from the specified stack. This method
	 * does not remove any scripts. Scripts are removed from the stack only when
	 * they have finished running.
	 * @param stack the script tracker stack to execute
	 */
	private void executeStack(ScriptStack<ScriptTracker> stack) {
		// run until a break point is encountered
		ScriptTracker tracker = null;
		try {
			while(true) {
				// get next tracker from stack
				if(stack.isEmpty())
					tracker = null;
				else
					tracker = stack.peek();
				
				if(tracker != null && tracker.status == ScriptTracker.RUNNING) {
					ScriptMethod method = tracker.method;
					
					// A finished tracker is popped here, and the loop goes back to its caller.
					// That caller resumes at its saved pointer.
					if(tracker.pointer >= method.elements.length) {
						// remove tracker from stack
						stack.pop();
						continue;
					}
					
					// locals
					boolean reprocessTrackerList = false;
					
					// process script elements
					while(!reprocessTrackerList && tracker.pointer < method.elements.length) {
						// The pointer moves on before the token runs, so a tracker that starts
						// waiting resumes at the token after the wait.
						ScriptToken token = method.elements[tracker.pointer++];
						
						switch(token.type) {
						case VAR:
						case SET:
						{
							// get the object to set
							Object setVarValue = m_namedObjectPool.getObject(stack, token.operands[1], true);
							m_namedObjectPool.put(stack, (String)token.operands[0], setVarValue);
						}
							break;
						case ADD:
						case SUB:
						case MUL:
						case DIV:
						case MOD:
						{
							Float left = m_namedObjectPool.getFloat(stack, token.operands[0]);
							Float right = m_namedObjectPool.getFloat(stack, token.operands[1]);
							
							Float result;
							
							switch(token.type) {
							case ADD:
								result = left + right;
								break;
							case SUB:
								result = left - right;
								break;
							case DIV:
								result = left / right;
								break;
							case MUL:
								result = left * right;
								break;
							case MOD:
								result = left % right;
								break;
							default:
								throw new IllegalArgumentException("ScriptState: Malformed arithmetic (+ - / *) method call.");
							}
							
							m_namedObjectPool.put(stack, (String)token.operands[0], result);
						}
							break;
						case IFEQ:
						case IFGT:
						case IFGTE:
						case IFLT:
						case IFLTE:
						case IFNEQ:
						{
							float cmp1 = m_namedObjectPool.getFloat(stack, token.operands[0]);
							float cmp2 = m_namedObjectPool.getFloat(stack, token.operands[1]);
							
							boolean success;
							
							switch(token.type) {
							// if greater than
							case IFGT:
								success = (cmp1 > cmp2);
								break;
							// if greater than or equal to
							case IFGTE:
								success = (cmp1 >= cmp2);
								break;
							// if less than
							case IFLT:
								success = (cmp1 < cmp2);
								break;
							// if less than or equal to
							case IFLTE:
								success = (cmp1 <= cmp2);
								break;
							// if not equal to
							case IFNEQ:
								success = (cmp1 != cmp2);
								break;
							// if equal to
							default:
								success = (cmp1 == cmp2);
								break;
							}
							
							// A successful comparison calls the named method in the same way as
							// CALL_METHOD. The rest of this tracker resumes after the called
							// method pops.
							if(success) {
								callMethod(stack, tracker, (String) token.operands[2]);
								reprocessTrackerList = true;
							}
						}
							break;
						case RAND:
						{
							// generate a random between min and max
							Float max = m_namedObjectPool.getFloat(stack, token.operands[2]);
							Float min = m_namedObjectPool.getFloat(stack, token.operands[1]);
							// The result is uniform in [min, max): with min 2 and max 5 it is
							// between 2 and 5, and never exactly 5.
							float result = (float)Math.random() * (max - min) + min;
							
							m_namedObjectPool.put(stack, (String) token.operands[0], result);
						}
							break;
						case SET_TRIGGER:
						{
							String name = (String)token.operands[0];
							// The trigger fires after the given number of frames and runs the
							// method as its own stack, using this stack's local scope. The trigger
							// is stored by name so WAIT_TRIGGER can find it.
							MethodTimerTrigger trigger = new MethodTimerTrigger(stack.localMap, tracker.script, findScriptMethodByName(tracker.script, (String) token.operands[1]));
							activity.frameTimer.addTimerTrigger(trigger, ScriptState.this, m_namedObjectPool.getInt(stack, token.operands[2]));
							m_namedObjectPool.put(stack, name, trigger);
						}
							break;
						case WAIT_TRIGGER:
						{
							// The processor looks the trigger up at once and throws if the name is
							// unknown. It releases this tracker once the trigger has fired.
							MethodTimerTriggerProcessor triggerProcessor = new MethodTimerTriggerProcessor(stack, tracker, (String)token.operands[0]);
							m_scriptEventProcessorList.add(triggerProcessor);
							tracker.status = ScriptTracker.WAITING;
						}
							return;
						case WAIT_FRAMES:
						{
							int frames = m_namedObjectPool.getInt(stack, token.operands[0]);
							// With zero or negative frames no trigger is added and the tracker
							// stays RUNNING. The return still ends this tick, so the script goes
							// on next tick, which makes this a one-tick yield.
							if(frames > 0) {
								FrameWaitTimerTrigger trigger = new FrameWaitTimerTrigger(tracker);
								activity.frameTimer.addTimerTrigger(trigger, this, frames);
								tracker.status = ScriptTracker.WAITING;
							}
						}
							return;
						case FADE_IN:
						case FADE_OUT:
						case FADE_OUT_PARTIAL:
						{
							// Full fades end at opacity 0. Only FADE_OUT_PARTIAL reads a target
							// opacity from the second operand.
							float opacity = 0;
							if(token.type == ScriptTokenType.FADE_OUT_PARTIAL)
								opacity = m_namedObjectPool.getFloat(stack, token.operands[1]);
							boolean fadeIn = token.type == ScriptTokenType.FADE_IN;
							
							FadeInOutProcessor fadeInOutProcessor = new FadeInOutProcessor(tracker, m_namedObjectPool.getInt(stack, token.operands[0]), opacity, fadeIn);
							m_scriptEventProcessorList.add(fadeInOutProcessor);
							
							tracker.status = ScriptTracker.WAITING;
						}
							return;
						case ADD_STATE:
						{
							IState state = createNamedState((String)token.operands[0]);
							if(state != null) {
								activity.frameTimer.addActiveState(state);
							}
							else {
								throw new IllegalArgumentException("Unknown state " + (String)token.operands[0]);
							}
						}
							break;
						case POP_STATE:
						{
							// only the pop the current state if it is active
							if(activity.frameTimer.peekActiveState() == this) {
								activity.frameTimer.popActiveState();
							}
							else {
								// otherwise, post an error message
								Log.e("ctge", "Pop state command for state " + getClass() + " attempted when active state is " + activity.frameTimer.peekActiveState().getClass());
							}
						}
							break;
						case ADD_CHARACTER:
						{
							ICharacter character = createNamedCharacter((String) token.operands[0], m_namedObjectPool.getInt(stack, token.operands[1]), m_namedObjectPool.getFloat(stack, token.operands[2]), m_namedObjectPool.getFloat(stack, token.operands[3]));
							if(character != null) {
								m_namedObjectPool.put(stack, (String)token.operands[0], character);
								
								gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, character);
							}
							else {
								throw new IllegalArgumentException("Unknown character " + (String)token.operands[0]);
							}
						}
							break;
						case MOVE_OBJECT_LINEAR:
						case MOVE_OBJECT_BEZIER:
						{
							IGameObject gameObject = (IGameObject)m_namedObjectPool.getObject(stack, (String)token.operands[0], false);
							if(gameObject != null) {
								// create the path
								ICharacterPath path;
								
								switch(token.type) {
								case MOVE_OBJECT_BEZIER:
								{
									BezierCharacterPath bPath = new BezierCharacterPath(gameObject.getLocation());
									bPath.setPoints(m_namedObjectPool.getFloat(stack, token.operands[1]), m_namedObjectPool.getFloat(stack, token.operands[2]), 
											m_namedObjectPool.getFloat(stack, token.operands[3]), m_namedObjectPool.getFloat(stack, token.operands[4]), m_namedObjectPool.getFloat(stack, token.operands[5]));
									path = bPath;
								}
									break;
								case MOVE_OBJECT_LINEAR:
								default:
								{
									path = new LinearCharacterPath(gameObject.getLocation(), null, 
										m_namedObjectPool.getFloat(stack, token.operands[1]),
										m_namedObjectPool.getFloat(stack, token.operands[2]),
										m_namedObjectPool.getFloat(stack, token.operands[3]));
								}
									break;
								}
								
								// put the path in the path map
								m_pathMap.put(gameObject, path);
								
								// see if there is already a movement processor attached
								boolean foundProcessor = false;
								int listenerSize = m_scriptEventProcessorList.size();
								
								for(int i = 0; i < listenerSize; i++) {
									ScriptEventProcessor listener = m_scriptEventProcessorList.get(i);
									// An existing movement processor for the object is pointed at
									// the new path instead of adding a second one. Pending
									// completion waits are pointed at it too, so they wait for the
									// new path.
									if(listener.subject == gameObject) {
										if(listener instanceof CharacterPathMovementProcessor) {
											foundProcessor = true;
											CharacterPathMovementProcessor movementProcessor = (CharacterPathMovementProcessor)listener;
											movementProcessor.path = path;
										}
										else if(listener instanceof CharacterPathCompletionProcessor) {
											CharacterPathCompletionProcessor completionProcessor = (CharacterPathCompletionProcessor)listener;
											completionProcessor.path = path;
										}
									}
								}
								
								if(!foundProcessor) {
									// create a path movement listener
									CharacterPathMovementProcessor pathListener = new CharacterPathMovementProcessor(tracker, gameObject, path);
									m_scriptEventProcessorList.add(pathListener);
	
								}
							}
							else {
								throw new IllegalArgumentException("Unknown character " + (String)token.operands[0]);
							}
						}
							break;
						case CHANGE_PATH_DEST:
						{
							IGameObject gameObject = (IGameObject)m_namedObjectPool.getObject(stack, (String)token.operands[0], false);
							if(gameObject != null) {
								// With no path recorded for the object, this token does nothing.
								ICharacterPath path = m_pathMap.get(gameObject);
								if(path != null) {
									path.changePathDestination(m_namedObjectPool.getFloat(stack, token.operands[1]), 
											m_namedObjectPool.getFloat(stack, token.operands[2]),
											m_namedObjectPool.getFloat(stack, token.operands[3]));
									
									// check for a path listener
									int size = m_scriptEventProcessorList.size();
									
									boolean foundPathListener = false;
									// Movement processors remove themselves when their path
									// completes, so a new one is added if the changed path has
									// none.
									for(int i = 0; i < size; i++) {
										ScriptEventProcessor listener = m_scriptEventProcessorList.get(i);
										if(listener instanceof CharacterPathMovementProcessor) {
											CharacterPathMovementProcessor movementListener = (CharacterPathMovementProcessor)listener;
											if(movementListener.path == path) {
												foundPathListener = true;
												break;
											}
										}
									}
									
									// if none found, create a new one
									if(!foundPathListener) {
										CharacterPathMovementProcessor pathListener = new CharacterPathMovementProcessor(tracker, gameObject, path);
										m_scriptEventProcessorList.add(pathListener);
									}
								}
							}
							else {
								throw new IllegalArgumentException("Unknown object " + (String)token.operands[0]);
							}
						}
							break;
						case WAIT_OBJECT:
						{
							IGameObject gameObject = (IGameObject)m_namedObjectPool.getObject(stack, (String)token.operands[0], false);
							if(gameObject != null) {
								ICharacterPath path = m_pathMap.get(gameObject);
								if(path != null) {
									CharacterPathCompletionProcessor listener = new CharacterPathCompletionProcessor(tracker, gameObject, path);
									m_scriptEventProcessorList.add(listener);
									tracker.status = ScriptTracker.WAITING;
									return;
								}
								else if(gameObject instanceof TextObject) {
									TextObject textObject = (TextObject)gameObject;
									// A drawLength of -1 is not waited on. A text object waits
									// only while its drawn length is still below its full length.
									if(textObject.drawLength != -1.0f && textObject.drawLength < textObject.textLength) {
										TextObjectAnimationCompletionProcessor listener = new TextObjectAnimationCompletionProcessor(tracker, textObject);
										m_scriptEventProcessorList.add(listener);
										tracker.status = ScriptTracker.WAITING;
										return;
									}
								}
							}
							else {
								throw new IllegalArgumentException("Unknown character " + (String)token.operands[0]);
							}
						}
							// An object with neither a path nor an unfinished text animation does
							// not block, and the script continues.
							break;
						case REMOVE_CHARACTER:
						{
							String name = (String)token.operands[0];
							// Removing the name from the pool comes first. A name that is not
							// defined skips the cleanup and the removal event.
							ICharacter character = (ICharacter)m_namedObjectPool.remove(stack, name);
							if(character != null) {
								removeTapListenerByCharacter(character);
								cleanUpProcessors(character);
								
								gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, character);
							}
						}
							break;
						case ADD_LARGE_OBJECT:
						case ADD_BANNER_OBJECT:
						{							
							boolean isBanner = token.type == ScriptTokenType.ADD_BANNER_OBJECT;
							
							LargeObject object = createNamedLargeObject((String)token.operands[0], m_namedObjectPool.getInt(stack, token.operands[1]), m_namedObjectPool.getFloat(stack, token.operands[2]), m_namedObjectPool.getFloat(stack, token.operands[3]), isBanner);
							if(object != null) {
								m_namedObjectPool.put(stack, (String)token.operands[0], object);
								
								gameManager.queueEvent((isBanner) ? GameManager.EVENT_BANNER_OBJECT_ADDED : GameManager.EVENT_LARGE_OBJECT_ADDED, object);
							}
							else {
								throw new IllegalArgumentException("Unknown large object " + (String)token.operands[0]);
							}
						}
							break;
						case REMOVE_LARGE_OBJECT:
						case REMOVE_BANNER_OBJECT:
						{
							boolean isBanner = token.type == ScriptTokenType.REMOVE_BANNER_OBJECT;
							
							String name = (String)token.operands[0];
							LargeObject object = (LargeObject)m_namedObjectPool.remove(stack, name);
							if(object != null) {
								cleanUpProcessors(object);
								gameManager.queueEvent((isBanner) ? GameManager.EVENT_BANNER_OBJECT_REMOVED : GameManager.EVENT_LARGE_OBJECT_REMOVED, object);
							}
						}
							break;
						case SCROLL_MAP:
						{
							Float mapX = m_namedObjectPool.getFloat(stack, token.operands[0]);
							Float mapY = m_namedObjectPool.getFloat(stack, token.operands[1]);
							Float time = m_namedObjectPool.getFloat(stack, token.operands[2]);
							// Operand 3 is parsed as a boolean string, so anything other than
							// "true" (case ignored) means relative scrolling.
							boolean isAbsolute = Boolean.valueOf((String)token.operands[3]);
							
							if(!isAbsolute) {
								// A relative scroll adds to the current offset: offset (10, 0)
								// with (5, 5) targets (15, 5).
								mapX = gameManager.getMapScrollOffset().x + mapX;
								mapY = gameManager.getMapScrollOffset().y + mapY;
							}
							
							if( time <= 0 ) {
								// instant transition
								gameManager.setMapScrollOffset(mapX, mapY);
							}
							else {
								// create the path
								LinearMapScrollPath scrollPath = new LinearMapScrollPath(gameManager, mapX, mapY, time);
								
								// create a path movement listener
								CharacterPathMovementProcessor pathListener = new CharacterPathMovementProcessor(tracker, null, scrollPath);
								m_scriptEventProcessorList.add(pathListener);
								
								// create a path completion listener
								CharacterPathCompletionProcessor completeListener = new CharacterPathCompletionProcessor(tracker, null, scrollPath);
								m_scriptEventProcessorList.add(completeListener);
								
								tracker.status = ScriptTracker.WAITING;
								return;
							}
						}
							break;
						case LOG_MESSAGE:
							Log.e("ctge", (String)token.operands[0]);
							break;
						case CALL_METHOD:
							callMethod(stack, tracker, (String)token.operands[0]);
							reprocessTrackerList = true;
							break;
						case CALL_METHOD_ASYNC:
							// creates a new runner to execute the invoked method
							queueScriptMethod(stack.localMap, tracker.script, findScriptMethodByName(tracker.script, (String) token.operands[0]));
							break;
						case ON_TAP:
						{
							// get bounding rectangle
							RectF boundingRect = new RectF(m_namedObjectPool.getFloat(stack, token.operands[0]), m_namedObjectPool.getFloat(stack, token.operands[1]),
									m_namedObjectPool.getFloat(stack, token.operands[2]), m_namedObjectPool.getFloat(stack, token.operands[3]));
							
							// create a new tap listener
							OnTapListener listener = new OnTapListener(stack.localMap, tracker.script, findScriptMethodByName(tracker.script, (String) token.operands[4]),  boundingRect);
							m_onTapListenerList.add(listener);
						}
							break;
						case CALL_METHOD_EXTERNAL:
						case CALL_METHOD_EXTERNAL1:
						case CALL_METHOD_EXTERNAL2:
						case CALL_METHOD_EXTERNAL3:
						{
							// get the object list to pass to the callback
							Object[] objectList = new Object[token.operands.length - 1];
							
							// find the object with the name specified in the remaining operands, and pass it to the callback
							for(int i = 0; i < objectList.length; i++) {
								String name = (String)token.operands[i + 1];
								objectList[i] = m_namedObjectPool.getObject(stack, name, true);

								// When the pool hands back the name string itself, the name is
								// tried as a number literal, so "3.5" becomes 3.5f. Names that are
								// not numbers are passed as strings.
								if(objectList[i] == name) {
									try {
										objectList[i] = Float.valueOf(name);
									}
									catch(NumberFormatException e) {
										// ignore exceptions
									}
								}
							}
							
							// call the external callback
							callExternal((String) token.operands[0], objectList);
						}
							break;
						case FOR:
						{
							String name = (String)token.operands[0];
							float start = m_namedObjectPool.getFloat(stack, token.operands[1]);
							float end = m_namedObjectPool.getFloat(stack, token.operands[2]);
							float inc = m_namedObjectPool.getFloat(stack, token.operands[3]);
							String methodName = (String) token.operands[4];
							
							// All iterations run at once within this token. For start 0, end 3 and
							// inc 1, the counter takes 0, 1 and 2. When start < end, inc must be
							// positive or the loop never ends.
							for(float i = start; i < end; i += inc) {
								// write the loop counter variable
								m_namedObjectPool.put(stack, name, i);
								// execute the loop method immediately
								invokeLoopMethodImmediately(stack, tracker, methodName);
							}
						}
							break;
						case ADD_TOUCH_LISTENER:
							m_processTouchEvents = true;
							break;
						case REMOVE_TOUCH_LISTENER:
							m_processTouchEvents = false;
							break;
						case ON_TAP_CHARACTER:
						{
							String name = (String)token.operands[0];
							ICharacter character = (ICharacter)m_namedObjectPool.getObject(stack, name, false);
							if(character != null) {
								// remove any listeners to this character
								removeTapListenerByCharacter(character);
								
								// set the listener
								OnTapCharacterListener listener = new OnTapCharacterListener(stack.localMap, tracker.script, findScriptMethodByName(tracker.script, (String) token.operands[1]), character);
								m_onTapCharacterListenerList.add(listener);
							}
							else {
								throw new IllegalArgumentException("Unknown character " + (String)token.operands[0]);
							}
						}
							break;
						case CALL_SCRIPT:
						{
							// find the script having the specified name
							Script script = findCustomScriptByName((String) token.operands[0]);
							
							if(script != null) {
								// execute this method
								ScriptStack<ScriptTracker> waitStack = executeScriptMethod(stack.localMap, script, script.method);
								
								// create a new completion listener if the execution stack is not empty
								if(waitStack != null) {
									ScriptCompletionProcessor completionListener = new ScriptCompletionProcessor(tracker, waitStack);
									m_scriptEventProcessorList.add(completionListener);
									tracker.status = ScriptTracker.WAITING;
									return;
								}
							}
							else {
								throw new IllegalArgumentException("Unknown script " + (String) token.operands[0]);
							}
						}
							break;
						case FADE_AREA:
						{
							// create fadeable area to fade out
							RectF fadeRect = new RectF(m_namedObjectPool.getFloat(stack, token.operands[0]), m_namedObjectPool.getFloat(stack, token.operands[1]),
									m_namedObjectPool.getFloat(stack, token.operands[2]), m_namedObjectPool.getFloat(stack, token.operands[3]));
							
							// create the screen fader to handle this
							ScreenFader fader = new ScreenFader(m_namedObjectPool.getFloat(stack, token.operands[4]), fadeRect);
							
							// set the screen fader in the game manager
							gameManager.setScreenFader(fader);
						}
							break;
						case CLEAR_FADE:
							gameManager.setScreenFader(null);
							break;
						case ANIMATE_TEXT_OBJECT_I:
						case ANIMATE_TEXT_OBJECT:
						case ADD_TEXT_OBJECT_I:
						case ADD_TEXT_OBJECT:
						{
							// plain text objects take their text from the object pool
							String text;
							
							// The _I variants take operand 5 as a localization key. The plain ones
							// resolve it through the object pool.
							if(token.type == ScriptTokenType.ADD_TEXT_OBJECT || token.type == ScriptTokenType.ANIMATE_TEXT_OBJECT) {
								text = m_namedObjectPool.getString(stack, token.operands[5]);
							}
							else {
								// otherwise, return localized string value
								text = activity.localizeEngineBundleString((String)token.operands[5]);
							}
							TextObject textObj = createNamedTextObject((String)token.operands[0], text, m_namedObjectPool.getFloat(stack, token.operands[1]), m_namedObjectPool.getFloat(stack, token.operands[2]), m_namedObjectPool.getFloat(stack, token.operands[3]), Boolean.valueOf((String)token.operands[4]));
							m_namedObjectPool.put(stack, (String)token.operands[0], textObj);
							gameManager.queueEvent(GameManager.EVENT_TEXT_ADDED, textObj);
							
							// The animation processor does not block. A later WAIT_OBJECT on the
							// name waits for it to finish.
							if(token.type == ScriptTokenType.ANIMATE_TEXT_OBJECT || token.type == ScriptTokenType.ANIMATE_TEXT_OBJECT_I) {
								TextObjectAnimationProcessor animationProcessor = new TextObjectAnimationProcessor(tracker, textObj, m_namedObjectPool.getFloat(stack, token.operands[6]));
								m_scriptEventProcessorList.add(animationProcessor);
							}
						}
							break;
						case REMOVE_TEXT_OBJECT:
						{
							String name = (String)token.operands[0];
							TextObject removeText = (TextObject)m_namedObjectPool.remove(stack, name);
							if(removeText != null) {
								cleanUpProcessors(removeText);
								gameManager.queueEvent(GameManager.EVENT_TEXT_REMOVED, removeText);
							}
						}
							break;
						case IFDEF:
						case IFNDEF:
						{
							// check if the object is in the object pool
							boolean success = m_namedObjectPool.containsKey(stack, token.operands[0]);
							if(token.type == ScriptTokenType.IFNDEF)
								success = !success;
							
							if(success) {
								callMethod(stack, tracker, (String) token.operands[1]);
								reprocessTrackerList = true;
							}
						}
							break;
						case ADD2:
						case SUB2:
						case MUL2:
						case DIV2:
						case MOD2:
						{
							Float left = m_namedObjectPool.getFloat(stack, token.operands[1]);
							Float right = m_namedObjectPool.getFloat(stack, token.operands[2]);
							
							Float result;
							
							switch(token.type) {
							case ADD2:
								result = left + right;
								break;
							case SUB2:
								result = left - right;
								break;
							case DIV2:
								result = left / right;
								break;
							case MUL2:
								result = left * right;
								break;
							case MOD2:
								result = left % right;
								break;
							default:
								throw new IllegalArgumentException("ScriptState: Malformed arithmetic (+ - / *) method call.");
							}
							
							m_namedObjectPool.put(stack, (String)token.operands[0], result);
						}
							break;
						case UNSET:
							m_namedObjectPool.remove(stack, token.operands[0]);
							break;
						case CLEAR_TOUCH_LISTENERS:
							m_onTapListenerList.clear();
							break;
						case PLAY_LONG_SOUND:
						case PLAY_SOUND:
						{
							int resourceId = createNamedSound((String) token.operands[0]);
							if(resourceId != -1) {
								if(token.type == ScriptTokenType.PLAY_SOUND) {
									activity.soundManager.playSoundEffect(resourceId);
								}
								else {
									activity.soundManager.playLongSoundEffect(resourceId);
								}
							}
						}
							break;
						case PLAY_MUSIC:
						{
							int resourceId = createNamedMusic((String) token.operands[0]);
							if(resourceId != -1) {
								activity.soundManager.playMusic(resourceId);
							}
						}
							break;
						case FADE_MUSIC_OUT:
						case FADE_MUSIC_IN:
						{
							// This does not block the script. The fade runs beside it over the
							// given number of frames.
							FadeMusicInOutProcessor fadeMusicProcessor = new FadeMusicInOutProcessor(tracker, m_namedObjectPool.getInt(stack, token.operands[0]), token.type == ScriptTokenType.FADE_MUSIC_IN);
							m_scriptEventProcessorList.add(fadeMusicProcessor);
						}
							break;
						case CANCEL_WAIT_OBJECT:
						{
							IGameObject gameObject = (IGameObject)m_namedObjectPool.getObject(stack, (String)token.operands[0], false);
							if(gameObject != null) {
								// Waiting trackers on this object are released, and their
								// blocking processors removed.
								cancelObjectWaits(gameObject);
							}
						}
							break;
						case UPDATE_ANIMATION:
						{
							IAnimatable animatableObject = (IAnimatable)m_namedObjectPool.getObject(stack, (String)token.operands[0], false);
							if(animatableObject != null) {
								animatableObject.updateAnimation(m_namedObjectPool.getFloat(stack, token.operands[1]), m_namedObjectPool.getFloat(stack, token.operands[2]), 
										m_namedObjectPool.getInt(stack, token.operands[3]), Boolean.valueOf((String) token.operands[4]));
							}
							else {
								throw new IllegalArgumentException("Unknown character " + (String)token.operands[0]);
							}
						}
							break;
						default:
							throw new IllegalArgumentException("Unknown token type " + token.type);
						}
					}
				}
				else {
					return;
				}
			}
		}
		catch(Throwable e) {
			if(tracker != null) {
				throw new ScriptException(e, tracker.script.type, tracker.method.methodName, tracker.status, tracker.pointer);
			}
			else
				throw new ScriptException(e);
		}
	}
	
	/**
	 * Processors for the removed object are dropped, and any tracker blocked on them is released
	 * so the script does not wait forever on a removed object.
	 */
	private void cleanUpProcessors(IGameObject removeObject) {
		// remove any paths to/from this object
		m_pathMap.remove(removeObject);
		
		// check any processors relating to this object and reset their script stacks
		List<Integer> removeList = null;
		
		int size = m_scriptEventProcessorList.size();
		for(int i = 0; i < size; i++) {
			ScriptEventProcessor processor = m_scriptEventProcessorList.get(i);
			// check whether the subject is the removed object
			if(processor.subject == removeObject) {
				// add the item to a removal list
				if(removeList == null)
					removeList = new ArrayList<Integer>();
				removeList.add(i);
				
				// reset the tracker status to running
				if(processor.resetTrackerStatus()) {
					processor.tracker.status = ScriptTracker.RUNNING;
				}
			}
		}
		
		// if there is a removal list, remove all items in that list
		if(removeList != null) {
			// Removal goes from the highest index down so earlier indices stay valid. intValue()
			// selects remove(int) rather than remove(Object).
			for(int i = removeList.size() - 1; i >= 0; i--) {
				Integer removeItem = removeList.get(i);
				m_scriptEventProcessorList.remove(removeItem.intValue());
			}
		}
	}
	
	/**
	 * Trackers are released and their blocking processors removed, so that a path completing later
	 * cannot release the tracker from a newer wait. Movement keeps going.
	 */
	private void cancelObjectWaits(IGameObject gameObject) {
		// check any processors relating to this object
		int size = m_scriptEventProcessorList.size();
		for(int i = 0; i < size; i++) {
			ScriptEventProcessor processor = m_scriptEventProcessorList.get(i);
			// check whether the subject is the cancelled object
			if(processor.subject == gameObject) {
				// release the waiting tracker
				if(processor.resetTrackerStatus()) {
					processor.tracker.status = ScriptTracker.RUNNING;
					m_scriptEventProcessorList.remove(i--);
					size--;
				}
			}
		}
	}
	
	/**
	 * Only the first match is removed. ON_TAP_CHARACTER calls this before adding, so each
	 * character holds at most one listener.
	 */
	private void removeTapListenerByCharacter(ICharacter character) {
		for(int i = 0; i < m_onTapCharacterListenerList.size(); i++) {
			if(m_onTapCharacterListenerList.get(i).character.equals(character)) {
				m_onTapCharacterListenerList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Calls the script method by pushing a new method tracker onto the specified method tracker stack.
	 * @param stack the script tracker stack
	 * @param tracker the current script tracker
	 * @param methodName the name of the method to call
	 */
	private void callMethod(ScriptStack<ScriptTracker> stack, ScriptTracker tracker, String methodName) {
		// check whether we are at the end of the script; if so, pop the current
		// tracker
		if(tracker.pointer >= tracker.method.elements.length && !stack.isEmpty()) {
			stack.pop();
		}
		
		// create a script tracker for the method to execute
		ScriptTracker methodTracker = new ScriptTracker(tracker.script, findScriptMethodByName(tracker.script, methodName));
		
		// finally, push the method tracker onto the stack
		stack.push(methodTracker);
	}
	
	/**
	 * Executes all instructions in a the stack immediately, possibly entirely. The stack is appended to
	 * the m_scriptAdditionList if there are still instructions remaining. This method is called
	 * by the FOR loop.
	 * @param stack the existing stack
	 * @param tracker the current script tracker
	 * @param methodName the method
	 */
	private void invokeLoopMethodImmediately(ScriptStack<ScriptTracker> stack, ScriptTracker tracker, String methodName) {
		// check whether we are at the end of the script; if so, pop the current
		// tracker, once: on later iterations the top is its caller
		if(tracker.pointer >= tracker.method.elements.length && !stack.isEmpty() && stack.peek() == tracker) {
			stack.pop();
		}
		
		// create the new stack and set its scope
		ScriptStack<ScriptTracker> loopStack = new ScriptStack<ScriptTracker>();
		loopStack.localMap = stack.localMap;
		
		// add to the loop stack, a script tracker for the method
		ScriptTracker methodTracker = new ScriptTracker(tracker.script, findScriptMethodByName(tracker.script, methodName));
		loopStack.add(methodTracker);
		
		// execute loop method and stack
		executeStack(loopStack);
		
		// if there are instructions remaining in the stack, mark it to be added after all other threads
		// are processed, otherwise if it is empty, simply discard the stack
		if(!loopStack.isEmpty()) {
			m_scriptAdditionList.add(loopStack);
		}
	}
	
	private void queueScriptByType(byte scriptType) {
		Script script = findScriptByType(scriptType);
		if(script != null) {
			queueScriptMethod(null, script, script.method);
		}
	}
	
	/**
	 * The queued stack starts on the next onTick. It does not run synchronously.
	 */
	private void queueScriptMethod(LocalObjectMap localMap, Script script, ScriptMethod method) {
		ScriptTracker tracker = new ScriptTracker(script, method);
		ScriptStack<ScriptTracker> stack = new ScriptStack<ScriptTracker>();
		stack.add(tracker);
		stack.localMap = localMap;
		m_scriptAdditionList.add(stack);
	}
	
	/**
	 * This runs synchronously until the first wait. The stack is returned only when work remains;
	 * it is then queued so later ticks carry it on. null means the method finished.
	 */
	private ScriptStack<ScriptTracker> executeScriptMethod(LocalObjectMap localMap, Script script, ScriptMethod method) {
		ScriptTracker tracker = new ScriptTracker(script, method);
		ScriptStack<ScriptTracker> stack = new ScriptStack<ScriptTracker>();
		stack.localMap = localMap;
		stack.add(tracker);
		executeStack(stack);
		
		if(!stack.isEmpty()) {
			m_scriptAdditionList.add(stack);
			return stack;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Searches the specified script for a script method having the specified name.
	 * @param script the script to search
	 * @param name the method name to search for
	 * @return the script method having the specified name
	 * @throws IllegalArgumentException if no such method exists
	 */
	private ScriptMethod findScriptMethodByName(Script script, String name) {
		for(ScriptMethod m : script.supportingMethods) {
			if(m.methodName.equals(name)) {
				return m;
			}
		}
		
		throw new IllegalArgumentException("Missing method " + name);
	}
	
	/**
	 * Finds a script having the specified script type.
	 * @param scriptType the scene type
	 * @return the script having the specified type, or null if there is none
	 */
	private Script findScriptByType(int scriptType) {
		// The first script of the given type wins, so a map should have at most one of each scene
		// type.
		Script result = null;
		for(Script s : gameManager.gameMap.scripts) {
			if(s.type == scriptType) {
				result = s;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Finds a custom-type script whose main method name matches scriptName. Returns
	 * null if no such script is found.
	 * @param scriptName the script name to match
	 * @return the custom-type script with the matching name
	 */
	private Script findCustomScriptByName(String scriptName) {
		// Custom scripts (SCRIPT_CUSTOM) are matched by their main method's name; the first match
		// wins.
		Script result = null;
		for(Script s : gameManager.gameMap.scripts) {
			if(s.type == Script.SCRIPT_CUSTOM && s.method.methodName.equals(scriptName)) {
				result = s;
				break;
			}
		}
		
		return result;
	}
	
	private class OnTapCharacterListener {
		public LocalObjectMap localMap;
		public Script script;
		public ScriptMethod method;
		public ICharacter character;
		
		public OnTapCharacterListener(LocalObjectMap localMap, Script script, ScriptMethod method, ICharacter character) {
			this.localMap = localMap;
			this.script = script;
			this.method = method;
			this.character = character;
		}
	}
	
	private class OnTapListener {
		public LocalObjectMap localMap;
		public Script script;
		public RectF rect;
		public ScriptMethod method;
		
		public OnTapListener(LocalObjectMap localMap, Script script, ScriptMethod method, RectF rect) {
			this.localMap = localMap;
			this.script = script;
			this.rect = rect;
			this.method = method;
		}
	}
	
	/**
	 * A tracker is a method plus its next token index. WAITING trackers are skipped by
	 * executeStack until a trigger or processor sets them back to RUNNING.
	 */
	private class ScriptTracker {
		public static final int RUNNING = 0;
		public static final int WAITING = 1;
		
		public int status = RUNNING;
		public int pointer = 0;
		
		public Script script;
		public ScriptMethod method;
		
		public ScriptTracker(Script script, ScriptMethod method) {
			this.script = script;
			this.method = method;
		}
	}
	
	/**
	 * complete is polled by MethodTimerTriggerProcessor. It is set before the method is queued, so
	 * waiters wake on the same tick the method is queued.
	 */
	private class MethodTimerTrigger implements ITimerTrigger {
		public boolean complete = false;
		
		private LocalObjectMap m_localObjectMap;
		private Script m_script;
		private ScriptMethod m_method;
		
		public MethodTimerTrigger(LocalObjectMap localObjectMap, Script script, ScriptMethod method) {
			m_localObjectMap = localObjectMap;
			m_script = script;
			m_method = method;
		}

		@Override
		public void onTrigger(int frameIndex) {
			complete = true;
			queueScriptMethod(m_localObjectMap, m_script, m_method);
		}
	}
	
	private class FrameWaitTimerTrigger implements ITimerTrigger {
		private ScriptTracker m_tracker;

		public FrameWaitTimerTrigger(ScriptTracker tracker) {
			m_tracker = tracker;
		}
		
		@Override
		public void onTrigger(int frameIndex) {
			m_tracker.status = ScriptTracker.RUNNING;
		}
	}
	
	/**
	 * A processor that returns true from resetTrackerStatus blocks its tracker until process()
	 * returns true. A null subject keeps it clear of object cleanup and cancellation.
	 */
	private abstract class ScriptEventProcessor {
		public ScriptTracker tracker;
		/** 
		 * A relevant subject, or null if not applicable 
		 */
		public Object subject;
		
		public ScriptEventProcessor(ScriptTracker tracker, Object subject) {
			this.tracker = tracker;
			this.subject = subject;
		}
		
		/**
		 * Handles processing this event and returns true if this object is completed.
		 * @return true if the event is completed
		 */
		public abstract boolean process();
		
		/**
		 * Returns whether or not the tracker status should be reset to RUNNING.
		 * @return whether or not the tracker status should be reset to RUNNING
		 */
		public abstract boolean resetTrackerStatus();
	}
	
	private class CharacterPathMovementProcessor extends ScriptEventProcessor {
		public ICharacterPath path;
		
		public CharacterPathMovementProcessor(ScriptTracker tracker, IGameObject gameObject, ICharacterPath path) {
			super(tracker, gameObject);
			this.path = path;
		}

		@Override
		public boolean process() {
			// calculate the next location
			path.calculateNextLocation();
			
			// if path is complete, clear from list and return true, otherwise,
			// return false
			return path.pathComplete();
		}

		@Override
		public boolean resetTrackerStatus() {
			return false;
		}
	}
	
	private class CharacterPathCompletionProcessor extends ScriptEventProcessor {
		
		public ICharacterPath path;
		
		public CharacterPathCompletionProcessor(ScriptTracker tracker, IGameObject gameObject, ICharacterPath path) {
			super(tracker, gameObject);
			this.path = path;
		}

		@Override
		public boolean process() {
			// if path is complete, clear from list and return true, otherwise,
			// return false
			return path.pathComplete();
		}
		
		@Override
		public boolean resetTrackerStatus() {
			return true;
		}
	}
	
	private class FadeInOutProcessor extends ScriptEventProcessor {
		
		private ScreenFader m_fader;
		private int m_endFrame;
		
		public FadeInOutProcessor(ScriptTracker tracker, int duration, float endingOpacity, boolean fadeIn) {
			super(tracker, null);
			// The extra frame bounds the wait even if the fader never reports completion. At frame
			// 100 with duration 30, the end frame is 131, so it finishes by frame 132 at the
			// latest.
			m_endFrame = frame + duration + 1;
			m_fader = new ScreenFader(duration, fadeIn, endingOpacity, null);
			
			gameManager.setScreenFader(m_fader);
		}

		@Override
		public boolean process() {
			return m_fader.fadeComplete() || frame > m_endFrame;
		}
		
		@Override
		public boolean resetTrackerStatus() {
			return true;
		}
	}
	
	private class FadeMusicInOutProcessor extends ScriptEventProcessor {
		private float m_increment;
		private int m_frames;
		
		public FadeMusicInOutProcessor(ScriptTracker tracker, int frames, boolean fadeIn) {
			super(tracker, null);
			
			// The step is the current volume spread over the frame count: 0.8 over 40 frames is
			// 0.02 per tick. A fade in starts from 0 and climbs back to the volume captured here.
			m_increment = activity.soundManager.getMusicVolume() / frames;
			if(fadeIn)
				activity.soundManager.setMusicVolume(0);
			else
				m_increment = -m_increment;
			m_frames = frames;
		}

		@Override
		public boolean process() {
			activity.soundManager.setMusicVolume(activity.soundManager.getMusicVolume() + m_increment);
			return --m_frames <= 0;
		}

		@Override
		public boolean resetTrackerStatus() {
			return false;
		}
		
	}
	
	private class MethodTimerTriggerProcessor extends ScriptEventProcessor {

		private MethodTimerTrigger m_trigger;
		
		public MethodTimerTriggerProcessor(ScriptStack<?> stack, ScriptTracker tracker, String timerTriggerName) {
			super(tracker, null);
			
			m_trigger = (MethodTimerTrigger)m_namedObjectPool.getObject(stack, timerTriggerName, false);
			
			if( m_trigger == null ) {
				throw new IllegalArgumentException("No such trigger " + timerTriggerName);
			}
		}

		@Override
		public boolean process() {
			return m_trigger.complete;
		}

		@Override
		public boolean resetTrackerStatus() {
			return true;
		}
		
	}
	
	private class TextObjectAnimationProcessor extends ScriptEventProcessor {
		
		private TextObject m_textObject;
		private float m_charsPerFrame;
		
		public TextObjectAnimationProcessor(ScriptTracker tracker,
				TextObject textObject, float charsPerFrame) {
			// A null subject means removing the text object does not stop this processor.
			super(tracker, null);
			
			textObject.drawLength = 0;
			
			m_textObject = textObject;
			m_charsPerFrame = charsPerFrame;
		}

		@Override
		public boolean process() {
			boolean done = false;
			
			// drawLength is clamped to textLength once it reaches it: with 10 characters at 3 per
			// frame, it goes 3, 6, 9, then 12 clamped to 10, and finishes on the fourth tick; at 2
			// per frame it finishes on the fifth, at 10.
			if(m_textObject.drawLength < m_textObject.textLength) {
				m_textObject.drawLength += m_charsPerFrame;
			}
			
			if(m_textObject.drawLength >= m_textObject.textLength) {
				m_textObject.drawLength = m_textObject.textLength;
				done = true;
			}
			
			return done;
		}

		@Override
		public boolean resetTrackerStatus() {
			return false;
		}
	}
	
	private class TextObjectAnimationCompletionProcessor extends ScriptEventProcessor {

		private TextObject m_textObject;
		
		public TextObjectAnimationCompletionProcessor(ScriptTracker tracker,
				TextObject textObject) {
			super(tracker, textObject);
			m_textObject = textObject;
		}

		@Override
		public boolean process() {
			return m_textObject.drawLength == m_textObject.textLength;
		}

		@Override
		public boolean resetTrackerStatus() {
			return true;
		}
		
	}
	
	private class ScriptCompletionProcessor extends ScriptEventProcessor {
		private ScriptStack<ScriptTracker> m_waitForScriptStack;
		
		public ScriptCompletionProcessor(ScriptTracker tracker, ScriptStack<ScriptTracker> waitForScriptStack) {
			super(tracker, null);
			m_waitForScriptStack = waitForScriptStack;
		}
		
		@Override
		public boolean process() {
			// The child stack counts as done once it is empty; onTick keeps it in the list until
			// that has been seen.
			return m_waitForScriptStack.isEmpty();
		}
		
		@Override
		public boolean resetTrackerStatus() {
			return true;
		}
	}
	
	@Override
	public void onEngineActivityChanged(EngineActivity newActivity) {
		activity = newActivity;
	}
	
	@Override
	public void onGameSurfacesChanged() {
		view = (GameSurfaceView) activity.findViewById(m_viewResourceId);
	}
}
