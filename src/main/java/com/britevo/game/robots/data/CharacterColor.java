/*
 * Six enemy colors, each holding an ARGB base color, with its ordinal and the values array cached.
 */
package com.britevo.game.robots.data;

public enum CharacterColor {
	WHITE(0xFFEEEEEE),
	RED(0xFFFF0000),
	BLUE(0xFF0097FF),
	GREEN(0xFF00FF00),
	YELLOW(0xFFFFED00),
	PURPLE(0xFFED00FF);

	public int baseColor;
	public int ordinal;
	public static CharacterColor[] values = CharacterColor.values();

	private CharacterColor(int _baseColor) {
		baseColor = _baseColor;
		ordinal = ordinal();
	}
}
