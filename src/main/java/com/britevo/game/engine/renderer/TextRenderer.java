/*
 * Draws text objects onto the canvas each frame. The list comes either from the constructor or,
 * when that is null, from the current map. Objects are skipped when their scope differs from this
 * renderer's scope or when nothing of them is revealed yet. Each object's position is converted
 * from tile units, relative to its anchor, into pixels. One of two reused paints is then
 * configured from the object. Multi-line text is stacked downward at 1.25 times the text size, and
 * a partial draw length reveals characters across lines in order.
 */
package com.britevo.game.engine.renderer;

import android.graphics.Paint;
import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.ui.GameSurfaceView;

import java.util.List;

/**
 * renders the given list of text objects, or the text objects of the current GameMap when no list is given.
 * Only text objects whose renderer scope matches this renderer's scope are drawn.
 */
public class TextRenderer implements IRenderer {

	final public static int ORDER = 400;
	private int m_rendererOrder;
	private int m_rendererScope;
	private int m_rendererType;
	private List<TextObject> m_textObjectList;

	private Paint m_textPaint;

	/**
	 * This color is used when an object's color is 0. The highlight color below plays the same
	 * role for highlighted text.
	 */
	public int m_textPaintColor = 0xffe4ffe0;

	private Paint m_highlightTextPaint;

	public int m_highlightTextPaintColor = 0xfffff600;

	private Paint.FontMetrics m_fontMetrics = new Paint.FontMetrics();


	public TextRenderer() {
		this(RENDERER_SCOPE_SYSTEM, RENDERER_TYPE_SCREEN, ORDER, null);
	}

	public TextRenderer(int rendererScope, int rendererType, int order, List<TextObject> textObjectList) {
		m_rendererScope = rendererScope;
		m_rendererType = rendererType;
		m_rendererOrder = order;
		m_textObjectList = textObjectList;

		m_textPaint = new Paint();
		m_textPaint.setAntiAlias(true);

		m_highlightTextPaint = new Paint();
		m_highlightTextPaint.setAntiAlias(true);
	}

	public TextRenderer(int rendererScope, int rendererType, int order) {
		this(rendererScope, rendererType, order, null);
	}

	public void initialize(EngineActivity activity, GameSurfaceView view) {

	}

	public void dispose() {

	}

	public void render(RendererParams params) {
		List<TextObject> textObjects;
		GameManager gm = params.view.gameManager;

		// A list supplied at construction takes precedence over the map's text objects.
		if (m_textObjectList != null) {
			textObjects = m_textObjectList;
		} else {
			textObjects = gm.gameMap.textObjects;
		}

		int textCount = textObjects.size();

		for (int i = 0; i < textCount; i++) {
			TextObject object = textObjects.get(i);

			if (object.rendererScope != m_rendererScope) {
				continue;
			}

			// A drawLength of -1 means draw everything. Any other value below 1 means no
			// characters are revealed yet.
			if (object.drawLength != -1 && object.drawLength < 1) {
				continue;
			}

			PointF loc = object.getLocation();
			PointF scrollOffset = gm.getMapScrollOffset();
			float xCoord = loc.x;
			float yCoord = loc.y;

			// MAP scrolls on both axes. TOP, BOTTOM, LEFT and RIGHT scroll along one axis only.
			// The corner anchors, and any anchor not listed, stay fixed on screen. For example,
			// RIGHT with VIEW_SCREEN_TILES_X_EXACT 15 and x 2 places the text at tile 13.
			switch (object.anchor) {
			case MAP:
				xCoord += scrollOffset.x;
				yCoord += scrollOffset.y;
				break;
			case TOP:
				xCoord += scrollOffset.x;
				break;
			case BOTTOM:
				yCoord = params.view.VIEW_SCREEN_TILES_Y_EXACT - yCoord;
				xCoord += scrollOffset.x;
				break;
			case LEFT:
				yCoord += scrollOffset.y;
				break;
			case RIGHT:
				xCoord = params.view.VIEW_SCREEN_TILES_X_EXACT - xCoord;
				yCoord += scrollOffset.y;
				break;
			case UPPER_RIGHT:
				xCoord = params.view.VIEW_SCREEN_TILES_X_EXACT - xCoord;
				break;
			case LOWER_LEFT:
				yCoord = params.view.VIEW_SCREEN_TILES_Y_EXACT - yCoord;
				break;
			case LOWER_RIGHT:
				xCoord = params.view.VIEW_SCREEN_TILES_X_EXACT - xCoord;
				yCoord = params.view.VIEW_SCREEN_TILES_Y_EXACT - yCoord;
				break;
			default:
				break;
			}

			xCoord *= params.activity.SCREEN_TILE_PIXEL_SIZE;
			yCoord *= params.activity.SCREEN_TILE_PIXEL_SIZE;

			Paint paintToUse;

			// Both paints are shared by all objects, so every property is reset here to avoid
			// leaking values from the previous object.
			if (object.highlight) {
				paintToUse = m_highlightTextPaint;
				paintToUse.setTypeface(object.getTypeface());
				paintToUse.setTextAlign(object.alignment);
				paintToUse.setColor(object.color == 0 ? m_highlightTextPaintColor : object.color);
				paintToUse.setTextSize(params.activity.BASE_FONT_SIZE_HIGHLIGHT_PX * object.sizeRatio);
			} else {
				paintToUse = m_textPaint;
				paintToUse.setTypeface(object.getTypeface());
				paintToUse.setTextAlign(object.alignment);
				paintToUse.setColor(object.color == 0 ? m_textPaintColor : object.color);
				paintToUse.setTextSize(params.activity.BASE_FONT_SIZE_PX * object.sizeRatio);
			}


			// if the text is partially drawn
			if (object.drawLength != -1) {

				if (object.multiLineText != null) {
					int charDrawCount = 0;
					float lineSpacing = 1.25f;

					float lineHeight = paintToUse.getTextSize() * lineSpacing;

					for (int lineNum = 0; lineNum < object.multiLineText.length && charDrawCount < object.drawLength; lineNum++) {
						String lineText = object.multiLineText[lineNum];

						int chars = lineText.length();

						// Revealed characters run across lines in order. For example, drawLength 7
						// with lines "Hello" and "World" draws 5 characters, then 2, and the loop
						// stops at 7.
						if ((charDrawCount + chars) > object.drawLength) {
							chars = (int) object.drawLength - charDrawCount;
						}

						charDrawCount += chars;

						params.canvas.drawText(lineText, 0, chars, xCoord, yCoord, paintToUse);
						yCoord += lineHeight;
					}

				} else {
					// A single-line string is cut to the first (int) drawLength characters.
					params.canvas.drawText(object.text, 0, (int) object.drawLength, xCoord, yCoord, paintToUse);
				}
			} else {
				if (object.multiLineText != null) {
					float lineSpacing = 1.25f;
					float lineHeight = paintToUse.getTextSize() * lineSpacing;

					for (int lineNum = 0; lineNum < object.multiLineText.length; lineNum++) {
						String lineText = object.multiLineText[lineNum];
						params.canvas.drawText(lineText, xCoord, yCoord, paintToUse);
						yCoord += lineHeight;
					}

				} else {
					params.canvas.drawText(object.text, xCoord, yCoord, paintToUse);
				}
			}
		}
	}

	public int getRendererType() {
		return m_rendererType;
	}

	public int getRendererOrder() {
		return m_rendererOrder;
	}

}
