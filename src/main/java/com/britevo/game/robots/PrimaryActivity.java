/*
 * Sets up the game's main activity on top of the engine. It fixes the tile size before the base
 * setup runs, then registers two resolvers: one maps bitmap reference ids to drawables, and one
 * describes how the game surface is measured and laid out in tiles. It then locks landscape, sets
 * the layout, publishes itself and two font names through AppGlobals, and applies stored
 * preferences, which are applied again on every resume. A splash state is added only when the
 * frame timer has no active state. Ad changes are posted to the UI thread, and the menu key acts
 * as back only while a game state is on top.
 */
package com.britevo.game.robots;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.EngineBundle;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.ui.BitmapReference;
import com.britevo.game.engine.ui.IBitmapResourceResolver;
import com.britevo.game.engine.ui.IGameSurfaceViewParamResolver;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.state.GameState;
import com.britevo.game.robots.state.SplashScreenState;

public class PrimaryActivity extends EngineActivity
{			
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned ahead of super.onCreate so that anything reading it during the base setup
		// already sees 64.
		TILE_PIXEL_SIZE = 64;
		
		super.onCreate(savedInstanceState);

		initialize(new IBitmapResourceResolver()
		{
			@Override
			public BitmapReference resolveBitmapReference(int bitmapReference)
			{
				// Ids with no case fall through to default and return null.
				BitmapReference resource = null;
				switch (bitmapReference)
				{
					case AppGlobals.BITMAP_REFERENCE_GAME:
						resource = new BitmapReference(R.drawable.game);
						break;
					case AppGlobals.BITMAP_REFERENCE_GAME_STATS:
						resource = new BitmapReference(R.drawable.game_stats);
						break;
					case AppGlobals.BITMAP_REFERENCE_INTRO:
						resource = new BitmapReference(R.drawable.intro);
						break;
					case AppGlobals.BITMAP_REFERENCE_MAIN_MENU:
						// The first three references use the single-argument constructor, while
						// the rest pass false, and star_bg also passes 2.
						resource = new BitmapReference(R.drawable.main_menu, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_INSTRUCTIONS_BG:
						resource = new BitmapReference(R.drawable.instructions_bg, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_LOGO:
						resource = new BitmapReference(R.drawable.logo, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_RATE_APP:
						resource = new BitmapReference(R.drawable.rate_app, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_SCREEN_9_PATCH:
						resource = new BitmapReference(R.drawable.screen_9, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_STAR_BG:
						resource = new BitmapReference(R.drawable.star_bg, false, 2);
						break;
					case AppGlobals.BITMAP_REFERENCE_SCORE_BOX:
						resource = new BitmapReference(R.drawable.scorebox, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_BONUS_BOX:
						resource = new BitmapReference(R.drawable.bonusbox, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_LEVEL_INTRO_BOX:
						resource = new BitmapReference(R.drawable.level_complete, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_PAUSE_MENU:
						resource = new BitmapReference(R.drawable.pause_menu, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_SHIP:
						resource = new BitmapReference(R.drawable.ship, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_EXPLOSION:
						resource = new BitmapReference(R.drawable.explosion, false);
						break;
					case AppGlobals.BITMAP_REFERENCE_PROMPT:
						resource = new BitmapReference(R.drawable.prompt, false);
						break;
					default:
						break;
				}
				return resource;
			}
		},
		new IGameSurfaceViewParamResolver()
		{
			@Override
			public Orientation getMeasurementOrientation()
			{
				return Orientation.VERTICAL;
			}
			
			@Override
			public Orientation getLayoutOrientation()
			{
				return Orientation.HORIZONTAL;
			}
			
			// Always 12 tiles along the vertical measurement orientation, whatever the screen
			// size; width and height are not used.
			@Override
			public int getMeasurementTileCount(int width, int height)
			{
				return 12;
			}
			
			@Override
			public boolean allowTilesToGrow()
			{
				return true;
			}

			@Override
			public int getLayoutOrientationTileCountLimit(int viewId, int screenTileSize, int width, int height)
			{
				// Returns 24 only when more than 24 tile widths fit across the view, otherwise 0.
				// For example, a width of 1920 with a tile size of 64 gives 30, so 24, while 1280
				// gives 20, so 0.
				return ((float)width / screenTileSize) > 24 ? 24 : 0;
			}
		});
		
		// Lock display to landscape mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);
		
		// PrimaryApplication.getActivity returns this field, so it has to point at the live
		// activity.
		AppGlobals.activeActivity = this;
		AppGlobals.FONT_8_BIT = getString(R.string.font8Bit);
		AppGlobals.FONT_DIGITAL = getString(R.string.fontDigital);

		updatePrefData();

		// Only seeds the splash state when the timer is empty, so a state already on the timer is
		// kept rather than replaced.
		if (frameTimer.peekActiveState() == null)
		{
			frameTimer.addActiveState(new SplashScreenState(this));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Published again, since another of the game's activities may have published itself meanwhile.
		AppGlobals.activeActivity = this;
		updatePrefData();
	}

	@Override
	protected int getActivityId()
	{
		return 0;
	}

	public void showAd(final boolean show)
	{
		// The view work goes through runOnUiThread, so callers on any thread can use this.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AdView adView = (AdView)findViewById(R.id.adView);
				// The view is gone after removeAdView has detached it, and then this does nothing.
				if (adView != null)
				{
					// With this constant at 0 the branch depends only on show: true shows the view
					// and requests a new ad, while false stops loading and hides it with GONE so
					// it takes no layout space.
					final int adCyclesBetweenAdRequest = 0;
					
					if (show && adCyclesBetweenAdRequest == 0)
					{
						adView.setVisibility(View.VISIBLE);
						adView.loadAd(new AdRequest());
					}
					else
					{
						adView.stopLoading();
						adView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public void removeAdView()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AdView adView = (AdView) findViewById(R.id.adView);
				if (adView != null)
				{
					// Loading is stopped before the view is detached from the game screen layout;
					// after that, both ad methods find no view and do nothing.
					adView.stopLoading();
					LinearLayout layout = (LinearLayout) findViewById(R.id.gameScreenLayout);
					layout.removeView(adView);
				}
			}
		});
	}

	@Override
	protected void initializeLocalizedStrings(EngineBundle bundle)
	{
		try
		{
            // Any exception from autoLocalizeStrings is rethrown unchecked as
            // IllegalArgumentException, with the original as its cause.
            autoLocalizeStrings(R.string.class);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Could not localize strings", e);
		}
	}

	@Override
	protected MenuButtonAction getMenuButtonAction()
	{
		// The menu key emulates back only while a GameState is the active state; in every other
		// state it is ignored.
		if (frameTimer.peekActiveState() instanceof GameState)
			return MenuButtonAction.EMULATE_BACK_BUTTON;
		else
			return MenuButtonAction.IGNORE;
	}
	
	/**
	 * Reads anti-aliasing and both volumes from preferences, falling back to the defaults when
	 * nothing is stored. Each sound channel is then enabled only when its volume exceeds 0.01, so
	 * a stored music volume of 0.005 turns music off while effects at the 0.75 default stay on.
	 */
	private void updatePrefData()
	{
		// Anti aliasing preference, off by default
		GameRenderer.antiAliasPaint = PreferenceUtil.getBoolean(this, AppGlobals.PREF_ANTI_ALIAS, false);
		// Sound volume preferences; sound is disabled when its volume is near zero
		soundManager.setSoundEffectsVolume(PreferenceUtil.getFloat(this, AppGlobals.PREF_EFFECTS_VOLUME, 0.75f));
		soundManager.setMusicVolume(PreferenceUtil.getFloat(this, AppGlobals.PREF_MUSIC_VOLUME, 1.0f));
		// The enabled flags are derived from volumes read back from the sound manager, so they
		// must come after the two setters.
		soundManager.setMusicEnabled(soundManager.getMusicVolume() > 0.01f);
		soundManager.setSoundEffectsEnabled(soundManager.getEffectsVolume() > 0.01f);
	 }
}
