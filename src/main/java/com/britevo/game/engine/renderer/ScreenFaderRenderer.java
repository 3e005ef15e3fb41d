/*
 * Draws a black rectangle over the whole screen, or over one map region, with an alpha taken from
 * a ScreenFader. An explicitly set fader takes precedence; otherwise the game manager's fader is
 * fetched on each frame. The paint is created in initialize, so initialize must run before render.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.ScreenFader;

public class ScreenFaderRenderer implements IRenderer {

	final public static int ORDER = 1000;
	private int m_rendererOrder;
	private ScreenFader m_fader;

	private Paint m_fadePaint;

	public ScreenFaderRenderer() {
		this(ORDER, null);
	}

	/**
	 * overrides the fader as the ScreenFader Renderer draws, can be used to render screen fades independent
	 * of game manager or other ScreenFader(s)
	 * @param rendererOrder
	 * @param fader (optional)
	 */
	public ScreenFaderRenderer(int rendererOrder, ScreenFader fader) {
		m_rendererOrder = rendererOrder;
		m_fader = fader;
	}

	public ScreenFader getFader() {
		return m_fader;
	}

	public void setFader(ScreenFader fader) {
		m_fader = fader;
	}

	public void initialize(EngineActivity activity, GameSurfaceView view) {
		// render uses this paint without checking it, so it must exist before the first frame.
		m_fadePaint = new Paint();
	}

	public void dispose() {

	}

	public void render(RendererParams params) {
		ScreenFader fader;

		if (m_fader != null) {
			fader = m_fader;
		} else {
			fader = params.view.gameManager.getScreenFader();
		}

		// With no fader at all, nothing is drawn.
		if (fader != null) {
			int calcFade = fader.calculateNextFadeValue();

			// The fader's value is treated as a percentage and clamped to 0..100.
			if (calcFade < 0) {
				calcFade = 0;
			} else if (calcFade > 100) {
				calcFade = 100;
			}

			// For example, 50 gives 127.5, which is cast to 127, giving color 0x7F000000
			// (half-transparent black). Values above 127, such as 60 giving 153, become negative
			// bytes, but shifting left by 24 drops the sign-extension bits, leaving 0x99000000.
			byte fadeAlpha = (byte) ((calcFade / 100f) * 255f);
			m_fadePaint.setColor(fadeAlpha << 24);
			RectF fadeArea = fader.getFadeArea();

			if (fadeArea != null) { // fade only a region on the screen
				PointF mapOffset = params.view.gameManager.getMapScrollOffset();
				// The fade area is in map tiles, so it moves with scrolling. For example, left 2
				// with offset -1 at 48-pixel tiles gives 48 pixels.
				float newLeft = (fadeArea.left + mapOffset.x) * params.activity.SCREEN_TILE_PIXEL_SIZE;
				float newRight = (fadeArea.right + mapOffset.x) * params.activity.SCREEN_TILE_PIXEL_SIZE;
				float newTop = (fadeArea.top + mapOffset.y) * params.activity.SCREEN_TILE_PIXEL_SIZE;
				float newBottom = (fadeArea.bottom + mapOffset.y) * params.activity.SCREEN_TILE_PIXEL_SIZE;

				params.canvas.drawRect(newLeft, newTop, newRight, newBottom, m_fadePaint);
			} else {
				params.canvas.drawRect(0, 0, params.view.VIEW_SCREEN_PIXELS_X, params.view.VIEW_SCREEN_PIXELS_Y, m_fadePaint);
			}
		}
	}

	public int getRendererType() {
		return RENDERER_TYPE_SCREEN;
	}

	public int getRendererOrder() {
		return m_rendererOrder;
	}

}
