/*
 * Holds one player's mutable game state and derives per-level enemy counts and spawn timing from
 * the level and difficulty. The constructor sets starting values, then runs the level reset for
 * level 0. incrementLevel reruns that reset for the next level, so difficulty must be set before
 * any reset runs.
 */
package com.britevo.game.robots.data;

import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.AppGlobals;

public class PlayerData {
	
	public int score;
	
	public int level;
	
	public CharacterColor color;
	
	public Direction direction;
	
	public BonusType[] bonuses;
	
	public int levelEnemiesTotal;
	
	public int levelEnemiesHit;
	
	public int gridLocationX;
	
	public int gridLocationY;
	
	public int levelInitialEnemies;
	
	public int levelInitialEnemiesBuffer;
	
	public int minNewEnemyFrames;
	
	public int maxNewEnemyFrames;
	
	public Difficulty difficulty;
	
	public int[] gameEnemyHitCount;
	
	public enum Difficulty {
		EASY, NORMAL, HARD
	}
	
	public PlayerData(Difficulty _difficulty) {
		// Sized to the number of character colors.
		gameEnemyHitCount = new int[CharacterColor.values.length];
		bonuses = new BonusType[AppGlobals.MAX_BONUSES];
		color = CharacterColor.YELLOW;
		direction = Direction.LEFT;
		gridLocationX = 1;
		gridLocationY = 1;
		difficulty = _difficulty;
		score = 0;
		resetLevelStats(0);
	}
	
	public void incrementLevel() {
		// Clears the per-level hit count and recomputes the totals and spawn timing; score, color
		// and grid location are kept.
		resetLevelStats(level + 1);
	}
	
	private void resetLevelStats(int _level) {
		this.level = _level;
		levelEnemiesHit = 0;
		// Base total before the difficulty bonus: level 0 gives 10, level 3 gives 25.
		levelEnemiesTotal = (level + 1) * 5 + 5;
		
		int enemyVarianceMultipler;
		int enemyVarianceOffset;
		
		// A null difficulty throws here; NORMAL takes the default branch.
		switch(difficulty) {
		case EASY: enemyVarianceMultipler = 2;
					enemyVarianceOffset = 0;
					levelInitialEnemiesBuffer = 0;
			break;
		case HARD: levelEnemiesTotal += 10;
					enemyVarianceMultipler = 4;
					enemyVarianceOffset = 10;
					levelInitialEnemiesBuffer = 10;
			break;
		default: levelEnemiesTotal += 5;
					enemyVarianceMultipler = 3;
					enemyVarianceOffset = 4;
					levelInitialEnemiesBuffer = 5;
			break;
		}
		
		// Caps the level total at 80, so level 14 on NORMAL gives 80, not 85.
		if(levelEnemiesTotal > 80) {
			levelEnemiesTotal = 80;
		}
		
		// On NORMAL at level 0 the total is 15, so 15 / 2 + 4 gives 11.
		levelInitialEnemies = (levelEnemiesTotal / 2) + enemyVarianceOffset;
		
		minNewEnemyFrames = 72;
		
		// Faster spawns each level: on NORMAL at level 2, 72 - (random 0..1) - 6 leaves 65 or 66
		// frames. A high enough level drives this to zero or below.
		minNewEnemyFrames -= (int) (Math.random() * level) + (level * enemyVarianceMultipler);
		
		// The spawn window spans 24 frames, so a minimum of 65 gives a maximum of 89.
		maxNewEnemyFrames = minNewEnemyFrames + 24;
	}
}
