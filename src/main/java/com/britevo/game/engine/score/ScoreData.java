/*
 * Holds one leaderboard row as four unparsed strings from server text.
 */
package com.britevo.game.engine.score;

public class ScoreData {
	public String position;
	public String username;
	public String score;
	public String level;
}
