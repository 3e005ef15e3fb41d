/*
 * Receives touch input from a GameSurfaceView: touch start, taps, flings with a size, drags given
 * as down, previous and current points, and drag completion.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.ui.GameSurfaceView;

public interface ITouchInputListener {
    public int getTouchEventFlags();

    public void onTouchStart(GameSurfaceView view, PointF point);

    public void onTap(GameSurfaceView view, PointF touchDown);

    public void onFling(GameSurfaceView view, PointF touchDown, PointF fling, float size);

    public void onDrag(GameSurfaceView view, PointF touchDown, PointF touchPrevious, PointF touchCurrent);

    public void onDragComplete(GameSurfaceView view);
}
