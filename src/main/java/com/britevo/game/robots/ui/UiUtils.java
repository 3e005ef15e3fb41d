/*
 * Static helpers that turn grid positions into map or screen coordinates, and that center a map in
 * the view. Screen coordinates are map coordinates plus the map scroll offset.
 */
package com.britevo.game.robots.ui;

import android.graphics.PointF;

import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.AppGlobals;

public class UiUtils {
	/**
	 * Gives a position on one of four spokes around the map center. A spokeCharacterIndex of -1
	 * uses the player's grid location on the cross axis; LEFT with spokeIndex 2 and index 3 gives
	 * (6, 9).
	 */
	public static void calculateMapCoordinates(Direction direction, int spokeIndex, int spokeCharacterIndex, PointF result){
		final float x;
		final float y;
		final float MAP_CENTER_POINT = 10;
		
		switch (direction){
		case LEFT:
			x = MAP_CENTER_POINT - (6 - spokeIndex);
			y = 6 + (spokeCharacterIndex == -1 ? AppGlobals.playerData.gridLocationY : spokeCharacterIndex);
			break;
		case RIGHT:
			// RIGHT measures from 14 rather than from MAP_CENTER_POINT.
			x = 14 + (6 - spokeIndex);
			y = 6 + (spokeCharacterIndex == -1 ? AppGlobals.playerData.gridLocationY : spokeCharacterIndex);
			break;
		case UP:
			x = MAP_CENTER_POINT + (spokeCharacterIndex == -1 ? AppGlobals.playerData.gridLocationX : spokeCharacterIndex);
			// UP gives 6 - (4 - spokeIndex) and DOWN gives 10 + (4 - spokeIndex); default shares
			// DOWN's formula.
			y = 6 - (4 - spokeIndex);
			break;
		case DOWN:
		default:
			x = MAP_CENTER_POINT + (spokeCharacterIndex == -1 ? AppGlobals.playerData.gridLocationX : spokeCharacterIndex);
			y = MAP_CENTER_POINT + (4 - spokeIndex);
			break;
		}
		
		result.x = x;
		result.y = y;
	}
	
	public static void calculateScreenCoordinates(GameManager gameManager, Direction direction, int spokeIndex, int spokeCharacterIndex, PointF result){
		calculateMapCoordinates(direction, spokeIndex, spokeCharacterIndex, result);
		
		final PointF offset = gameManager.getMapScrollOffset();
		result.x += offset.x;
		result.y += offset.y;
	}
	
	public static void calculatePlayerScreenCoordinates(GameManager gameManager, PointF result){
		final PointF offset = gameManager.getMapScrollOffset();
		
		// The player's grid location plus fixed character offsets, moved by the scroll offset.
		result.x = AppGlobals.playerData.gridLocationX + AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X + offset.x;
		result.y = AppGlobals.playerData.gridLocationY + AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y + offset.y;
	}
	
	public static void centerGameMap(GameManager gameManager, GameSurfaceView view) {
		// Does nothing if the manager, its map or the view is null.
		if (gameManager != null && gameManager.gameMap != null && view != null) {
			float mapWidth = gameManager.gameMap.sizeX;
			float mapHeight = gameManager.gameMap.sizeY;
			
			// A map wider than the screen gives a negative offset; a 30-tile map on a 20-tile
			// screen gives -5.
			float newOffsetX = (mapWidth - view.VIEW_SCREEN_TILES_X_EXACT) / -2;
			float newOffsetY = (mapHeight - view.VIEW_SCREEN_TILES_Y_EXACT) / -2;
			
			gameManager.setMapScrollOffset(newOffsetX, newOffsetY);
		}
	}
}
