package com.britevo.game.engine.ui;

import android.graphics.PointF;

import com.britevo.game.engine.character.ITouchInputListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue of events received from the UI.
 * The class acts as an intermediary so that UI events received by
 * the main UI thread are processed in the game logic thread. The UI
 * thread simply pushes the events into the queue and it is the
 * responsibility of the game logic thread to later process the events.
 */
public class UiEventQueue implements ITouchInputListener
{
    /**
     * Public and cached so the UI side can filter events cheaply without asking the listener each
     * time.
     */
    public int touchEventMask = UiEventType.MASK_NONE;
    private ITouchInputListener m_inputListener = null;
    
    // UI event storage queues. The UI thread pushes events into the
    // active queue. When processing, the queues are swapped and the
    // standby queue is worked on outside of the synchronisation block,
    // so the UI thread can keep adding new events meanwhile.
    private Queue<UiEvent> m_activeQueue = new ConcurrentLinkedQueue<UiEvent>();
    private Queue<UiEvent> m_standbyQueue = new ConcurrentLinkedQueue<UiEvent>();
    
    /** Adds the new handler for events. */
    public void setTouchInputListener(ITouchInputListener listener)
    {
        synchronized (this)
        {
            // Events queued for the previous listener are discarded so they never reach the new
            // one.
            clearEventQueue();
            m_inputListener = listener;
            // Ensure that we cache the event type bitmask that this listener wants.
            this.touchEventMask = m_inputListener != null ? m_inputListener.getTouchEventFlags() : UiEventType.MASK_NONE;
        }
    }
    
    /** Clears any unprocessed events in the queue. */
    public void clearEventQueue()
    {
        synchronized (this)
        {
            m_activeQueue.clear();
            m_standbyQueue.clear();
        }
    }
    
    /** Processes the queued events. */
    public void processEventQueue()
    {
        synchronized(this)
        {
            // Ensure the standby queue is clear first.
            Queue<UiEvent> oldStandby = m_standbyQueue;
            oldStandby.clear();
            
            // Swap out the queues to enable the main UI thread to continue filling the queue.
            m_standbyQueue = m_activeQueue;
            m_activeQueue = oldStandby;
        }
        
        // Process the events taken out of the active queue while the UI
        // thread continues to add events to the new active queue.
        UiEvent currentEvent;
        // Polling runs outside the lock, and setTouchInputListener or clearEventQueue from another
        // thread can change the listener or empty this queue during the loop.
        while ((currentEvent = m_standbyQueue.poll()) != null)
        {
            if (currentEvent != null)
            {
                // Read once, so that a listener set to null meanwhile is not called.
                ITouchInputListener listener = m_inputListener;
                if (listener != null)
                {
                    switch (currentEvent.type)
                    {
                        case TOUCH_START:
                            listener.onTouchStart(currentEvent.view, currentEvent.points[0]);
                            break;
                        case TAP:
                            listener.onTap(currentEvent.view, currentEvent.points[0]);
                            break;
                        case FLING:
                            // Fling events carry two points plus velocity; drag events carry three
                            // points, with index 2 being the moving end point.
                            listener.onFling(currentEvent.view, currentEvent.points[0], currentEvent.points[1], currentEvent.floatData);
                            break;
                        case DRAG:
                            listener.onDrag(currentEvent.view, currentEvent.points[0], currentEvent.points[1], currentEvent.points[2]);
                            break;
                        case DRAG_COMPLETE:
                            listener.onDragComplete(currentEvent.view);
                            break;
                        default: break;
                    }
                }
            }
        }
    }
    
    @Override
    public void onTouchStart(GameSurfaceView view, PointF point)
    {
        UiEvent newEvent = new UiEvent();
        newEvent.view = view;
        newEvent.type = UiEventType.TOUCH_START;
        newEvent.points = new PointF[] { point };
        synchronized(this)
        {
            m_activeQueue.add(newEvent);
        }
    }

    @Override
    public void onTap(GameSurfaceView view, PointF point)
    {
        UiEvent newEvent = new UiEvent();
        newEvent.view = view;
        newEvent.type = UiEventType.TAP;
        newEvent.points = new PointF[] { point };
        synchronized(this)
        {
            m_activeQueue.add(newEvent);
        }
    }

    @Override
    public void onFling(GameSurfaceView view, PointF point1, PointF point2, float velocity)
    {
        UiEvent newEvent = new UiEvent();
        newEvent.view = view;
        newEvent.type = UiEventType.FLING;
        newEvent.points = new PointF[] { point1, point2 };
        newEvent.floatData = velocity;
        synchronized(this)
        {
            m_activeQueue.add(newEvent);
        }
    }

    @Override
    public void onDrag(GameSurfaceView view, PointF point1, PointF point2, PointF point3)
    {
        // Drag events may arrive many times per frame, so any
        // queued drag event for the same view is updated instead
        // of queueing a new one.
        
        synchronized(this)
        {
            // Only the active queue is searched, so a drag already swapped out for processing is
            // never merged into.
            for (UiEvent currentEvent : m_activeQueue)
            {
                // If we already have a drag event queued for the same view, add the
                // movement between point2 and point3 to its end point (point3).
                if (currentEvent != null && currentEvent.type == UiEventType.DRAG && currentEvent.view == view)
                {
                    // Update the drag event with the movement increment.
                    currentEvent.points[2].x += point3.x - point2.x;
                    currentEvent.points[2].y += point3.y - point2.y;
                    return;
                }
            }
            
            // No event to overwrite. Create a new one.
            UiEvent newEvent = new UiEvent();
            newEvent.view = view;
            newEvent.type = UiEventType.DRAG;
            newEvent.points = new PointF[] { point1, point2, point3 };
            m_activeQueue.add(newEvent);
        }
    }

    @Override
    public void onDragComplete(GameSurfaceView view)
    {
        UiEvent newEvent = new UiEvent();
        newEvent.view = view;
        newEvent.type = UiEventType.DRAG_COMPLETE;
        // No points are stored, so a handler must never read points for this type.
        synchronized(this)
        {
            m_activeQueue.add(newEvent);
        }
    }
    
    @Override
    public int getTouchEventFlags()
    {
        return touchEventMask;
    }
    
    /**
     * Internal UI event class. Stores all of the information
     * about a frame handled UI action.
     */
    private static class UiEvent
    {
        public GameSurfaceView view;
        public UiEventType type;
        public PointF[] points;
        public float floatData;
    }
}
