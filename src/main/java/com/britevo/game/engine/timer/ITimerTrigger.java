/*
 * Callback run once when its scheduled frame is reached, given that frame.
 */
package com.britevo.game.engine.timer;

public interface ITimerTrigger {
	void onTrigger(int frame);
}
