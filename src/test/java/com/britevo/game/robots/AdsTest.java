/*
 * Follows the ad through one round trip: shown by the splash and kept by the menu, hidden once a
 * game starts, and shown again after pausing and going back to the main menu.
 */
package com.britevo.game.robots;

import android.view.View;

import com.britevo.game.robots.free.R;
import com.britevo.game.robots.host.BitmapSurfaceViewShadow;
import com.britevo.game.robots.host.GameHost;
import com.britevo.game.robots.state.MainMenuState;
import com.britevo.game.robots.state.PauseState;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class AdsTest extends GameTestBase {

	@Test
	public void splashAndMenuShowTheAdAndAGameHidesIt() {
		AdView ad = host.activity.findViewById(R.id.adView);
		// The menu's start keeps the ad the splash showed.
		host.waitFor("the splash's ad", 5000, () -> shows(ad));

		play(0);
		host.waitFor("the ad hidden", 5000, () -> ad.getVisibility() == View.GONE);

		host.pressBack();
		host.waitForState(PauseState.class);
		host.tapMap(12, 8.5f);
		host.waitForState(MainMenuState.class);
		host.waitFor("the menu's ad", 5000, () -> shows(ad));
	}

	private static boolean shows(AdView ad) {
		// An ad counts as shown only when it is visible and its text is exactly "Ad";
		// contentEquals compares content whatever CharSequence getText returns.
		return ad.getVisibility() == View.VISIBLE && "Ad".contentEquals(ad.getText());
	}
}
