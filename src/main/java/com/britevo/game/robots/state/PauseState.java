/*
 * Overlays the pause menu on an existing render chain picked by m_rendererRef: start adds a
 * large-object renderer and a text renderer to that chain, includes pause_scripts.map and runs
 * "showPauseMenu", and stop removes both renderers. Every object it creates is tagged with
 * renderer scope 112 so those two renderers draw it. Each tick renders only that chain with the
 * given flags. The "end" script call sets the flag returned by endGame.
 */
package com.britevo.game.robots.state;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.renderer.TextRenderer;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

public class PauseState extends ScriptState {
	
	private boolean m_endGame = false;
	/**
	 * Scope tag shared by the two renderers added in start and by every object built here.
	 */
	private int m_customObjectRendererScope = 112;
	private LargeObjectRenderer m_largeObjectRenderer;
	private TextRenderer m_textRenderer;
	private int m_rendererRef;
	private int m_rendererFlags;

	public PauseState(EngineActivity engineActivity, int rendererRef, int rendererFlags) {
		super(engineActivity, R.id.gameView);
		m_rendererRef = rendererRef;
		m_rendererFlags = rendererFlags;
	}
	
	public boolean endGame() {
		return m_endGame;
	}
	
	@Override
	public void start() {
		super.start();
		
		//create renderers
		final int objectZ = Integer.MAX_VALUE - 10;
		RenderChain chain = view.gameRenderer.findRenderChain(m_rendererRef);
		m_largeObjectRenderer = new LargeObjectRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, objectZ);
		m_textRenderer = new TextRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, objectZ+1);
		chain.addRenderer(m_largeObjectRenderer);
		chain.addRenderer(m_textRenderer);
		
		//finish startup (which shows menu when complete)
		gameManager.includeScriptsFromGameMap("pause_scripts.map");
		executeScript("showPauseMenu");
	}
	
	@Override
	public void stop() {
		super.stop();
		
		RenderChain chain = view.gameRenderer.findRenderChain(m_rendererRef);
		chain.removeRenderer(m_largeObjectRenderer);
		chain.removeRenderer(m_textRenderer);
	}
	
	@Override
	public void callExternal(String type, final Object... args) {
		// Only "end" is handled; other types are ignored.
		if (type.equals("end")) {
			m_endGame = true;
		}
	}
	
	@Override
	public LargeObject createNamedLargeObject(String name, int charId, float mapColumn, float mapRow, boolean isBanner) {
		LargeObject lgobj;
		// charId 100 uses RectF(0,2,10,3) and 110 uses RectF(0,0,10,2) of the pause menu bitmap;
		// any other id yields null and gets no scope.
		switch (charId) {
			case 100:
				lgobj = new LargeObject(charId, new RectF(0, 2, 10, 3), new PointF(mapColumn, mapRow), AppGlobals.BITMAP_REFERENCE_PAUSE_MENU);
				break;
				
			case 110:
				lgobj = new LargeObject(charId, new RectF(0, 0, 10, 2), new PointF(mapColumn, mapRow), AppGlobals.BITMAP_REFERENCE_PAUSE_MENU);
				break;
			
			default:
				return null;
		}
		lgobj.rendererScope = m_customObjectRendererScope;
		return lgobj;
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float mapColumn, float mapRow, float textSize, boolean highlighted) {
		TextObject tobj = super.createNamedTextObject(name, text, mapColumn, mapRow, textSize, highlighted);
		tobj.setTypeface(activity, AppGlobals.FONT_8_BIT);
		tobj.rendererScope = m_customObjectRendererScope;
		tobj.color = 0xfff4f028;
		return tobj;
	}
	
	@Override
	public void onTick(int tickCtr) {
		super.onTick(tickCtr);
		view.gameRenderer.render(m_rendererRef, m_rendererFlags);
	}
	
	@Override
	public boolean onBackButtonExit() {
		// The back button plays the hide script rather than leaving at once, and returns false.
		executeScript("hidePauseMenu");
		return false;
	}

}
