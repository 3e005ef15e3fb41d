package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.character.BonusCharacter;
import com.britevo.game.robots.character.ControlButtonCharacter;
import com.britevo.game.robots.character.EnemyCharacter;
import com.britevo.game.robots.data.BonusType;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.free.R;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Each job of a game, played from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class PlayTest extends GameTestBase {

	@Test
	public void startsAGameAtTheChosenDifficultyAfterTheFirstGameQuestion() {
		PreferenceUtil.setBoolean(host.activity, "show.intro", false);
		startGame(3);
		host.waitFor("the first-game question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.activity.getString(R.string.firstGame), shadowOf(question).getMessage().toString());

		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitForState(GameState.class);
		assertEquals(PlayerData.Difficulty.HARD, AppGlobals.playerData.difficulty);
	}

	@Test
	public void theIntroPlaysBeforeTheFirstGameAndEndsByItself() {
		PreferenceUtil.setInt(host.activity, "games.played", 1);
		startGame(2);
		host.waitForState(IntroState.class);
		IntroState intro = (IntroState) host.topState();
		assertNotNull(intro.getNamedObject("ship"));
		host.waitFor("the intro's last text", 20000, () -> text(intro, "text4") != null);
		assertEquals(host.activity.getString(R.string.introText1), text(intro, "text1"));

		host.waitFor("the level banner", 30000, () -> host.topState() instanceof LevelIntroState);
	}

	@Test
	public void theLevelBannerShowsTheLevelBeforeEachLevel() {
		PreferenceUtil.setInt(host.activity, "games.played", 1);
		PreferenceUtil.setBoolean(host.activity, "show.intro", false);
		startGame(1);
		host.waitFor("the level banner", 15000, () -> {
			assertFalse("the intro is off", host.topState() instanceof IntroState);
			return host.topState() instanceof LevelIntroState;
		});
		LevelIntroState banner = (LevelIntroState) host.topState();
		host.waitFor("level 1", 5000, () -> "1".equals(text(banner, "levelNum")));
		assertEquals(host.activity.getString(R.string.sharedLevel), text(banner, "levelText"));

		host.waitForState(GameState.class);
		placeRobots((GameState) host.topState(), board -> {
			for (int robot = 0; robot < 5; robot++) {
				board.addEnemy(Direction.LEFT, 1, CharacterColor.YELLOW);
				board.addEnemy(Direction.RIGHT, 1, CharacterColor.YELLOW);
			}
		});
		host.tapMap(2, 7.5f);
		host.tapMap(22, 7.5f);
		host.waitForState(LevelIntroState.class);
		LevelIntroState next = (LevelIntroState) host.topState();
		host.waitFor("level 2", 5000, () -> "2".equals(text(next, "levelNum")));
		host.waitForState(GameState.class);
	}

	@Test
	public void screenTapsMoveThePlayerAndShootTheRobots() {
		GameState game = play(0);
		assertFalse("robots on the board", characters(EnemyCharacter.class, robot -> true).isEmpty());

		host.tapMap(12.5f, 8.5f);
		host.waitFor("the player in the grid's cell (2,2)", 5000,
				() -> AppGlobals.playerData.gridLocationX == 2 && AppGlobals.playerData.gridLocationY == 2);
		placeRobots(game, board -> board.addEnemy(Direction.LEFT, 2, CharacterColor.YELLOW));
		host.tapMap(2, 8.5f);
		host.waitFor("the score board at 100", 5000, () -> scoreBoardShows("100"));
		assertEquals(1, AppGlobals.playerData.levelEnemiesHit);
	}

	@Test
	public void joystickButtonsMoveThePlayerAndShoot() {
		GameState game = play(1);
		ControlButtonCharacter up = characters(ControlButtonCharacter.class, button -> button.getDirection() == Direction.UP).get(0);
		ControlButtonCharacter fire = characters(ControlButtonCharacter.class, button -> button.getDirection() == null).get(0);

		tapOn(up);
		host.waitFor("the player to face up", 5000, () -> AppGlobals.playerData.direction == Direction.UP);
		tapOn(up);
		host.waitFor("the player to move up", 5000, () -> AppGlobals.playerData.gridLocationY == 0);
		placeRobots(game, board -> board.addEnemy(Direction.UP, 1, CharacterColor.YELLOW));
		tapOn(fire);
		host.waitFor("the score board at 100", 5000, () -> scoreBoardShows("100"));
	}

	@Test
	public void aShotBonusGoesToTheBonusBoxAndTheShipBonusDestroysRobots() {
		GameState game = play(0);
		placeRobots(game, board -> {
			board.addEnemy(Direction.LEFT, 1, null);
			for (int robot = 0; robot < 3; robot++) {
				board.addEnemy(Direction.RIGHT, 2, CharacterColor.RED);
			}
		});
		Predicate<BonusCharacter> leftLaneRow1 = bonus -> bonus.getLocation().x < 10 && bonus.getLocation().y == 7;
		host.waitFor("the bonus robot", 5000, () -> !characters(BonusCharacter.class, leftLaneRow1).isEmpty());
		// A bonus robot's kind is drawn at random; this one is the ship.
		characters(BonusCharacter.class, leftLaneRow1).forEach(bonus -> bonus.bonusType = BonusType.SHIP);

		host.tapMap(2, 7.5f);
		host.waitFor("the bonus in the bonus box", 10000, () -> !characters(BonusCharacter.class, bonus -> bonus.isBonusMarker).isEmpty());
		List<BonusCharacter> box = characters(BonusCharacter.class, bonus -> bonus.isBonusMarker);
		assertEquals(BonusType.SHIP, box.get(0).bonusType);
		tapOn(box.get(0));
		host.waitFor("the bonus to leave the box", 5000, () -> characters(BonusCharacter.class, bonus -> bonus.isBonusMarker).isEmpty());
		host.tapMap(2, 7.5f);
		host.waitForState(CallShipBonusState.class);
		assertNotNull(((CallShipBonusState) host.topState()).getNamedObject("ship"));

		host.waitForState(GameState.class);
		host.waitFor("the robots destroyed", 5000, () -> AppGlobals.playerData.levelEnemiesHit >= 3);
	}

	@Test
	public void backOrMenuPausesAndThePauseMenuResumesOrEndsTheGame() {
		play(0);
		host.pressBack();
		host.waitForState(PauseState.class);
		host.tapMap(12, 6);
		host.waitForState(GameState.class);

		host.pressMenu();
		host.waitForState(PauseState.class);
		host.pressBack();
		host.waitForState(GameState.class);

		host.pressBack();
		host.waitForState(PauseState.class);
		host.tapMap(12, 8.5f);
		host.waitForState(MainMenuState.class);
	}

	@Test
	public void thePauseMenuDarkensTheGameToHalfAndNoFurther() {
		play(0);
		host.pressBack();
		host.waitForState(PauseState.class);
		// pause_scripts.map: FADE_OUT_PARTIAL 8 0.5
		host.waitFor("the end of the fade", 5000, () -> host.onTimer(() -> manager().getScreenFader() != null && manager().getScreenFader().fadeComplete()));
		assertEquals(50, (int) host.onTimer(() -> manager().getScreenFader().calculateNextFadeValue()));
	}

	@Test
	public void leavingTheActivityStopsTheGameAndItsMusicUntilItComesBack() {
		// Tracks long enough not to end by themselves during the test.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		play(0);
		host.waitFor("the game's music", 5000, () -> host.activity.soundManager.isPlayingMusic());

		host.controller.pause();
		int frame = AppGlobals.gameFrame;
		host.run(1000);
		assertEquals(frame, AppGlobals.gameFrame);
		assertFalse(host.activity.soundManager.isPlayingMusic());

		host.controller.resume();
		host.waitFor("the game to go on", 5000, () -> AppGlobals.gameFrame > frame);
		assertTrue(host.activity.soundManager.isPlayingMusic());
		assertTrue(host.topState() instanceof GameState);
	}

	@Test
	public void aTrackOrEffectThatCannotBeOpenedAgainAfterAPauseLeavesTheGameGoing() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		play(0);
		host.waitFor("the game's music", 5000, () -> host.activity.soundManager.isPlayingMusic());
		host.onTimer(() -> {
			host.activity.soundManager.playLongSoundEffect(R.raw.bonus_ship_bg);
			return null;
		});

		host.controller.pause();
		// The tracks cannot be opened any more.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
		int frame = AppGlobals.gameFrame;
		host.controller.resume();
		host.waitFor("the game to go on", 5000, () -> AppGlobals.gameFrame > frame);
		assertFalse(host.activity.soundManager.isPlayingMusic());
	}

	@Test
	public void stoppingThePausedTimerEndsItsThread() {
		play(0);
		Thread timer = host.onTimer(Thread::currentThread);
		host.controller.pause();
		host.activity.frameTimer.stop();
		assertFalse(timer.isAlive());
		host.controller.resume();
	}

	@Test
	public void aLongEffectPlayedAgainStartsOverOnItsPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		play(0);
		List<ShadowMediaPlayer> players = host.onTimer(() -> {
			List<ShadowMediaPlayer> created = new ArrayList<>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
			host.activity.soundManager.playLongSoundEffect(R.raw.bonus_ship_bg);
			// A call in a wrong state puts the player in its error state, as on a device.
			created.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			host.activity.soundManager.playLongSoundEffect(R.raw.bonus_ship_bg);
			ShadowMediaPlayer.setCreateListener(null);
			return created;
		});
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
