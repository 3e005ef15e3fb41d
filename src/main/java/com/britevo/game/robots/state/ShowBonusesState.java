/*
 * Shows the bonus explanation screen, run by scripts taken from "show_bonuses.map". start loads
 * that map, puts a map renderer, a large-object renderer (scope 102) and a text renderer (scope
 * 103) on the given render chain, then runs "doBonuses". Objects created for the script get those
 * scopes so they reach the matching renderers. A "scroll" call builds a path that onTick advances
 * until it completes, which then runs "instPage6". A "complete" call takes the three renderers off
 * the chain, and stop runs "instCleanup" and clears the background bitmap definition.
 */
package com.britevo.game.robots.state;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.LinearCharacterPath;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameMap;
import com.britevo.game.engine.renderer.GameMapRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.renderer.TextRenderer;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

import java.io.IOException;

/**
 * Script-driven screen that draws the bonus map and its text on render chain m_renderChainRef and
 * scrolls the map into place when the script calls "scroll".
 */
public class ShowBonusesState extends ScriptState {
	/**
	 * Id of a render chain owned elsewhere; it is looked up again each time it is needed instead
	 * of being cached.
	 */
	private int m_renderChainRef = -1;
	private GameMapRenderer m_gameMapRenderer;
	private LargeObjectRenderer m_bgRenderer;
	private TextRenderer m_textRenderer;
	
	private GameMap m_instructionsMap;
	/**
	 * One PointF instance goes to both the map renderer and the scroll path, and
	 * centerInstructionsMap writes into it in place rather than replacing it.
	 */
	private PointF m_instructionsMapOffset;
	/**
	 * Non-null only while a scroll is running; onTick sets it back to null once the path reports
	 * completion.
	 */
	private LinearCharacterPath m_mapPath;
	
	public ShowBonusesState(EngineActivity activity, int renderChainRef) {
		super(activity, R.id.gameView);
		
		m_renderChainRef = renderChainRef;
	}
	
	@Override
	protected GameManager getGameManager(int viewId) {
		GameManager gameManager = super.getGameManager(viewId);
		// Adds the scripts of show_bonuses.map to the manager this state runs, in addition to
		// whatever the base class loads.
		gameManager.includeScriptsFromGameMap("show_bonuses.map");
		return gameManager;
	}
	
	@Override
	public void start() {
		super.start();
		
		try {
			m_instructionsMap = new GameMap(activity, "show_bonuses.map", null);
			m_instructionsMapOffset = new PointF();
			// x starts at its centered destination and y at -11, so a later scroll changes mostly
			// y.
			m_instructionsMapOffset.x = calculateDestinationOffsetX();
			m_instructionsMapOffset.y = -11f;
		}
		catch (IOException e){
			// The IOException is wrapped in an unchecked exception because start() cannot declare
			// it, so a failed map load aborts the state.
			throw new IllegalStateException("", e);
		}
		
		// The map, background and text renderers take the consecutive order values 2000, 2001 and
		// 2002 on the chain.
		final int INSTRUCTIONS_RENDERER_ORDER_CHAIN = 2000;
		
		RenderChain renderChain = view.gameRenderer.findRenderChain(m_renderChainRef);
		m_gameMapRenderer = new GameMapRenderer(
				IRenderer.RENDERER_TYPE_SCREEN,
				INSTRUCTIONS_RENDERER_ORDER_CHAIN,
				m_instructionsMap, m_instructionsMapOffset);
		renderChain.addRenderer(m_gameMapRenderer);
		// 102 is the scope that createNamedLargeObject puts on every object, and 103 the scope
		// createNamedTextObject puts on text.
		m_bgRenderer = new LargeObjectRenderer(
				102,
				IRenderer.RENDERER_TYPE_SCREEN,
				INSTRUCTIONS_RENDERER_ORDER_CHAIN + 1);
		renderChain.addRenderer(m_bgRenderer);
		m_textRenderer = new TextRenderer(103, IRenderer.RENDERER_TYPE_SCREEN, INSTRUCTIONS_RENDERER_ORDER_CHAIN + 2);
		renderChain.addRenderer(m_textRenderer);
		// Runs only after all three renderers are on the chain.
		executeScript("doBonuses");
	}
	
