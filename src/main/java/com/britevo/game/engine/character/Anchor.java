/*
 * Reference points for placement: the map itself, four sides and four corners.
 */
package com.britevo.game.engine.character;

public enum Anchor {
    MAP,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    UPPER_LEFT,
    UPPER_RIGHT,
    LOWER_LEFT,
    LOWER_RIGHT;

}
