/*
 * Builds the score panel at the top left: a box, three header labels and three value texts in the
 * digital font. Each update method copies one current value from AppGlobals.playerData into its
 * text, and nothing refreshes the values otherwise.
 */
package com.britevo.game.robots.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

public class ScoreBoard {
	/**
	 * Headers sit at x 1.45 and values at x 3.7, with rows at y 1.3, 2.15 and 3.0, each 0.85
	 * apart.
	 */
	private static final float SCREEN_HEADER_X = 1.45f;
	private static final float SCREEN_SCORE_Y = 1.3f;
	private static final float SCREEN_ENEMIES_LEFT_Y = 2.15f;
	private static final float SCREEN_LEVEL_Y = 3.0f;
	/**
	 * Both colors are ARGB with full alpha.
	 */
	private static final int HEADER_TEXT_COLOR = 0xFFD6F569;
	private static final int VALUE_TEXT_COLOR = 0xFFFFFFFF;
	private static final float SCREEN_VALUE_X = 3.7f;
	
	private TextObject m_scoreText;
	private TextObject m_enemiesLeftText;
	private TextObject m_levelText;

	public ScoreBoard(Context context, GameManager gameManager) {
		LargeObject scorebox = new LargeObject(
			100,
			new RectF(0, 0, 5.0f, 3.0f),
			new PointF(1f, 0.5f),
			AppGlobals.BITMAP_REFERENCE_SCORE_BOX,
			Anchor.UPPER_LEFT);
		
		gameManager.queueEvent(GameManager.EVENT_LARGE_OBJECT_ADDED, scorebox);

		addTextObject(context, gameManager, R.string.score_header, SCREEN_HEADER_X, SCREEN_SCORE_Y, HEADER_TEXT_COLOR, false);
		addTextObject(context, gameManager, R.string.enemies_left, SCREEN_HEADER_X, SCREEN_ENEMIES_LEFT_Y, HEADER_TEXT_COLOR, false);
		addTextObject(context, gameManager, R.string.level_header, SCREEN_HEADER_X, SCREEN_LEVEL_Y, HEADER_TEXT_COLOR, false);
		
		// -1 means no string resource, so the value texts stay empty until an update method runs.
		m_scoreText = addTextObject(context, gameManager, -1, SCREEN_VALUE_X, SCREEN_SCORE_Y, VALUE_TEXT_COLOR, true);
		m_enemiesLeftText = addTextObject(context, gameManager, -1, SCREEN_VALUE_X, SCREEN_ENEMIES_LEFT_Y, VALUE_TEXT_COLOR, true);
		m_levelText = addTextObject(context, gameManager, -1, SCREEN_VALUE_X, SCREEN_LEVEL_Y, VALUE_TEXT_COLOR, true);
	}
	
	private TextObject addTextObject(
			Context context,
			GameManager gameManager,
			int resourceId,
			float x,
			float y,
			int color,
			boolean digitalFont) {
		String text = resourceId == -1
				? ""
				: context.getString(resourceId);
		// Text size is 1.25, anchored at its upper-left corner.
		TextObject textObject = new TextObject(
				text,
				x, y,
				1.25f,
				Anchor.UPPER_LEFT,
				true);
		if (digitalFont) {
			textObject.setTypeface(context, AppGlobals.FONT_DIGITAL);
		}
		textObject.color = color;
		gameManager.queueEvent(GameManager.EVENT_TEXT_ADDED, textObject);
		return textObject;
	}
	
	public void updateScore(){
		m_scoreText.text = Integer.toString(AppGlobals.playerData.score);
	}
	
	public void updateEnemiesLeft(){
		// For example, 4 enemies hit out of 10 shows as "4 / 10".
		m_enemiesLeftText.text = Integer.toString(AppGlobals.playerData.levelEnemiesHit) + " / " + Integer.toString(AppGlobals.playerData.levelEnemiesTotal);
	}
	
	public void updateLevel(){
		// NOTE: levels are 0-indexed, but shown 1-indexed
		m_levelText.text = Integer.toString(AppGlobals.playerData.level + 1);
	}
}
