/*
 * Launches the game without GameTestBase and checks that the splash state gives way to the main
 * menu, that the Start item switches the menu's "menu" named object from "main" to "start", and
 * that Back switches it back while MainMenuState stays on top.
 */
package com.britevo.game.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.MainMenuState;
import com.britevo.game.robots.state.SplashScreenState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class MainMenuTest {

	private GameHost host;

	@Before
	public void launch() {
		host = GameHost.launch();
	}

	@After
	public void finish() {
		host.finish();
	}

	@Test
	public void splashMovesOnToTheMainMenu() {
		// Checked right after launch, before any waiting, while the splash is still on top.
		assertTrue(host.topState() instanceof SplashScreenState);
		host.waitForState(MainMenuState.class);
	}

	@Test
	public void startItemShowsTheDifficultiesAndBackReturns() {
		host.waitForState(MainMenuState.class);
		MainMenuState menu = (MainMenuState) host.topState();
		host.waitFor("the main menu", 5000, () -> "main".equals(menu.getNamedObject("menu")));

		host.tapMap(8, 6.2f);
		host.waitFor("the difficulties", 5000, () -> "start".equals(menu.getNamedObject("menu")));

		host.pressBack();
		host.waitFor("the main menu again", 5000, () -> "main".equals(menu.getNamedObject("menu")));
		assertEquals(menu, host.topState());
	}
}
