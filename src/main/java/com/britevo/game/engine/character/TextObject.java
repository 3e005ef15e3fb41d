/*
 * Holds text for on-screen display along with its anchor point, size ratio, colour, alignment and
 * highlight flag. setText stores either a single string or an array of lines, depending on whether
 * the text contains newlines. setTypeface loads font files from assets through a static cache, so
 * any given asset path is loaded at most once for all instances.
 */
package com.britevo.game.engine.character;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.britevo.game.engine.renderer.IRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to display text in the game.
 * 
 * @see com.britevo.game.engine.character.IGameObject
 */
public class TextObject implements IGameObject
{
	private PointF m_location;
	public String text;
	public String[] multiLineText;
	/**
	 * Counts characters only; newline separators are not included.
	 */
	public float textLength;
	/**
	 * Reset to -1 by every setText call.
	 */
	public float drawLength;
	public float sizeRatio;
	public Anchor anchor;
	public int color;
	public Paint.Align alignment = Paint.Align.LEFT;
	public int rendererScope = IRenderer.RENDERER_SCOPE_SYSTEM;
	public boolean highlight;
	private Typeface m_typeface;
	/**
	 * Shared by all instances and keyed by the asset path; it is created on the first non-null
	 * setTypeface call.
	 */
	private static Map<String, Typeface> m_typefaceMap = null;

	public TextObject(String _text, float _screenAnchorPointX, float _screenAnchorPointY)
	{
		this(_text, new PointF(_screenAnchorPointX, _screenAnchorPointY), 1.0f, Anchor.MAP, false);
	}

	public TextObject(String _text, float _screenAnchorPointX, float _screenAnchorPointY, float _sizeRatio, Anchor _anchor, boolean _highlight)
	{
		this(_text, new PointF(_screenAnchorPointX, _screenAnchorPointY), _sizeRatio, _anchor, _highlight);
	}

	public TextObject(String _text, PointF _screenAnchorPoint)
	{
		this(_text, _screenAnchorPoint, 1.0f, Anchor.MAP, false);
	}

	/**
	 * The anchor point is stored by reference, so later changes to that PointF move the text.
	 */
	public TextObject(String _text, PointF _screenAnchorPoint, float _sizeRatio, Anchor _anchor, boolean _highlight)
	{
		sizeRatio = _sizeRatio;
		anchor = _anchor;
		highlight = _highlight;
		color = 0;
		m_location = _screenAnchorPoint;

		setText(_text);
	}

	/**
	 * _text must not be null, since contains is called on it. For "ab\ncde", multiLineText is
	 * {"ab","cde"}, text is null and textLength is 5. Only one of text and multiLineText is
	 * non-null after each call.
	 */
	public void setText(String _text)
	{
		// multiline check
		if (_text.contains("\n"))
		{
			text = null;
			multiLineText = _text.split("\n");
			textLength = 0;
			for (int i = 0; i < multiLineText.length; ++i)
			{
				textLength += multiLineText[i].length();
			}
		}
		else
		{
			text = _text;
			multiLineText = null;
			textLength = _text.length();
		}
		drawLength = -1;
	}

	/**
	 * Passing null clears the typeface but leaves the cache untouched.
	 */
	public void setTypeface(Context context, String typefaceTTF)
	{
		if (typefaceTTF != null)
		{
			if (m_typefaceMap == null)
				m_typefaceMap = new HashMap<String, Typeface>(); // try not to create this unless sure we need it
			m_typeface = m_typefaceMap.get(typefaceTTF);
			if (m_typeface == null)
			{
				m_typeface = Typeface.createFromAsset(context.getAssets(), typefaceTTF); // heavy handed, only do if necessary
				m_typefaceMap.put(typefaceTTF, m_typeface);
			}
		}
		else
		{
			m_typeface = null;
		}
	}

	public Typeface getTypeface()
	{
		return m_typeface;
	}

	@Override
	public int getGameObjectType()
	{
		return IGameObject.GAME_OBJECT_TYPE_TEXT;
	}

	@Override
	public PointF getLocation()
	{
		return m_location;
	}
}
