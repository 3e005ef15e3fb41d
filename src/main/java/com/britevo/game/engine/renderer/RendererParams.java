/*
 * Mutable bundle shared by each renderer in a pass; RenderChain swaps its canvas partway through.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Canvas;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.ui.GameSurfaceView;

public class RendererParams {

    public int flags;

    public Canvas canvas;

    public EngineActivity activity;

    public GameSurfaceView view;
}
