/*
 * Decides whether a character overlaps anything when moving toward one side, using per-row pixel
 * bitmasks (alpha maps) of tile bitmaps. detectCollision first tests the map tiles the character
 * touches on that side, stopping at the first hit, then every other character within one tile on
 * both axes. Hits are reported through processCollision, to both characters for character
 * contacts, with the opposite side for the other one. detectAlphaCollision does the pixel test by
 * aligning the two objects' rows and bits.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.game.map.Tile;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.util.Side;

public class CollisionDetector {
    /**
     * Returns true if any collision was found. When map checks are on, side must be TOP, BOTTOM,
     * LEFT or RIGHT, otherwise an IllegalStateException is thrown; character checks run either
     * way.
     */
    public static boolean detectCollision(GameManager gameManager, boolean checkForMapCollision, ICharacter character,
                                          Side side) {
        boolean foundCollision = false;
        PointF characterLocation = character.getLocation();

        // pull up bitmap definitions so we can get to the tiles
        GameMap gameMap = gameManager.gameMap;
        EngineActivity activity = (EngineActivity) gameManager.gameSurfaceView.getContext();
        BitmapDefinition charactersBitmap = activity.bitmapManager.getBitmap(gameManager.gameSurfaceView,
                gameMap.properties.charactersBitmapReference);
        // One row mask of the character's tile, reused for both the map and the character checks.
        long[] characterAlphaMap = charactersBitmap.getTileAlphaMap(character.getTileNum());

        // collision with map
        if (checkForMapCollision) {
            // The character can overlap two tiles on the side it is moving toward, unless it is aligned to the grid
            // on the other axis, in which case only one tile needs checking.
            int mapLocationStartX, mapLocationEndX, mapLocationStartY, mapLocationEndY;
            // E.g. moving BOTTOM at (3.5, 2.0): x is not whole, so tiles (3,3) and (4,3) are
            // checked; at (3.0, 2.0) only (3,3) is checked.
            switch (side) {
                case TOP:
                    mapLocationStartX = 0;
                    mapLocationEndX = characterLocation.x == (int) characterLocation.x ? 0 : 1;
                    mapLocationStartY = 0;
                    mapLocationEndY = 0;
                    break;
                case BOTTOM:
                    mapLocationStartX = 0;
                    mapLocationEndX = characterLocation.x == (int) characterLocation.x ? 0 : 1;
                    // BOTTOM and RIGHT look one tile past the truncated position; TOP and LEFT
                    // look at the tile containing it.
                    mapLocationStartY = 1;
                    mapLocationEndY = 1;
                    break;
                case LEFT:
                    mapLocationStartX = 0;
                    mapLocationEndX = 0;
                    mapLocationStartY = 0;
                    mapLocationEndY = characterLocation.y == (int) characterLocation.y ? 0 : 1;
                    break;
                case RIGHT:
                    mapLocationStartX = 1;
                    mapLocationEndX = 1;
                    mapLocationStartY = 0;
                    mapLocationEndY = characterLocation.y == (int) characterLocation.y ? 0 : 1;
                    break;
                default:
                    throw new IllegalStateException();
            }

            PointF tileLocation = new PointF();
            BitmapDefinition objectsBitmap = activity.bitmapManager.getBitmap(gameManager.gameSurfaceView,
                    gameMap.properties.objectsBitmapReference);

            // Both loops end as soon as a map collision is found, so at most one tile is reported
            // per call.
            for (int mapLocationX = mapLocationStartX; !foundCollision && mapLocationX <= mapLocationEndX;
                 mapLocationX++) {
                for (int mapLocationY = mapLocationStartY; !foundCollision && mapLocationY <= mapLocationEndY;
                     mapLocationY++) {
                    int x = (int) characterLocation.x + mapLocationX;
                    int y = (int) characterLocation.y + mapLocationY;
                    // Tiles beyond the map edge are skipped rather than treated as solid.
                    if (x >= 0 && y >= 0 && x < gameMap.sizeX && y < gameMap.sizeY) {
                        Tile tile = gameMap.map[x][y];

                        // don't check the tile if its a blank level 1 tile, or we have collision detection turned off
                        if (tile != null && tile.layer1TileNum != -1 && !tile.isTileFlagSet(1, Tile.TILE_FLAGS_LAYER1_BACKGROUND)) {
                            tileLocation.x = x;
                            tileLocation.y = y;
                            long[] objectAlphaMap = objectsBitmap.getTileAlphaMap(tile.layer1TileNum);
                            if (detectAlphaCollision(activity, characterLocation, tileLocation, characterAlphaMap,
                                    objectAlphaMap)) {
                                character.processCollision(tile, side);
                                foundCollision = true;
                            }
                        }
                    }
                }
            }
        }

        // collision with characters
        for (ICharacter npc : gameManager.characterList) {
            // don't check collision with self
            if (npc != character) {
                PointF npcLocation = npc.getLocation();

                // they need to be within 1 tile of each other, so check with straight math first to avoid doing the
                // alpha work
                float x = characterLocation.x - npcLocation.x;
                float y = characterLocation.y - npcLocation.y;
                if (x < 0) {
                    x = -x;
                }
                if (x < 1) {
                    if (y < 0) {
                        y = -y;
                    }
                    if (y < 1) {
                        // check alpha map
                        long[] npcAlpha = charactersBitmap.getTileAlphaMap(npc.getTileNum());
                        if (detectAlphaCollision(activity, characterLocation, npc.getLocation(), characterAlphaMap,
                                npcAlpha)) {
                            character.processCollision(npc, side);
                            npc.processCollision(character, side.getOppositeSide());
                            foundCollision = true;
                        }
                    }
                }
            }
        }
        // True if either the map or any character check hit. The character loop keeps going after
        // a hit, so several characters can be reported in one call.
        return foundCollision;
    }

    /**
     * Check for collision based on alpha values of objects colliding
     */
    private static boolean detectAlphaCollision(EngineActivity activity, PointF location1, PointF location2,
                                                long[] object1AlphaMap, long[] object2AlphaMap) {
        // put the object that is most to the left first
        if (location1.x > location2.x) {
            PointF locationTmp = location1;
            location1 = location2;
            location2 = locationTmp;
            long[] alphaMapTmp = object1AlphaMap;
            object1AlphaMap = object2AlphaMap;
            object2AlphaMap = alphaMapTmp;
        }

        // Tile coordinates become pixel coordinates, truncated by the int cast.
        int object1x = (int) (location1.x * activity.BITMAP_TILE_PIXEL_SIZE);
        int object1y = (int) (location1.y * activity.BITMAP_TILE_PIXEL_SIZE);
        int object2x = (int) (location2.x * activity.BITMAP_TILE_PIXEL_SIZE);
        int object2y = (int) (location2.y * activity.BITMAP_TILE_PIXEL_SIZE);

        int object1OffsetY, object2OffsetY;

        // The offset skips the rows at the top of the higher object that lie above the lower one,
        // so row indexes line up at the same pixel height.
        if (object1y < object2y) {
            object1OffsetY = object2y - object1y;
            object2OffsetY = 0;
        } else {
            object1OffsetY = 0;
            object2OffsetY = object1y - object2y;
        }

        // Only the rows both tiles share are compared; a vertical gap of a full tile or more
        // leaves zero or fewer rows, so nothing is checked.
        int checkLengthY = activity.BITMAP_TILE_PIXEL_SIZE - (object1OffsetY + object2OffsetY);
        // Non-negative because of the swap above; object 2's rows are shifted by this many bit
        // positions so its pixels line up with object 1's columns.
        int object2ShiftLength = object2x - object1x;

        // E.g. with a 16-pixel tile, object 1 at (1.0, 2.0) and object 2 at (1.5, 2.25) sit at
        // pixels (16, 32) and (24, 36): object 1 skips 4 rows, 12 rows are compared, and object
        // 2's rows shift by 8.
        for (int y = 0; y < checkLengthY; y++) {
            long object1Alpha = object1AlphaMap[object1OffsetY + y];
            long object2Alpha = (object2AlphaMap[object2OffsetY + y] >>> object2ShiftLength);

            // A shared set bit means both objects cover the same pixel.
            if ((object1Alpha & object2Alpha) > 0) {
                return true;
            }
        }

        return false;
    }
}
