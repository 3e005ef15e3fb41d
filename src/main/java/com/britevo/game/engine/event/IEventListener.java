/*
 * Callback EventManager invokes with an event id and its queued object.
 */
package com.britevo.game.engine.event;

public interface IEventListener {
	public void onEvent(int event, Object optionalObject);
}
