package com.britevo.game.engine.character;

import android.graphics.PointF;

public interface IGameObject {
    /**
     * Engine types use codes 1 to 5; GAME_OBJECT_TYPE_CLIENT sits well above them at 1000.
     */
    int GAME_OBJECT_TYPE_MAP_TILE = 1;
    int GAME_OBJECT_TYPE_CHARACTER = 2;
    int GAME_OBJECT_TYPE_TEXT = 3;
    int GAME_OBJECT_TYPE_LARGE_OBJECT = 4;
    int GAME_OBJECT_TYPE_COMPOUND_CHARACTER = 5;
    int GAME_OBJECT_TYPE_CLIENT = 1000;

    int getGameObjectType();

    /**
     * Tile position location
     * <p/>
     * The location is measured in tiles, as a float. The renderer handles the display location from this.
     */
    PointF getLocation();

}
