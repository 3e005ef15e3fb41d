/*
 * Kinds of bonus effect that shootBonus switches on.
 */
package com.britevo.game.robots.data;

public enum BonusType {
	DESTROY_LINE,
	DESTROY_3x3,
	BLANK_COLOR,
	DESTROY_CROSS,
	SHIP,
	SWAP_ENEMIES;
	
	public static BonusType values[] = BonusType.values();
}
