/*
 * Overlays a level banner and level number on an existing render chain while the level-complete
 * scripts play. start runs "doLevelComplete" with the screen width and the 1-based level, then
 * adds a banner renderer and a text renderer to the chain given by rendererRef. stop runs the
 * cleanup script and removes both renderers. Objects created here get renderer scope 102, the
 * scope those renderers use. The state pops itself on "levelComplete", on a tap after frame 48, or
 * on back after frame 8.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.renderer.TextRenderer;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

import java.util.HashMap;
import java.util.Map;

public class LevelIntroState extends ScriptState {

	private int m_rendererRef;
	private int m_renderFlags;
	/**
	 * Shared by the two added renderers and by every object this state creates.
	 */
	private int m_customObjectRendererScope = 102;
	private LargeObjectRenderer m_levelBannerRenderer;
	private TextRenderer m_levelTextRenderer;
	/**
	 * Reused parameter map for the start script; its keys begin with "&".
	 */
	private Map<String, Object> m_scratchMap = new HashMap<String, Object>();
	
	public LevelIntroState(final EngineActivity activity, int rendererRef, int renderFlags) {
		super(activity, R.id.gameView);
		m_rendererRef = rendererRef;
		m_renderFlags = renderFlags;
	}
	
	@Override
	public void start() {
		super.start();
		m_scratchMap.put("&screenX", view.VIEW_SCREEN_TILES_X_EXACT);
		// Levels are stored from 0, so level 0 is shown as "1".
		m_scratchMap.put("&levelNum", Integer.toString(AppGlobals.playerData.level+1));
		executeScript("doLevelComplete", m_scratchMap);
		// The text renderer gets order 1101, one after the banner's 1100.
		int order = 1100;
		RenderChain chain = view.gameRenderer.findRenderChain(m_rendererRef);
		m_levelBannerRenderer = new LargeObjectRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, order);
		m_levelTextRenderer = new TextRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, order+1);
		chain.addRenderer(m_levelBannerRenderer);
		chain.addRenderer(m_levelTextRenderer);
	}
	
	@Override
	public void stop() {
		// The cleanup script runs before super.stop.
		executeScript("doLevelCompleteCleanup");
		super.stop();
		view.gameRenderer.findRenderChain(m_rendererRef).removeRenderer(m_levelBannerRenderer);
		view.gameRenderer.findRenderChain(m_rendererRef).removeRenderer(m_levelTextRenderer);
	}
	
	@Override
	public void callExternal(String callName, Object... objectList) {
		if ("levelComplete".equals(callName)) {
			popLevelIntroState();
		}
	}
	
	@Override
	public LargeObject createNamedLargeObject(String objectName, int ref, float x, float y, boolean isBanner) {
		LargeObject obj = null;
		float startY = 0.0f;
		// Ref 100 takes rows 0–2 and ref 101 rows 2–4 of a 10-wide region; any other ref returns
		// null and gets no scope.
		switch (ref) {
			case 101:
				// falls through: 101 uses the next strip of the bitmap
				startY += 2.0f;
			case 100:
				obj = new LargeObject(ref, new RectF(0.0f, startY, 10.0f, startY+2.0f), new PointF(x, y), AppGlobals.BITMAP_REFERENCE_LEVEL_INTRO_BOX, Anchor.UPPER_LEFT);
				break;
		}
		if (obj != null) {
			obj.rendererScope = m_customObjectRendererScope;
		}
		return obj;
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float x, float y, float sizeRatio, boolean highlighted) {
		TextObject textObject = super.createNamedTextObject(name, text, x, y, sizeRatio, highlighted);
		textObject.setTypeface(activity, AppGlobals.FONT_DIGITAL);
		textObject.anchor = Anchor.UPPER_LEFT;
		textObject.color = 0xfff4f028;
		textObject.alignment = Paint.Align.CENTER;
		textObject.rendererScope = m_customObjectRendererScope;
		return textObject;
	}
	
	@Override
	public void onTick(int frame) {
		super.onTick(frame);
		// Renders only the chain named by rendererRef, with the given flags.
		view.gameRenderer.render(m_rendererRef, m_renderFlags);
	}
	
	@Override
	public void onTap(GameSurfaceView view, PointF point) {
		// Taps are ignored for the first 48 frames.
		if (frame > 48) {
			popLevelIntroState();
		}
	}

	@Override
	public boolean onBackButtonExit() {
		// Back is ignored for the first 8 frames and always returns false.
		if (frame > 8) {
			popLevelIntroState();
		}
		return false;
	}
	
	private void popLevelIntroState() {
		// Pops only when this state is on top, so a second trigger (script, tap or back) cannot
		// pop another state.
		if (activity.frameTimer.peekActiveState() == this) {
			activity.frameTimer.popActiveState();
		}
	}
}
