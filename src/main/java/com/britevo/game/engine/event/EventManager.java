/*
 * Delivers integer-keyed events to the listeners registered for each id, but never right away.
 * queueEvent only enqueues an (id, object) pair, and processEventQueue later drains the queue on
 * its calling thread. During the drain, each listener for that id is called in registration order.
 * Registration and draining hold the same lock, so another thread cannot change the listener lists
 * during a drain.
 */
package com.britevo.game.engine.event;

import android.util.SparseArray;

import com.britevo.game.engine.util.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventManager {
	private SparseArray<List<IEventListener>> m_listenerMap = new SparseArray<List<IEventListener>>();

	private Queue<Tuple<Integer, Object>> m_eventQueue = new ConcurrentLinkedQueue<Tuple<Integer, Object>>();
	
	public static final int EVENT_CLIENT = 1000;
	
	public synchronized void clearListenerList() {
		m_listenerMap.clear();
	}
	
	/**
	 * Registering the same listener twice for one id is ignored, so it gets each event only once.
	 */
	public synchronized void addEventListener(int event, IEventListener listener) {
		List<IEventListener> listenerList = m_listenerMap.get(event);
		if (listenerList == null) {
			listenerList = new ArrayList<IEventListener>();
			m_listenerMap.put(event, listenerList);
		}
		
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}
	
	/**
	 * Takes the listener out of every id's list. Lists that become empty stay in the map.
	 */
	public synchronized void removeEventListener(IEventListener listener) {
		for (int i = 0; i < m_listenerMap.size(); i++) {
			List<IEventListener> list = m_listenerMap.valueAt(i);
			if (list.contains(listener)) {
				list.remove(listener);
			}
		}
	}
	
	public synchronized void removeEventListener(int event, IEventListener listener) {
		List<IEventListener> listenerList = m_listenerMap.get(event);
		if (listenerList != null) {
			listenerList.remove(listener);
		}		
	}
	
	/**
	 * Nothing reaches listeners until processEventQueue runs.
	 */
	public synchronized void queueEvent(int event, Object object) {
		m_eventQueue.offer(new Tuple<Integer, Object>(event, object));
	}
	
	public synchronized void processEventQueue() {
		// Events that a listener queues during delivery are handled by this same call, because the
		// loop runs until the queue is empty.
		while (!m_eventQueue.isEmpty()) {
			Tuple<Integer, Object> data = m_eventQueue.poll();
			if (data != null) {
				// An event whose id has no registered list is dropped.
				List<IEventListener> listenerList = m_listenerMap.get(data.first);
				if (listenerList != null) {
					// A copy is walked, so a listener that removes itself does not make the next
					// one miss the event.
					IEventListener[] listeners = listenerList.toArray(new IEventListener[listenerList.size()]);
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].onEvent(data.first, data.second);
					}
				}
			}
		}
	}
}