	@Override
	public void stop() {
		executeScript("instCleanup");
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_INSTRUCTIONS_BG);
		super.stop();
	}
	
	@Override
	public void callExternal(String methodName, Object...args){
		if (methodName.equals("scroll")) {
			// Path from the current offset to the centered x and the y computed below, at speed
			// 1.1; with a scroll offset y of 0 the target y is 3.5.
			m_mapPath = new LinearCharacterPath(
					m_instructionsMapOffset,
					null,
					calculateDestinationOffsetX(),
					calculateDestinationOffsetY(),
					1.1f);
		}
		else if (methodName.equals("complete")) {
			// Only the renderers are removed; the map, offset and any running path stay in their
			// fields.
			final RenderChain chain = view.gameRenderer.findRenderChain(m_renderChainRef);
			chain.removeRenderer(m_gameMapRenderer);
			chain.removeRenderer(m_bgRenderer);
			chain.removeRenderer(m_textRenderer);
		}
	}
	
	@Override
	public LargeObject createNamedLargeObject(
			String name,
			int iconId,
			float tileX,
			float tileY,
			boolean isBanner) {
		// Every object is one tile of the bitmap, and the icon id only chooses which tile of that
		// sheet is shown.
		float objectWidth = 1;
		float objectHeight = 1;
		// Icon ids not listed in the switch keep column 11, row 2; for example 164 gives the
		// source rect (12,1)-(13,2).
		float tileColumn = 11;
		float tileRow = 2;
		
		switch (iconId) {
		case 162:
			tileColumn = 10;
			break;
		case 163:
			tileColumn = 12;
			break;
		case 164:
			tileColumn = 12;
			tileRow = 1;
			break;
		case 171:
			tileColumn = 13;
			break;
		case 172:
			tileColumn = 11;
			tileRow = 1;
			break;
		}
		
		final LargeObject obj = new LargeObject(
				iconId, 
				new RectF(tileColumn, tileRow, tileColumn + objectWidth, tileRow + objectHeight),
				new PointF(tileX, tileY),
				AppGlobals.BITMAP_REFERENCE_INSTRUCTIONS_BG);
		// Scope 102 matches the LargeObjectRenderer added in start.
		obj.rendererScope = 102;
		return obj;
	}
	
	@Override
	public TextObject createNamedTextObject(
			String name,
			String value,
			float x,
			float y,
			float size,
			boolean highlighted) {
		
		final TextObject obj = super.createNamedTextObject(name, value, x, y, size, highlighted);
		// Scope 103 matches the TextRenderer added in start.
		obj.rendererScope = 103;
		
		obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
		
		// Only the text named "n" is centered and dark gray; all other text keeps what the base
		// method set.
		if (name.equals("n")) {
			obj.alignment = Paint.Align.CENTER;
			obj.color = Color.DKGRAY;
		}
		
		return obj;
	}

	@Override
	public void onTick(int frame) {
		super.onTick(frame);
		
		// Draws only this state's chain, then advances any running scroll by one step.
		view.gameRenderer.render(m_renderChainRef);
		if (m_mapPath != null) {
			m_mapPath.calculateNextLocation();
			if (m_mapPath.pathComplete()) {
				// Cleared before the script runs, so "instPage6" fires once per scroll.
				m_mapPath = null;
				executeScript("instPage6");
			}
		}
	}
	
	@Override
	public boolean onBackButtonExit() {
		executeScript("bonusesComplete");
		// Runs "bonusesComplete" and reports false to the caller.
		return false;
	}
	
	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		
		// Surfaces can change before start has created the offset, so the null check avoids a
		// crash there.
		if (m_instructionsMapOffset != null) {
			// On a surface change the map jumps straight to its destination on both axes, even in
			// the middle of a scroll.
			centerInstructionsMap();
		}
		
		if (m_mapPath != null && !m_mapPath.pathComplete()) {
			// A running path is pointed at the newly computed destination so it still ends in the
			// right place on the new surface.
			m_mapPath.changePathDestination(m_instructionsMapOffset.x, m_instructionsMapOffset.y);
		}
	}
	
	private void centerInstructionsMap() {
		m_instructionsMapOffset.x = calculateDestinationOffsetX();
		m_instructionsMapOffset.y = calculateDestinationOffsetY();
	}
	
	private float calculateDestinationOffsetX() {
		// Centers the map horizontally: a screen 20 tiles wide with a 16-tile map gives 2.
		return (view.VIEW_SCREEN_TILES_X_EXACT - m_instructionsMap.sizeX) / 2;
	}
	
	private float calculateDestinationOffsetY() {
		// 3.5 tiles below the scroll offset y, since 5 - 1.5 = 3.5; an offset y of -2 gives 1.5.
		return gameManager.getMapScrollOffset().y + 5 - 1.5f;
	}
}
