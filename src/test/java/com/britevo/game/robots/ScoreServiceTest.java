package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.britevo.game.engine.score.IScoreSubmitListener;
import com.britevo.game.engine.score.R;
import com.britevo.game.engine.score.ScoreData;
import com.britevo.game.engine.score.ScoreSubmitter;
import com.britevo.game.engine.score.internal.ScoreRetrieverProcessor;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import scoreserver.ScoreServer;

/** The rules the score jobs rest on: reading the stand-in's answers, the name a score needs, and a submission cancelled while under way. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class ScoreServiceTest {

	private ScoreServer server;

	@Before
	public void start() throws Exception {
		server = ScoreServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void answerLinesOfFourFieldsBecomeScoreData() throws IOException {
		server.scores.add(new ScoreServer.Score("Ann", 500, 2, 1, "a"));
		server.scores.add(new ScoreServer.Score("Bo|b", 900, 3, 1, "b"));	// its line has five fields
		server.scores.add(new ScoreServer.Score("Cy", 700, 1, 0, "c"));

		ScoreData[] data = ScoreRetrieverProcessor.getScoreData("robots", 0, 1);
		assertEquals(1, data.length);
		assertEquals("2 Ann 500 2", data[0].position + " " + data[0].username + " " + data[0].score + " " + data[0].level);
		assertNull(ScoreRetrieverProcessor.lastErrorMessage);
		assertEquals(0, ScoreRetrieverProcessor.getScoreData("robots", 2, 1).length);
	}

	@Test
	public void anErrorAnswerOrAnUnreachableHostLeavesTheReason() throws IOException {
		assertNull(ScoreRetrieverProcessor.getScoreData("robots", 0, 7));
		assertEquals("unknown difficulty 7", ScoreRetrieverProcessor.lastErrorMessage);

		server.stop();
		IOException error = assertThrows(IOException.class, () -> ScoreRetrieverProcessor.getScoreData("robots", 0, 1));
		assertEquals(error.getMessage(), ScoreRetrieverProcessor.lastErrorMessage);
		assertTrue(error.getMessage(), error.getMessage().contains("refused"));
	}

	@Test
	public void submitStaysDisabledWhileTheTrimmedNameIsShorterThanFour() {
		GameHost host = GameHost.launch();
		ScoreSubmitter.resetProcessingFlag();
		ScoreSubmitter.submitScore(host.activity, "robots.der", result -> { }, "1234", 1234, 2, 0);
		host.waitFor("the submit dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.userNameText);
		Button submit = dialog.findViewById(R.id.submitButton);
		name.setText("abc");
		assertFalse(submit.isEnabled());
		name.setText("  ab c  ");
		assertTrue(submit.isEnabled());
		name.setText("   abc   ");
		assertFalse(submit.isEnabled());
		name.setText("abcd");
		assertTrue(submit.isEnabled());
		host.finish();
	}

	@Test
	public void aSubmitCancelledWhileUnderWayAsksNothingMoreWhenItsAnswerComes() throws Exception {
		// In the stand-in's place, a server that answers a submission with an error when told to.
		server.stop();
		CountDownLatch received = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		held.createContext("/robotsSubmitScore.php", exchange -> {
			received.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] error = "//-ERROR:busy".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, error.length);
			exchange.getResponseBody().write(error);
			exchange.close();
		});
		held.start();
		GameHost host = GameHost.launch();
		try {
			List<IScoreSubmitListener.Result> results = new ArrayList<>();
			ScoreSubmitter.resetProcessingFlag();
			ScoreSubmitter.submitScore(host.activity, "robots.der", results::add, "1234", 1234, 2, 0);
			host.waitFor("the submit dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			((Button) ShadowDialog.getLatestDialog().findViewById(R.id.submitButton)).performClick();
			assertTrue("the submission reached the server", received.await(10, TimeUnit.SECONDS));

			ShadowDialog.getLatestDialog().cancel();	// the progress dialog; then Yes, cancel
			host.waitFor("the cancel question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.waitFor("the cancel", 5000, () -> !results.isEmpty());

			answer.countDown();
			host.run(2000);
			assertFalse("asked to try again after the cancel", ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(List.of(IScoreSubmitListener.Result.CANCELED), results);
		} finally {
			answer.countDown();
			host.finish();
			held.stop(0);
		}
	}
}
