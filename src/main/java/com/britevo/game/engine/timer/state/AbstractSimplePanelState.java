/*
 * Shows one panel object, supplied by a subclass through getLargeObject, on the game surface view
 * found by viewReferenceId, and takes over touch input while it is active. start and resume
 * register this state as the touch listener and add the panel. stop and pause unregister it and
 * remove the panel. Adding or removing the panel queues an event on the game manager, processes
 * the queue at once, and raises m_screenNeedsUpdate. Each tick then redraws only if that flag is
 * set. start must run before any panel call, because it captures the game manager that every other
 * step uses.
 */
package com.britevo.game.engine.timer.state;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ITouchInputListener;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.engine.ui.UiEventType;

public abstract class AbstractSimplePanelState implements IState, ITouchInputListener, IGameSurfaceViewsChangeListener {
	protected EngineActivity m_activity;
	protected int m_viewReferenceId;
	protected GameSurfaceView m_view;
	protected GameManager m_gameManager;
	protected LargeObject m_activePanel = null;
	protected boolean m_screenNeedsUpdate = true;

	public AbstractSimplePanelState(EngineActivity activity, int viewReferenceId) {
		m_activity = activity;
		m_viewReferenceId = viewReferenceId;
		// The constructor must assign m_activity first, because this lookup reads it to resolve
		// m_view.
		this.onGameSurfacesChanged();
	}

	@Override
	public void start() {
		// The manager is taken from the view here and nulled in stop, so createPanel, removePanel
		// and doRenderScreen only work between start and stop.
		m_gameManager = m_view.gameManager;
		
		m_activity.uiEventQueue.setTouchInputListener(this);
		
		createPanel();
	}
	
	@Override
	public void stop() {
		m_activity.uiEventQueue.setTouchInputListener(null);
		
		removePanel();
		
		m_gameManager = null;
	}
	
	@Override
	public void resume(IState previousState) {
		// Resume writes the manager captured in start back onto the view. start did the opposite
		// and read it from the view.
		m_view.gameManager = m_gameManager;

		m_activity.uiEventQueue.setTouchInputListener(this);
		
		createPanel();
	}

	@Override
	public void pause(IState newState) {
		m_activity.uiEventQueue.setTouchInputListener(null);

		removePanel();
	}

	@Override
	public void onTick(int frame) {
		doRenderScreen(false);
	}
	
	protected void doRenderScreen(boolean renderEntireScreen) {
		m_gameManager.eventManager.processEventQueue();
		// The flag is set only by createPanel and removePanel. Clearing it after one draw means
		// later ticks skip rendering until the panel changes again.
		if (m_screenNeedsUpdate) {
			// draw screen contents
			if (renderEntireScreen) {
				m_view.gameRenderer.render();
			} else {
				m_view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
			}

			// reset flag for the next frame
			m_screenNeedsUpdate = false;
		}
	}
	
	@Override
	public boolean onBackButtonExit() {
		return true;
	}

	protected synchronized void createPanel() {
		// Removing first keeps at most one panel. It also disposes the old panel's bitmap before
		// getLargeObject supplies a new one.
		removePanel();

		m_activePanel = this.getLargeObject();
		m_gameManager.queueEvent(GameManager.EVENT_LARGE_OBJECT_ADDED, m_activePanel);

		m_screenNeedsUpdate = true;
		m_gameManager.processEventQueue();
	}
	
	protected abstract LargeObject getLargeObject();

	protected synchronized void removePanel() {
		if (m_activePanel != null) {
			// This drops the cached definition for the panel's bitmap. A later getBitmap for the
			// same reference then decodes the resource again.
			m_activity.bitmapManager.clearBitmapDefinition(m_activePanel.bitmapReference);
			m_gameManager.queueEvent(GameManager.EVENT_LARGE_OBJECT_REMOVED, m_activePanel);
			m_activePanel = null;
			m_gameManager.processEventQueue();

			m_screenNeedsUpdate = true;
		}
	}

	@Override
	public void onEngineActivityChanged(EngineActivity engineActivity) {
		m_activity = engineActivity;
	}

	// look up the surface view this state renders to
	@Override
	public void onGameSurfacesChanged() {
		m_view = m_activity.findGameSurfaceView(m_viewReferenceId);
	}

	@Override
	public void onTouchStart(GameSurfaceView view, PointF startLocation) {
	}
	
	@Override
	public void onTap(GameSurfaceView view, PointF screenLocation) {
	}

	@Override
	public void onFling(GameSurfaceView view, PointF startLocation,
			PointF endLocation, float velocity) {
	}

	@Override
	public void onDrag(GameSurfaceView view, PointF startLocation,
			PointF oldEndLocation, PointF newEndLocation) {
	}

	@Override
	public void onDragComplete(GameSurfaceView view) {
	}

	@Override
	public int getTouchEventFlags() {
		// Asks for every touch event type.
		return UiEventType.MASK_ALL;
	}
}
