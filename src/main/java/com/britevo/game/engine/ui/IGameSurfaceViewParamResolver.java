package com.britevo.game.engine.ui;

/**
 * Used when arranging UI layouts. It resolves parameters to drive what
 * directional logic we employ when the parent layout arranges the
 * internal GameSurfaceView elements.
 */
public interface IGameSurfaceViewParamResolver
{
    /**
     * Orientation enumeration.
     */
    public enum Orientation
    {
        /**
         * HORIZONTAL and VERTICAL are the only two orientations, so every layout and measurement
         * choice is one or the other.
         */
        HORIZONTAL,
        VERTICAL
    }
    
    /** Describes the orientation in which the layout should be done
      * when the parent layout hierarchy arranges child views - e.g.
      * in horizontal or vertical orientation. */
    public Orientation getLayoutOrientation();
    
    /** Describes the orientation in which the child view should be measured. */
    public Orientation getMeasurementOrientation();
    
    /** Returns the below/right limit of the tiles count for the resolved orientation (e.g. horizontal). */
    public int getLayoutOrientationTileCountLimit(int viewId,
                                                  int screenTileSize,
                                                  int width,
                                                  int height);
    
    /** Returns number of tiles to use in the specified measured orientation dimension. */
    public int getMeasurementTileCount(int width,
                                       int height);
    
    /** Returns a boolean value related to the specific implementation in regards whether
      * the tile layout can occurr beyond the suggested tile limit. Normally used with
      * the getLayoutOrientationTileCountLimit(int, int, int, int) method. */
    public boolean allowTilesToGrow();
}
