package com.britevo.game.robots;

import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.data.GameBoard;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.GameLauncherState;
import com.britevo.game.robots.state.GameState;
import com.britevo.game.robots.state.MainMenuState;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Launches the game for each test and plays it from the main menu. */
public abstract class GameTestBase {

	protected GameHost host;

	@Before
	public void launch() throws ReflectiveOperationException {
		// Each test is a new run of the game, in which the intro has not been shown yet.
		Field introShown = GameLauncherState.class.getDeclaredField("m_displayedIntro");
		introShown.setAccessible(true);
		introShown.setBoolean(null, false);
		host = GameHost.launch();
		host.waitForState(MainMenuState.class);
	}

	@After
	public void finish() {
		host.finish();
	}

	/** Taps Start, then Easy (1), Normal (2) or Hard (3). */
	protected void startGame(int difficulty) {
		MainMenuState menu = (MainMenuState) host.topState();
		host.tapMap(8, 6.2f);
		host.waitFor("the difficulties", 5000, () -> "start".equals(menu.getNamedObject("menu")));
		// Rows are 1.2 apart. Easy is at y 6.1, normal at 7.3 and hard at 8.5.
		host.tapMap(15, 5.5f + 1.2f * difficulty - 0.6f);
	}

	/** A later game without the intro, with screen (0) or joystick (1) controls, up to the board. */
	protected GameState play(int controlType) {
		// Any count above 0 skips the first-game question.
		PreferenceUtil.setInt(host.activity, "games.played", 1);
		PreferenceUtil.setBoolean(host.activity, "show.intro", false);
		PreferenceUtil.setInt(host.activity, "control.type", controlType);
		startGame(1);
		host.waitForState(GameState.class);
		return (GameState) host.topState();
	}

	/**
	 * Places robots for a test by the board's own rules, on a board emptied first, between two
	 * frames (so that no new robot comes in between).
	 */
	protected void placeRobots(GameState game, Consumer<GameBoard> placing) {
		try {
			Field field = GameState.class.getDeclaredField("m_gameBoard");
			field.setAccessible(true);
			GameBoard board = (GameBoard) field.get(game);
			host.onTimer(() -> {
				// Cleared first, so the test's robots are the only ones on the board.
				board.clearAllEnemies();
				placing.accept(board);
				return null;
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected GameManager manager() {
		return host.activity.getActiveGameManager(R.id.gameView);
	}

	/** The characters on the board of the given kind that match. */
	protected <C> List<C> characters(Class<C> kind, Predicate<C> match) {
		// Runs between frames, so the character list is not walked while the game changes it.
		return host.onTimer(() -> {
			List<C> found = new ArrayList<>();
			for (ICharacter character : manager().characterList) {
				if (kind.isInstance(character) && match.test(kind.cast(character))) {
					found.add(kind.cast(character));
				}
			}
			return found;
		});
	}

	protected void tapOn(ICharacter character) {
		// The location is offset by half a map unit in each direction, so the tap lands inside the
		// character's cell rather than on its edge.
		host.tapMap(character.getLocation().x + 0.5f, character.getLocation().y + 0.5f);
	}

	/** Whether the score board (the texts fixed to the upper left) shows the text. */
	protected boolean scoreBoardShows(String text) {
		return host.onTimer(() -> {
			for (TextObject textObject : manager().gameMap.textObjects) {
				// Only texts anchored to the upper left count, so the same text elsewhere on the
				// screen does not match.
				if (textObject.text.equals(text) && textObject.anchor == Anchor.UPPER_LEFT) {
					return true;
				}
			}
			return false;
		});
	}

	protected String text(ScriptState state, String name) {
		Object text = state.getNamedObject(name);
		// Null both when no such object exists and when it is not a TextObject.
		return text instanceof TextObject ? ((TextObject) text).text : null;
	}
}
