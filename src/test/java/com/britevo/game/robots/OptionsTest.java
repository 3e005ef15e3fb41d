/*
 * Checks the options activity that the main menu opens for a result: its tabs, volume bars,
 * control type, check boxes, market button and about text store preferences, and the game takes
 * them up once the menu is back. The main test pauses the game's activity, builds OptionsActivity
 * from the intent the menu started, drives its widgets, then hands the result back and resumes the
 * game. Two shorter tests check that a stored control type out of range falls back to screen
 * controls and that a zero music volume turns the music off.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.robots.character.ControlButtonCharacter;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.GameState;
import com.britevo.game.robots.state.MainMenuState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class OptionsTest extends GameTestBase {

	@Test
	public void optionsAreStoredAndTakenUpBackInTheMenu() {
		MainMenuState menu = (MainMenuState) host.topState();
		host.waitFor("the main menu", 5000, () -> "main".equals(menu.getNamedObject("menu")));
		// Kept so that a later change of h1 shows the menu was set up again after the options
		// closed.
		Object menuText = menu.getNamedObject("h1");

		ShadowActivity primary = shadowOf(host.activity);
		host.tapMap(12, 8.7f);
		host.waitFor("the options activity", 5000, () -> primary.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = primary.getNextStartedActivityForResult();
		// The request code the menu starts the options activity with.
		assertEquals(999, started.requestCode);
		// Paused as when another activity comes to the front.
		host.controller.pause();
		ShadowMediaPlayer[] testSound = new ShadowMediaPlayer[1];
		// Captures the shadow of the media player that the options activity creates for its test
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> testSound[0] = shadow);
		ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, started.intent).setup();
		OptionsActivity options = controller.get();
		// Runs pending main-looper work so the activity's set-up has finished before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowTabHost tabs = shadowOf((TabHost) options.findViewById(R.id.optionsTabhost));
		for (int tab : new int[] { R.string.optionsTab, R.string.aboutTab }) {
			// Both tabs carry an indicator icon.
			assertNotNull(shadowOf(tabs.getSpecByTag(options.getString(tab))).getIndicatorIcon());
		}
		SeekBar music = options.findViewById(R.id.optionsMusicVolumeBar);
		// Music volume starts at full, 100 on the bar.
		assertEquals(100, music.getProgress());
		// Sliding to 0.4 shows "40%", stores 0.4 and plays the test sound at that volume.
		GameHost.slide(music, 0.4f);
		assertEquals("40%", text(options, R.id.optionsMusicVolumeTextView));
		assertEquals(0.4f, PreferenceUtil.getFloat(options, AppGlobals.PREF_MUSIC_VOLUME, -1), 0.001f);
		assertEquals(ShadowMediaPlayer.State.STARTED, testSound[0].getState());
		assertEquals(0.4f, testSound[0].getLeftVolume(), 0.001f);
		// Zero effects volume shows "<Sound off>", stores 0 and silences the test sound.
		GameHost.slide(options.findViewById(R.id.optionsEffectsVolumeBar), 0);
		assertEquals("<Sound off>", text(options, R.id.optionsEffectsVolumeTextView));
		assertEquals(0f, PreferenceUtil.getFloat(options, AppGlobals.PREF_EFFECTS_VOLUME, -1), 0.001f);
		assertEquals(0f, testSound[0].getLeftVolume(), 0.001f);

		((Spinner) options.findViewById(R.id.optionsControlTypeSpinner)).setSelection(1);
		// Idling lets the spinner's selection callback run and store control type 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PreferenceUtil.getInt(options, AppGlobals.PREF_CONTROL_TYPE, 0));
		// Each click flips one box: show-intro and submit-score go from on to off, anti-alias from
		// off to on.
		for (int box : new int[] { R.id.optionsShowIntroCheckBox, R.id.optionsSubmitScoreCheckBox, R.id.optionsAntiAliasCheckBox }) {
			((CheckBox) options.findViewById(box)).performClick();
		}
		assertFalse(PreferenceUtil.getBoolean(options, AppGlobals.PREF_SHOW_INTRO, true));
		assertFalse(PreferenceUtil.getBoolean(options, AppGlobals.PREF_SUBMIT_SCORE, true));
		assertTrue(PreferenceUtil.getBoolean(options, AppGlobals.PREF_ANTI_ALIAS, false));

		options.findViewById(R.id.optionsOpenMarketButton).performClick();
		Intent market = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.britevo.game.robots.free", market.getDataString());
		// The about text holds the current year.
		assertTrue(text(options, R.id.aboutTextView).contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

		options.onBackPressed();
		assertTrue(options.isFinishing());
		// Hands the options activity's result code to the game's activity, as a finished
		// startActivityForResult would, before the game resumes.
		primary.receiveResult(started.intent, shadowOf(options).getResultCode(), null);
		host.controller.resume();
		controller.pause().stop().destroy();
		// Waits until the menu's h1 object has been replaced, a sign the menu was set up again
		// after the result.
		host.waitFor("doIntro's menu", 5000, () -> menu.getNamedObject("h1") != menuText);
		// Music at 0.4, effects off and anti-aliasing on have been taken up by the game.
		assertEquals(0.4f, host.activity.soundManager.getMusicVolume(), 0.001f);
		assertFalse(host.activity.soundManager.isSoundEffectsEnabled());
		assertTrue(GameRenderer.antiAliasPaint);

		// One game played skips the first-game question, so this start reaches the board with the
		// joystick control type chosen above.
		PreferenceUtil.setInt(host.activity, AppGlobals.PREF_GAMES_PLAYED, 1);
		startGame(1);
		host.waitForState(GameState.class);
		assertFalse("joystick buttons", characters(ControlButtonCharacter.class, button -> true).isEmpty());
	}

	@Test
	public void storedControlTypeOutOfRangeFallsBackToTheScreenControls() {
		// values().length is one past the last control scheme, so the stored value is out of
		// range.
		play(AppGlobals.ControlScheme.values().length);
		assertEquals(AppGlobals.ControlScheme.SCREEN, AppGlobals.controlScheme);
		assertTrue(characters(ControlButtonCharacter.class, button -> true).isEmpty());
	}

	@Test
	public void zeroMusicVolumeSwitchesTheMusicOff() {
		PreferenceUtil.setFloat(host.activity, AppGlobals.PREF_MUSIC_VOLUME, 0f);
		// Pausing and resuming after storing zero lets the activity take up the new music volume
		// before the game starts.
		host.controller.pause();
		host.controller.resume();
		play(0);
		// With zero volume the music is neither enabled nor playing.
		assertFalse(host.activity.soundManager.isMusicEnabled());
		assertFalse(host.activity.soundManager.isPlayingMusic());
	}

	private static String text(OptionsActivity options, int id) {
		return ((TextView) options.findViewById(id)).getText().toString();
	}
}
