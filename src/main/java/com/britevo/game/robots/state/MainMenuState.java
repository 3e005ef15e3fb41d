/*
 * Runs the main menu as a script-driven state: it loads main_menu.map, builds the objects, sounds
 * and music the menu scripts ask for by name, and turns script calls into new active states on the
 * frame timer. start and resume register this object as the activity listener, and stop and pause
 * remove it, so activityComplete only reaches the menu while it is active. When the player accepts
 * the tutorial, the "startGame" arguments are parked in m_autostartGameOnResumeArgs, and the next
 * resume starts the game from them instead of showing the menu. m_renderScreen asks onTick for one
 * full render after a resume, surface change or returning activity.
 */
package com.britevo.game.robots.state;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IActivityListener;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.engine.ui.SimpleYesNoDialog;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.OptionsActivity;
import com.britevo.game.robots.PrimaryActivity;
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

public class MainMenuState extends ScriptState implements IActivityListener {
	
	/**
	 * Starts true so the very first tick draws the whole screen; onTick clears it after one full
	 * render.
	 */
	private boolean m_renderScreen = true;
	/**
	 * Non-null only between accepting the tutorial and the next resume; resume reads it to skip
	 * the ad and start the game, then resets it to null.
	 */
	private Object[] m_autostartGameOnResumeArgs = null;
	
	public MainMenuState(EngineActivity engineActivity) {
		super(engineActivity, R.id.gameView);
	}
	
	@Override
	public GameManager getGameManager(int gameViewResourceId) {
		GameManager gm = new GameManager(activity, gameViewResourceId, null);
		// The map is loaded against this state, the same object that answers the named-object,
		// sound and music requests below.
		gm.loadGameMap(this, "main_menu.map");
		return gm;
	}
	
	@Override
	public void start() {
		// The tick sound is loaded and tilesX is set before super.start(), so both exist before
		// the superclass start runs.
		activity.soundManager.loadSoundEffect(R.raw.tick);
		updateScriptTilesX();
		
		super.start();
		
		activity.soundManager.setMusicLooping(true);
		UiUtils.centerGameMap(gameManager, view);
		activity.setActivityListener(this);
	}
	
	@Override
	public void stop() {
		super.stop();
		activity.setActivityListener(null);
		// Releases the manager built in getGameManager when the menu leaves the timer.
		gameManager.dispose();
	}
	
	@Override
	public void resume(IState previousState) {
		//wipe bitmap definitions
		activity.bitmapManager.clearBitmapDefinitions();
		
		//show ad and run resume script
		if (m_autostartGameOnResumeArgs==null) {
			//don't show the ad when a game is about to be started automatically
			((PrimaryActivity)activity).showAd(true);
		}
		super.resume(previousState);
		
		if (m_autostartGameOnResumeArgs!=null) {
			// playIntro is true here because the player took the tutorial first and is now
			// returning to the chosen game.
			doGameStart(m_autostartGameOnResumeArgs, true);
		} else {
			executeScript("resumeMainMenu");
			
			// Menu music is restarted by script only when coming back from a game launch, which
			// stopped it in callExternal.
			if ((previousState instanceof GameLauncherState)) {
				executeScript("playMusic");
			}
		}
		
		//make sure we're setup to play main menu music for the next iteration
		m_autostartGameOnResumeArgs = null;
		activity.soundManager.setMusicLooping(true);
		
		//force a full render on the next tick
		m_renderScreen =  true;
		// Re-registers the listener that pause cleared.
		activity.setActivityListener(this);
		UiUtils.centerGameMap(gameManager, view);
	}
	
	@Override
	public void pause(IState newState) {
		super.pause(newState);
		activity.setActivityListener(null);
	}
	
	@Override
	public LargeObject createNamedLargeObject(String name, int charId, float mapColumn, float mapRow, boolean isBanner) {
		// Every object starts as a 12 by 2 region at the top of the main menu bitmap; charId 10
		// moves it down to row 2, giving RectF(0,2,12,4), and charId 11 to rows 4 to 9, giving
		// RectF(0,4,12,9).
		float topX=0f, topY=0f, xSize=12f, ySize=2f;
		switch (charId) {
			case 10:
				topY = 2;
				break;
			case 11:
				topY = 4;
				ySize = 5f;
				break;
		}
		return new LargeObject(charId, new RectF(topX, topY, topX+xSize, topY+ySize), new PointF(mapColumn, mapRow), AppGlobals.BITMAP_REFERENCE_MAIN_MENU);
	}
	
	@Override
	public int createNamedSound(String name) {
		// Only "tick" resolves; any other name gets -1.
		if ("tick".equals(name)) {
			return R.raw.tick;
		}
		return -1;
	}
	
	@Override
	public int createNamedMusic(String name) {
		// Every music name maps to the main menu track.
		return R.raw.mainmenu;
	}
	
