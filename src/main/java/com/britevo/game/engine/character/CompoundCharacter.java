/*
 * Builds one StaticCharacter part per tile of a rectangular block of the characters bitmap and
 * queues each part with the game manager as an added character. Each part reads its location as
 * the compound's location plus its own tile offset, and takes its z-index from the compound. Tile
 * numbers are row-major indexes into the bitmap. Moving the block to another region of the bitmap
 * therefore adds one row-and-column offset to every part's tile number.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;

/*
 * Assembles a block of character tiles into a single character, so the block can be moved and z-indexed as one
 * instead of updating all the individual characters.
 */
public class CompoundCharacter implements IGameObject {
    private int m_zIndex;
    /**
     * Tiles per bitmap row, used to turn a column and row into a tile number (row *
     * m_bitmapNumTilesX + column).
     */
    private int m_bitmapNumTilesX;
    private CompoundCharacterObject[] m_characterList;
    private GameManager m_gameManager;
    private PointF m_location;

    /**
     * End coordinates are exclusive: tiles (2,1) to (4,3) make four parts, and equal start and end
     * make none.
     */
    public CompoundCharacter(GameManager gameManager, int tileStartX, int tileStartY, int tileEndX, int tileEndY,
                             float locationX, float locationY) {
        m_gameManager = gameManager;
        m_location = new PointF(locationX, locationY);
        int viewResourceId = gameManager.viewResourceId;
        byte bitmapRef = gameManager.gameMap.properties.charactersBitmapReference;
        EngineActivity activity = (EngineActivity) gameManager.gameSurfaceView.getContext();
        GameSurfaceView view = activity.findGameSurfaceView(viewResourceId);
        BitmapDefinition bitmapDefinition = activity.bitmapManager.getBitmap(view, bitmapRef);
        // Must be set before the parts are built, since each part computes its first tile number
        // from it.
        m_bitmapNumTilesX = bitmapDefinition.numTilesX;

        int lengthX = (tileEndX - tileStartX);
        int lengthY = (tileEndY - tileStartY);
        m_characterList = new CompoundCharacterObject[lengthX * lengthY];

        for (int y = 0; y < lengthY; y++) {
            for (int x = 0; x < lengthX; x++) {
                CompoundCharacterObject ch = new CompoundCharacterObject(x, y);
                m_characterList[(y * lengthX) + x] = ch;
                gameManager.queueEvent(GameManager.EVENT_CHARACTER_ADDED, ch);
            }
        }

        // Parts start with tile numbers for a block at column 0, row 0; this moves them to the
        // requested start.
        offsetTileLocation(tileStartX, tileStartY);
    }

    public void removeCompoundCharacter() {
        for (int i = 0; i < m_characterList.length; i++) {
            m_gameManager.queueEvent(GameManager.EVENT_CHARACTER_REMOVED, m_characterList[i]);
        }
    }

    public void offsetTileLocation(int offsetX, int offsetY) {
        for (int i = 0; i < m_characterList.length; i++) {
            short tilenum = m_characterList[i].getTileNum();
            // E.g. with 8 tiles per row, an offset of (1, 2) adds 17; the compound assignment
            // narrows the sum back to short.
            tilenum += (offsetY * m_bitmapNumTilesX) + offsetX;
            m_characterList[i].setTileNum(tilenum);
        }
    }

    public void setTileLocation(int x, int y) {
        // Uses the first part, the block's top-left tile, as the reference, so at least one part
        // must exist. E.g. with 8 tiles per row, tile 10 is column 2, row 1; setTileLocation(4, 3)
        // offsets by (2, 2), giving tile 28.
        int tilenum = m_characterList[0].getTileNum();
        int tileX = tilenum % m_bitmapNumTilesX;
        int tileY = tilenum / m_bitmapNumTilesX;
        int offsetX = x - tileX;
        int offsetY = y - tileY;

        offsetTileLocation(offsetX, offsetY);
    }

    public int zIndex() {
        return m_zIndex;
    }

    public void setZIndex(int zIndex) {
        this.m_zIndex = zIndex;
    }

    @Override
    public int getGameObjectType() {
        return GAME_OBJECT_TYPE_COMPOUND_CHARACTER;
    }

    @Override
    public PointF getLocation() {
        return m_location;
    }

    class CompoundCharacterObject extends StaticCharacter {
        private PointF m_offsetLocation;

        public CompoundCharacterObject(int tileX, int tileY) {
            super(new GameCharacter(), (short) ((m_bitmapNumTilesX * tileY) + tileX));
            m_offsetLocation = new PointF(tileX, tileY);
        }

        @Override
        public PointF getLocation() {
            // Recomputed on every call from the compound's current location, so moving the
            // compound moves every part.
            PointF location = CompoundCharacter.this.getLocation();
            m_location.x = location.x + m_offsetLocation.x;
            m_location.y = location.y + m_offsetLocation.y;
            return m_location;
        }

        @Override
        public boolean characterNeedsUpdate() {
            return true;
        }

        public void setTileNum(short tilenum) {
            this.m_tilenum = tilenum;
        }

        @Override
        public int zIndex() {
            return CompoundCharacter.this.zIndex();
        }
    }
}
