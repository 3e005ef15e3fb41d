package com.britevo.game.engine;

/**
 * This class contains shared constants which are used for game tuning.
 */
public class Constants {
	// 24 frames per second; 41 ms per frame
	/** States how many times per second we try to rerender the screen. */
	public static final int FRAMES_PER_SECOND = 24;
	/** Computed constant based on FRAMES_PER_SECOND */
	public static final int MS_PER_FRAME = 1000 / FRAMES_PER_SECOND;
}
