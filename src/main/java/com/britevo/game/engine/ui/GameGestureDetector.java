package com.britevo.game.engine.ui;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.britevo.game.engine.EngineActivity;

class GameGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	private GameSurfaceView m_view;
	private EngineActivity m_activity;
	private GestureDetector m_gestureDetector;
	private boolean m_isDragging = false;
	
	public GameGestureDetector(GameSurfaceView view) {
		m_view = view;
		m_activity = (EngineActivity)m_view.getContext();
		m_gestureDetector = new GestureDetector(m_view.getContext(), this);
		// With long press turned off, holding still never turns into a long-press gesture.
		m_gestureDetector.setIsLongpressEnabled(false);
		view.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isConsumed = m_gestureDetector.onTouchEvent(event);
		if (isConsumed) {
			return true;
		} 
		
		// if we're dragging (or were) and the user has just finished and the
		// drag completion is being trapped
		if (m_isDragging && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
			m_isDragging = false; 
			
			// if the uiEventQueue is listening, then tell him that
			// drag has completed
			if ((m_activity.uiEventQueue.touchEventMask & UiEventType.DRAG_COMPLETE.mask) > 0) {
				m_activity.uiEventQueue.onDragComplete(m_view);
			}
		}
		
		return false;
	}

	// always consume this event; the event queue is only
	// notified if it is interested in knowing about it
	@Override
	public boolean onDown(MotionEvent e) {
		// onDown ends any drag left from an earlier gesture before a new one starts.
		m_isDragging = false;
		if ((m_activity.uiEventQueue.touchEventMask & UiEventType.TOUCH_START.mask) > 0) {
			PointF point = mapScreenToTile(e.getX(),e.getY());
			m_activity.uiEventQueue.onTouchStart(m_view, point);
		}
		// Returning true from onDown is what lets the detector go on to report scrolls and flings.
		return true;
	}

	// always consume this event; the event queue is only
	// notified if it is interested in knowing about it
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		m_isDragging = false;
		if ((m_activity.uiEventQueue.touchEventMask & UiEventType.TAP.mask) > 0) {
			PointF point = mapScreenToTile(e.getX(),e.getY());
			m_activity.uiEventQueue.onTap(m_view, point);
		}
		return true;
	}

	// always consume the fling event
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		m_isDragging = false;
		if ((m_activity.uiEventQueue.touchEventMask & UiEventType.FLING.mask) > 0) {
			PointF startPoint = mapScreenToTile(e1.getX(), e1.getY());
			PointF endPoint = mapScreenToTile(e2.getX(), e2.getY());
			
			// scale the incoming velocity down by 24 and by the screen
			// pixels per tile to get a velocity in tiles
			float velocityMag = (float)Math.hypot(velocityX, velocityY) / 24;
			velocityMag /= m_activity.SCREEN_TILE_PIXEL_SIZE;
			
			m_activity.uiEventQueue.onFling(m_view, startPoint, endPoint, velocityMag);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
		m_isDragging = true;
		if ((m_activity.uiEventQueue.touchEventMask & UiEventType.DRAG.mask) > 0) {
			PointF startPoint = mapScreenToTile(e1.getX(),e1.getY());
			// The scroll distance is the last position minus the current one, so the old end adds
			// it to the current position, which is the new end.
			PointF oldEndPoint = mapScreenToTile(e2.getX()+distanceX,e2.getY()+distanceY);
			PointF newEndPoint = mapScreenToTile(e2.getX(),e2.getY());
			m_activity.uiEventQueue.onDrag(m_view, startPoint, oldEndPoint, newEndPoint);
		}
		return true;
	}

	/**
	 * Take the location on the screen specified and map the 
	 * results into a point on the virtual tile grid
	 */
	public PointF mapScreenToTile(float screenLocationX, float screenLocationY) {
		float tileLocationX = screenLocationX / m_activity.SCREEN_TILE_PIXEL_SIZE;
		float tileLocationY = screenLocationY / m_activity.SCREEN_TILE_PIXEL_SIZE;
		return new PointF(tileLocationX, tileLocationY);
	}
}
