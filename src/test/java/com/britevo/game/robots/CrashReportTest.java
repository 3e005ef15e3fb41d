/*
 * Each test starts a local ScoreServer and the game at its main menu, then crashes the game on the
 * FrameTimer's thread or the main thread. The tests check whether a question dialog appears,
 * whether the process is killed and which crash reports reached the server; the server is stopped
 * after the game finishes.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.britevo.game.robots.free.R;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.MainMenuState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class CrashReportTest {

	private GameHost host;
	private ScoreServer server;

	@Before
	public void launch() throws Exception {
		server = ScoreServer.start();
		host = GameHost.launch();
		host.waitForState(MainMenuState.class);
	}

	@After
	public void finish() {
		host.finish();
		server.stop();
	}

	@Test
	public void frameTimerCrashAfterTheOptionsScreenAsksAndYesPostsTheGamesReport() {
		MainMenuState menu = (MainMenuState) host.topState();
		// Waits until the menu's named object "menu" reads "main" before tapping.
		host.waitFor("the main menu", 5000, () -> "main".equals(menu.getNamedObject("menu")));
		host.tapMap(12, 8.7f);	// Options, then back to the menu
		// Waits for the game to ask for an activity; following it and closing it returns
		// RESULT_CANCELED, so the crash comes after the game has resumed.
		host.waitFor("the options screen", 5000, () -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
		host.followStartedActivities();
		host.closeOther();
		crashOnTheFrameTimer();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.activity.getString(R.string.crashReportDialogText), shadowOf(question).getMessage().toString());

		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the progress dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The process is killed only after the report is posted, hence the long wait.
		host.waitFor("the exit", 20000, () -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(1, server.crashReports.size());
		Map<String, String> report = server.crashReports.get(0);
		assertEquals(PrimaryApplication.class.getName(), report.get("app"));
		// Each section must appear in the posted data; the stats part is compared with what the
		// crash data provider gives now.
		for (String part : new String[] { "[:app]\n" + PrimaryActivity.class.getName(), "IllegalStateException: test crash", "[:stateList]\n", "MainMenuState", "[:stateModificationList]\n",
				"[:playerStats]\n" + ((PrimaryApplication) host.activity.getApplication()).getCrashDataProvider().provideStats() }) {
			assertTrue(part, report.get("data").contains(part));
		}
	}

	@Test
	public void noExitsAtOnce() {
		crashOnTheFrameTimer();
		// No kills the process at once and posts nothing; idling runs the work the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(server.crashReports.isEmpty());
	}

	@Test
	public void mainThreadCrashIsPostedWithoutAQuestion() {
		Thread main = Thread.currentThread();
		// Calls the main thread's uncaught-exception handler directly, as a crash there would.
		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("main crash"));
		host.waitFor("the exit", 20000, () -> ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, server.crashReports.size());
		assertTrue(server.crashReports.get(0).get("data").contains("IllegalStateException: main crash"));
	}

	private void crashOnTheFrameTimer() {
		// Throwing inside a queued UI event crashes the FrameTimer's thread between frames.
		host.activity.frameTimer.queueSynchronizedUiEvent(() -> {
			throw new IllegalStateException("test crash");
		});
		// The tests then take this dialog as the latest alert dialog.
		host.waitFor("the question", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
