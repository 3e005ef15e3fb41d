/*
 * Shows a rate-the-app prompt: the manager holds blank.map plus the scripts of rate_app.map, while
 * start loads rate_app.map again as a separate GameMap drawn through its own renderer at
 * m_rateMapOffset. The "scroll" script call builds a LinearCharacterPath from that same offset
 * point toward the centre, onTick advances it each tick, and on completion runs "showRateText"
 * once. "yes" stores the rated preference, opens the store page and pops the state; "no" only pops
 * it. stop runs "rateCleanup", removes the three renderers and drops the two bitmap definitions.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.LinearCharacterPath;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameMapRenderer;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.renderer.TextRenderer;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.util.Utils;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

import java.io.IOException;

public class RateApplicationState extends ScriptState {

	private GameMapRenderer m_gameMapRenderer;
	private LargeObjectRenderer m_bgRenderer;
	private TextRenderer m_textRenderer;
	private GameMap m_rateMap;
	private PointF m_rateMapOffset;
	private LinearCharacterPath m_mapPath;

	public RateApplicationState(EngineActivity engineActivity) {
		super(engineActivity, R.id.gameView);
	}
	
	@Override
	protected GameManager getGameManager(int gameViewResourceId) {
		GameManager gm = new GameManager(activity, gameViewResourceId, null);
		gm.loadGameMap(this, "blank.map");
		// Only the scripts come from rate_app.map here; its tiles are drawn by the separate
		// GameMap built in start.
		gm.includeScriptsFromGameMap("rate_app.map");
		return gm;
	}
	
	@Override
	public void start() {
		super.start();
		UiUtils.centerGameMap(gameManager, view);
		try {
			m_rateMap = new GameMap(activity, "rate_app.map", null);
			m_rateMapOffset = new PointF();
			m_rateMapOffset.x = calculateDestinationOffsetX();
			// x starts at the centred position and y at -11, so the scroll path mainly moves the
			// map vertically.
			m_rateMapOffset.y = -11f;
		} catch(IOException e) {
			// A map that cannot be read makes start fail with IllegalStateException.
			throw new IllegalStateException("", e);
		}
		
		//setup renderers
		RenderChain chain = view.gameRenderer.findRenderChain(GameRenderer.UPDATE_SCREEN_RENDERER);
		// Scopes 102 and 103 match those set on the objects built below, and z 2000 to 2002 draws
		// the map, then backgrounds, then text.
		m_gameMapRenderer = new GameMapRenderer(IRenderer.RENDERER_TYPE_SCREEN, 2000, m_rateMap, m_rateMapOffset);
		chain.addRenderer(m_gameMapRenderer);
		
		m_bgRenderer = new LargeObjectRenderer(102, IRenderer.RENDERER_TYPE_SCREEN, 2001);
		chain.addRenderer(m_bgRenderer);
		
		m_textRenderer = new TextRenderer(103, IRenderer.RENDERER_TYPE_SCREEN, 2002);
		chain.addRenderer(m_textRenderer);
		
		//start prompt animation
		executeScript("doRatePrompt");
	}
	
	@Override
	public void stop() {
		// The cleanup script runs before super.stop(), while the state is still running.
		executeScript("rateCleanup");
		super.stop();
		
		RenderChain chain = view.gameRenderer.findRenderChain(GameRenderer.UPDATE_SCREEN_RENDERER);
		chain.removeRenderer(m_gameMapRenderer);
		chain.removeRenderer(m_bgRenderer);
		chain.removeRenderer(m_textRenderer);
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_INSTRUCTIONS_BG);
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_RATE_APP);
		gameManager.dispose();
	}

	@Override
	public void callExternal(String type, final Object... args) {
		if (type.equals("scroll")) {
			// The path gets the same PointF the map renderer draws from, heads for the centred
			// position and moves at speed 1.1f.
			m_mapPath = new LinearCharacterPath(m_rateMapOffset, null, calculateDestinationOffsetX(), calculateDestinationOffsetY(), 1.1f);
		} else if (type.equals("yes")) {
			PreferenceUtil.setBoolean(activity, AppGlobals.PREF_RATED_GAME, true);
			String pkgName = activity.getApplicationInfo().packageName;
			Utils.openLinkToMarket(AppGlobals.PLATFORM, activity, pkgName, "examplestudio");
			// Both answers pop this state, which leads to stop and its cleanup.
			activity.frameTimer.popActiveState();
		} else if (type.equals("no")) {
			activity.frameTimer.popActiveState();
		}
	}
	
	@Override
	public LargeObject createNamedLargeObject(String name, int charId, float mapColumn, float mapRow, boolean isBanner) {
		// Every charId uses the same RectF(3,0,8.25,1.25) region of the rate bitmap.
		LargeObject lgobj = new LargeObject(charId, new RectF(3, 0, 8.25f, 1.25f), new PointF(mapColumn, mapRow), AppGlobals.BITMAP_REFERENCE_RATE_APP);
		lgobj.rendererScope = 102;
		return lgobj;
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float mapColumn, float mapRow, float textSize, boolean highlighted) {
		TextObject tobj = super.createNamedTextObject(name, text, mapColumn, mapRow, textSize, highlighted);
		tobj.rendererScope = 103;
		
		char controlByte = name.charAt(0);
		// Names starting with 'n' or 'y' are centred button labels; other names keep the
		// superclass styling.
		if (controlByte=='n' || controlByte=='y') {
			tobj.alignment = Paint.Align.CENTER;
			tobj.color = 0xffffd931;
			tobj.setTypeface(activity,  AppGlobals.FONT_8_BIT);
		}
		
		return tobj;
	}

	@Override
	public void onTick(int tickCtr) {
		super.onTick(tickCtr);
		view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
		if (m_mapPath!=null) {
			m_mapPath.calculateNextLocation();
			if (m_mapPath.pathComplete()) {
				// Clearing the path before running the script makes "showRateText" run only once.
				m_mapPath = null;
				executeScript("showRateText");
			}
		}
	}
	
	@Override
	public boolean onBackButtonExit() {
		return true;
	}
	
	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		UiUtils.centerGameMap(gameManager, view);
		// The offset is null if the surface changes before start has loaded the map.
		if (m_rateMapOffset!=null) {
			centerRateMap();
		}
		// A resize during the slide sends it to the new centre; centerRateMap has already
		// put the offset there.
		if (m_mapPath!=null && !m_mapPath.pathComplete()) {
			m_mapPath.changePathDestination(m_rateMapOffset.x, m_rateMapOffset.y);
		}
	}
	
	private void centerRateMap() {
		m_rateMapOffset.x = calculateDestinationOffsetX();
		m_rateMapOffset.y = calculateDestinationOffsetY();
	}
	
	private float calculateDestinationOffsetX() {
		// Centres the map across the exact screen width in tiles; for example a 15-tile screen and
		// a 10-tile map give (15 - 10) / 2 = 2.5.
		return (view.VIEW_SCREEN_TILES_X_EXACT - m_rateMap.sizeX)/2f;
	}
	
	private float calculateDestinationOffsetY() {
		// Places the map 2 tiles below the current map scroll offset.
		return gameManager.getMapScrollOffset().y+2f;
	}
}
