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
		return new IPlayerStatsCrashDataProvider()
		{
			@Override
			public String provideStats()
			{
				final String property = "  ";
				String stats = null;

				PlayerData playerData = AppGlobals.playerData;
				if (playerData != null)
				{
					String level = property + "level:" + playerData.level + "\n";
					String difficulty = property + "difficulty:" + playerData.difficulty + "\n";
					String score = property + "score:" + playerData.score + "\n";
					String totalHit = property + "lvl hit:" + playerData.levelEnemiesHit + "\n";
					String levelTotal = property + "lvl total:" + playerData.levelEnemiesTotal + "\n";
					String initialEnemies = property + "lvl initial:" + playerData.levelInitialEnemies + "\n";
					String xpos = property + "x:" + playerData.gridLocationX + "\n";
					String ypos = property + "y:" + playerData.gridLocationY + "\n";
					String direction = property + "dir:" + playerData.direction + "\n";

					stats = level + difficulty + score + totalHit + levelTotal + initialEnemies + xpos + ypos + direction;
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
		// This may be null until PrimaryActivity.onCreate has run.
		return AppGlobals.activeActivity;
	}
}
