/*
 * Plays a game-over zoom on a given enemy. startAnimation copies that enemy's tile from the sprite
 * sheet and places it over the enemy's screen tile. Each later render enlarges the drawn box and
 * shifts it downward; after startRotateEnemy, it also spins the box faster and faster. Drawing
 * happens only while a game manager is held, so resetAnimation and dispose stop it. initialize
 * must come before startAnimation, because it sets m_activity; the change listener it registers
 * keeps m_activity pointing at the current activity.
 */
package com.britevo.game.robots.renderer;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RendererParams;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

public class GameOverEffectsRenderer implements IRenderer, IEngineActivityChangeListener {
	private EngineActivity m_activity;
	private GameManager m_gameManager;
	private Paint m_paint = new Paint();
	private float m_pixelIncreaseYFast, m_pixelIncreaseYSlow, m_pixelIncreaseX;
	private Rect m_srcRect = new Rect();
	private RectF m_destRect = new RectF();
	private boolean m_rotateEnemy = false;
	private float m_rotateDegrees, m_rotateDegreesAddition;
	
	@Override
	public void initialize(EngineActivity activity, GameSurfaceView surfaceView) {
		m_activity = activity;
		m_activity.addEngineActivityChangedListener(this);
	}
	
	@Override
	public void dispose() {
		m_activity.removeEngineActivityChangedListener(this);
		m_activity = null;
		m_gameManager = null;
		m_rotateEnemy = false;
	}
	
	public void startAnimation(GameManager manager, ICharacter disasterEnemy) {
		m_gameManager = manager;
		PointF offset = m_gameManager.getMapScrollOffset();
		PointF location = disasterEnemy.getLocation();
		// Location and scroll offset are in tiles. Their sum times the screen tile size gives the
		// pixel box of one on-screen tile.
		m_destRect.left = (location.x + offset.x) * m_activity.SCREEN_TILE_PIXEL_SIZE;
		m_destRect.right = m_destRect.left + m_activity.SCREEN_TILE_PIXEL_SIZE;
		m_destRect.top = (location.y + offset.y) * m_activity.SCREEN_TILE_PIXEL_SIZE;
		m_destRect.bottom = m_destRect.top + m_activity.SCREEN_TILE_PIXEL_SIZE;
		
		int disasterEnemyTileNum = disasterEnemy.getTileNum();
		GameSurfaceView surfaceView = m_activity.findGameSurfaceView(R.id.gameView);
		BitmapDefinition bitmapDef = m_activity.bitmapManager.getBitmap(surfaceView, AppGlobals.BITMAP_REFERENCE_GAME);
		// Tile numbers run row by row. With 8 tiles per row, tile 19 sits in column 3, row 2.
		m_srcRect.left = (disasterEnemyTileNum % bitmapDef.numTilesX) * m_activity.BITMAP_TILE_PIXEL_SIZE;
		m_srcRect.right = m_srcRect.left + m_activity.BITMAP_TILE_PIXEL_SIZE;
		m_srcRect.top = (disasterEnemyTileNum / bitmapDef.numTilesX) * m_activity.BITMAP_TILE_PIXEL_SIZE;
		m_srcRect.bottom = m_srcRect.top + m_activity.BITMAP_TILE_PIXEL_SIZE;
		
		// Each side moves out by the average of the two vertical steps. Width and height therefore
		// both grow by 0.15 tiles per frame, so the box stays square while its centre sinks 0.025
		// tiles. For a 64-pixel tile, the steps are: top 3.2, bottom 6.4, each side 4.8.
		m_pixelIncreaseYSlow = m_activity.SCREEN_TILE_PIXEL_SIZE * 0.05f;
		m_pixelIncreaseYFast = m_activity.SCREEN_TILE_PIXEL_SIZE * 0.1f;
		m_pixelIncreaseX = (m_pixelIncreaseYFast + m_pixelIncreaseYSlow) / 2;
	}
	
	public void startRotateEnemy() {
		m_rotateEnemy = true;
		m_rotateDegrees = 0;
		m_rotateDegreesAddition = 0.1f;
	}
	
	public void resetAnimation() {
		m_gameManager = null;
		m_rotateEnemy = false;
	}

	@Override
	public void render(RendererParams params) {
		if (m_gameManager != null) {
			GameSurfaceView surfaceView = m_activity.findGameSurfaceView(R.id.gameView);
			Bitmap mapBitmap = m_activity.bitmapManager.getBitmap(surfaceView, m_gameManager.gameMap.properties.objectsBitmapReference).bitmap;
			// The box is changed in place, so growth builds up frame after frame from the box set
			// in startAnimation.
			m_destRect.left -= m_pixelIncreaseX;
			m_destRect.right += m_pixelIncreaseX;
			m_destRect.top -= m_pixelIncreaseYSlow;
			m_destRect.bottom += m_pixelIncreaseYFast;
			
			if (m_rotateEnemy) {
				params.canvas.save();
				
				// The step is multiplied by 1.1 before it is added, so the first frame turns 0.11
				// degrees and the spin speeds up geometrically; after 30 frames, the step is about
				// 1.74 degrees. The pivot is centred across the current box and a quarter of the
				// way down it.
				m_rotateDegreesAddition *= 1.1f;
				m_rotateDegrees += m_rotateDegreesAddition;
				params.canvas.rotate(m_rotateDegrees, ((m_destRect.right - m_destRect.left) / 2) + m_destRect.left, ((m_destRect.bottom - m_destRect.top) / 4) + m_destRect.top);
			}
			
			params.canvas.drawBitmap(mapBitmap, m_srcRect, m_destRect, m_paint);
			
			// Restoring removes the rotation, so drawing done after this on the same canvas is not
			// turned.
			if (m_rotateEnemy) {
				params.canvas.restore();
			}
		}
	}

	@Override
	public int getRendererType() {
		return RENDERER_TYPE_SCREEN;
	}

	@Override
	public int getRendererOrder() {
		// The order value is fixed; no constructor argument sets it.
		return 999;
	}

	@Override
	public void onEngineActivityChanged(EngineActivity engineActivity) {
		m_activity = engineActivity;
	} 

}
