/*
 * Checks the high-score screen against a local ScoreServer filled by the tests: scores grouped by
 * difficulty and shown ten to a page, and an error text while the server is down. The server is
 * started before each test and stopped after, and a test may stop it sooner to make loading fail.
 * lines reads a text object's single text or joins its multi-line text with newlines, and
 * EndOfGameTest reuses it.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.HiScoreState;
import com.britevo.game.robots.state.MainMenuState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class HighScoresTest extends GameTestBase {

	private ScoreServer server;

	@Before
	public void startStandIn() throws Exception {
		server = ScoreServer.start();
		AppGlobals.playerData = null;	// no game played yet: the list opens on easy
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	private HiScoreState openHighScores() {
		// The High Scores item on the main menu.
		host.tapMap(8, 9.9f);
		host.waitForState(HiScoreState.class);
		return (HiScoreState) host.topState();
	}

	/** A text object's text, its lines joined by newlines, or null. */
	static String lines(ScriptState state, String name) {
		TextObject text = (TextObject) state.getNamedObject(name);
		// The single text wins when set; otherwise the lines are joined, e.g. ["#", "1"] becomes
		// "#\n1".
		return text == null ? null : text.text != null ? text.text : String.join("\n", text.multiLineText);
	}

	private void waitForText(HiScoreState highScores, String name, String expected) {
		// Polls up to 10 s because the texts change only once the scores have been loaded.
		host.waitFor(name + " to read " + expected, 10000, () -> expected.equals(lines(highScores, name)));
	}

	@Test
	public void highScoresShowTheStandInsScoresByDifficultyTenAtATime() {
		for (int i = 1; i <= 12; i++) {
			// Twelve hard scores (difficulty 2) worth 1000 to 12000 at levels 1 to 12, enough for
			// two pages.
			server.scores.add(new ScoreServer.Score("Hard " + i, 1000 * i, i, 2, "u" + i));
		}
		server.scores.add(new ScoreServer.Score("Easy one", 700, 2, 0, "e"));
		HiScoreState highScores = openHighScores();
		// The list opens on easy, where only the one easy score is listed.
		waitForText(highScores, "t5", "Player Name\nEasy one");

		host.tapMap(17, 2);	// Hard
		// Highest score first; the first page stops at the tenth.
		waitForText(highScores, "t5", "Player Name\nHard 12\nHard 11\nHard 10\nHard 9\nHard 8\nHard 7\nHard 6\nHard 5\nHard 4\nHard 3");
		assertEquals("#\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10", lines(highScores, "t1"));
		assertEquals("Level\n12\n11\n10\n9\n8\n7\n6\n5\n4\n3", lines(highScores, "t4"));

		host.tapMap(18.5f, 11.2f);	// Next
		// The second page holds the remaining two, numbered 11 and 12.
		waitForText(highScores, "t5", "Player Name\nHard 2\nHard 1");
		assertEquals("#\n11\n12", lines(highScores, "t1"));

		host.pressBack();
		host.waitForState(MainMenuState.class);
	}

	@Test
	public void highScoresShowTheErrorWhileTheStandInIsDown() {
		// Stopped before opening so loading the scores fails.
		server.stop();
		HiScoreState highScores = openHighScores();
		host.waitFor("the error", 10000, () -> highScores.getNamedObject("e1") != null);
		assertTrue(lines(highScores, "e1").startsWith("Could not load the scores:\n"));
	}
}
