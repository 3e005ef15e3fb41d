package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.MainMenuState;
import com.britevo.game.robots.state.ShowBonusesState;
import com.britevo.game.robots.state.TutorialState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The tutorial, its bonus page and the tutorial offered before the first game, played from the main
 * menu. Places are level_tut map tiles: the player's grid is (10,6)-(14,10), the lanes beside and
 * above it shoot, the text panel is (4,10.5)-(18,13.5) and the robots button (16,3)-(19,5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class TutorialTest {

	/** The panel texts of the tutorial's steps, in their order. */
	private static final String[] STEPS = {"instIntro", "instMovement", "instShoot", "instColorSwap1",
			"instColorSwap2", "instKillRobot", "instAddRobots1", "instAddRobots2", "instKillMultipleRobots",
			"instKillMultipleRobots2", "instShootBonus", "instUseBonus", "instEnd"};

	private GameHost host;

	@Before
	public void launch() {
		host = GameHost.launch();
		host.waitForState(MainMenuState.class);
	}

	@After
	public void finish() {
		host.finish();
	}

	@Test
	public void instructionsPlayTheTutorialToItsEndAndBackToTheMenu() {
		openTutorial();
		playUntil("instEnd");

		host.tapMap(15, 12.5f);
		host.waitForState(MainMenuState.class);
		assertTrue(PreferenceUtil.getBoolean(host.activity, "completed.tutorial", false));
	}

	@Test
	public void viewBonusesShowsTheBonusPageAndNextOrBackClosesIt() {
		TutorialState tutorial = openTutorial();
		waitForStep("instIntro");

		host.tapMap(6, 13);
		host.waitForState(ShowBonusesState.class);
		ShowBonusesState page = (ShowBonusesState) host.topState();
		host.waitFor("the bonus texts", 5000, () -> page.getNamedObject("t6") != null);
		assertEquals(text("inst7text2"), ((TextObject) page.getNamedObject("t6")).text);
		host.tapMap(12, 12);
		host.waitForState(TutorialState.class);
		assertSame(tutorial, host.topState());

		host.tapMap(6, 13);
		host.waitForState(ShowBonusesState.class);
		host.pressBack();
		host.waitForState(TutorialState.class);
		assertEquals(text("instIntro"), panel());
	}

	@Test
	public void yesToTheFirstGameQuestionPlaysTheTutorialThenTheChosenGame() {
		MainMenuState menu = (MainMenuState) host.topState();
		host.waitFor("the main menu", 5000, () -> "main".equals(menu.getNamedObject("menu")));
		host.tapMap(8, 6.2f);
		host.waitFor("the difficulties", 5000, () -> "start".equals(menu.getNamedObject("menu")));
		host.tapMap(15, 8.7f);
		host.waitFor("the first game question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text("firstGame"), shadowOf(question).getMessage().toString());

		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitForState(TutorialState.class);
		host.pressBack();
		host.waitFor("the hard game", 15000, () -> host.activity.frameTimer.getStateTrace().contains("GameLauncherState")
				&& AppGlobals.playerData.difficulty == PlayerData.Difficulty.HARD);
	}

	@Test
	public void stepsThatWaitForAMoveAShotOrAHitIgnoreTapsAndBackLeaves() {
		openTutorial();
		playUntil("instMovement");
		tapPanelAndExpect("instMovement");
		playStep("instMovement");
		waitForStep("instShoot");
		tapPanelAndExpect("instShoot");
		playStep("instShoot");
		waitForStep("instColorSwap1");
		playStep("instColorSwap1");
		waitForStep("instColorSwap2");
		tapPanelAndExpect("instColorSwap2");

		host.pressBack();
		host.waitForState(MainMenuState.class);
		assertFalse(PreferenceUtil.getBoolean(host.activity, "completed.tutorial", false));
	}

	@Test
	public void theRobotsButtonGoesOnAfterItsThirdWave() {
		openTutorial();
		playUntil("instKillMultipleRobots2");
		host.tapMap(17.5f, 4);
		host.tapMap(17.5f, 4);
		host.frames(4);
		assertEquals(text("instKillMultipleRobots2"), panel());
		host.tapMap(17.5f, 4);
		waitForStep("instShootBonus");
	}

	/** The main menu's Instructions item. */
	private TutorialState openTutorial() {
		host.tapMap(8, 7.5f);
		host.waitForState(TutorialState.class);
		return (TutorialState) host.topState();
	}

	/** Plays the steps, as a player does, until the panel shows the given one. */
	private void playUntil(String last) {
		for (String step : STEPS) {
			waitForStep(step);
			if (step.equals(last)) {
				return;
			}
			playStep(step);
		}
	}

	private void playStep(String step) {
		switch (step) {
		case "instMovement":	// three moves on the grid's top row, from (1,1) to (2,0)
			touch(10.5f, 6.5f);
			touch(11.5f, 6.5f);
			touch(12.5f, 6.5f);
			break;
		case "instShoot":	// three shots up
			touch(12, 3);
			touch(12, 3);
			touch(12, 3);
			break;
		case "instColorSwap2":	// three shots at the red robot on the right of row 0
			touch(18, 6.5f);
			touch(18, 6.5f);
			touch(18, 6.5f);
			break;
		case "instKillRobot":	// turn blue on the blue robot above column 2, then shoot the one left of row 3
			touch(12, 3);
			host.waitFor("a blue player", 5000, () -> AppGlobals.playerData.color == CharacterColor.BLUE);
			touch(12.5f, 9.5f);
			touch(5, 9.5f);
			break;
		case "instAddRobots2":
			touch(17.5f, 4);
			break;
		case "instKillMultipleRobots":	// the three blue robots on the right of row 1
			touch(12.5f, 7.5f);
			touch(18, 7.5f);
			break;
		case "instKillMultipleRobots2":
			touch(17.5f, 4);
			touch(17.5f, 4);
			touch(17.5f, 4);
			break;
		case "instShootBonus":	// the bonus on the right of row 2
			touch(12.5f, 8.5f);
			touch(18, 8.5f);
			break;
		case "instUseBonus":	// once the bonus has reached the box's right slot: tap it, then shoot
			host.waitFor("the bonus used", 15000, () -> {
				host.tap(host.gameView().VIEW_SCREEN_TILES_X_EXACT - 1.4f, host.gameView().VIEW_SCREEN_TILES_Y_EXACT - 1.9f);
				touch(18, 8.5f);
				return text("instEnd").equals(panel());
			});
			break;
		default:	// a step that goes on with a tap outside the hot spots
			host.tapMap(15, 12.5f);
			break;
		}
	}

	private void tapPanelAndExpect(String step) {
		host.tapMap(15, 12.5f);
		host.frames(4);
		assertEquals(text(step), panel());
	}

	/** A touch on the board, given the frames to take effect before the next one. */
	private void touch(float mapX, float mapY) {
		host.tapMap(mapX, mapY);
		host.frames(2);
	}

	private void waitForStep(String step) {
		host.waitFor(step, 15000, () -> text(step).equals(panel()));
	}

	/** The step text on the tutorial's panel. */
	private String panel() {
		Object top = host.topState();
		TextObject text = top instanceof TutorialState ? (TextObject) ((TutorialState) top).getNamedObject("t") : null;
		return text == null ? null : text.text != null ? text.text : String.join("\n", text.multiLineText);
	}

	private String text(String key) {
		return host.activity.localizeEngineBundleString(key);
	}

}
