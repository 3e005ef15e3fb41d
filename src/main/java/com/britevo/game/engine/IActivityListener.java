package com.britevo.game.engine;

/** Gets notified whenever an activity started for a result completes */
public interface IActivityListener {
	/** The request code of the completed activity */
	void activityComplete(int requestCode);
}
