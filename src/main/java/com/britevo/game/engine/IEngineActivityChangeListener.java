package com.britevo.game.engine;

/** Gets notified whenever the EngineActivity is updated due to a configuration change, etc. */
public interface IEngineActivityChangeListener {
	/** The EngineActivity has been recreated and is in need of any listeners registered to it */
	void onEngineActivityChanged(EngineActivity activity);
}
