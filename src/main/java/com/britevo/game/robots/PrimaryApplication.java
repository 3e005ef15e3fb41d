/*
 * Supplies the engine application with a crash-report stats provider and the current activity,
 * both taken from AppGlobals fields.
 */
package com.britevo.game.robots;

import android.app.Activity;

import com.britevo.game.engine.EngineApplication;
import com.britevo.game.engine.crashreporter.IPlayerStatsCrashDataProvider;
import com.britevo.game.robots.data.PlayerData;

public class PrimaryApplication extends EngineApplication
{
	@Override
	public IPlayerStatsCrashDataProvider getCrashDataProvider()
	{
		// Each call builds a fresh text block with one indented "name:value" line per player
		// field, in a fixed order. When no player data is set it returns the single line "none".
		// For example, level 3 yields "  level:3" followed by a newline.
		return new IPlayerStatsCrashDataProvider()
		{
			@Override
			public String provideStats()
			{
				final String indent = "  ";
				String stats = null;

				PlayerData playerData = AppGlobals.playerData;
				if (playerData != null)
				{
					String level = indent + "level:" + playerData.level + "\n";
					String difficulty = indent + "difficulty:" + playerData.difficulty + "\n";
					String score = indent + "score:" + playerData.score + "\n";
					String levelHit = indent + "lvl hit:" + playerData.levelEnemiesHit + "\n";
					String levelTotal = indent + "lvl total:" + playerData.levelEnemiesTotal + "\n";
					String initialEnemies = indent + "lvl initial:" + playerData.levelInitialEnemies + "\n";
					String xpos = indent + "x:" + playerData.gridLocationX + "\n";
					String ypos = indent + "y:" + playerData.gridLocationY + "\n";
					String direction = indent + "dir:" + playerData.direction + "\n";

					stats = level + difficulty + score + levelHit + levelTotal + initialEnemies + xpos + ypos + direction;
				}
				else
				{
					stats = "none" + "\n";
				}
				
				return stats;
			}
		};
	}

	@Override
	public Activity getActivity()
	{
		// Returns whichever activity last stored itself in AppGlobals.activeActivity.
		return AppGlobals.activeActivity;
	}
}
