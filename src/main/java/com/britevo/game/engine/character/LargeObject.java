/*
 * Game object identified by a type number and a bitmap reference, holding a dimensions rectangle
 * and a location in tiles; the shorter constructors default the anchor to MAP.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.renderer.IRenderer;

public class LargeObject implements IGameObject {
    public int bitmapReference;
    public int largeObjectType;
    /**
     * Starts at the renderer's system scope unless changed.
     */
    public int rendererScope = IRenderer.RENDERER_SCOPE_SYSTEM;
    public Anchor anchor; // where is rendered compared to location
    protected RectF dimensions;
    protected PointF location;

    /**
     * Uses an empty rectangle and a location at (0, 0).
     */
    public LargeObject(int _largeObjectType, int _bitmapReference) {
        this(_largeObjectType, new RectF(), new PointF(), _bitmapReference, Anchor.MAP);
    }

    public LargeObject(int _largeObjectType, RectF _dimensions, PointF _location, int _bitmapReference) {
        this(_largeObjectType, _dimensions, _location, _bitmapReference, Anchor.MAP);
    }

    /**
     * Stores the given rectangle and point themselves, not copies, and the getters return them, so
     * changes made through either side alter this object.
     */
    public LargeObject(int _largeObjectType, RectF _dimensions, PointF _location, int _bitmapReference, Anchor _anchor) {
        largeObjectType = _largeObjectType;
        dimensions = _dimensions;
        location = _location;
        bitmapReference = _bitmapReference;
        anchor = _anchor;
    }

    public RectF getDimensions() {
        return this.dimensions;
    }

    @Override
    public PointF getLocation() {
        return this.location;
    }

    @Override
    public int getGameObjectType() {
        return IGameObject.GAME_OBJECT_TYPE_LARGE_OBJECT;
    }

}
