/*
 * An enemy drawn on a grid cell that neither moves nor collides by itself: the move and collision
 * hooks are empty, and its location only changes through setLocation. Its tile is the cell color's
 * base plus a cycling offset of 0 to 2. getTileNum advances that animation as a side effect,
 * driven by the global game frame. A new enemy blinks during its first frames, and the fast-walk
 * flag switches it to a steady, faster cycle.
 */
package com.britevo.game.robots.character;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.IGameObject;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Side;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.data.GameCell;

public class EnemyCharacter implements ICharacter
{
	private static final int ENEMY_ANIMATION_LENGTH = 3;
	/**
	 * Sets the minimum delay between animation steps, the fast-walk period (24 * 2 / 3 = 16
	 * frames) and the entry blink window (48 frames).
	 */
	private static final int ANIMATION_COUNT_MIN = 24;
	/**
	 * The random extra delay added to the minimum, so normal animation steps come 24 to 143 frames
	 * apart.
	 */
	private static final int ANIMATION_COUNT = 120;
	
	private GameCharacter m_gameCharacter;
	
	/**
	 * Starting at -1 means the first call on the normal path advances at once.
	 */
	private int m_animationTriggerFrame = -1;
	private boolean m_fastWalk = false;
	private int m_tileOffset;
	private GameCell m_gameCell;
	private PointF m_location;
	/**
	 * Captured from the global frame at creation to time the entry blink.
	 */
	private int m_startFrame = AppGlobals.gameFrame;
	
	public EnemyCharacter(GameCell gameCell)
	{
		m_gameCell = gameCell;
		m_location = new PointF();
		m_tileOffset = (int)(Math.random() * ENEMY_ANIMATION_LENGTH);
		m_gameCharacter = new GameCharacter();
		m_gameCharacter.characterReference = 1;
	}
	
	public void animateFastWalk(boolean fastWalk)
	{
		m_fastWalk = fastWalk;
	}
	
	@Override
	public void initialize(EngineActivity activity) {}

	@Override
	public int getGameObjectType()
	{
		return GAME_OBJECT_TYPE_CHARACTER;
	}

	@Override
	public PointF getLocation()
	{
		return m_location;
	}
	
	/**
	 * Copies the coordinates into its own PointF, so later changes to the argument do not move the
	 * enemy.
	 */
	@Override
	public void setLocation(PointF location)
	{
		m_location.x = location.x;
		m_location.y = location.y;
	}

	@Override
	public void preMove(int gameFrame) {}

	@Override
	public void postMove(int gameFrame) {}

	@Override
	public void moveSingleFrameX(int speed) {}

	@Override
	public void moveSingleFrameY(int speed) {}

	@Override
	public GameCharacter getGameCharacterObject()
	{
		return m_gameCharacter;
	}

	@Override
	public int zIndex()
	{
		return AppGlobals.CHARACTER_ENEMY_Z_INDEX;
	}
	
	@Override
	public boolean characterNeedsUpdate()
	{
		return true;
	}

	@Override
	public short getTileNum()
	{
		boolean changeTile = true;
		
		// In fast walk the tile changes only on frames that are multiples of 16, and the scheduled
		// trigger is ignored.
		if (m_fastWalk)
		{
			// Fast animation when an enemy is moving across the field
			if ((AppGlobals.gameFrame % (ANIMATION_COUNT_MIN * 2 / 3)) != 0)
				changeTile = false;
		}
		else if ((AppGlobals.gameFrame - m_startFrame) > (ANIMATION_COUNT_MIN * 2) || ((AppGlobals.gameFrame / 8) % 2) != 0)
		// Blink if enemies are just coming in
		{
			// Wait until the next animation frame is due
			if (AppGlobals.gameFrame < m_animationTriggerFrame)
				changeTile = false;
		}
		else
		{
			// During the first 48 frames, frames where gameFrame / 8 is even return tile 96 and
			// skip the animation update. With a start at 100, frame 105 gives 13 (odd, so the
			// color tile), while frame 112 gives 14 (even, so 96).
			return 96;
		}
		
		if (changeTile)
		{
			// Each change schedules the next normal-path step 24 to 143 frames ahead and moves the
			// offset through 0, 1, 2, 0.
			m_animationTriggerFrame = (int)(Math.random() * ANIMATION_COUNT) + ANIMATION_COUNT_MIN + AppGlobals.gameFrame;
			m_tileOffset = (m_tileOffset + 1) % ENEMY_ANIMATION_LENGTH;
		}
		
		int baseTile;
		// Colors without a case use base 70; red with offset 2 gives 82.
		switch (m_gameCell.characterColor)
		{
			case RED:
				baseTile = 80;
				break;
			case GREEN:
				baseTile = 73;
				break;
			case YELLOW:
				baseTile = 83;
				break;
			case BLUE:
				baseTile = 90;
				break;
			case PURPLE:
				baseTile = 93;
				break;
			default:
				baseTile = 70;
				break;
		}
		
		return (short)(baseTile + m_tileOffset);
	}

	@Override
	public boolean checkForCharacterCollisions()
	{
		return false;
	}

	@Override
	public void processCollision(IGameObject col, Side side) {}
}
