/*
 * While running, each frame tints the whole screen with an alpha that rises and then falls, draws
 * a blurred glow disc that grows from the screen centre, and draws four beams turned around that
 * centre. initialize must run before render, because it reads the surface size and builds the beam
 * path. start resets the disc radius and turns drawing on; stop only turns it off.
 */
package com.britevo.game.robots.renderer;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RendererParams;
import com.britevo.game.engine.ui.GameSurfaceView;

public class CallShipEffectsRenderer implements IRenderer {
	
	private int m_rendererOrder = 0;
	private boolean m_running = false;
	private Paint m_glowPaint = new Paint(), m_tintPaint = new Paint();
	private float m_radius = 0;
	private float m_screenWidth, m_screenHeight;
	private Path m_explosionPath;
	
	public CallShipEffectsRenderer(int rendererCallOrder) {
		m_rendererOrder = rendererCallOrder;
	}

	@Override
	public void initialize(EngineActivity activity, GameSurfaceView surfaceView) {
		m_glowPaint.setColor(0x50FFC500);
		m_glowPaint.setStyle(Paint.Style.FILL);
		m_glowPaint.setMaskFilter(new BlurMaskFilter (2, BlurMaskFilter.Blur.NORMAL));

		// fully transparent; alpha is set each frame in render()
		m_tintPaint.setColor(0x00FFFDCA);
		m_screenWidth = surfaceView.getWidth();
		m_screenHeight = surfaceView.getHeight();
		
		// The beam runs from the centre down to twice the screen height, past the bottom edge.
		// With column width c, its top spans the centre to centre+c and its bottom spans centre-3c
		// to centre+4c. The offset of -c/2 centres both spans, at ±c/2 and ±3.5c.
		m_explosionPath = new Path();
		float columnsWidth = activity.SCREEN_TILE_PIXEL_SIZE / 2.0f;
		m_explosionPath.lineTo(m_screenWidth / 2, m_screenHeight / 2);
		m_explosionPath.lineTo((m_screenWidth / 2) + columnsWidth, m_screenHeight / 2);
		m_explosionPath.lineTo((m_screenWidth / 2) + (4f * columnsWidth), m_screenHeight * 2);
		m_explosionPath.lineTo((m_screenWidth / 2) - (3f * columnsWidth), m_screenHeight * 2);
		m_explosionPath.lineTo(m_screenWidth / 2, m_screenHeight / 2);
		m_explosionPath.offset(columnsWidth / -2, 0);
	}

	@Override
	public void dispose() {
	}

	public void start() {
		m_radius = 0;
		m_running = true;
	}
	public void stop() {
		m_running = false;
	}
	
	@Override
	public void render(RendererParams params) {
		if (m_running) {
			
			// The radius grows by width/180 per frame until it reaches width/2.5. The check comes
			// before the step, so the radius can pass the target by up to one step. For a width of
			// 1080, the step is 6 and the target 432, reached after 72 frames.
			float radiusStep = m_screenWidth / 180f;
			float targetRadius = m_screenWidth / 2.5f;
			if (targetRadius > m_radius) m_radius += radiusStep;
			
			// Alpha is 765·radius/width. Once it passes 155, it is folded back down and clamped at
			// 0. For a width of 1080: radius 216 gives 153; radius 222 gives 157, folded to
			// 155-(172-155)=138; radius 432 gives 306, which folds below zero and becomes 0.
			int alpha = (int)((m_radius / m_screenWidth) * 255 * 3);
			
			if (alpha > 155) {
				alpha = 155 - ((int)(alpha * 1.1f) - 155);
				if (alpha < 0) alpha = 0;
			}
			
			m_tintPaint.setAlpha(alpha);
			params.canvas.drawRect(0, 0, m_screenWidth, m_screenHeight, m_tintPaint);


			float pivot_x = m_screenWidth / 2;
			float pivot_y = m_screenHeight / 2;
			
			params.canvas.drawCircle(pivot_x, pivot_y, m_radius, m_glowPaint);
			
			float rotateDegrees = alpha;
			
			// The beams are turned together by alpha, so the beam angle follows alpha, and then a
			// quarter turn apart: the rotations stack on the canvas inside the loop.
			params.canvas.save();
			params.canvas.rotate(rotateDegrees, pivot_x, pivot_y);
			for (int i=0;i<4;++i) {
				params.canvas.rotate(90f, pivot_x, pivot_y);
				
				params.canvas.drawPath(m_explosionPath, m_glowPaint);
			}
			
			params.canvas.restore();
			
		}
	}

	@Override
	public int getRendererType() {
		return RENDERER_TYPE_SCREEN;
	}

	@Override
	public int getRendererOrder() {
		return m_rendererOrder;
	}

}
