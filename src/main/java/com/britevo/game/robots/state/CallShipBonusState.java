/*
 * Runs a scripted bonus sequence on the game view. getGameManager adds the call-ship scripts to
 * the default manager. start plays a long background sound, puts a ship renderer and an effects
 * renderer into the caller's render chain, and runs do_call_ship. The script gets its ship from
 * createNamedLargeObject and switches the effects with callExternal "start" or "stop". Each tick
 * renders that chain with the caller's flags, and stop removes both renderers and ends the sound.
 */
package com.britevo.game.robots.state;

import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.renderer.CallShipEffectsRenderer;

public class CallShipBonusState extends ScriptState {

	/**
	 * Key of the render chain that start adds to, stop removes from and onTick renders.
	 */
	private int m_rendererRef;
	private int m_rendererFlags;

	private LargeObjectRenderer m_shipRenderer;
	private CallShipEffectsRenderer m_shipEffectsRenderer;
	
	public CallShipBonusState(EngineActivity engineActivity, int rendererRef, int rendererFlags) {
		super(engineActivity, R.id.gameView);
		m_rendererRef = rendererRef;
		m_rendererFlags = rendererFlags;
	}

   @Override
   protected GameManager getGameManager(final int viewResourceId) {
      // add the call ship scripts to the default game manager
      final GameManager result = super.getGameManager(viewResourceId);
      result.includeScriptsFromGameMap("call_ship.map");
      return result;
   }

	@Override
	public void start() {
		super.start();
		
		activity.soundManager.playLongSoundEffect(R.raw.bonus_ship_bg);
		
		final int rendererOrder = 1050;
		final RenderChain renderChain = view.gameRenderer.findRenderChain(m_rendererRef);
		// 202 is the same value createNamedLargeObject gives the ship as rendererScope, so keep
		// the two in step.
		m_shipRenderer = new LargeObjectRenderer(202, IRenderer.RENDERER_TYPE_SCREEN, rendererOrder);
		renderChain.addRenderer(m_shipRenderer);
		
		// Its order is 1049, one below the ship renderer's 1050.
		m_shipEffectsRenderer = new CallShipEffectsRenderer(1049);
		renderChain.addRenderer(m_shipEffectsRenderer);
		// The script runs only after both renderers exist, because its callExternal calls use
		// m_shipEffectsRenderer.
		this.executeScript("do_call_ship");
	}

	@Override
	public LargeObject createNamedLargeObject(final String lobName, final int lobRef, final float lobX, final float lobY,
		final boolean isBanner) {
		LargeObject result = null;
		// Only ref 100 gives an object, a ship covering a 4 by 2 rect at the given point; any
		// other ref returns null.
		if (lobRef == 100) {
			result = new LargeObject(lobRef, new RectF(0, 0, 4, 2), new PointF(lobX, lobY), AppGlobals.BITMAP_REFERENCE_SHIP);
			result.rendererScope = 202;
		}
		return result;
	}
	
	@Override
	public void callExternal(final String methodName, final Object... args) {
		// Both names use the renderer built in start; any other method name is ignored.
		if (methodName.equals("start")) {
			this.m_shipEffectsRenderer.start();
		} else if (methodName.equals("stop")) {
			this.m_shipEffectsRenderer.stop();
		}
	}
	
	@Override
	public void stop() {
		super.stop();
		
		// The chain is looked up again by the same key, so the renderers are removed from the
		// chain they were added to.
		final RenderChain renderChain = view.gameRenderer.findRenderChain(m_rendererRef);
		renderChain.removeRenderer(m_shipRenderer);
		renderChain.removeRenderer(m_shipEffectsRenderer);
		activity.soundManager.stopSoundEffect(R.raw.bonus_ship_bg);
	}
	
	@Override
	public void onTick(final int frameTicks) {
		super.onTick(frameTicks);
		
		view.gameRenderer.render(m_rendererRef, m_rendererFlags);
	}

}
