/*
 * Callbacks a game state receives from the frame timer: ticks, start, stop, pause, resume and
 * back-button exit.
 */
package com.britevo.game.engine.timer;

import com.britevo.game.engine.IEngineActivityChangeListener;

public interface IState extends IEngineActivityChangeListener {
	public void onTick(int frame);
	public void pause(IState movingToState);
	public void resume(IState exitingState);
	public void start();
	public void stop();
	public boolean onBackButtonExit();
}
