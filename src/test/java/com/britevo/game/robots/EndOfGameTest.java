/*
 * Drives whole games to their end and checks what follows: the statistics screen, the
 * score-submission prompt and dialogs, and the rate prompt. A local ScoreServer is started before
 * each test and stopped after it, and the intro is turned off so a started game goes straight to
 * the board. playUntilStatistics sets the stored count of games played, starts a game, scores one
 * hit if asked, then taps until the board overflows into GameOverState and waits for
 * GameStatsState. The tests then tap through OK and the prompt's Yes or No, and check the server's
 * recorded scores, the stored preferences and the started intents.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.score.R;
import com.britevo.game.engine.score.SubmitScoreCompleteDialog;
import com.britevo.game.engine.score.internal.SubmitScoreDialog;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.GameOverState;
import com.britevo.game.robots.state.GameState;
import com.britevo.game.robots.state.GameStatsState;
import com.britevo.game.robots.state.HiScoreState;
import com.britevo.game.robots.state.MainMenuState;
import com.britevo.game.robots.state.PromptState;
import com.britevo.game.robots.state.RateApplicationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import scoreserver.ScoreServer;

/** A game played to its end: game over, statistics, the score question and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class EndOfGameTest extends GameTestBase {

	/**
	 * Local score server that the submit dialog and the high-score list talk to; a test may stop
	 * it and put a newly started one in this field.
	 */
	private ScoreServer server;

	@Before
	public void startStandIn() throws Exception {
		// Started before each test so the score dialogs have a server to reach; the After method
		// stops whichever instance the field holds by then.
		server = ScoreServer.start();
		// With the intro off, starting a game leads to GameState without the intro in between.
		PreferenceUtil.setBoolean(host.activity, "show.intro", false);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/**
	 * Plays the gamesPlayed + 1st game at the difficulty (1 easy, 2 normal); hits a robot if asked,
	 * one of the player's colour placed in front of it on the left, with one shot; then fills the
	 * board with the "more robots" button (map 20.5, 3.5) until the game is over.
	 */
	private GameStatsState playUntilStatistics(int gamesPlayed, int difficulty, boolean hit) {
		// Stored before the game starts; the tests pass 1, 2 or 4 here to pick which prompts
		// follow the statistics.
		PreferenceUtil.setInt(host.activity, "games.played", gamesPlayed);
		startGame(difficulty);
		host.waitForState(GameState.class);
		if (hit) {
			// Empties the board and puts one robot of the player's own colour in the left lane of
			// row 1, so the tap at (2, 7.5) destroys it and the score turns positive.
			placeRobots((GameState) host.topState(), board -> board.addEnemy(Direction.LEFT, 1, AppGlobals.playerData.color));
			host.tapMap(2, 7.5f);
			// Waits on the score rather than a fixed time, since the shot takes effect over later
			// frames.
			host.waitFor("a robot hit", 5000, () -> AppGlobals.playerData.score > 0);
		}
		// Each round taps the "more robots" button and runs 100 ms of game time, until
		// GameOverState is on top; the counter fails the test after 100 rounds instead of looping
		// forever.
		for (int tap = 0; !(host.topState() instanceof GameOverState); tap++) {
			assertTrue("the board never overflowed", tap < 100);
			host.tapMap(20.5f, 3.5f);
			host.run(100);
		}
		// GameOverState gives way to the statistics screen, which the callers inspect.
		host.waitForState(GameStatsState.class);
		return (GameStatsState) host.topState();
	}

	private Dialog waitForDialog(Class<? extends Dialog> type) {
		// Polls up to 15 s; both checks are needed because an earlier dialog of another class, or
		// a dismissed one, can still be the latest.
		host.waitFor(type.getSimpleName(), 15000, () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFullBoardEndsTheGameWithItsStatisticsAndOkGoesOn() {
		// Second game on easy with no hit, so the score stays 0 and OK leads straight back to the
		// menu.
		GameStatsState stats = playUntilStatistics(1, 1, false);
		// The statistics texts appear after the state itself; waiting for o1 makes sure the texts
		// read below exist.
		host.waitFor("the statistics", 5000, () -> stats.getNamedObject("o1") != null);
		assertEquals("0", text(stats, "s1"));
		// The shown level is playerData.level + 1: a level field of 0 is shown as "1".
		assertEquals(Integer.toString(AppGlobals.playerData.level + 1), text(stats, "s2"));
		// Only the two-digit hours:minutes:seconds form is checked, e.g. "00:01:23", since the
		// real play time varies.
		assertTrue(text(stats, "s3").matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Recruit", text(stats, "s4"));
		assertEquals("0", text(stats, "s6"));

		host.tapMap(19, 10.5f);	// OK: with no score there is nothing to submit
		host.waitForState(MainMenuState.class);
	}

	@Test
	public void aSubmittedScoreReachesTheStandInAndTheHighScores() throws Exception {
		// Fifth game on normal with one robot hit, so there is a score to offer for submission.
		playUntilStatistics(4, 2, true);
		int score = AppGlobals.playerData.score;
		host.tapMap(19, 10.5f);	// OK
		// With a positive score, OK leads to the prompt asking whether to submit it.
		host.waitForState(PromptState.class);
		host.tapMap(14.5f, 8.2f);	// Yes

		// The submit dialog shows the game's score and a default name beginning with "Player ".
		Dialog submit = waitForDialog(SubmitScoreDialog.class);
		assertEquals(Integer.toString(score), ((TextView) submit.findViewById(R.id.userScoreText)).getText().toString());
		EditText name = submit.findViewById(R.id.userNameText);
		assertTrue(name.getText().toString().startsWith("Player "));
		name.setText("Tester");
		// Stopping the server before the click makes the first submission fail, so the error
		// dialog and its retry are exercised.
		server.stop();
		((Button) submit.findViewById(R.id.submitButton)).performClick();

		// With the stand-in down, the error dialog offers to try again.
		host.waitFor("the error dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Your score could not be submitted"));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// A new server is started before the retry so the second attempt succeeds; the check below
		// expects exactly one recorded score, the retried one.
		server = ScoreServer.start();
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The completion dialog appears only once the retry has reached the server.
		waitForDialog(SubmitScoreCompleteDialog.class).findViewById(R.id.ok_button).performClick();
		// The recorded score holds the typed name, the score, the shown level (level + 1), 1 for
		// normal (HighScoresTest stores 0 for easy and 2 for hard) and the uuid the game saved
		// under score.submit.uuid.
		assertEquals(List.of(new ScoreServer.Score("Tester", score, AppGlobals.playerData.level + 1, 1, PreferenceUtil.getString(host.activity, "score.submit.uuid", null))), server.scores);
		// The main thread may hand on the dialog's dismissal only after the game has left the statistics.
		for (long end = System.currentTimeMillis() + 15000; !(host.topState() instanceof MainMenuState) && System.currentTimeMillis() < end; ) {
			// Real sleeping on the test thread, not game time, lets the handed-on dismissal
			// arrive; the loop ends once the menu is on top, or after 15 s, leaving waitForState
			// to fail with its own message.
			Thread.sleep(10);
		}
		host.waitForState(MainMenuState.class);

		host.tapMap(8, 9.9f);	// High Scores, on the difficulty just played
		host.waitForState(HiScoreState.class);
		HiScoreState highScores = (HiScoreState) host.topState();
		// The name column, joined by newlines, must hold its header and the one submitted name.
		host.waitFor("the scores", 10000, () -> "Player Name\nTester".equals(HighScoresTest.lines(highScores, "t5")));
	}

	@Test
	public void afterTheThirdGameNoGoesToTheRatePromptWhichOpensTheMarket() {
		// Third game (two played before) on easy with a hit, so the submit prompt appears and No
		// leads on to the rate prompt.
		playUntilStatistics(2, 1, true);
		host.tapMap(19, 10.5f);	// OK
		host.waitForState(PromptState.class);
		host.tapMap(9.5f, 8.2f);	// No

		host.waitForState(RateApplicationState.class);
		RateApplicationState rate = (RateApplicationState) host.topState();
		host.waitFor("the rate texts", 10000, () -> rate.getNamedObject("y1") != null);
		// Answering No submits nothing.
		assertTrue(server.scores.isEmpty());
		// rated.game is false before Rate Now and must be true once the menu is back.
		assertFalse(PreferenceUtil.getBoolean(host.activity, "rated.game", false));
		host.tapMap(12, 6.2f);	// Rate Now

		host.waitForState(MainMenuState.class);
		assertTrue(PreferenceUtil.getBoolean(host.activity, "rated.game", false));
		// Rate Now starts a view intent for the market page of this package.
		Intent market = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.britevo.game.robots.free", market.getDataString());
	}
}