	@Override
	public void callExternal(String callType, final Object... args) {
		if (callType.equals("startGame")) {
			// Music stops before either branch, so it is already off whether the dialog, tutorial
			// or game follows.
			activity.soundManager.stopMusic();
			//offer the tutorial before the first game
			int gamesPlayedCtr = PreferenceUtil.getInt(activity, AppGlobals.PREF_GAMES_PLAYED, 0);
			boolean tutorialCompleted = PreferenceUtil.getBoolean(activity, AppGlobals.PREF_COMPLETED_TUTORIAL, false);
			// The tutorial is offered only when no game has been played and the tutorial flag is
			// unset; a count of 0 with the flag true goes straight to the game.
			if (gamesPlayedCtr == 0 && !tutorialCompleted) {
				SimpleYesNoDialog dlg = new SimpleYesNoDialog(activity, activity.getString(R.string.firstGame), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {
							// Keeps the choice so resume can launch the game once the tutorial
							// state ends.
							m_autostartGameOnResumeArgs = args;
							activity.frameTimer.addActiveState(new TutorialState(activity));
						} else {
							// Declining starts the game at once, without the intro.
							doGameStart(args, false);
						}
					}
				});
				dlg.show();
			} else {
				doGameStart(args, false);
			}
		} else if (callType.equals("i")) {
			// The remaining short codes open the tutorial, the options activity under request code
			// 999, or the high scores; any other callType is ignored.
			activity.frameTimer.addActiveState(new TutorialState(activity));
		} else if (callType.equals("o")) {
			activity.startActivity(999, OptionsActivity.class);
		} else if (callType.equals("hs")) {
			activity.frameTimer.addActiveState(new HiScoreState(activity));
		}
	}
	
	/**
	 * Maps the first script argument to a difficulty: "e" is EASY, "n" NORMAL, "h" HARD, and
	 * anything else throws IllegalStateException; args must hold at least one element.
	 */
	private void doGameStart(Object[] args, boolean playIntro) {
		PlayerData.Difficulty d;
		if (args[0].equals("e")) {
			d = PlayerData.Difficulty.EASY;
		} else if (args[0].equals("n")) {
			d = PlayerData.Difficulty.NORMAL;
		} else if (args[0].equals("h")) {
			d = PlayerData.Difficulty.HARD;
		} else {
			throw new IllegalStateException();
		}
		activity.frameTimer.addActiveState(new GameLauncherState(activity, d, playIntro));
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float mapColumn, float mapRow, float textSize, boolean highlighted) {
		TextObject tobj = super.createNamedTextObject(name, text, mapColumn, mapRow, textSize, highlighted);
		tobj.setTypeface(activity,  AppGlobals.FONT_DIGITAL);
		tobj.color = 0xfff4f028;
		
		// The first letter of the name picks layout: names starting with 'h' anchor left, those
		// starting with 's' align and anchor right, others keep the superclass values; an empty
		// name throws on charAt(0).
		if (name.charAt(0)=='h') {
			tobj.anchor = Anchor.LEFT;
		}
		if (name.charAt(0)=='s') {
			tobj.alignment = Paint.Align.RIGHT;
			tobj.anchor = Anchor.RIGHT;
		}
		return tobj;
	}

	@Override
	public void onTick(int tickCtr) {
		super.onTick(tickCtr);
		// The view or its renderer may be missing, so the tick then draws nothing.
		if (view != null && view.gameRenderer != null) {
			// A full render happens only once after a resume, surface change or returning
			// activity; other ticks render only the UPDATE_SCREEN_RENDERER chain.
			if (m_renderScreen) {
				m_renderScreen = false;
				view.gameRenderer.render();
			} else {
				view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
			}
		}
	}
	
	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		// The screen size may have changed, so the map is recentred, a full render is forced and
		// tilesX is refreshed for the scripts.
		UiUtils.centerGameMap(gameManager, view);
		m_renderScreen =  true;
		updateScriptTilesX();
	}
	
	private void updateScriptTilesX() {
		setNamedObject("tilesX", view.VIEW_SCREEN_TILES_X_EXACT);
	}
	
	@Override
	public boolean onBackButtonExit() {
		// "menu" is a script variable naming the visible menu: from "start" the scripts go back to
		// the main menu, from "main" the home screen is opened, and other values do nothing; false
		// is returned in every case.
		String menu = (String)getNamedObject("menu");
		if ("start".equals(menu)) {
			executeScript("transitionStartToMain");
		} else if ("main".equals(menu)) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			activity.startActivity(i);
		}
		return false;
	}

	@Override
	public void activityComplete(int requestCode) {
		// Called when a started activity such as options returns; replays the intro script and
		// forces a full render.
		executeScript("doIntro");
		m_renderScreen = true;
	}

}
