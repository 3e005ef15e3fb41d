/*
 * Checks game rules on boards the tests set up themselves: a shot at the left lane of row 1
 * destroys or swaps colours, a listener removed during an event leaves later listeners still
 * called, the bonus box keeps the newest four bonuses, the ship bonus sends out four evenly spaced
 * beams, and the first-game question and intro appear once. Robots are placed with placeRobots
 * between frames, and board and character state is read through host.onTimer so no frame changes
 * it mid-read. leftLane captures the lane's cell list from the EVENT_CHARACTER_ADDED event so a
 * test can watch its last cell. Bonuses are fed in through the game state's external
 * bonusTransitionComplete hook, and bonusBox waits until the markers have settled into adjacent
 * slots.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.britevo.game.engine.event.EventManager;
import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RendererParams;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.character.BonusCharacter;
import com.britevo.game.robots.data.BonusType;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.data.GameBoard;
import com.britevo.game.robots.data.GameCell;
import com.britevo.game.robots.data.GameCellEventData;
import com.britevo.game.robots.data.GameCellState;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.CallShipBonusState;
import com.britevo.game.robots.state.GameState;
import com.britevo.game.robots.state.IntroState;
import com.britevo.game.robots.state.LevelIntroState;
import com.britevo.game.robots.state.MainMenuState;
import com.britevo.game.robots.state.PauseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the game's jobs rest on: shots and colours, the bonus box, the first game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class GameRulesTest extends GameTestBase {

	/** An empty board, then the robots of the given colours, innermost first, in the left lane of row 1. */
	private List<GameCell> leftLane(GameState game, CharacterColor... colours) {
		// Set by the listener inside the game's frame and read by the polling test thread, hence
		// an AtomicReference.
		AtomicReference<List<GameCell>> lane = new AtomicReference<>();
		IEventListener added = (event, data) -> {
			GameCellEventData cell = (GameCellEventData) data;
			// Only additions to the left lane of row 1 (colNum 1) are kept; each later matching
			// event replaces the reference.
			if (cell.direction == Direction.LEFT && cell.colNum == 1) {
				lane.set(cell.characterList);
			}
		};
		// Registered before placing so the additions made inside placeRobots are heard.
		manager().eventManager.addEventListener(GameBoard.EVENT_CHARACTER_ADDED, added);
		placeRobots(game, board -> {
			for (CharacterColor colour : colours) {
				board.addEnemy(Direction.LEFT, 1, colour);
			}
		});
		// Waits up to 5 s for the listener to have run at least once.
		host.waitFor("the robots", 5000, () -> lane.get() != null);
		return lane.get();
	}

	private GameCell innermost(List<GameCell> lane) {
		// The lane's last cell, which the tests treat as the robot in front; read through onTimer
		// so a frame does not change the list meanwhile.
		return host.onTimer(() -> lane.get(lane.size() - 1));
	}

	@Test
	public void aShotDestroysTheFrontRobotsOfThePlayersColourUpToAnotherColour() {
		// The player starts yellow: the shot destroys the two yellow robots in front and stops at
		// the red one.
		List<GameCell> lane = leftLane(play(0), CharacterColor.YELLOW, CharacterColor.YELLOW, CharacterColor.RED);

		host.tapMap(2, 7.5f);
		// Two robots destroyed by one shot give 300 on the score board.
		host.waitFor("two robots destroyed at once", 5000, () -> scoreBoardShows("300"));
		assertEquals(2, AppGlobals.playerData.levelEnemiesHit);
		assertEquals(CharacterColor.YELLOW, AppGlobals.playerData.color);
		// The red robot reaches the last cell over later frames, hence the wait before its state
		// is checked.
		host.waitFor("the red robot in front", 5000, () -> innermost(lane).characterColor == CharacterColor.RED);
		assertEquals(GameCellState.ACTIVE_CHARACTER, innermost(lane).gameCellState);
	}

	@Test
	public void aShotAtARobotOfAnotherColourSwapsColoursWithIt() {
		// A single red robot against a yellow player.
		List<GameCell> lane = leftLane(play(0), CharacterColor.RED);
		GameCell robot = innermost(lane);

		host.tapMap(2, 7.5f);
		host.waitFor("the player to turn red", 5000, () -> AppGlobals.playerData.color == CharacterColor.RED);
		// The robot takes the player's former colour and stays active, and no points are given.
		assertEquals(CharacterColor.YELLOW, robot.characterColor);
		assertEquals(GameCellState.ACTIVE_CHARACTER, robot.gameCellState);
		assertEquals(0, AppGlobals.playerData.score);
	}

	@Test
	public void aListenerThatStopsListeningOnAnEventLeavesItToTheListenersAfterIt() {
		GameState game = play(0);
		EventManager events = manager().eventManager;
		List<Object> heardOnce = new ArrayList<>();
		List<Object> heardAfter = new ArrayList<>();
		events.addEventListener(GameBoard.EVENT_CHARACTER_ADDED, new IEventListener() {
			@Override
			public void onEvent(int event, Object data) {
				heardOnce.add(data);
				// Removing itself while the event is being sent must not make the manager skip the
				// listener registered after it.
				events.removeEventListener(this);
			}
		});
		events.addEventListener(GameBoard.EVENT_CHARACTER_ADDED, (event, data) -> heardAfter.add(data));
		placeRobots(game, board -> board.addEnemy(Direction.LEFT, 1, CharacterColor.YELLOW));

		host.waitFor("a robot", 5000, () -> host.onTimer(() -> !heardOnce.isEmpty()));
		// The later listener heard the same event data as the removed one.
		assertTrue(host.onTimer(() -> heardAfter.contains(heardOnce.get(0))));
	}

	/** The bonuses in the box from right to left, once they have slid into their places. */
	private List<BonusType> bonusBox(int count) {
		List<BonusType> box = new ArrayList<>();
		host.waitFor(count + " bonuses in place", 5000, () -> {
			// Only markers sitting in the box count; sorting by x descending puts the rightmost
			// first.
			List<BonusCharacter> markers = characters(BonusCharacter.class, bonus -> bonus.isBonusMarker);
			markers.sort((a, b) -> Float.compare(b.getLocation().x, a.getLocation().x));
			box.clear();
			for (int slot = 0; slot < markers.size(); slot++) {
				// Each marker must sit exactly slot units left of the rightmost, within 0.01: with
				// the first at x 20 the third must be at 18; a marker still sliding makes this
				// poll fail and retry.
				if (Math.abs(markers.get(0).getLocation().x - slot - markers.get(slot).getLocation().x) > 0.01f) {
					return false;
				}
				box.add(markers.get(slot).bonusType);
			}
			// The count must match too, so a box still filling or emptying is not returned.
			return box.size() == count;
		});
		return box;
	}

	@Test
	public void theBonusBoxKeepsTheFourNewestBonusesNewestOnTheRight() {
		GameState game = play(0);
		// All five are added in one timer call, so no frame runs between them.
		host.onTimer(() -> {
			for (BonusType bonus : Arrays.asList(BonusType.DESTROY_LINE, BonusType.DESTROY_3x3, BonusType.BLANK_COLOR,
					BonusType.DESTROY_CROSS, BonusType.SWAP_ENEMIES)) {
				game.callExternal("bonusTransitionComplete", bonus);
			}
			return null;
		});
		// Of five, the oldest (DESTROY_LINE) is dropped and the other four are listed newest first
		// from the right.
		assertEquals(Arrays.asList(BonusType.SWAP_ENEMIES, BonusType.DESTROY_CROSS, BonusType.BLANK_COLOR, BonusType.DESTROY_3x3),
				bonusBox(4));

		// Tapping DESTROY_CROSS takes it out of the box, and the other three close up.
		tapOn(characters(BonusCharacter.class, bonus -> bonus.bonusType == BonusType.DESTROY_CROSS).get(0));
		assertEquals(Arrays.asList(BonusType.SWAP_ENEMIES, BonusType.BLANK_COLOR, BonusType.DESTROY_3x3), bonusBox(3));
	}

	/**
	 * Where the ship's effect sends out its beams: it is drawn by itself once on a picture twice the
	 * screen's size around the same middle, and read on a circle wider than its glow; each beam's
	 * first degree (0 is straight down) is where the picture turns from the tint to the beams' orange.
	 */
	private List<Integer> shipBeams(CallShipBonusState ship) throws ReflectiveOperationException {
		// The effects renderer is private to CallShipBonusState, so it is read by reflection.
		Field field = CallShipBonusState.class.getDeclaredField("m_shipEffectsRenderer");
		field.setAccessible(true);
		IRenderer effects = (IRenderer) field.get(ship);
		int width = host.gameView().getWidth(), height = host.gameView().getHeight();
		// Twice the view in each direction, so beams reaching past the screen's edges still land
		// on the picture.
		Bitmap picture = Bitmap.createBitmap(2 * width, 2 * height, Bitmap.Config.ARGB_8888);
		RendererParams params = new RendererParams();
		params.canvas = new Canvas(picture);
		// Shifting by half the view's size puts the view's middle at (width, height), the
		// picture's middle.
		params.canvas.translate(width / 2f, height / 2f);
		host.onTimer(() -> {
			effects.render(params);
			return null;
		});
		boolean[] orange = new boolean[360];
		for (int degree = 0; degree < 360; degree++) {
			double angle = Math.toRadians(degree);
			// Samples a circle of radius 0.45 × width: degree 0 gives sin 0 and cos 1, the point
			// straight below the middle; degree 90 gives the point to its right.
			int pixel = picture.getPixel((int) (width + Math.sin(angle) * 0.45 * width), (int) (height + Math.cos(angle) * 0.45 * width));
			orange[degree] = Color.green(pixel) - Color.blue(pixel) > 0x50;
		}
		List<Integer> beams = new ArrayList<>();
		for (int degree = 0; degree < 360; degree++) {
			// A beam starts where a degree is orange and the one before is not; (degree + 359) %
			// 360 turns 0 into 359, so a beam crossing straight down is counted once.
			if (orange[degree] && !orange[(degree + 359) % 360]) {
				beams.add(degree);
			}
		}
		return beams;
	}

	@Test
	public void theShipBonusSendsOutFourBeamsAQuarterTurnApart() throws ReflectiveOperationException {
		GameState game = play(0);
		host.onTimer(() -> {
			// Puts a single SHIP bonus into the box.
			game.callExternal("bonusTransitionComplete", BonusType.SHIP);
			return null;
		});
		bonusBox(1);
		// Tapping the marker takes the bonus out of the box; the later tap at (2, 7.5) brings up
		// CallShipBonusState.
		tapOn(characters(BonusCharacter.class, bonus -> bonus.isBonusMarker).get(0));
		host.waitFor("the bonus to leave the box", 5000, () -> characters(BonusCharacter.class, bonus -> bonus.isBonusMarker).isEmpty());
		host.tapMap(2, 7.5f);
		host.waitForState(CallShipBonusState.class);

		List<Integer> beams = shipBeams((CallShipBonusState) host.topState());
		assertEquals("beams starting at " + beams, 4, beams.size());
		for (int beam = 0; beam < 4; beam++) {
			// Each gap to the next beam, wrapped by (b − a + 360) % 360, must be 90 within 1
			// degree: from 350 to 80 gives 90.
			assertEquals("beams starting at " + beams, 90, (beams.get((beam + 1) % 4) - beams.get(beam) + 360) % 360, 1);
		}
	}

	@Test
	public void theFirstGameQuestionAndTheIntroComeOnlyOnce() {
		startGame(1);
		// With no games played yet, starting a game first asks a question in an AlertDialog; the
		// negative answer leads into the intro.
		host.waitFor("the first-game question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitForState(IntroState.class);
		host.pressBack();
		// Back ends the intro, and the level banner must be the next state seen on top.
		host.waitFor("the level banner at once", 5000, () -> host.topState() instanceof LevelIntroState);
		host.waitForState(GameState.class);
		host.pressBack();
		host.waitForState(PauseState.class);
		// Leaving through the pause menu still counts the game, so games.played becomes 1.
		host.tapMap(12, 8.5f);
		host.waitForState(MainMenuState.class);
		assertEquals(1, PreferenceUtil.getInt(host.activity, "games.played", 0));

		startGame(1);
		// The assertion inside the poll fails at once if IntroState is ever on top, instead of
		// waiting out the time.
		host.waitFor("the level banner", 15000, () -> {
			assertFalse("no second intro", host.topState() instanceof IntroState);
			return host.topState() instanceof LevelIntroState;
		});
		// Only the one dialog from the first start has ever been shown.
		assertEquals("no second question", 1, ShadowDialog.getShownDialogs().size());
	}
}
