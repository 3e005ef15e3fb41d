/*
 * Cell states; SHOT cells stay listed until cleanup removes them.
 */
package com.britevo.game.robots.data;

public enum GameCellState {
	ACTIVE_CHARACTER,
	ACTIVE_BONUS,
	SHOT
}
